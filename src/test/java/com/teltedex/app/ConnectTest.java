package com.teltedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.teltedex.stubs.Controller;
import org.junit.Test;

public class ConnectTest extends AppTest {

  @Test
  public void connectsTo2022ControllerAndShowsItsReadings() {
    Controller controller = new Controller(true);
    start();
    connect(controller);
    assertTrue(PubParam.bConnect);
    assertTrue(app.isNew2022);
    assertEquals("SIM-2022.01", app.mVersion);
    controller.voltage = 485;
    controller.current = 123;
    controller.rpm = 1500;
    controller.gear = 1;
    controller.hours = 1;
    controller.minutes = 5;
    idle(3000);
    assertTrue(PubParam.bComm);
    assertEquals(485, app.iVol);
    assertEquals(123, app.iCurr);
    assertEquals(1500, app.iRpm);
    assertEquals("01:05", app.totalTime);
  }

  @Test
  public void connectsToOlderController() {
    Controller controller = new Controller(false);
    start();
    connect(controller);
    assertFalse(app.isNew2022);
    controller.voltage = 720;
    idle(3000);
    assertEquals(720, app.iVol);
  }
}
