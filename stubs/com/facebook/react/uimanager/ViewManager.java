// Stand-in for React Native's ViewManager (react-android isn't served here; its bridge is native code): makes views and sets their props through the @ReactProp setters.
package com.facebook.react.uimanager;

import android.view.View;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ViewManager<T extends View> {
  private static final Map<Class<?>, Map<String, Method>> SETTERS = new ConcurrentHashMap<>();

  public abstract String getName();

  protected abstract T createViewInstance(ThemedReactContext reactContext);

  /** Makes the view; its id is the tag. */
  public T createView(int tag, ThemedReactContext reactContext) {
    // Only the instance is made and its id set here, while React Native's createView also calls
    // addEventEmitters and applies the initial props.
    T view = createViewInstance(reactContext);
    view.setId(tag);
    return view;
  }

  /** Each prop goes to its @ReactProp setter; a null value gives the setter the annotation's default. Unknown props are ignored. */
  public void updateProperties(T view, ReadableMap props) {
    Map<String, Method> setters = SETTERS.computeIfAbsent(getClass(), ViewManager::findSetters);
    ReadableMapKeySetIterator it = props.keySetIterator();
    while (it.hasNextKey()) {
      String name = it.nextKey();
      Method setter = setters.get(name);
      if (setter == null) continue;
      CatalystInstance.call(setter, this, view, propValue(props, name, setter));
    }
  }

  public void onAfterUpdateTransaction(T view) {
  }

  public void onDropViewInstance(T view) {
  }

  public void receiveCommand(T view, int commandId, ReadableArray args) {
  }

  public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    return null;
  }

  private static Map<String, Method> findSetters(Class<?> managerClass) {
    Map<String, Method> setters = new HashMap<>();
    // Setters marked with @ReactPropGroup are not read here, unlike React Native's property cache,
    // which supports them.
    for (Method m : managerClass.getMethods()) {
      ReactProp prop = m.getAnnotation(ReactProp.class);
      if (prop != null && m.getParameterTypes().length == 2) {
        m.setAccessible(true);
        setters.put(prop.name(), m);
      }
    }
    return setters;
  }

  private static Object propValue(ReadableMap props, String name, Method setter) {
    ReactProp prop = setter.getAnnotation(ReactProp.class);
    Class<?> type = setter.getParameterTypes()[1];
    boolean isNull = props.isNull(name);
    if (type == boolean.class) return isNull ? prop.defaultBoolean() : props.getBoolean(name);
    if (type == int.class) return isNull ? prop.defaultInt() : props.getInt(name);
    if (type == float.class) return isNull ? prop.defaultFloat() : (float) props.getDouble(name);
    if (type == double.class) return isNull ? prop.defaultDouble() : props.getDouble(name);
    if (isNull) return null;
    if (type == String.class) return props.getString(name);
    if (type == Boolean.class) return props.getBoolean(name);
    if (type == Integer.class) return props.getInt(name);
    if (type == Float.class) return (float) props.getDouble(name);
    if (type == Double.class) return props.getDouble(name);
    if (type == ReadableMap.class) return props.getMap(name);
    if (type == ReadableArray.class) return props.getArray(name);
    throw new IllegalArgumentException("Unsupported prop type " + type.getName() + " for " + name);
  }
}
