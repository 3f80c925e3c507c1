/*
 * Decides whether the current call came through one of several wrapper entry points. It walks the
 * current thread's stack trace and matches each frame's class name against a fixed list of fully
 * qualified names. Each private enum holds simple class names for one package prefix, and its
 * getClassName joins the two. The list is built once, when the class is initialised.
 */
package net.nend.android.internal.utilities.q;

import java.util.Arrays;
import java.util.List;

public class NativeAdDetector {

  /**
   * Eleven names in all: two from each enum except NendModuleLoader, which contributes one.
   */
  private static final List<String> adapterClassNames = Arrays.asList(
      GoogleMediationLoader.NATIVE_AD.getClassName(),
      GoogleMediationLoader.NATIVE_VIDEO_AD.getClassName(),
      AdobeAirLoader.NATIVE_VIDEO_AD.getClassName(),
      AdobeAirLoader.NATIVE_AD.getClassName(),
      NendPluginLoader.NATIVE_AD.getClassName(),
      NendPluginLoader.NATIVE_VIDEO_AD.getClassName(),
      ReactModuleLoader.NATIVE_AD.getClassName(),
      ReactModuleLoader.NATIVE_VIDEO_AD.getClassName(),
      UnityPluginLoader.NATIVE_VIDEO_AD.getClassName(),
      UnityPluginLoader.NATIVE_AD.getClassName(),
      NendModuleLoader.NATIVE_AD.getClassName()
  );

  /**
   * Each call captures a full stack and may run up to frames × 11 substring checks; it returns on
   * the first hit.
   */
  public static boolean isRunningInAdapter() {
    for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
      for (String className : adapterClassNames) {
        // A substring test rather than equality, so nested or anonymous classes such as
        // com.google.ads.mediation.nend.NativeAdLoader$1 also match.
        if (element.getClassName().contains(className)) {
          return true;
        }
      }
    }

    return false;
  }

  private enum GoogleMediationLoader {
    NATIVE_VIDEO_AD("NativeVideoAdLoader"),
    NATIVE_AD("NativeAdLoader");

    private final String className;


    GoogleMediationLoader(final String className) {
      this.className = className;
    }

    public String getClassName() {
      // Example: NATIVE_AD yields com.google.ads.mediation.nend.NativeAdLoader.
      return "com.google.ads.mediation.nend." + className;
    }
  }

  private enum AdobeAirLoader {
    NATIVE_VIDEO_AD("NativeVideoAdLoader"),
    NATIVE_AD("NativeAdLoader");

    private final String className;


    AdobeAirLoader(final String className) {
      this.className = className;
    }

    public String getClassName() {
      return "net.nend.android.adobeair." + className;
    }
  }

  private enum NendPluginLoader {
    NATIVE_VIDEO_AD("NativeVideoAdLoader"),
    NATIVE_AD("NativeAdLoader");

    private final String className;


    NendPluginLoader(final String className) {
      this.className = className;
    }

    public String getClassName() {
      return "net.nend.nendplugin." + className;
    }
  }

  private enum ReactModuleLoader {
    NATIVE_VIDEO_AD("NendVideoNativeAdModule"),
    NATIVE_AD("NendNativeAdModule");

    private final String className;


    ReactModuleLoader(final String className) {
      this.className = className;
    }

    public String getClassName() {
      return "net.nend.reactmodule." + className;
    }
  }

  private enum NendModuleLoader {
    NATIVE_AD("NendNativeAdClient");

    private final String className;

    NendModuleLoader(final String className) {
      this.className = className;
    }

    public String getClassName() {
     // The NendModule package segment is used exactly as written, case included, because
     // String.contains is case-sensitive.
     return "net.nend.NendModule." + className;
    }
  }

  private enum UnityPluginLoader {
    NATIVE_VIDEO_AD("NativeVideoAdLoader"),
    /**
     * Here the native-ad entry has a different simple name from the other loaders' NativeAdLoader.
     */
    NATIVE_AD("NendUnityNativeAdClient");

    private final String className;

    UnityPluginLoader(final String className) {
      this.className = className;
    }

    public String getClassName() {
      return "net.nend.unity.plugin." + className;
    }
  }
}
