package com.teltedex.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import com.teltedex.stubs.Controller;
import com.teltedex.stubs.Phone;
import java.time.Duration;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts the app on the phone stand-in and works its dashboard as a person would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

  protected MainActivity main;
  protected PubParam app;

  protected void start() {
    main = (MainActivity) Phone.start().get();
    app = PubParam.getInstance();
  }

  @After
  public void stop() {
    Phone.stop();
  }

  protected static void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /** A location fix from the phone's GPS, moving at the speed given. */
  protected void moveAt(float metresPerSecond) {
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setSpeed(metresPerSecond);
    shadowOf((LocationManager) main.getSystemService(LocationManager.class)).simulateLocation(fix);
  }

  /** Taps the dashboard inside the button drawn at x, y per mille of the portrait picture. */
  protected void tap(int x, int y) {
    Phone.screen(main);
    Phone.tap(main.getWindow().getDecorView(),
        app.iLeft + app.iWidth * x / 1000 + 30, app.iTop + app.iHeight * y / 1000 + 30);
  }

  protected void tapLog() {
    tap(60, 40);
  }

  protected void tapSettings() {
    tap(825, 25);
  }

  protected void tapConnect() {
    tap(60, 912);
  }

  /** Starts the app and connects it to a controller of the kind given. */
  protected Controller startConnected(boolean is2022) {
    Controller controller = new Controller(is2022);
    start();
    connect(controller);
    return controller;
  }

  /** Connect button, the search, the controller picked from the list, and the handshake. */
  protected void connect(Controller controller) {
    controller.inRange();
    tapConnect();
    idle(3100);
    AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
    shadowOf(list).clickOnItem(0);
    for (int i = 0; i < 50 && !PubParam.bValidDev; i++) {
      idle(100);
    }
    assertTrue("controller valid", PubParam.bValidDev);
  }
}
