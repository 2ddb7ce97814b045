/*
 * Registers the PDF reader's native modules and view managers with React Native. Each call to a
 * create method builds fresh instances bound to the given application context.
 */
package com.library.pdf;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.library.pdf.graph.RCTGraphBoxManager;
import com.library.pdf.hr.RCTHrBoxManager;
import com.library.pdf.hr.RCTHrModule;
import com.library.pdf.pdf.RCTPdfManager;
import com.library.pdf.pdf.RCTPdfUtilityModule;
import com.library.pdf.pdfbox.RCTPdfBoxManager;
import com.library.pdf.png.RCTPngViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The reader's page views (RCTPdf, RCTPdfBox, RCTHrBox, RCTGraphBox, RCTPngView) and modules (PdfUtility, HrModule).
 */
public class PdfPackage implements ReactPackage {

  public PdfPackage() {
  }

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // Arrays.asList has a fixed size, so it is copied into an ArrayList. Without the copy, adding
    // to or removing from the returned list would throw UnsupportedOperationException.
    return new ArrayList<>(Arrays.<NativeModule>asList(
        new RCTPdfUtilityModule(reactContext),
        new RCTHrModule(reactContext)));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // The same copy holds the five view managers, kept in the order written.
    return new ArrayList<>(Arrays.<ViewManager>asList(
        new RCTPdfManager(reactContext),
        new RCTPdfBoxManager(reactContext),
        new RCTHrBoxManager(reactContext),
        new RCTGraphBoxManager(reactContext),
        new RCTPngViewManager(reactContext)));
  }
}
