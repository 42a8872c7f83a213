/*
 * Checks that a fresh start shows the dashboard: a full-screen window with no title bar, a
 * MeterView as the content's first child, and the Teltedex folder on external storage. It also
 * samples a pixel of the drawn screen, which shows a different background colour in landscape.
 */
package com.teltedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import com.teltedex.stubs.Phone;
import java.io.File;
import org.junit.Test;
import org.robolectric.annotation.Config;

public class StartTest extends AppTest {

  private int background() {
    Bitmap screen = Phone.screen(main);
    // Samples the pixel 40 px below the screen's centre, and the tests compare it with exact ARGB
    // colours, so anything drawn over that point changes the result.
    return screen.getPixel(screen.getWidth() / 2, screen.getHeight() / 2 + 40);
  }

  @Test
  public void showsTheDashboardFullScreen() {
    start();
    assertSame(main, MainActivity.instance);
    assertTrue(main.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
    // FLAG_FULLSCREEN is one bit among the window's flags, so it is masked out rather than
    // compared for equality.
    assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    ViewGroup content = main.findViewById(android.R.id.content);
    assertTrue(content.getChildAt(0) instanceof MeterView);
    assertTrue(new File(Environment.getExternalStorageDirectory(), "Teltedex").isDirectory());
    assertEquals(0xFF7B8A99, background());
  }

  @Test
  @Config(qualifiers = "+land")
  public void showsTheSecondBackgroundInLandscape() {
    start();
    assertEquals(0xFF7B998A, background());
  }
}
