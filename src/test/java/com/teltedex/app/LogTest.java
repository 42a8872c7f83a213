/*
 * Checks the log screens. Saved records appear as one row per day in the date list, and a day
 * exports to an .xls workbook offered through the system chooser. A day's records and their
 * fourteen values are shown and selectable, and the language button switches the texts and stores
 * the choice. Each test saves three records over two days through DBHelper and opens the list from
 * the dashboard.
 */
package com.teltedex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;
import com.teltedex.stubs.Phone;
import java.io.File;
import jxl.Sheet;
import jxl.Workbook;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LogTest extends AppTest {

  /**
   * Comma-separated records with the start time first and a one-letter field last; the first two
   * share a day.
   */
  private static final String FIRST = "2026-12-01 14:00:00,60000,1000,360,2000,300,480,470,150,"
      + "1.000000,10.000000,60,40,35,55,475,140,300,1900,E";
  private static final String SECOND = "2026-12-01 09:30:00,120000,3000,420,2500,350,490,460,180,"
      + "2.500000,8.000000,65,45,38,58,470,160,400,2400,N";
  private static final String THIRD = "2026-12-02 08:00:00,30000,500,200,1000,150,500,495,90,"
      + "0.500000,5.000000,50,30,30,45,495,80,200,900,S";

  /** Starts the app with trips on two dates and opens the log list from the dashboard. */
  private ListView openLogList() {
    start();
    DBHelper db = DBHelper.getInstance(app);
    db.save("2026-12-01", FIRST);
    db.save("2026-12-01", SECOND);
    db.save("2026-12-02", THIRD);
    tapLog();
    ListView list = Phone.follow().findViewById(R.id.listView);
    // populateItems makes the ListView create its rows so getChildAt returns them.
    shadowOf(list).populateItems();
    return list;
  }

  private static String text(android.view.View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  @Test
  public void listsOneRowPerDateAndExportsADayToExcel() throws Exception {
    ListView list = openLogList();
    assertEquals(2, list.getCount());
    // Newer day first.
    assertEquals("2026-12-02", text(list.getChildAt(0), R.id.tvTitle));
    assertEquals("2026-12-01", text(list.getChildAt(1), R.id.tvTitle));

    list.getChildAt(1).findViewById(R.id.tvDetails).performClick();
    File xls = new File(Environment.getExternalStorageDirectory(), "Teltedex/2026-12-01.xls");
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Report saved"));
    Sheet sheet = Workbook.getWorkbook(xls).getSheet(0);
    // A header row plus the day's two records.
    assertEquals(3, sheet.getRows());
    assertEquals("Record Time", sheet.getCell(0, 0).getContents());
    assertEquals("2026-12-01 14:00:00", sheet.getCell(0, 1).getContents());
    // 300 is the record's sixth field.
    assertEquals("300", sheet.getCell(1, 1).getContents());
    // SECOND's 470 divided by ten.
    assertEquals("47.0", sheet.getCell(5, 2).getContents());
    // The one-letter last field.
    assertEquals("N", sheet.getCell(7, 2).getContents());

    Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    // ShareUtils attaches the workbook by its file Uri.
    assertEquals(Uri.fromFile(xls), send.getParcelableExtra(Intent.EXTRA_STREAM));
  }

  @Test
  public void showsADaysRecordsAndTheirValues() {
    ListView dates = openLogList();
    dates.getChildAt(1).findViewById(R.id.layoutContent).performClick();
    Activity day = Phone.follow();
    ListView records = day.findViewById(R.id.myListView);
    ListView values = day.findViewById(R.id.subListView);
    shadowOf(records).populateItems();
    shadowOf(values).populateItems();
    assertEquals(2, records.getCount());
    assertEquals("2026-12-01 14:00:00", text(records.getChildAt(0), android.R.id.text1));
    // Fourteen value rows per record; row 6 shows 480 from FIRST as 48.0.
    assertEquals(14, values.getCount());
    assertEquals("48.0", text(values.getChildAt(6), R.id.textview2));
    assertEquals("48.0", values.getItemAtPosition(6));
    values.performItemClick(values.getChildAt(6), 6, 6);
    // Here a click on the value row toasts its label.
    assertEquals("Max Voltage(v)", ShadowToast.getTextOfLatestToast());

    records.performItemClick(records.getChildAt(1), 1, 1);
    shadowOf(records).populateItems();
    shadowOf(values).populateItems();
    // The selected row has a highlight drawable and the other is fully transparent, as LogAdapter
    // sets them.
    assertTrue(records.getChildAt(1).getBackground() instanceof ColorDrawable);
    assertEquals(0, ((ColorDrawable) records.getChildAt(0).getBackground()).getAlpha());
    // SECOND's 120000 is shown as two minutes, and its 3000 as 0.300.
    assertEquals("00:02:00", text(values.getChildAt(1), R.id.textview2));
    assertEquals("0.300", text(values.getChildAt(2), R.id.textview2));
    values.performItemClick(values.getChildAt(6), 6, 6);
    // After switching records, the same click toasts the value: 49.0 from SECOND's 490.
    assertEquals("49.0", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void languageButtonsSwitchTheTextsAndPersist() {
    ListView dates = openLogList();
    Activity logList = (Activity) dates.getContext();
    TextView title = logList.findViewById(R.id.log_title);
    // Texts start in Chinese.
    assertEquals("日志列表", title.getText().toString());
    logList.findViewById(R.id.top_lang_log).performClick();
    assertEquals(1, PubParam.iLanguage);
    assertEquals("Log List", title.getText().toString());
    // The getInt default differs from the expected value, so a pass proves the key was written.
    assertEquals(1, app.getSharedPreferences("Teltedex", Context.MODE_PRIVATE).getInt("language", 0));

    dates.getChildAt(0).findViewById(R.id.layoutContent).performClick();
    Activity day = Phone.follow();
    ListView values = day.findViewById(R.id.subListView);
    shadowOf(values).populateItems();
    // The day screen opens in English because the choice carried over.
    assertEquals("LOG", ((TextView) day.findViewById(R.id.log_title)).getText().toString());
    assertEquals("Start Time", text(values.getChildAt(0), R.id.textview1));
    day.findViewById(R.id.top_lang_log).performClick();
    shadowOf(values).populateItems();
    assertEquals("日志", ((TextView) day.findViewById(R.id.log_title)).getText().toString());
    assertEquals("开始时间", text(values.getChildAt(0), R.id.textview1));
    // The default is 1 this time, so 0 must have been stored.
    assertEquals(0, app.getSharedPreferences("Teltedex", Context.MODE_PRIVATE).getInt("language", 1));
  }
}
