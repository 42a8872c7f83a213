/*
 * Exports a list of LogData records to an .xls workbook with the jxl library, then hands the file
 * to ShareUtils to send. writeExcel first checks that external storage is mounted and has at least
 * 1,000,000 bytes free, using getAvailableStorage. It then creates a Teltedex folder and writes a
 * header row formatted by getHeader plus one row per record. The workbook is written and closed
 * before the toast and the share; any exception is only printed, so the caller gets no result
 * either way.
 */
package com.teltedex.app;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Colour;
import jxl.format.VerticalAlignment;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

public class ExcelUtil  {


    /**
     * Storage root measured by getAvailableStorage; read once when the class loads.
     */
    public static String root= Environment.getExternalStorageDirectory().getPath();
    /**
     * 写excle表格的方法
     * @param mContext 上下文
     * @param datas 要写入的数据
     *
     */

    public static void writeExcel(Context mContext, List<LogData> datas, String sfile){
        try {

            // Both failures lead to the same toast and return, so no file is created and nothing
            // is shared.
            if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)||getAvailableStorage()<1000000) {
                Toast.makeText(mContext, "SD卡不可用", Toast.LENGTH_LONG).show();
                return;
            }


            // Eight headers; their order must match the eight columns filled for each record
            // below.
            String[] title=new String[]{"Record Time","Speed(km/h)","Motor Speed(rpm)",
                    "Motor Temp(°C)","Ctrl Temp(°C)","Volt(v)","Current(a)","Speed Mode"};

            File appDir;
            // 获得表格存放的目录

            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                appDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                        + File.separator + "Teltedex");
            } else {
                appDir = new File( "/Teltedex"); //app用来在sdcard建立用户存储图片或文件的目录
            }
            if (!appDir.exists()) {
                appDir.mkdir();
            }

            // sfile is used as given; an existing report with the same name is overwritten,
            // because createWorkbook truncates it.
            String fileName =  sfile + ".xls";
            File file = new File(appDir, fileName);

            // 目录不存在时创建
            if (!appDir.exists()) {
                appDir.mkdirs();
            }

            // 获取excle对象
            WritableWorkbook workbook = Workbook.createWorkbook(file);
            /// 创建表格
            WritableSheet sheet = workbook.createSheet("Sheet1",0);

            // 写标题
            for (int i = 0; i < title.length; i++) {
                // 写第一行
                sheet.addCell(new Label(i, 0, title[i], ExcelUtil.getHeader()));
            }

            // 填充数据
            for (int i = 0; i < datas.size(); i++) {
                // getStrExl must return at least 20 entries, since indices up to 19 are read.
                // Values are picked out of order: column 1 (Speed) takes str[17] and column 4
                // (Ctrl Temp) takes str[13]. Appending an empty string turns a null entry into the
                // text null.
                String[] str = datas.get(i).getStrExl();
                sheet.addCell(new Label(0, i + 1, str[0] + ""));   //0列，行为i+1
                sheet.addCell(new Label(1, i + 1, str[17] + ""));  //1列，行为i+1
                sheet.addCell(new Label(2, i + 1, str[18] + ""));
                sheet.addCell(new Label(3, i + 1, str[14] + ""));
                sheet.addCell(new Label(4, i + 1, str[13] + ""));
                sheet.addCell(new Label(5, i + 1, str[15] + ""));
                sheet.addCell(new Label(6, i + 1, str[16] + ""));
                sheet.addCell(new Label(7, i + 1, str[19] + ""));
            }
            // 写入数据
            workbook.write();
            // 关闭文件
            workbook.close();

            // Reached only when write and close did not throw, so the file handed over below is
            // complete.
            Toast.makeText(mContext,"Report saved to your phone storage directory: TelteDex.", Toast.LENGTH_LONG).show();

            ShareUtils.sendFileByOtherApp(mContext, file);


        } catch (Exception e) {
            e.printStackTrace();
        }




    }

    /**
     * 表头单元格格式：蓝色粗体、居中
     * @return cellFormat
     */
    public static WritableCellFormat getHeader() {  //单元格定义
        // A new font and format are built on every call, so the title loop creates eight separate
        // formats.
        WritableFont font = new WritableFont(WritableFont.TIMES, 10, WritableFont.BOLD);// 定义字体
        try {
            font.setColour(Colour.BLUE);// 蓝色字体
        } catch (WriteException e) {
            e.printStackTrace();
        }
        WritableCellFormat cellFormat = new WritableCellFormat(font);

        // A failure here is printed and the format is still returned, keeping the blue bold font
        // without the centring.
        try {
            cellFormat.setAlignment(Alignment.CENTRE);//平行居中
            cellFormat.setVerticalAlignment(VerticalAlignment.CENTRE);//垂直居中
        } catch (WriteException e) {
            e.printStackTrace();
        }
        return cellFormat;
    }

    private static long getAvailableStorage() {
        StatFs statFs = new StatFs(root);
        long blockSize = statFs.getBlockSize();
        long availableBlocks = statFs.getAvailableBlocks();
        // Free bytes are block size times available blocks; for example 4096 times 300 gives
        // 1,228,800, which passes the 1,000,000 check in writeExcel.
        return blockSize * availableBlocks;
    }


}
