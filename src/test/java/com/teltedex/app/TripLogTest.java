package com.teltedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.teltedex.stubs.Controller;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import org.junit.Test;

public class TripLogTest extends AppTest {

  @Test
  public void recordsATripEveryLogTimeSeconds() {
    Controller controller = startConnected(true);
    moveAt(10);
    controller.voltage = 480;
    controller.current = 150;
    controller.rpm = 2000;
    controller.motorTemp = 60;
    DBHelper db = DBHelper.getInstance(app);
    // No record exists after 4 s but one does after 6 s, which places the logging interval between
    // those two times.
    idle(4000);
    assertTrue(db.getDates().isEmpty());
    idle(2000);
    // Dates are listed as yyyy-MM-dd strings, so today's key is built the same way to compare
    // them.
    String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    assertEquals(Collections.singletonList(today), db.getDates());
    List<LogData> records = db.getLogList(today);
    assertEquals(1, records.size());
    LogData trip = records.get(0);
    assertEquals(480, trip.MaxVol);
    assertEquals(150, trip.MaxCurr);
    assertEquals(2000, trip.MaxMSpeed);
    assertEquals(360, trip.MaxSpeed);
    assertEquals(60, trip.MaxMotorTemp);
    assertEquals("S", trip.SpeedMode);
  }
}
