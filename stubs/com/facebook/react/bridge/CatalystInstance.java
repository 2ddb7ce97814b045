// Stand-in for React Native's CatalystInstance (react-android isn't served here; its bridge is native code): holds the native modules, calls them as JS would, and is the JS side (prints and records each line sent to JS).
package com.facebook.react.bridge;

import android.util.Log;

import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CatalystInstance {
  private static final List<String> received = new CopyOnWriteArrayList<>();

  private final Map<String, NativeModule> modules = new LinkedHashMap<>();
  private volatile boolean destroyed;

  /** The JS side: prints the line and records it. */
  public static void toJS(String line) {
    System.out.println(line);
    received.add(line);
  }

  public static List<String> received() {
    return received;
  }

  public CatalystInstance(ReactApplicationContext context, List<NativeModule> nativeModules) {
    for (NativeModule module : nativeModules) modules.put(module.getName(), module);
    context.initializeWithInstance(this);
  }

  public NativeModule getNativeModule(String moduleName) {
    return modules.get(moduleName);
  }

  public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
    for (NativeModule module : modules.values()) if (module.getClass() == moduleClass) return moduleClass.cast(module);
    for (NativeModule module : modules.values()) if (moduleClass.isInstance(module)) return moduleClass.cast(module);
    return null;
  }

  public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
    if (jsInterface == DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
      DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (name, data) -> send("event " + name + " " + Arguments.toJson(data));
      return jsInterface.cast(emitter);
    }
    if (jsInterface == RCTEventEmitter.class) {
      RCTEventEmitter emitter = (tag, name, event) -> send("event " + tag + " " + registrationName(tag, name) + " " + Arguments.toJson(event));
      return jsInterface.cast(emitter);
    }
    // Only the two event emitters are served, and any other JS module interface throws here. React
    // Native hands back a proxy for every JavaScriptModule interface.
    throw new IllegalArgumentException("No JS module " + jsInterface.getName());
  }

  /** Calls the @ReactMethod of that module as JS would; the args are the JS arguments. Returns the promise supplied, if any. */
  public PromiseImpl invoke(String moduleName, String methodName, ReadableArray args) {
    NativeModule module = modules.get(moduleName);
    if (module == null) throw new IllegalArgumentException("Unknown native module " + moduleName);
    Method method = null;
    for (Method m : module.getClass().getMethods()) {
      if (m.getName().equals(methodName) && m.isAnnotationPresent(ReactMethod.class) && !Modifier.isAbstract(m.getModifiers())) method = m;
    }
    if (method == null) throw new IllegalArgumentException("Unknown method " + moduleName + "." + methodName);
    Class<?>[] types = method.getParameterTypes();
    boolean hasPromise = types.length > 0 && types[types.length - 1] == Promise.class;
    int jsCount = hasPromise ? types.length - 1 : types.length;
    int given = args == null ? 0 : args.size();
    if (given != jsCount) {
      throw new IllegalArgumentException(moduleName + "." + methodName + " got " + given + " arguments, expected " + jsCount);
    }
    Object[] values = new Object[types.length];
    for (int i = 0; i < jsCount; i++) values[i] = convert(args, i, types[i]);
    PromiseImpl promise = hasPromise ? new PromiseImpl() : null;
    if (hasPromise) values[jsCount] = promise;
    method.setAccessible(true);
    call(method, module, values);
    return promise;
  }

  /** Calls the method as the bridge does: what it throws comes out as it is. */
  public static void call(Method method, Object target, Object... args) {
    try {
      method.invoke(target, args);
    } catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      if (cause instanceof RuntimeException) throw (RuntimeException) cause;
      if (cause instanceof Error) throw (Error) cause;
      throw new RuntimeException(cause);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  public void destroy() {
    // Only sets the flag, which silences later events. React Native's destroy also invalidates
    // each native module and shuts down the JS thread.
    destroyed = true;
  }

  public boolean isDestroyed() {
    return destroyed;
  }

  private void send(String line) {
    if (destroyed) {
      Log.w("ReactNative", "Calling JS after the instance was destroyed: " + line);
      return;
    }
    toJS(line);
  }

  @SuppressWarnings("unchecked")
  private String registrationName(int tag, String eventName) {
    UIManagerModule uiManager = getNativeModule(UIManagerModule.class);
    ViewManager<?> manager = uiManager == null ? null : uiManager.getNativeViewHierarchyManager().resolveViewManager(tag);
    Map<String, Object> types = manager == null ? null : manager.getExportedCustomDirectEventTypeConstants();
    Object type = types == null ? null : types.get(eventName);
    Object name = type instanceof Map ? ((Map<String, Object>) type).get("registrationName") : null;
    return name != null ? name.toString() : eventName;
  }

  private static Object convert(ReadableArray args, int i, Class<?> type) {
    if (args.getType(i) == ReadableType.Null) {
      if (type.isPrimitive()) throw new IllegalArgumentException("null passed for a " + type + " argument at " + i);
      return null;
    }
    if (type == String.class) return args.getString(i);
    if (type == int.class || type == Integer.class) return args.getInt(i);
    if (type == double.class || type == Double.class) return args.getDouble(i);
    if (type == float.class || type == Float.class) return (float) args.getDouble(i);
    if (type == boolean.class || type == Boolean.class) return args.getBoolean(i);
    if (type == ReadableMap.class) return args.getMap(i);
    if (type == ReadableArray.class) return args.getArray(i);
    // Callback and Dynamic parameters reach this line and throw, though React Native's bridge
    // passes both to a @ReactMethod.
    throw new IllegalArgumentException("Unsupported argument type " + type.getName());
  }
}
