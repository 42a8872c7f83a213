/*
 * Checks connecting to Controller objects of both kinds and the readings PubParam decodes: values,
 * power, battery bars, fault state, GPS speed, timeouts, reconnection and frames split across
 * notifications. Each test sets controller fields, idles the main looper long enough for a poll
 * and reads PubParam's fields.
 */
package com.teltedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import com.teltedex.stubs.Controller;
import com.teltedex.stubs.Phone;
import java.util.Arrays;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ConnectTest extends AppTest {

  private int connectButtonColour() {
    // Samples the pixel at the same point tapConnect taps: 60 and 912 per mille of the portrait
    // picture, plus 30 pixels.
    return Phone.screen(main).getPixel(app.iLeft + app.iWidth * 60 / 1000 + 30,
        app.iTop + app.iHeight * 912 / 1000 + 30);
  }

  @Test
  public void connectsTo2022ControllerAndShowsItsReadings() throws Exception {
    Controller controller = new Controller(true);
    start();
    assertEquals(0xFFB03A2E, connectButtonColour());
    connect(controller);
    assertTrue(PubParam.bConnect);
    assertTrue(app.isNew2022);
    assertEquals("SIM-2022.01", app.mVersion);
    controller.voltage = 485;
    controller.current = 123;
    controller.rpm = 1500;
    controller.controllerTemp = 41;
    controller.motorTemp = 55;
    controller.gear = 1;
    controller.hours = 1;
    controller.minutes = 5;
    idle(1000);
    assertTrue(PubParam.bComm);
    assertEquals(485, app.iVol);
    assertEquals(123, app.iCurr);
    // Integer maths: 485 × 123 = 59655, and dividing by 10000 gives 5.
    assertEquals(485 * 123 / 10000, app.iPower);
    assertEquals(1500, app.iRpm);
    assertEquals(41, app.controllerTemperature);
    assertEquals(55, app.motorTemperature);
    assertEquals(1, app.gear);
    // 48.5 V is at or above 480, the top step of the 48 V bars.
    assertEquals(6, app.iBatt);
    // One hour and five minutes, each padded to two digits.
    assertEquals("01:05", app.totalTime);
    assertTrue(controller.commands.contains(0x51));
    // Differs from the colour sampled before connecting.
    assertEquals(0xFF1E8449, connectButtonColour());

    controller.current = -35; // braking on a cold day
    controller.controllerTemp = -5;
    idle(1000);
    // Negative readings must survive decoding as signed values.
    assertEquals(-35, app.iCurr);
    assertEquals(-5, app.controllerTemperature);
    Thread.sleep(50); // the dashboard's own thread takes the new values
    assertEquals(0xFF1E8449, connectButtonColour());
  }

  @Test
  public void connectsToOlderControllerAndReadsItsParameters() {
    Controller controller = startConnected(false);
    assertFalse(app.isNew2022);
    // The first seven commands an older controller receives, in exact order.
    assertEquals(Arrays.asList(0x02, 0x10, 0x18, 0x19, 0x1A, 0x1C, 0x1D), controller.commands.subList(0, 7));
    assertEquals(4, app.mParaModel.polePairs);
    assertEquals(48, app.mParaModel.batteryVoltage);
    controller.voltage = 720;
    controller.rpm = 3000;
    idle(1000);
    assertEquals(720, app.iVol);
    assertEquals(3000, app.iRpm);
    // 72.0 V falls in the 720–729 step of the 72 V bars.
    assertEquals(5, app.iBatt);
    assertTrue(controller.commands.contains(0x42));
  }

  @Test
  public void speedComesFromTheLocation() {
    start();
    moveAt(10);
    idle(100);
    // 10 m/s × 3.6 = 36 km/h.
    assertEquals(36f, app.fSpeed, 0.01f);
  }

  @Test
  public void noDeviceFound() {
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    start();
    tapConnect();
    assertEquals(app.getDev(0), ShadowToast.getTextOfLatestToast());
    // 3100 ms is just past the 3000 ms scan, so the delayed runnable has run.
    idle(3100);
    assertEquals(app.getDev(1), ShadowToast.getTextOfLatestToast());
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void wrongModuleAnswerStopsTheHandshake() {
    Controller controller = new Controller(true);
    // With this key the test expects the answer refused: connected, not valid, and no command
    // sent.
    controller.key = new int[] {1, 2, 3, 4};
    controller.inRange();
    start();
    tapConnect();
    idle(3100);
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    idle(3000);
    assertTrue(PubParam.bConnect);
    assertFalse(PubParam.bValidDev);
    assertTrue(controller.commands.isEmpty());
  }

  @Test
  public void reconnectsAfterADrop() {
    Controller controller = startConnected(false);
    controller.silent = true; // a meter poll is unanswered when the link drops
    idle(300);
    controller.silent = false;
    controller.drop();
    idle(1000);
    assertTrue(PubParam.bConnect);
    assertTrue(PubParam.bValidDev);
    // The opening 0x02 appears twice: once on the first connection and once after reconnecting.
    assertEquals(2, controller.commands.stream().filter(c -> c == 0x02).count());
    controller.voltage = 598;
    controller.rpm = 1300;
    idle(1000);
    assertEquals(598, app.iVol);
    assertEquals(1300, app.iRpm);
  }

  @Test
  public void valuesResetWhenRepliesStop() {
    Controller controller = startConnected(false);
    controller.voltage = 480;
    controller.gear = 2;
    idle(1000);
    assertEquals(480, app.iVol);
    controller.silent = true;
    idle(3000);
    // Three seconds of silence keep bComm; by five seconds it has cleared and the readings drop to
    // zero.
    assertTrue(PubParam.bComm);
    idle(2000);
    assertFalse(PubParam.bComm);
    assertEquals(0, app.iVol);
    assertEquals(0, app.iBatt);
    assertEquals(0, app.gear);
  }

  @Test
  public void faultTable() {
    Controller controller = startConnected(true);
    // Fault bits 0x01–0x80 map to 1–8 and state bits 0x01–0x10 to 9–13. With state 0x20 and fault
    // 0x80 both set, 14 wins, and no bits gives 0.
    int[][] cases = { // states, faults, iState
        {0, 0x01, 1}, {0, 0x02, 2}, {0, 0x04, 3}, {0, 0x08, 4}, {0, 0x10, 5}, {0, 0x20, 6},
        {0, 0x40, 7}, {0, 0x80, 8}, {0x01, 0, 9}, {0x02, 0, 10}, {0x04, 0, 11}, {0x08, 0, 12},
        {0x10, 0, 13}, {0x20, 0x80, 14}, {0, 0, 0}};
    for (int[] c : cases) {
      controller.states = c[0];
      controller.faults = c[1];
      idle(300);
      assertEquals(Arrays.toString(c), c[2], app.iState);
    }
  }

  @Test
  public void batteryBarsFor48And72Volts() {
    Controller controller = startConnected(true);
    // Steps are in tenths of a volt: 48 V steps at 480, 470, 460, 450, 440 and 420, and each 72 V
    // step is 250 higher. 649 and 901 lie outside both bands and read 6.
    int[][] cases = { // voltage (0.1 V), bars
        {480, 6}, {479, 5}, {470, 5}, {460, 4}, {450, 3}, {440, 2}, {420, 1}, {419, 0},
        {730, 6}, {729, 5}, {720, 5}, {710, 4}, {700, 3}, {690, 2}, {670, 1}, {669, 0},
        {649, 6}, {901, 6}};
    for (int[] c : cases) {
      controller.voltage = c[0];
      idle(300);
      assertEquals(Arrays.toString(c), c[1], app.iBatt);
    }
  }

  @Test
  public void frameSplitOverTwoNotificationsIsTakenWhole() {
    Controller controller = startConnected(false);
    // Silenced first so the controller's own replies cannot change the readings checked below.
    controller.silent = true;
    idle(500);
    byte[] frame = {0x66, 0x42, 11, 0, 0, 0, 0, 0x01, (byte) 0xE0, 0, 50, 30, 20, 2, 0};
    for (int i = 0; i < 14; i++) {
      // The last byte is the byte-wise sum of the fourteen before it, wrapping on overflow.
      frame[14] += frame[i];
    }
    app.recvData(Arrays.copyOfRange(frame, 0, 9), 9);
    idle(10);
    // Nine bytes alone are not a whole frame, so nothing is decoded yet.
    assertEquals(0, app.iVol);
    app.recvData(Arrays.copyOfRange(frame, 9, 15), 6);
    idle(10);
    assertEquals(480, app.iVol);
    assertEquals(50, app.iCurr);
    assertEquals(5, app.controllerTemperature);
  }
}
