/*
 * Checks the settings screen against connected controllers. It opens only with a valid controller,
 * shows the read values, writes edited ones into the controller's raw blocks, reads them back,
 * restores defaults and refuses values out of range. openSettings flattens the screen's views in
 * order, so fields and buttons are picked by index: button 0 reads, 1 saves and 2 defaults,
 * matching ParamActivity.
 */
package com.teltedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import com.teltedex.stubs.Controller;
import com.teltedex.stubs.Phone;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ParamTest extends AppTest {

  // Value fields by group and row, in the order the screen shows them
  private static final int POLE_PAIRS = 1;
  /**
   * Indices count EditText fields in screen order; the spinner is not counted.
   */
  private static final int ACCELERATION = 11;
  private static final int SPORT = 12;
  private static final int MAX_VOLTAGE = 15;
  private static final int LOG_TIME = 20;

  private final List<View> views = new ArrayList<>();
  private Controller controller;

  /** Connects in English, taps the settings button and finds the screen's views. */
  private void openSettings(boolean is2022) {
    controller = startConnected(is2022);
    // Switches to English so labels such as Pole Pairs and Setting match.
    app.changeLang();
    tapSettings();
    Activity settings = Phone.follow();
    collect(settings.findViewById(android.R.id.content));
  }

  private void collect(View v) {
    // Spinners are kept as single leaves so their item views are not collected.
    if (v instanceof ViewGroup && !(v instanceof Spinner)) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        collect(((ViewGroup) v).getChildAt(i));
      }
    } else {
      views.add(v);
    }
  }

  private <T extends View> List<T> all(Class<T> type) {
    List<T> found = new ArrayList<>();
    for (View v : views) {
      if (type.isInstance(v)) {
        found.add(type.cast(v));
      }
    }
    return found;
  }

  private EditText value(int i) {
    return all(EditText.class).get(i);
  }

  private void press(int button) {
    all(Button.class).get(button).performClick();
  }

  private void waitForToast(String text) {
    // Polls for up to 100 × 100 ms, ten seconds of looper time.
    for (int i = 0; i < 100 && !text.equals(ShadowToast.getTextOfLatestToast()); i++) {
      idle(100);
    }
    assertEquals(text, ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void settingsStayClosedUntilAControllerIsValid() {
    start();
    tapSettings();
    // No controller is valid, so the tap starts nothing.
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
  }

  @Test
  public void olderControllerValuesAreShownWrittenAndReadBack() {
    openSettings(false);
    assertEquals("Setting", ((TextView) views.get(0)).getText().toString());
    assertTrue(all(TextView.class).stream().anyMatch(t -> "Pole Pairs".contentEquals(t.getText())));
    String[] shown = {"30", "4", "3000", "48", "54.0", "30", "42.0", "45", "0.0", "20.0", "0.0",
        "300", "100", "80", "60", "54.0", "42.0", "30.0", "100.0", "50", "5"};
    for (int i = 0; i < shown.length; i++) {
      assertEquals("field " + i, shown[i], value(i).getText().toString());
    }
    // Copied before saving so untouched fields can be compared afterwards.
    byte[] before = controller.block(8);
    value(POLE_PAIRS).setText("6");
    value(SPORT).setText("90");
    value(ACCELERATION).setText("250");
    press(1);
    waitForToast(app.getDlg(6));
    // Each edited value is found in its block at the given offset.
    assertEquals(6, Controller.get16(controller.block(8), 4));
    assertEquals(250, Controller.get16(controller.block(10), 16));
    assertEquals(90, Controller.get16(controller.block(13), 14));
    // Offsets 2 and 12 of block 8 keep their earlier values.
    assertEquals(Controller.get16(before, 2), Controller.get16(controller.block(8), 2));
    assertEquals(Controller.get16(before, 12), Controller.get16(controller.block(8), 12));
    // A command 0x80 was sent for the older controller's write.
    assertTrue(controller.commands.contains(0x80));

    press(0);
    waitForToast(app.getDlg(5));
    assertEquals(6, app.mParaModel.polePairs);
    assertEquals("6", value(POLE_PAIRS).getText().toString());
    assertEquals("90", value(SPORT).getText().toString());
  }

  @Test
  public void controller2022ValuesAreWrittenReadBackAndDefaulted() {
    openSettings(true);
    // The isNew2022 kind reads sport 100 and maximum voltage 54.6.
    assertEquals("100", value(SPORT).getText().toString());
    assertEquals("54.6", value(MAX_VOLTAGE).getText().toString());
    value(SPORT).setText("90");
    value(MAX_VOLTAGE).setText("52.0");
    press(1);
    waitForToast(app.getDlg(6));
    // The percentage is one byte at index 8; 52.0 V is stored in tenths as 520 at offset 19.
    assertEquals(90, controller.block(1)[8]);
    assertEquals(520, Controller.get16(controller.block(1), 19));
    assertTrue(controller.commands.contains(0x31));

    press(0);
    waitForToast(app.getDlg(5));
    assertEquals(90, app.mParaModel.sportModePercent);
    assertEquals(52.0, app.mParaModel.maxVoltage, 0.001);

    // Cleared so waitForToast cannot match the earlier read toast.
    ShadowToast.reset();
    press(2);
    waitForToast(app.getDlg(5));
    // Defaults put the controller back to 100, and the screen shows them after the read reply.
    assertEquals(100, controller.block(1)[8]);
    assertEquals("100", value(SPORT).getText().toString());
    assertEquals("54.6", value(MAX_VOLTAGE).getText().toString());
  }

  @Test
  public void valuesOutsideTheirLimitsAreRefused() {
    openSettings(false);
    // Commands already sent are skipped when checking for 0x28.
    int taken = controller.commands.size();
    value(POLE_PAIRS).setText("40");
    press(1);
    ShadowAlertDialog refused = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    assertEquals(app.getDlg(4), refused.getTitle().toString());
    // 40 pole pairs is refused with the limits message, and nothing is set.
    assertEquals(app.getLimitMsg(), refused.getMessage().toString());
    value(POLE_PAIRS).setText("4");
    value(LOG_TIME).setText("3");
    press(1);
    idle(1000);
    // A log time of 3 is refused too: no 0x28 goes out and the stored pole pairs remain 4.
    assertFalse(controller.commands.subList(taken, controller.commands.size()).contains(0x28));
    assertEquals("4", app.getTParam(0)[1]);
  }

  @Test
  public void appGroupSavesLogIntervalAndSpeedUnit() {
    openSettings(true);
    value(LOG_TIME).setText("10");
    // Index 1 of the unit list is mile/h.
    all(Spinner.class).get(0).setSelection(1);
    press(1);
    waitForToast(app.getDlg(6));
    SharedPreferences prefs = app.getSharedPreferences("Teltedex", Context.MODE_PRIVATE);
    // The defaults differ from the expected values, which shows both keys were written.
    assertEquals(10, prefs.getInt("LogTime", 0));
    assertEquals("mile/h", prefs.getString("SpeedUnits", ""));
    assertEquals("mile/h", app.sSpeedUnits);
  }
}
