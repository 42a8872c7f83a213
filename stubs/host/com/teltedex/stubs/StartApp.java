package com.teltedex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): the app started on the phone stand-in, with the controller
 * stand-in in range, and its screen saved as a PNG. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  @Test
  public void start() throws IOException {
    new Controller(true).inRange();
    Activity main = Phone.start().get();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    File png = new File("target/screens/dashboard.png").getAbsoluteFile();
    png.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(png)) {
      Phone.screen(main).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Dashboard screen: " + png);
  }
}
