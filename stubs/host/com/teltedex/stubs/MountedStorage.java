package com.teltedex.stubs;

import android.os.Environment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Host stand-in: the phone's external storage is mounted from the start, before the app's
 * onCreate looks at it. Named in robolectric.properties.
 */
@Implements(Environment.class)
public class MountedStorage extends ShadowEnvironment {

  @Implementation
  protected static String getExternalStorageState() {
    return Environment.MEDIA_MOUNTED;
  }
}
