/*
 * Application object that holds all app-wide state for a motor controller reached over a Bluetooth
 * LE serial link: stored settings, bilingual UI text tables, live meter readings and the
 * controller parameter blocks. Outgoing commands are framed by sendCmd and written through the
 * BluetoothLeClass given to setBLE. Incoming bytes enter through recvData, are gathered in a
 * static buffer, and a main-thread Handler takes out complete frames and passes them to doRecvCmd.
 * Reads and writes run as chains in which each reply handler sends the next request, ending with a
 * broadcast on RECV_CMD. isNew2022, set by the handshake reply, chooses between two command sets,
 * and writes reuse blocks and scale factors captured by the preceding read.
 */
package com.teltedex.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Locale;

public class PubParam extends Application {

    /**
     * Set true each time a meter frame (0x42, or 0x5A) is dispatched; nothing in this class sets
     * it back to false.
     */
    public static boolean bMeter = true;

    /**
     * Action of every broadcast sent from doRecvCmd; its "cmd" extra carries CMD_READ,
     * CMD_STORE_OK or CMD_STORE_ERR so listeners can tell a finished read from a store result.
     */
    public static final String RECV_CMD = "lb.meter.ged.recv";
    public static final String TAG = "MyLog";
    private static PubParam instance = null;
    /**
     * Static link used by sendCmd; while it is null, sendCmd returns without sending, so commands
     * issued before setBLE are lost.
     */
    private static BluetoothLeClass mmBle = null;
    /**
     * Selected parameter group, read by getItem, getLimitMsg, setParamBit and setVol; group 0
     * routes checks and edits to pM0.
     */
    private static int iCurGroup = 0;

    /**
     * instance is assigned in onCreate, so this returns null until the platform has created the
     * Application.
     */
    public static PubParam getInstance() {
        return instance;
    }

    public ParaModel mParaModel;

    /**
     * Watchdog counter for the meter stream: setCommState increments it and RecvMeter resets it to
     * 0.
     */
    private int iComm = 0;

    /**
     * A frame is start byte, command, length byte, payload and one checksum byte; the 4 bytes of
     * overhead plus a 32-byte payload give the 36-byte maximum.
     */
    private final int CMD_MAX_LEN = 36;
    private final int CMD_MIN_LEN = 4;
    public static final byte CMD_START = (byte) 0x66;
    public static final byte CMD_INVALID = (byte) 0xFF;
    public static final byte CMD_SHAKEHAND = (byte) 0x02;
    public static final byte CMD_READ = (byte) 0x10;
    public static final byte CMD_WRITE = (byte) 0x20;
    public static final byte CMD_STORE_FLASH = (byte) 0x80;
    public static final byte CMD_RESET_DEFAULT = (byte) 0x81;
    public static final byte CMD_STORE_OK = (byte) 0x03;
    public static final byte CMD_STORE_ERR = (byte) 0x04;
    public static final byte CMD_PASSWORD = (byte) 0xFE;
    public static final byte CMD_LCDMETERS = (byte) 0x42;

    public static int devType;

    public static final int LOG_MAX = 20;
    public static final int LOG_ROW = 13;

    /**
     * Reassembly buffer for incoming bytes; recvLen counts the valid bytes from index 0, and once
     * parseRecv returns true a complete frame begins at index 0.
     */
    private static byte[] recvBuf = new byte[128];
    /**
     * Filled in onCreate with the values 3 through 34 and sent as the payload of the store-flash
     * and reset-default commands.
     */
    private static byte[] storeBuf = new byte[32];

    /**
     * Word arrays moved to and from the 1024-byte file image by file2Param and param2file; GetVar
     * inspects vParam0[15].
     */
    private static short[] vParam0 = new short[16];
    private static short[] vParam1 = new short[32];
    private static short[] vParam2 = new short[48];

    public String totalTime = "00:00";
    public String mVersion = "";
    public int controllerTemperature = 0;
    public int motorTemperature = 0;

    /**
     * Set to 1 when the controller answers a reset; the next CMD_STORE_OK clears it and starts a
     * fresh CMD_READ.
     */
    private static int recvLen = 0;
    private static int storeDefault = 0;
    private static int iDiameter = 0;
    /**
     * Derived in onCreate from the wheel diameter and fVarradio; RandomData multiplies it by rpm
     * to get a speed.
     */
    private static float fRadio = 0;
    private static float fVarradio = 0;
    /**
     * Chooses writeBuftoUart2 instead of writeBuftoUart in sendCmd.
     */
    public boolean isNew = true;
    /**
     * Set when the handshake reply has a nonzero length; it switches readData, writeData,
     * defaultData and several doRecvCmd branches to the 2022 command set.
     */
    public boolean isNew2022 = false;// 新2022

    public int iWidth = 0;
    public int iHeight = 0;
    public int iLeft = 0;
    public int iTop = 0;

    public int iTemp = 0;
    public int iBatt = 0;
    public int iCurrOld = 0;
    public int iRpm = 0;
    public float fSpeedOld = 0;
    public float fSpeedNew = 0;
    public int iState = 0;

    public int iUser = 0;
    public int iVol = 0;
    public int iCurr = 0;
    public int iPower = 0;

    public int gear = 0;// 挡位


    public float fSpeed = 0;

    public static int iLanguage = 0; // 0中文, 1英文
    private boolean isAdmin = false;

    private static int iPassword = 0; // 连接密码
    public static boolean bConnect = false;
    /**
     * Set true when a full read finishes or validPwd succeeds.
     */
    public static boolean bValidDev = false; // 是有有效设备

    /**
     * True after a meter frame is parsed; setCommState sets it false once the watchdog expires.
     */
    public static boolean bComm = false; // 仪表成功通讯
    private static int iLogTime = 5; // 记录存储间隔(秒)

    // 最新一条历史
    public LogData logCur = null;
    /**
     * Counts UpdateLog calls since the last saved record.
     */
    private int iSaveTimes = 0;
    public String paramFileName;
    public String logFileName;
    public String sSpeedUnits = "";
    private SharedPreferences mShared = null;

    // 处理接收缓冲中的完整命令
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // sendEmptyMessage(0) leaves arg1 at 0, so every message from recvData reaches this
            // branch. Each pass parses, dispatches and then removes exactly one frame, so several
            // frames arriving in one chunk are handled in order. The lock is the same monitor held
            // by recvData and sendCmd, so no bytes are appended while a frame is being parsed.
            // Handler(Callback) binds to the looper of the thread that creates it, which for an
            // Application is the main thread.
            if (msg.arg1 == 0) {
                synchronized (PubParam.this) {
                    while (parseRecv()) {
                        doRecvCmd();
                        trimCmd();
                    }
                }
            }
            return false;
        }
    });

    @Override
    public void onCreate() {
        super.onCreate();

        // Crash reporting is started before any other state is built.
        CrashReport.initCrashReport(getApplicationContext(), "", false);

        // Published before the rest of setup, so getInstance already returns this object while
        // fields such as logCur are still being created.
        instance = this;

        mParaModel = new ParaModel();

        pM0 = new ParamM0();

        mShared = getSharedPreferences("Teltedex", Context.MODE_PRIVATE);
        // Every key falls back to a default when absent: language 0, password 0, diameter 0 (then
        // clamped below), log interval 5 seconds, empty speed unit.
        iLanguage = mShared.getInt("language", 0);
        iPassword = mShared.getInt("password", 0);

        iDiameter = mShared.getInt("diameter", 0);
        iLogTime = mShared.getInt("LogTime", 5);
        sSpeedUnits = mShared.getString("SpeedUnits", "");
        // getFloat throws ClassCastException when the key holds a value of another type; the catch
        // then falls back to a ratio of 1.
        try {
            fVarradio = mShared.getFloat("varradio", 0);
        } catch (Exception e) {
            fVarradio = 1;
        }
        // Diameter must lie in 1..100 and the ratio in (0, 100]; out-of-range stored values are
        // replaced by 26 and 1, which also keeps the division below away from zero.
        if (iDiameter <= 0 || iDiameter > LIMIT_DIAMETER_MAX)
            iDiameter = LIMIT_DIAMETER_DEF;
        if (fVarradio <= 0 || fVarradio > LIMIT_VARRADIO_MAX)
            fVarradio = 1;
        // With the defaults (26 and 1), fRadio = 26 × 287.2672322442507 / 1 ≈ 7468.95.
        fRadio = (float) (iDiameter * 287.2672322442507 / fVarradio);
        // Gives storeBuf the bytes 3, 4, …, 34 (i + 3 for i = 0..31).
        for (int i = 0; i < storeBuf.length; i++) {
            storeBuf[i] = (byte) (i + 3);
        }

        logCur = new LogData();

        File file;
        // Uses a folder on external storage when it is mounted, otherwise a root-level path; mkdir
        // creates only the last path level and its result is not checked.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Teltedex");
        } else {
            file = new File("/Teltedex");
        }
        if (!file.exists()) {
            file.mkdir();
        }
    }

    /**
     * commit writes synchronously; the six keys written here are the ones onCreate reads back.
     */
    public void saveConfig() {
        if (mShared != null) {
            SharedPreferences.Editor edit = mShared.edit();
            edit.putInt("language", iLanguage);
            edit.putInt("password", iPassword);
            edit.putInt("diameter", iDiameter);
            edit.putFloat("varradio", fVarradio);
            edit.putInt("LogTime", iLogTime);
            edit.putString("SpeedUnits", sSpeedUnits);
            edit.commit();
        }

    }


    /**
     * Delegates to the DBHelper singleton, keyed by the record's start date.
     */
    public void SaveLog(String s_date, String s_log) {
        DBHelper.getInstance(instance).save(s_date, s_log);
    }

    public void LoadLog() {
    }

    public void CloseLog() {
    }

    /**
     * Meant to be called repeatedly. A record that is not valid is restarted before the sample is
     * added. After iLogTime × 4 calls (20 with the default of 5) a valid record is saved and
     * marked invalid, so the next call opens a new one.
     */
    public void UpdateLog() {

        if (!logCur.bValid) {
            logCur.Init();
        }
        logCur.UpdateData(fSpeed, iRpm, iVol, iCurr, motorTemperature, controllerTemperature, gear);
        iSaveTimes++;
        if (iSaveTimes >= iLogTime * 4) {
            iSaveTimes = 0;
            if (logCur.bValid) {
                SaveLog(logCur.getStartDate(), logCur.Data2Str());
            }
            logCur.bValid = false;
        }

    }

    /**
     * Flips between 0 and 1 and persists at once, so the choice survives a restart.
     */
    public void changeLang() {
        if (iLanguage == 0)
            iLanguage = 1;
        else
            iLanguage = 0;
        saveConfig();
    }

    public void setGroup(int i) {
        iCurGroup = i;
    }

    public int getGroup() {
        return iCurGroup;
    }

    /**
     * Counts the rows of sItem_cn, which has the same number of rows as sItem_en.
     */
    public int getGroupNum() {
        return sItem_cn.length;
    }

    public String getGroupName(int i) {
        if (iLanguage == 0)
            return sItem_cn[i][0];
        else
            return sItem_en[i][0];
    }

    public String getTitle(int i) {
        if (iLanguage == 0)
            return sTitle_cn[i];
        else
            return sTitle_en[i];
    }

    public String getTabTitle(int i) {
        if (iLanguage == 0)
            return tTitle_cn[i];
        else
            return tTitle_en[i];
    }

    public String getDesc(int i) {
        if (iLanguage == 0)
            return sDesc_cn[i];
        else
            return sDesc_en[i];
    }

    public String getMsg(int i) {
        if (iLanguage == 0)
            return sMsg_cn[i];
        else
            return sMsg_en[i];
    }

    public String getDlg(int i) {
        if (iLanguage == 0)
            return sDlg_cn[i];
        else
            return sDlg_en[i];
    }

    public String getDev(int i) {
        if (iLanguage == 0)
            return sDev_cn[i];
        else
            return sDev_en[i];
    }

    /**
     * Only index 4 selects sList4; 5 and every other index return sList5.
     */
    public String[] getList(int i) {
        if (i == 4)
            return sList4;
        else if (i == 5)
            return sList5;
        else
            return sList5;

    }

    public String[] getItem() {
        return getItem(iCurGroup);
    }

    public String[] getItem(int i) {
        if (iLanguage == 0)
            return sItem_cn[i];
        else
            return sItem_en[i];
    }

    /**
     * isAdmin selects the 2022 label tables, whose row 4 holds three labels instead of eight.
     */
    public String[] getTItem(int i) {
        if (isAdmin) {
            if (iLanguage == 0)
                return tItem_cn_2022[i];
            else
                return tItem_en_2022[i];
        } else {
            if (iLanguage == 0)
                return tItem_cn[i];
            else
                return tItem_en[i];
        }

    }

    public String[] getTParam(int i) {
        return tParam[i];
    }

    /**
     * Row and column indices match the label tables returned by getTItem. Locale.US keeps a dot as
     * the decimal separator, which the Double.valueOf calls in the send methods need when they
     * parse these strings back. maxVoltage and undervoltage appear in both row 1 and row 4, but
     * only the row-4 copies are read when writing.
     */
    public void setTParam() {
        tParam[0][0] = String.format(Locale.US, "%d", mParaModel.phaseShiftValue);
        tParam[0][1] = String.format(Locale.US, "%d", mParaModel.polePairs);
        tParam[0][2] = String.format(Locale.US, "%d", mParaModel.ratedMotorSpeed);

        tParam[1][0] = String.format(Locale.US, "%d", mParaModel.batteryVoltage);
        tParam[1][1] = String.format(Locale.US, "%.1f", mParaModel.maxVoltage);
        tParam[1][2] = String.format(Locale.US, "%d", mParaModel.minVoltage);
        tParam[1][3] = String.format(Locale.US, "%.1f", mParaModel.undervoltage);
        tParam[1][4] = String.format(Locale.US, "%d", mParaModel.softUnderVoltage);

        tParam[2][0] = String.format(Locale.US, "%.1f", mParaModel.maxElectric);
        tParam[2][1] = String.format(Locale.US, "%.1f", mParaModel.minElectric);
        tParam[2][2] = String.format(Locale.US, "%.1f", mParaModel.maxInputElectric);

        tParam[3][0] = String.format(Locale.US, "%d", mParaModel.acceleration);

        tParam[4][0] = String.format(Locale.US, "%d", mParaModel.sportModePercent);
        tParam[4][1] = String.format(Locale.US, "%d", mParaModel.normalModePercent);
        tParam[4][2] = String.format(Locale.US, "%d", mParaModel.savingModePercent);
        tParam[4][3] = String.format(Locale.US, "%.1f", mParaModel.maxVoltage);
        tParam[4][4] = String.format(Locale.US, "%.1f", mParaModel.undervoltage);
        tParam[4][5] = String.format(Locale.US, "%.1f", mParaModel.busCurrent);
        tParam[4][6] = String.format(Locale.US, "%.1f", mParaModel.phaseCurrent);
        tParam[4][7] = String.format(Locale.US, "%d", mParaModel.reversingOutputRatio);

        tParam[5][0] = String.format(Locale.US, "%d", iLogTime);
        tParam[5][1] = String.format(Locale.US, "%s", sSpeedUnits);
    }

    /**
     * Decodes 16 big-endian words from the payload, which begins at recvBuf[3]; masking with 0xFF
     * keeps a negative low byte from smearing sign bits over the high byte.
     */
    private void Recv2Param(short[] sParam) {
        for (int i = 0; i < 16; i++) {
            short bHigh = (short) (recvBuf[3 + i * 2] & 0xFF);
            short bLow = (short) (recvBuf[4 + i * 2] & 0xFF);
            sParam[i] = (short) ((bHigh << 8) | bLow);
        }
    }

    /**
     * File image layout: vParam0 at byte 0 (32 bytes), vParam1 at 256 (64), vParam2 at 512 (96),
     * all big-endian, then pM0's 32-byte buffer at 768. A shorter array throws and is caught,
     * leaving the sections before the failing index already overwritten.
     */
    public void file2Param(byte[] byParam) {
        int i = 0;
        try {
            for (i = 0; i < 16; i++) {
                short bHigh = (short) (byParam[0 + i * 2] & 0xFF);
                short bLow = (short) (byParam[1 + i * 2] & 0xFF);
                vParam0[i] = (short) ((bHigh << 8) | bLow);
            }
            for (i = 0; i < 32; i++) {
                short bHigh = (short) (byParam[256 + i * 2] & 0xFF);
                short bLow = (short) (byParam[256 + 1 + i * 2] & 0xFF);
                vParam1[i] = (short) ((bHigh << 8) | bLow);
            }
            for (i = 0; i < 48; i++) {
                short bHigh = (short) (byParam[512 + i * 2] & 0xFF);
                short bLow = (short) (byParam[512 + 1 + i * 2] & 0xFF);
                vParam2[i] = (short) ((bHigh << 8) | bLow);
            }
            for (i = 0; i < 32; i++) {
                pM0.ParamBuf[i] = byParam[768 + i];
            }
            // Refreshes pM0's decoded slots from the buffer just copied in.
            pM0.Buf2Param();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inverse of file2Param, producing the same 1024-byte layout with zero bytes between the
     * sections.
     */
    public byte[] param2file() {
        int i = 0;
        byte[] byParam = new byte[1024];
        for (i = 0; i < 1024; i++)
            byParam[i] = 0;
        try {
            for (i = 0; i < 16; i++) {
                short bHigh = vParam0[i];
                byParam[0 + i * 2 + 1] = (byte) (bHigh & 0xFF);
                byParam[0 + i * 2] = (byte) ((bHigh >> 8) & 0xFF);
            }
            for (i = 0; i < 32; i++) {
                short bHigh = vParam1[i];
                byParam[256 + i * 2 + 1] = (byte) (bHigh & 0xFF);
                byParam[256 + i * 2] = (byte) ((bHigh >> 8) & 0xFF);
            }
            for (i = 0; i < 48; i++) {
                short bHigh = vParam2[i];
                byParam[512 + i * 2 + 1] = (byte) (bHigh & 0xFF);
                byParam[512 + i * 2] = (byte) ((bHigh >> 8) & 0xFF);
            }
            for (i = 0; i < 32; i++) {
                byParam[768 + i] = pM0.ParamBuf[i];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return byParam;
    }

    private static int Version_Info = 0xFFFF;


    public boolean GetVar(){
        boolean bGet = false;

        // Only the value 0xFFFE marks the device type handled here (devType 0); any other value
        // leaves devType unchanged and returns false.
        Version_Info = vParam0[15] & 0xFFFF;
        if (Version_Info == 0xFFFE)
        {
            PubParam.devType = 0;
            bGet = true;
        }

        return bGet;
    }

    /**
     * Each text table is indexed by the same position in both languages, and the get* accessors
     * pick the table from iLanguage.
     */
    private static final String[] sTitle_cn = {"", "", "", "", "", ""};

    private static final String[] sTitle_en = {" Upload", " Save Settings", " Default", " Import", " Export", "REQUEST"};

    private static final String[] sDesc_cn = {" 把控制器中的参数上传到软件里", " 把软件中的参数下载到控制器里", " 把控制器中的参数恢复成默认值", " 把文件中的参数导入到软件里",
            " 把软件中的参数导出到文件里"};

    private static final String[] sDesc_en = {" The controller parameters is uploaded to the software",
            " The software parameters are downloaded to the controller ",
            " To restore the controller parameters to default values",
            " To import the file parameters to the software", " To export the software parameters to a file"};

    private static final String[] sMsg_cn = {" 取消了上传参数", " 取消了下载参数", "", " 取消了导出参数", " 取消了导入参数", " 导入参数成功 ",
            "", " 导出参数成功 ", " 导出参数失败 "};

    private static final String[] sMsg_en = {" Cancel the upload parameters", " Cancel the download parameters",
            " Cancel the restore default parameters", " Canceled the export parameters",
            " Cancel the import parameters", " Import parameters success ", " Import parameters failed ",
            " Export parameters success ", " Export parameters failed "};

    private static final String[] sDlg_cn = {"", "", "", "", "", "", "", "", ""};

    private static final String[] sDlg_en = {"", " Cancel", " Modify the parameters", " Canceled modify parameters",
            " Can not be modified", " Read parameter success", " Modify the parameters success",
            " Failed to modify the parameters", " Password"};

    private static final String[] sDev_cn = {"", "", "", "", "", ""};
    private static final String[] sDev_en = {" Search devices", " Not found available Bluetooth devices in the vicinity",
            " Connecting devices", " The controller does not support the version", " Press again to exit the software",
            "Wrong password connection", "android.bluetooth.device.action."};

    private static final String[] sList1_cn = {"", ""};
    private static final String[] sList1_en = {"0: Close", "1: Open"};
    private static final String[] sList2 = {"48", "36", "24"};
    private static final String[] sList3 = {"20", "40", "60", "80", "100"};
    private static final String[] sList4 = {"120", "96", "72", "60", "48", "36", "24"};

    private static final String[] sList5 = {"", "mile/h"};

    /**
     * In each row, element 0 is the group name returned by getGroupName and the rest are item
     * labels returned by getItem.
     */
    private static final String[][] sItem_cn = {
            {"", "", "", "", "", "", "", "", "", "",
                    "", "", "", "", "", "", "", },
            {"", "", ""}};

    private static final String[][] sItem_en = {
            {"FOC Controller setting", "Regen braking enable", "Reverse enable", "Throttle enable", "PAS enable",
                    "PAS Ratio (0.1 times)", "Nominal battery voltage (V)", "Overvoltage protection value (V)",
                    "Undervoltage protection value (V)", "Battery drawn current (A)", "Rated phase current (A)",
                    "Maximum Forward speed (rpm)", "Maximum Reverse speed (rpm)", "Max EBS phase Current (A)",
                    "Acceleration (%)", "Throttle valid speed (rpm)", "Connection password"},
            {"APP setting", "Wheel diameter", "Variable ratio"}};

    private static String[] sParam = {"0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0",
            "0", "0", "0", "0"};

    private static final String[] tTitle_cn = {"", "", "", "", "", "", ""};
    private static final String[] tTitle_en = {"Setting", "Motor Parameters", "Voltage Parameters", "Current Parameters",
            "Speed Parameters", "3-Gears Func Setting", "APP Setting"};

    private static final String[][] tItem_cn = {{"", "", ""},
            {"", "", "", "", ""},
            {"最大相线电流(A)", "", "最大输入电流(A)"}, {""},
            {"", "", "", "", "", "", "",
                    ""},
            {"", ""}};

    private static final String[][] tItem_cn_2022 = {{"", "", ""},
            {"", "", "", "", ""},
            {"最大相线电流(A)", "", "最大输入电流(A)"}, {""},
            {"运动模式电流(%)", "", "节能模式电流(%)"}, {"", ""}};

    private static final String[][] tItem_en = {{"Phase Angle", "Pole Pairs", "Motor Rated Speed(rpm)", },
            {"Battery Nominal Voltage(V)", "Maximum Working Voltage(V)", "Minimum Working Voltage(V)",
                    "Undervoltage Protection Value(V)", "Voltage of Current Decrease(V)", },
            {"Maximum Phase Current(A)", "Motor Start-Up Phase Current(A)", "Battery Drawn Current Limit(A)"},
            {"Acceleration"},
            {"Sports Gear Current Limit Ratio(%)", "Normal Gear Current Limit Ratio(%)",
                    "ECO Gear Current Limit Ratio(%)", "Maximum Working Voltage(V)", "Undervoltage Protection Value(V)",
                    "Bus Current(A)", "Phase Current(A)", "Reversing Output Ratio(%)"},
            {"LOG Record Interval(s)", "Speed Unit"}};

    private static final String[][] tItem_en_2022 = {{"Phase Angle", "Pole Pairs", "Motor Rated Speed(rpm)", },
            {"Battery Nominal Voltage(V)", "Maximum Working Voltage(V)", "Minimum Working Voltage(V)",
                    "Undervoltage Protection Value(V)", "Voltage of Current Decrease(V)", },
            {"Maximum Phase Current(A)", "Motor Start-Up Phase Current(A)", "Battery Drawn Current Limit(A)"},
            {"Acceleration"},
            {"Sports Gear Current Limit Ratio(%)", "Normal Gear Current Limit Ratio(%)",
                    "ECO Gear Current Limit Ratio(%)"},
            {"LOG Record Interval(s)", "Speed Unit"}};

    /**
     * Shared, mutable display strings filled by setTParam and edited by setParam; the send methods
     * parse them back. Rows line up with the tItem tables, and row 5 holds the log interval and
     * the speed unit.
     */
    private static final String[][] tParam = {{"0", "0", "0"}, {"0", "0", "0", "0", "0"}, {"0", "0", "0"}, {"0"},
            {"0", "0", "0", "0", "0", "0", "0", "0"}, {"0", ""}};

    private static final int LIMIT_DIAMETER_MAX = 100; // 轮子直径
    private static final int LIMIT_VARRADIO_MAX = 100; // 变速比
    private static final int LIMIT_DIAMETER_DEF = 26; // 轮子直径

    /**
     * Returns the message left by the most recent range check: pM0's for group 0, this class's own
     * otherwise; any devType other than 0 gives an empty message.
     */
    public String getLimitMsg() {
        if (devType == 0) {
            if (iCurGroup == 0) {
                return pM0.sLimitMsg;
            } else {
                return sLimitMsg;
            }
        }
        return "";
    }

    /**
     * true means the value is out of range; only devType 0 has checks, so other device types
     * accept everything.
     */
    public boolean isInvalidParam(int iCur, int iPos, String sParam) {
        if (devType == 0) {
            return pM0.CheckParam(iCur, iPos, sParam);
        }
        return false;
    }

    public boolean isInvalidParam(int iCur, int iPos) {
        return false;
    }

    private String sLimitMsg = "";

    /**
     * Position 0 takes an integer in 1..100, so "0.5" truncates to 0 and is rejected; position 1
     * takes a float in 0.2..100; other positions always pass.
     */
    public boolean CheckParam(int iPos, String sParam) {

        if (iPos == 0) {
            int iValue = getStrInt(sParam);
            int limit_max = 100;
            int limit_min = 1;
            sLimitMsg = String.format(Locale.US, "", iValue, limit_min, limit_max);
            if (iValue < limit_min || iValue > limit_max) {
                return true;
            }
        } else if (iPos == 1) {
            float fVal = getStrFloat(sParam);
            float limit_max = 100.0f;
            float limit_min = 0.2f;
            sLimitMsg = String.format(Locale.US, "", fVal, limit_min, limit_max);
            if (fVal < limit_min || fVal > limit_max) {
                return true;
            }
        }
        return false;
    }

    /**
     * Row 5 values are also copied into settings and persisted. Integer.valueOf("5.5") throws
     * NumberFormatException, which is caught after tParam already holds the new string, so the
     * displayed interval and iLogTime can then differ.
     */
    public void setParam(int iPos, int iIndex, String sParam) {
        try {
            if (devType == 0) {
                tParam[iPos][iIndex] = sParam;
                if (iPos == 5 && iIndex == 0) {
                    iLogTime = Integer.valueOf(sParam);
                    saveConfig();
                } else if (iPos == 5 && iIndex == 1) {
                    sSpeedUnits = sParam;
                    saveConfig();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Has an effect only for devType 0 with group 0 selected.
     */
    public void setParamBit(int iPos, boolean ret) {
        try {
            if (devType == 0 && iCurGroup == 0) {
                pM0.Bit2Param(iPos, ret);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setVol(int iPos) {
        try {
            if (devType == 0 && iCurGroup == 0) {
                pM0.SetVol(iPos);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setBLE(BluetoothLeClass ble) {
        mmBle = ble;
    }

    public BluetoothLeClass getBLE() {
        return mmBle;
    }

    // 握手
    public synchronized void shakeHand() {
        // Produces the 6-byte frame 0x66, 0x02, 0x02, 0x01, 0x02 plus checksum 0x6D (0x66 + 0x02 +
        // 0x02 + 0x01 + 0x02).
        sendCmd(CMD_SHAKEHAND, new byte[]{0x01, 0x02}, 2);

    }

    /**
     * The 2022 set needs one request (0x11). The other set sends 0x10 first and posts the 0x18
     * request 250 ms later; the 0x18 reply starts the chain 0x19, 0x1A, 0x1C, 0x1D, and the 0x10
     * reply supplies the para5, para6, para9 and para10 values that recv18 and recv19 divide by.
     */
    public synchronized void readData() {
        if (isNew2022) {
            sendCmd(CMD_2022_11, null, 0);
            return;
        }
        sendCmd(CMD_READ, null, 0);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendCmd(CMD_18, null, 0);
            }
        }, 250);
    }

    /**
     * Starts the write chain: the 28, 29, 2C, 2A, 2D blocks and then store-flash, each step sent
     * when the controller echoes the previous command; the 2022 set writes one 0x21 block instead.
     */
    public synchronized void writeData() {
        if (devType == 0) {
            if (isNew2022) {
                send2022_21();
                return;
            }
            send28();
        }
    }

    /**
     * Patches only a few fields of motorParaString, the block captured by recv18, so untouched
     * fields go back unchanged. Angles scale by 65535/360: 90 degrees gives 90 × 65535 / 360 =
     * 16383. Voltages use v × para10 × 32768 / 3300, the inverse of recv18; the voltage limits are
     * taken from row 4 of tParam.
     */
    private void send28() {
        short phaseShiftValue = (short) (Integer.valueOf(tParam[0][0]) * 65535 / 360);
        short polePairs = Short.valueOf(tParam[0][1]);
        short setSpeed = Short.valueOf(tParam[0][2]);
        double multiple = Double.valueOf(tParam[4][3]);
        short dcBusVoltage = (short) (multiple * (mParaModel.para10 * 32768) / 3300.0);
        short startUpValueA = (short) (Integer.valueOf(tParam[1][2]) * (mParaModel.para10 * 32768) / 3300);
        double multiple1 = Double.valueOf(tParam[4][4]);
        short EBSVoltage = (short) (multiple1 * (mParaModel.para10 * 32768) / 3300.0);
        short startUpValueB = (short) (Integer.valueOf(tParam[1][4]) * (mParaModel.para10 * 32768) / 3300);
        System.arraycopy(ByteUtil.shortToBytes(phaseShiftValue), 0, mParaModel.motorParaString, 2, 2);
        System.arraycopy(ByteUtil.shortToBytes(polePairs), 0, mParaModel.motorParaString, 4, 2);
        System.arraycopy(ByteUtil.shortToBytes(setSpeed), 0, mParaModel.motorParaString, 6, 2);

        System.arraycopy(ByteUtil.shortToBytes(dcBusVoltage), 0, mParaModel.motorParaString, 12, 2);
        System.arraycopy(ByteUtil.shortToBytes(startUpValueA), 0, mParaModel.motorParaString, 16, 2);
        System.arraycopy(ByteUtil.shortToBytes(EBSVoltage), 0, mParaModel.motorParaString, 18, 2);
        System.arraycopy(ByteUtil.shortToBytes(startUpValueB), 0, mParaModel.motorParaString, 26, 2);

        sendCmd(CMD_28, mParaModel.motorParaString, 32);
    }

    /**
     * Inverse of recv19. The bus current is multiplied by 1000 / para9, so with para9 = 200 a
     * value of 100 A is sent as 500, and recv19 turns 500 back into 100. Offsets 4 and 10 match
     * recvBuf 7 and 13 there.
     */
    private void send29() {
        short maxPhaseCurrent = (short) (Double.valueOf(tParam[4][6]) * ((double) mParaModel.para5 / 1000)
                * mParaModel.para6 / 1000 * 32767 / 16500 * 1000);
        short maxInputCurrent = (short) (Double.valueOf(tParam[4][5]) * (1000 / (double) mParaModel.para9));

        System.arraycopy(ByteUtil.shortToBytes(maxPhaseCurrent), 0, mParaModel.currentParameterString, 4, 2);
        System.arraycopy(ByteUtil.shortToBytes(maxInputCurrent), 0, mParaModel.currentParameterString, 10, 2);
        sendCmd(CMD_29, mParaModel.currentParameterString, 32);
    }

    /**
     * Payload offset 16 corresponds to recvBuf[19], where recv1A read the value.
     */
    private void send2a() {
        short accelerationValue = Short.valueOf(tParam[3][0]);
        System.arraycopy(ByteUtil.shortToBytes(accelerationValue), 0, mParaModel.speedParameterString, 16, 2);
        sendCmd(CMD_2A, mParaModel.speedParameterString, 32);
    }

    /**
     * Payload offset 2 corresponds to recvBuf[5], where recv1C read the value.
     */
    private void send2c() {
        short direction = Short.valueOf(tParam[4][7]);
        System.arraycopy(ByteUtil.shortToBytes(direction), 0, mParaModel.speed1cParameterString, 2, 2);
        sendCmd(CMD_2C, mParaModel.speed1cParameterString, 32);
    }

    /**
     * Payload offsets 14, 16 and 18 correspond to recvBuf 17, 19 and 21 read by recv1D.
     */
    private void send2d() {
        short sportsMode = Short.valueOf(tParam[4][0]);
        short normalMode = Short.valueOf(tParam[4][1]);
        short saveMode = Short.valueOf(tParam[4][2]);
        System.arraycopy(ByteUtil.shortToBytes(sportsMode), 0, mParaModel.threeGearsParameterString, 14, 2);
        System.arraycopy(ByteUtil.shortToBytes(normalMode), 0, mParaModel.threeGearsParameterString, 16, 2);
        System.arraycopy(ByteUtil.shortToBytes(saveMode), 0, mParaModel.threeGearsParameterString, 18, 2);
        sendCmd(CMD_2D, mParaModel.threeGearsParameterString, 32);
    }

    /**
     * Voltages and currents go out in tenths, so 72.5 V is sent as 725, while the three gear
     * percentages and the reversing ratio are single bytes. Each payload offset equals the recvBuf
     * index used by recv2022_1A minus 3, so a read followed by a write round-trips.
     */
    private void send2022_21() {
        short sportsMode = Short.valueOf(tParam[4][0]);
        short normalMode = Short.valueOf(tParam[4][1]);
        short saveMode = Short.valueOf(tParam[4][2]);
        short maxVoltage = (short) (Double.valueOf(tParam[4][3]) * 10);
        short minVoltage = (short) (Double.valueOf(tParam[4][4]) * 10);
        short maxBusCurrent = (short) (Double.valueOf(tParam[4][5]) * 10);
        short maxPhaseCurrent = (short) (Double.valueOf(tParam[4][6]) * 10);
        short reversingOutputRatio = Short.valueOf(tParam[4][7]);

        System.arraycopy(ByteUtil.shortToBytes(maxVoltage), 0, mParaModel.threeGearsParameterString, 19, 2);
        System.arraycopy(ByteUtil.shortToBytes(minVoltage), 0, mParaModel.threeGearsParameterString, 21, 2);
        System.arraycopy(ByteUtil.shortToBytes(maxBusCurrent), 0, mParaModel.threeGearsParameterString, 0, 2);
        System.arraycopy(ByteUtil.shortToBytes(maxPhaseCurrent), 0, mParaModel.threeGearsParameterString, 2, 2);
        mParaModel.threeGearsParameterString[26] = (byte) reversingOutputRatio;
        mParaModel.threeGearsParameterString[8] = (byte) sportsMode;
        mParaModel.threeGearsParameterString[12] = (byte) normalMode;
        mParaModel.threeGearsParameterString[16] = (byte) saveMode;
        sendCmd(CMD_2022_21, mParaModel.threeGearsParameterString, 32);
    }

    // 恢复出厂
    public synchronized void defaultData() {
        // The 2022 set needs only 0x41, and a 0x4A reply with length byte 1 triggers readData. The
        // other path writes the blocks with 150 ms sleeps on the calling thread while holding this
        // object's lock, then sends the reset command. The reply leads to store-flash and, on
        // CMD_STORE_OK, to a fresh CMD_READ.
        if (isNew2022) {
            sendCmd(CMD_2022_41, null, 0);
            return;
        }
        sendCmd(CMD_28,
                new byte[]{
                }, 32);
        try {
            Thread.sleep(150);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        sendCmd(CMD_29, new byte[]{
        }, 32);
        try {
            Thread.sleep(150);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        sendCmd(CMD_2A, new byte[]{
        }, 32);
        try {
            Thread.sleep(150);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        sendCmd(CMD_2D, new byte[]{
        }, 32);
        try {
            Thread.sleep(150);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        sendCmd(CMD_RESET_DEFAULT, storeBuf, 32);
    }

    /**
     * Builds one frame: start byte, command, length, payload and checksum.
     */
    public synchronized void sendCmd(byte a_cmd, byte[] a_params, int a_len) {
        if (mmBle == null)
            return;
        // The length travels in one byte, and 252 + 4 overhead bytes fill 256, the ceiling for the
        // frame.
        if (a_len > 252) {
            return;
        }
        int iLength = a_len + CMD_MIN_LEN;
        byte[] bySend = new byte[iLength];

        bySend[0] = CMD_START;
        bySend[1] = a_cmd;
        bySend[2] = (byte) a_len;
        if (a_len > 0)
            System.arraycopy(a_params, 0, bySend, 3, a_len);

        // The checksum is the byte-wise sum of every earlier byte, wrapping modulo 256 through the
        // byte arithmetic.
        bySend[a_len + 3] = 0x0;
        for (int i = 0; i < a_len + 3; i++) {
            bySend[a_len + 3] += bySend[i];
        }

        // Only a full 36-byte frame (a 32-byte payload) is split into two 18-byte writes with a
        // 300 ms pause between them; shorter frames go out in one write.
        if (iLength == CMD_MAX_LEN) {
            byte data[][] = new byte[2][CMD_MAX_LEN / 2];
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < (CMD_MAX_LEN / 2); j++) {
                    data[i][j] = bySend[(j + (i * CMD_MAX_LEN / 2))];
                }
            }
            for (int i = 0; i < 2; i++) {
                if (isNew) {
                    mmBle.writeBuftoUart2(data[i]);
                } else {
                    mmBle.writeBuftoUart(data[i]);
                }
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else
        {
            if (isNew) {
                mmBle.writeBuftoUart2(bySend);
            } else {
                mmBle.writeBuftoUart(bySend);
            }
        }

        String szSendCmd = "";
        for (int i = 0; i < iLength; i++) {
            szSendCmd = szSendCmd + String.format("", bySend[i]);
        }
        LogUtils.e("MyLog", "SendCmd [" + szSendCmd + "]");
    }

    /**
     * Expected to be called on a timer. After 16 calls without a meter frame iComm reaches 16, and
     * on the 17th the live values are zeroed; this repeats on each call until RecvMeter resets the
     * counter.
     */
    public void setCommState() {
        if (iComm > 15) {
            bComm = false;
            iBatt = 0;
            iUser = 0;
            iVol = 0;
            iCurr = 0;
            iRpm = 0;
            iState = 0;
            fSpeedOld = 0;
            fSpeedNew = 0;
            gear = 0;
            controllerTemperature = 0;
            motorTemperature = 0;

        } else
            iComm++;
    }

    /**
     * A chunk that starts with the start byte discards anything buffered and starts a new frame.
     * If its length byte is 32 or more, the frame is the first half of a split write, so parsing
     * waits for the continuation. Continuation chunks are appended and trigger parsing, and one
     * that would overflow the 128-byte buffer empties it.
     */
    public synchronized void recvData(byte[] data, int iLength) {
        if (data == null)
            return;
        if (iLength > data.length)
            iLength = data.length;
        if (iLength > 0) {
            if (data[0] == CMD_START && data.length > 2) {
                byte bLen = data[2];
                recvLen = 0;
                if (iLength > recvBuf.length)
                    return;
                System.arraycopy(data, 0, recvBuf, recvLen, iLength);
                recvLen = iLength;
                if (bLen < CMD_MAX_LEN - CMD_MIN_LEN) {
                    handler.sendEmptyMessage(0);
                }
            } else {
                if (recvLen + iLength > recvBuf.length) {
                    recvLen = 0;
                    return;
                }
                System.arraycopy(data, 0, recvBuf, recvLen, iLength);
                recvLen = recvLen + iLength;
                handler.sendEmptyMessage(0);
            }
        }
    }


    /**
     * Drops bytes until the buffer starts with the start byte and a length in 0..32. Because the
     * length is a signed byte, values of 0x80 and above read as negative and are rejected as well.
     * Returns true only when the whole frame (length + 4 bytes) is buffered.
     */
    private boolean parseRecv() {
        byte a_len = 0;
        while (true) {
            if (recvLen < CMD_MIN_LEN) {
                return false;
            }
            if (recvBuf[0] != CMD_START) {
                trimRecv();
                continue;
            }
            a_len = recvBuf[2];
            if (a_len < 0 || a_len > CMD_MAX_LEN - CMD_MIN_LEN) {
                trimRecv();
                continue;
            }
            break;
        }

        if (recvLen < (a_len + CMD_MIN_LEN))
            return false;

        return true;
    }

    /**
     * Moves the buffer to the next start byte after index 0, or empties it when there is none.
     */
    private void trimRecv() {
        if (recvLen == 0)
            return;
        int i = 0;
        for (i = 1; i < recvLen - 1; i++) {
            if (recvBuf[i] == CMD_START)
                break;
        }
        // 没有找到下一个起始字节
        if (i >= recvLen - 1)
            i = 0;
        if (i == 0) {
            recvLen = 0;
        } else {
            for (int j = 0; j < recvLen - i; j++)
                recvBuf[j] = recvBuf[i + j];
            recvLen = recvLen - i;
        }
    }

    /**
     * Removes exactly one frame of length + 4 bytes from the front, shifting any remaining bytes
     * down to index 0.
     */
    private static void trimCmd() {
        int a_len = recvBuf[2] + 4;
        if (recvLen < a_len)
            return;
        for (int i = 0; i < recvLen - a_len; i++) {
            recvBuf[i] = recvBuf[a_len + i];
        }
        recvLen = recvLen - a_len;
    }

    private synchronized void doRecvCmd() {
        if (recvBuf.length <= 2)
            return;

        // Command codes 0x1A and 0x2A each have one branch for each command set, and the isNew2022
        // tests below decide which of them runs.
        byte cmd = recvBuf[1];
        if (cmd == CMD_SHAKEHAND) { // 握手
            // A handshake reply with an empty payload leaves isNew2022 false. Otherwise 11 bytes
            // from payload offset 1 are read as ASCII into mVersion, and the 2022 read request
            // follows at once.
            if (recvBuf[2] == 0) {
                return;
            }
            isNew2022 = true;
            byte[] byVersion = new byte[11];
            System.arraycopy(recvBuf, 4, byVersion, 0, byVersion.length);
            try {
                mVersion = new String(byVersion, "ascii");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            sendCmd(CMD_2022_11, null, 0);
        } else if (cmd == 0x61) {

        } else if (cmd == CMD_READ) {
            // The reply to 0x10 supplies big-endian scale factors that later conversions divide
            // by, so they must arrive before the 0x18 block is decoded.
            mParaModel.para5 = (recvBuf[11] & 0xFF) * 256 + (recvBuf[12] & 0xFF);
            mParaModel.para6 = (recvBuf[13] & 0xFF) * 256 + (recvBuf[14] & 0xFF);
            mParaModel.para9 = (recvBuf[19] & 0xFF) * 256 + (recvBuf[20] & 0xFF);
            mParaModel.para10 = (recvBuf[21] & 0xFF) * 256 + (recvBuf[22] & 0xFF);
            mParaModel.para11 = (recvBuf[23] & 0xFF) * 256 + (recvBuf[24] & 0xFF);
        } else if (cmd == CMD_LCDMETERS) {
            bMeter = true;
            RecvMeter();
        } else if (cmd == CMD_18) {
            recv18();
            sendCmd(CMD_19, null, 0);
        } else if (cmd == CMD_19) {
            recv19();
            sendCmd(CMD_1A, null, 0);
        } else if (isNew2022 == false && cmd == CMD_1A) {
            recv1A();
            sendCmd(CMD_1C, null, 0);

        } else if (cmd == CMD_1B) {
            recv1B();
        } else if (cmd == CMD_1C) {
            recv1C();
            sendCmd(CMD_1D, null, 0);
        } else if (cmd == CMD_1D) {
            // Last step of the old read chain: the device is marked valid and listeners get
            // CMD_READ.
            recv1D();
            bValidDev = true;
            Intent intent = new Intent(RECV_CMD);
            intent.putExtra("cmd", CMD_READ);
            sendBroadcast(intent);
            LogUtils.i("MyLog", "s CMD_READ");
        } else if (cmd == CMD_STORE_OK) { // 存储成功
            // A confirmed store also persists the local settings; after a reset (storeDefault 1)
            // the parameters are read again.
            saveConfig();
            Intent intent = new Intent(RECV_CMD);
            intent.putExtra("cmd", CMD_STORE_OK);
            sendBroadcast(intent);
            if (storeDefault == 1) {
                storeDefault = 0;
                sendCmd(CMD_READ, null, 0);
            }
        } else if (cmd == CMD_STORE_ERR) { // 存储失败
            Intent intent = new Intent(RECV_CMD);
            intent.putExtra("cmd", CMD_STORE_ERR);
            sendBroadcast(intent);
        } else if (cmd == CMD_RESET_DEFAULT) { // 恢复出厂
            // The reset reply is answered with store-flash, and its confirmation then triggers the
            // re-read above.
            storeDefault = 1;
            sendCmd(CMD_STORE_FLASH, storeBuf, 32);
        } else if (cmd == CMD_28) { // send29
            // Write chain: each echoed block command sends the next one, and the echo of 0x2D asks
            // for store-flash.
            send29();
        } else if (cmd == CMD_29) { // send2c
            send2c();
        } else if (cmd == CMD_2C) { // send2a
            send2a();
        } else if (isNew2022 == false && cmd == CMD_2A) { // send2d
            send2d();
        }else if (cmd == CMD_2D){
            sendCmd(CMD_STORE_FLASH, storeBuf, 32);
        }


        else if (isNew2022 && cmd == CMD_2022_1A) { // 2022
            bValidDev = true;
            recv2022_1A();
            Intent intent = new Intent(RECV_CMD);
            intent.putExtra("cmd", CMD_READ);
            sendBroadcast(intent);
        } else if (isNew2022 && cmd == CMD_2022_2A) { // 2022
            // For the 2022 write, an empty reply payload means success and is followed by request
            // 0x31; any payload reports failure.
            if (recvBuf[2] == 0) {
                Intent intent = new Intent(RECV_CMD);
                intent.putExtra("cmd", CMD_STORE_OK);
                sendBroadcast(intent);
                sendCmd(CMD_2022_31, null, 0);
            } else {
                Intent intent = new Intent(RECV_CMD);
                intent.putExtra("cmd", CMD_STORE_ERR);
                sendBroadcast(intent);
            }
        } else if (cmd == CMD_2022_3A) {
            // Success for 0x3A and 0x4A is signalled by a length byte of 1.
            if (recvBuf[2] == 1) {
                Intent intent = new Intent(RECV_CMD);
                intent.putExtra("cmd", CMD_STORE_OK);
                sendBroadcast(intent);
            } else {
                Intent intent = new Intent(RECV_CMD);
                intent.putExtra("cmd", CMD_STORE_ERR);
                sendBroadcast(intent);
            }
        } else if (cmd == CMD_2022_4A) {
            if (recvBuf[2] == 1) {
                readData();
            }
        } else if (cmd == CMD_2022_5A) {
            bMeter = true;
            RecvMeter();
        }
    }

    /**
     * Rounds half away from zero: 2.5 becomes 3 and -2.5 becomes -3.
     */
    private int round(double a) {
        return new BigDecimal(a).setScale(0, RoundingMode.HALF_UP).intValue();
    }

    private void recv18() {
        mParaModel.polePairs = (recvBuf[7] & 0xff) * 256 + (recvBuf[8] & 0xff);
        mParaModel.ratedMotorSpeed = ByteUtil.bytesToShort(recvBuf[9], recvBuf[10]);
        // Inverse of send28: a raw value of 16383 gives round(360 × 16383 / 65535) = 90 degrees.
        // The voltage lines divide by para10 × 32768 / 3300, so para10 from the 0x10 reply must
        // already be set.
        mParaModel.phaseShiftValue = round(360.0 * ByteUtil.bytesToShort(recvBuf[5], recvBuf[6]) / 65535);
        mParaModel.undervoltage = round(3300.0 * ByteUtil.bytesToShort(recvBuf[21], recvBuf[22]) / (mParaModel
                .para10 * 32768.0));
        mParaModel.maxVoltage = round(3300.0 * ByteUtil.bytesToShort(recvBuf[15], recvBuf[16]) / (mParaModel
                .para10 * 32768.0));
        mParaModel.minVoltage = round(3300.0 * ByteUtil.bytesToShort(recvBuf[19], recvBuf[20]) / (mParaModel
                .para10 * 32768.0));
        // The nominal battery voltage is inferred from the minimum working voltage, e.g. 30 gives
        // 48; any value not listed leaves batteryVoltage as it was.
        switch (mParaModel.minVoltage) {
            case 18:
                mParaModel.batteryVoltage = 24;
                break;
            case 28:
                mParaModel.batteryVoltage = 36;
                break;
            case 30:
                mParaModel.batteryVoltage = 48;
                break;
            case 32:
                mParaModel.batteryVoltage = 60;
                break;
            case 34:
                mParaModel.batteryVoltage = 72;
                break;
            case 36:
                mParaModel.batteryVoltage = 84;
                break;
            case 38:
                mParaModel.batteryVoltage = 96;
                break;
            case 40:
                mParaModel.batteryVoltage = 120;
                break;
            default:
                break;
        }
        mParaModel.softUnderVoltage = round(3300.0 * ByteUtil.bytesToShort(recvBuf[29], recvBuf[30]) / (mParaModel
                .para10 * 32768.0));

        // Keeps the whole 32-byte payload so send28 can write it back with only its edited fields
        // changed.
        System.arraycopy(recvBuf, 3, mParaModel.motorParaString, 0, 32);
    }

    private void recv19() {
        // Raw current × 16500 / (para5/1000 × para6/1000 × 32767) / 1000; send29 applies the
        // inverse.
        mParaModel.minElectric = ByteUtil.bytesToShort(recvBuf[3], recvBuf[4]) * 16500.0
                / ((double) mParaModel.para5 / 1000 * ((double) mParaModel.para6 / 1000) * 32767) / 1000;

        mParaModel.phaseCurrent = ByteUtil.bytesToShort(recvBuf[7], recvBuf[8]) * 16500.0
                / ((double) mParaModel.para5 / 1000 * ((double) mParaModel.para6 / 1000) * 32767) / 1000;

        // Equals raw × para9 / 1000: with para9 = 200, a raw 500 reads as 100.
        mParaModel.busCurrent = ByteUtil.bytesToShort(recvBuf[13], recvBuf[14]) / (1000
                / (double) mParaModel.para9);

        System.arraycopy(recvBuf, 3, mParaModel.currentParameterString, 0, 32);
    }

    private void recv1A() {
        // The payload is stored whole for send2a.
        mParaModel.acceleration = ByteUtil.bytesToShort(recvBuf[19], recvBuf[20]);
        System.arraycopy(recvBuf, 3, mParaModel.speedParameterString, 0, 32);
    }

    private void recv1B() {
    }

    private void recv1C() {
        // The payload is stored whole for send2c.
        mParaModel.reversingOutputRatio = ByteUtil.bytesToShort(recvBuf[5], recvBuf[6]);
        System.arraycopy(recvBuf, 3, mParaModel.speed1cParameterString, 0, 32);
    }

    /**
     * Last block of the old read chain; setTParam turns the collected values into display strings.
     */
    private void recv1D() {
        mParaModel.sportModePercent = ByteUtil.bytesToShort(recvBuf[17], recvBuf[18]);
        mParaModel.normalModePercent = ByteUtil.bytesToShort(recvBuf[19], recvBuf[20]);
        mParaModel.savingModePercent = ByteUtil.bytesToShort(recvBuf[21], recvBuf[22]);
        System.arraycopy(recvBuf, 3, mParaModel.threeGearsParameterString, 0, 32);
        setTParam();
    }

    private void recv2022_1A() {
        // The 2022 block stores voltages and currents in tenths (raw 725 gives 72.5) and the gear
        // percentages, pole pairs and reversing ratio as single unsigned bytes.
        mParaModel.polePairs = (recvBuf[7] & 0xff);
        mParaModel.busCurrent = ByteUtil.bytesToShort(recvBuf[3], recvBuf[4]) / 10.0;
        mParaModel.phaseCurrent = ByteUtil.bytesToShort(recvBuf[5], recvBuf[6]) / 10.0;
        mParaModel.reversingOutputRatio = recvBuf[29] & 0xff;
        mParaModel.sportModePercent = recvBuf[11] & 0xff;
        mParaModel.normalModePercent = recvBuf[15] & 0xff;
        mParaModel.savingModePercent = recvBuf[19] & 0xff;
        mParaModel.maxVoltage = ByteUtil.bytesToShort(recvBuf[22], recvBuf[23]) / 10.0;
        mParaModel.undervoltage = ByteUtil.bytesToShort(recvBuf[24], recvBuf[25]) / 10.0;
        System.arraycopy(recvBuf, 3, mParaModel.threeGearsParameterString, 0, 32);
        setTParam();
    }

    private void recv2022_2A() {
    }

    private void RecvMeter2022() {
    }

    private void RecvMeter() {
        // The controller temperature byte carries an offset of 25, which is subtracted.
        controllerTemperature = ((recvBuf[11] & 0xFF) - 25);
        motorTemperature = (recvBuf[12] & 0xFF);
        iRpm = ByteUtil.bytesToShort(recvBuf[3], recvBuf[4]) ;
        // raw × 120 / (6 × polePairs): raw 300 with 10 pole pairs gives 300 × 120 / 60 = 600.
        // Integer division, so polePairs must be nonzero or an ArithmeticException is thrown.
        iRpm = iRpm *2*60/(6*mParaModel.polePairs);
        byte byValue = recvBuf[5];
        byte byValue1 = recvBuf[6];
        // Single-bit values in the second status byte map to states 1–8; a value with several bits
        // set matches nothing and keeps the previous state.
        if (byValue1 == (byte) 0x80) {
            iState = 8;
        } else if (byValue1 == 0x04) {
            iState = 3;
        } else if (byValue1 == 0x08) {
            iState = 4;
        } else if (byValue1 == (byte) 0x10) {
            iState = 5;
        } else if (byValue1 == (byte) 0x20) {
            iState = 6;
        } else if (byValue1 == (byte) 0x40) {
            iState = 7;
        } else if (byValue1 == 0x01) {
            iState = 1;
        } else if (byValue1 == 0x02) {
            iState = 2;
        }

        // A single-bit value in the first status byte overrides with states 9–14; only both bytes
        // being zero yields state 0.
        if (byValue == 0x01){
            iState = 9;
        }else if (byValue == 0x02){
            iState = 10;
        }else if (byValue == 0x04){
            iState = 11;
        }else if (byValue == 0x08){
            iState = 12;
        }else if (byValue == 0x10){
            iState = 13;
        }else if (byValue == 0x20) {
            iState = 14;
        }
        if (byValue1 == 0x00 && byValue == 0x00) {
            iState = 0;
        }
        iVol = ByteUtil.bytesToShort(recvBuf[7], recvBuf[8]);
        iCurr = ByteUtil.bytesToShort(recvBuf[9], recvBuf[10]);

        // Integer product divided by 10000, truncating any remainder.
        iPower = iVol * iCurr / 10000;
        gear = recvBuf[13] & 0xFF;

        // Readings from 650 to 900 use the upper threshold table, all others the lower one; for
        // example 715 gives level 4 and 455 gives level 3.
        if (iVol >= 650 && iVol <= 900) {
            if (iVol >= 730)
                iBatt = 6;
            else if (iVol >= 720)
                iBatt = 5;
            else if (iVol >= 710)
                iBatt = 4;
            else if (iVol >= 700)
                iBatt = 3;
            else if (iVol >= 690)
                iBatt = 2;
            else if (iVol >= 670)
                iBatt = 1;
            else
                iBatt = 0;
        } else {
            if (iVol >= 480)
                iBatt = 6;
            else if (iVol >= 470)
                iBatt = 5;
            else if (iVol >= 460)
                iBatt = 4;
            else if (iVol >= 450)
                iBatt = 3;
            else if (iVol >= 440)
                iBatt = 2;
            else if (iVol >= 420)
                iBatt = 1;
            else
                iBatt = 0;
        }
        if (isNew2022) {
            // Joins a 16-bit value and a byte as two zero-padded fields, so 5 and 7 give "05:07".
            totalTime = formatTime.format(ByteUtil.bytesToShort(recvBuf[17], recvBuf[18])) + ":" + formatTime.format((recvBuf[19] & 0xff));
        }

        // A parsed meter frame marks the link alive and restarts the setCommState countdown.
        bComm = true;

        iComm = 0;

    }

    private DecimalFormat formatTime = new DecimalFormat("00");

    /**
     * Fills the live fields with changing values. The current grows by 0–9 and returns to 0 above
     * 25, the state cycles 0–8, and rpm steps 200, 400, 645, then 0, because 600 is bumped to 645
     * and the next step passes 600. With the default fRadio and 200 rpm the new speed is about
     * 7468.95 × 200 / 60000 ≈ 24.9.
     */
    public void RandomData() {
        iCurr += (int) (10 * Math.random());
        if (iCurr > 25)
            iCurr = 0;

        if (iState > 7) {
            iState = 0;
        } else
            iState++;

        iRpm += 200;
        if (iRpm > 600)
            iRpm = 0;
        else if (iRpm == 600)
            iRpm = 645;

        fSpeedOld = fSpeedNew;
        fSpeedNew = (fRadio * iRpm) / 60000;

    }

    /**
     * Parses as a float and truncates toward zero: "12.9" gives 12, "-3.7" gives -3, and
     * unparsable text gives 0.
     */
    public int getStrInt(String s) {
        float iValue = 0;
        try {
            iValue = Float.parseFloat(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (int) iValue;
    }

    /**
     * Unparsable text gives 0 after the stack trace is printed.
     */
    public float getStrFloat(String s) {
        float iValue = 0;
        try {
            iValue = Float.parseFloat(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return iValue;
    }

    public void setSpeed(float speed) {
        fSpeed = speed;
    }

    /**
     * Stores the entered value even when it does not match; it is persisted and the device marked
     * valid only when pM0's password word equals it.
     */
    public boolean validPwd(String sPwd) {
        // 判断密码
        iPassword = getStrInt(sPwd);
        if (pM0.bPwd()) {
            saveConfig();
            bValidDev = true;
            return true;

        } else {
            return false;
        }
    }

    /**
     * Old command set: 0x18–0x1D read blocks and 0x28–0x2D write them.
     */
    public static final byte CMD_18 = 0x18;
    public static final byte CMD_19 = 0x19;
    public static final byte CMD_1A = 0x1A;
    public static final byte CMD_1B = 0x1B;
    public static final byte CMD_1C = 0x1C;
    public static final byte CMD_1D = 0x1D;

    // 2022
    public static final byte CMD_2022_21 = 0x21;
    public static final byte CMD_2022_31 = 0x31;
    public static final byte CMD_2022_41 = 0x41;

    public static final byte CMD_2022_2A = 0x2A;
    public static final byte CMD_2022_3A = 0x3A;
    public static final byte CMD_2022_4A = 0x4A;
    public static final byte CMD_2022_5A = 0x5A;

    public static final byte CMD_2022_11 = 0x11;
    /**
     * Shares 0x1A with CMD_1A, and CMD_2022_2A shares 0x2A with CMD_2A, so doRecvCmd tells them
     * apart by isNew2022.
     */
    public static final byte CMD_2022_1A = 0x1A;
    public static final byte CMD_2022_51 = 0x51;

    public static final byte CMD_28 = 0x28;
    public static final byte CMD_29 = 0x29;
    public static final byte CMD_2A = 0x2A;
    public static final byte CMD_2B = 0x2B;
    public static final byte CMD_2C = 0x2C;
    public static final byte CMD_2D = 0x2D;


    /**
     * Holds a 32-byte parameter image laid out as 6 single-byte slots followed by 12 little-endian
     * words (bytes 6 to 29), and converts between the raw buffer, the decoded slots and display
     * strings.
     */
    private class ParamM0 {
        // 参数转换
        // 字节型
        public byte ParamBuf[] = new byte[32]; // 32字节

        public byte ByteParam[] = new byte[6];

        // 整形
        public short WordParam[] = new short[12];
        /**
         * Maps a UI position to a slot index: indices below 6 are byte slots, and 6 to 17 are word
         * slots.
         */
        private int p2p[] = {};
        public String sLimitMsg = "";

        public ParamM0() {
            for (int i = 0; i < ParamBuf.length; i++) {
                ParamBuf[i] = 0;
            }
            for (int i = 0; i < ByteParam.length; i++) {
                ByteParam[i] = 0;
            }
            for (int i = 0; i < WordParam.length; i++) {
                WordParam[i] = 0;
            }
        }

        /**
         * Call after ParamBuf changes so the decoded slots match it.
         */
        public void Buf2Param() {
            for (int i = 0; i < ByteParam.length; i++) {
                ByteParam[i] = ParamBuf[i];
            }
            for (int i = 0; i < WordParam.length; i++) {
                WordParam[i] = getShort(ByteParam.length + i * 2);
            }
        }

        /**
         * Writes the low byte first, the same order getShort reads.
         */
        public void Param2Buf() {
            for (int i = 0; i < ByteParam.length; i++) {
                ParamBuf[i] = ByteParam[i];
            }
            for (int i = 0; i < WordParam.length; i++) {
                ParamBuf[ByteParam.length + i * 2 + 1] = (byte) ((WordParam[i] >> 8) & 0xFF);
                ParamBuf[ByteParam.length + i * 2] = (byte) (WordParam[i] & 0xFF);
            }
        }

        /**
         * Input equal to the current display string is ignored. Slot 14 stores value × 10 / 7, so
         * 49 is stored as 70, which Param2Str turns back into 49.
         */
        public void Str2Param(int iPos, String sValue) {
            int iDst = p2p[iPos];
            // 值未改变
            if (sValue.compareTo(this.Param2Str(iPos)) == 0) {
                return;
            }
            if (iDst < ByteParam.length) {
                ByteParam[iDst] = (byte) getStrInt(sValue);
            } else if (iDst < ByteParam.length + WordParam.length) {
                if (iDst == 14) {
                    WordParam[iDst - ByteParam.length] = (short) ((getStrInt(sValue) * 10) / 7);
                } else {
                    WordParam[iDst - ByteParam.length] = (short) getStrInt(sValue);
                }
            }

        }

        /**
         * Positions 0–3 set or clear bits 0–3 of byte slot 0; other positions are ignored.
         */
        public void Bit2Param(int iPos, boolean ret) {
            if (iPos == 0) {
                if (ret)
                    ByteParam[0] = (byte) (ByteParam[0] | (0x01 << 0));
                else
                    ByteParam[0] = (byte) (ByteParam[0] & ~(0x01 << 0));
            } else if (iPos == 1) {
                if (ret)
                    ByteParam[0] = (byte) (ByteParam[0] | (0x01 << 1));
                else
                    ByteParam[0] = (byte) (ByteParam[0] & ~(0x01 << 1));
            } else if (iPos == 2) {
                if (ret)
                    ByteParam[0] = (byte) (ByteParam[0] | (0x01 << 2));
                else
                    ByteParam[0] = (byte) (ByteParam[0] & ~(0x01 << 2));
            } else if (iPos == 3) {
                if (ret)
                    ByteParam[0] = (byte) (ByteParam[0] | (0x01 << 3));
                else
                    ByteParam[0] = (byte) (ByteParam[0] & ~(0x01 << 3));
            }
        }

        /**
         * Loads one of three preset triples into byte slots 2–4; any other value leaves them
         * unchanged.
         */
        public void SetVol(int value) {
            if (value == 0) {
                ByteParam[2] = 0x30;
                ByteParam[3] = 0x3E;
                ByteParam[4] = 0x2A;
            } else if (value == 1) {
                ByteParam[2] = 0x24;
                ByteParam[3] = 0x34;
                ByteParam[4] = 0x1F;
            } else if (value == 2) {
                ByteParam[2] = 0x18;
                ByteParam[3] = 0x24;
                ByteParam[4] = 0x14;
            }

        }

        /**
         * Little-endian: bytes 0x34, 0x12 give 0x1234.
         */
        private short getShort(int iPos) {
            return (short) ((ParamBuf[iPos] & 0xFF) + (ParamBuf[iPos + 1] & 0xFF) * 256);
        }

        /**
         * Byte slots are read unsigned (0–255) and word slots as 0–65535 before formatting.
         */
        public String Param2Str(int iPos) {
            int iSrc = p2p[iPos];
            int iData = 0;
            if (iSrc < ByteParam.length) {
                iData = ByteParam[iSrc] & 0xFF;
            } else if (iSrc < ByteParam.length + WordParam.length) {
                iData = WordParam[iSrc - ByteParam.length] & 0xFFFF;
            }
            // Slot 0 is a bit field: positions 0–3 each show one bit as an off/on label from
            // sList1.
            if (iSrc == 0) {
                if (iPos == 0) {
                    if (iLanguage == 0)
                        return sList1_cn[(iData >> 0) & 0x01];
                    else
                        return sList1_en[(iData >> 0) & 0x01];
                } else if (iPos == 1) {
                    if (iLanguage == 0)
                        return sList1_cn[(iData >> 1) & 0x01];
                    else
                        return sList1_en[(iData >> 1) & 0x01];
                } else if (iPos == 2) {
                    if (iLanguage == 0)
                        return sList1_cn[(iData >> 2) & 0x01];
                    else
                        return sList1_en[(iData >> 2) & 0x01];
                } else if (iPos == 3) {
                    if (iLanguage == 0)
                        return sList1_cn[(iData >> 3) & 0x01];
                    else
                        return sList1_en[(iData >> 3) & 0x01];
                }
            }
            // Searches i in 35..70 for i × 10 / 7 equal to the stored value, so 70 gives 49; when
            // none matches it falls back to value × 7 / 10.
            if (iSrc == 14) {
                int i = 35;
                while (i <= 70) {
                    if (iData == i * 10 / 7)
                        break;
                    i++;
                }
                if (i > 70) {
                    return String.format(Locale.US, "", iData * 7 / 10);
                } else
                    return String.format(Locale.US, "", i);

            }
            // Slot 16 shows the password held by the outer object, not a buffer value.
            if (iSrc == 16) { // 密码
                return String.format(Locale.US, "", iPassword);
            }
            return String.format(Locale.US, "", iData);
        }

        /**
         * Returns true when the value is out of range. Positions with no listed limit keep max -1
         * against min -1, so they accept only -1.
         */
        public boolean CheckParam(int iCur, int iPos, String sParam) {
            int iValue = getStrInt(sParam);
            int limit_max = 100;
            int limit_min = -1;
            if (iCur == 0) {
                if (iPos == 0) {
                    limit_max = 120;
                    limit_min = -120;
                } else if (iPos == 1) {
                    limit_max = 28;
                    limit_min = 2;
                } else if (iPos == 2) {
                    limit_max = 11250;
                    limit_min = 1;
                } else {
                    limit_max = -1;
                }
            } else if (iCur == 1) {
                if (iPos == 3) {
                    limit_max = 48;
                    limit_min = 38;
                } else if (iPos == 4) {
                    limit_max = 48;
                    limit_min = 43;
                } else {
                    limit_max = -1;
                }
            } else if (iCur == 2) {
                if (iPos == 0) {
                    limit_max = 130;
                    limit_min = 1;
                } else if (iPos == 1) {
                    limit_max = 240;
                    limit_min = 1;
                } else if (iPos == 2) {
                    limit_max = 90;
                    limit_min = 1;
                } else {
                    limit_max = -1;
                }
            } else if (iCur == 3) {
                if (iPos == 0) {
                    limit_max = 1200;
                    limit_min = 50;
                } else {
                    limit_max = -1;
                }
            } else if (iCur == 4) {
                if (iPos == 5) {// 母线电流
                    // getStrInt truncates first, so "220.9" becomes 220 and passes the 0–220
                    // check.
                    double dValue = getStrInt(sParam);
                    sLimitMsg = String.format(Locale.US, "", dValue, 0.0, 220.0);
                    if (dValue < 0.0 || dValue > 220.0)
                        return true;
                    else
                        return false;
                } else if (iPos == 6) {
                    double dValue = getStrInt(sParam);
                    sLimitMsg = String.format(Locale.US, "", dValue, 0.0, 320.0);
                    if (dValue < 0.0 || dValue > 320.0)
                        return true;
                    else
                        return false;
                }
                // Other row-4 positions accept 0–100.
                limit_min = 0;
            } else if (iCur == 5) { // APP

                // Only position 0 of the APP row is checked, against 5–100; its other positions
                // always pass.
                if (iPos != 0) {
                    return false;
                }
                limit_min = 5;

            }else {
                limit_max = -1;
            }

            sLimitMsg = String.format(Locale.US, "", iValue, limit_min, limit_max);

            if (iValue < limit_min || iValue > limit_max)
                return true;
            else
                return false;
        }

        /**
         * Compares the unsigned word in slot 10 with the password last given to validPwd or loaded
         * from settings.
         */
        public boolean bPwd() {
            int pwd = WordParam[10] & 0xffff;
            if (pwd == iPassword)
                return true;
            return false;
        }
    }

    /**
     * Static field pointing to a single instance created in onCreate; it holds the decoded
     * parameter slots for devType 0.
     */
    public static ParamM0 pM0;
}
