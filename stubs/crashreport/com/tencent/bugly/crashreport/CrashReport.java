package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the crash-report client (com.tencent.bugly:crashreport): its real classes fail
 * under Robolectric and send reports to their maker's server. This one sends nothing.
 */
public class CrashReport {

  public static void initCrashReport(Context context, String appId, boolean isDebug) {
    Log.i("CrashReport", "crash reports stay on the phone (stand-in), app id '" + appId + "'");
  }
}
