/*
 * Draws a vehicle dashboard from values held in the PubParam singleton: a speed needle, speed
 * text, gear, battery level, voltage, current, rpm, power, motor and controller temperatures, and
 * a fault message. The constructor scales every drawable by one shared matrix fitted to the
 * screen, writes the fitted size and offsets back to PubParam, then starts two loops. A background
 * thread keeps copying PubParam fields into this view's fields and requests redraws, which onDraw
 * lays out by orientation using per-mille fractions of the fitted size. A Handler tick every 250
 * ms sends a meter request to the device and updates the log, while onTouchEvent maps taps to
 * activity launches or MainActivity.SetView.
 */
package com.teltedex.app;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

/**
 * run() is the body of thread th started in the constructor. onTouch is a stub returning false, so
 * all touch input comes through onTouchEvent.
 */
public class MeterView extends View implements View.OnTouchListener,Runnable{

	private Context mContext=null;
	private Paint paint=null;
	private Thread th=null;
	private Paint txtPaint=null;
	private Paint speedPaint=null;
	private Paint speedUnitPaint=null;
	private Paint blePaint=null;
	private Paint statePaint=null;
	
	Matrix matrix=new Matrix();
	
	private Bitmap bmp=null;
	private Bitmap bmpBG1=null;
	private Bitmap bmpBG2=null;
	private Bitmap[] bmpNum=new Bitmap[10];
	private Bitmap[] bmpPower=new Bitmap[7];
	private Bitmap bmpPT=null;
	private Bitmap[] bmpText=new Bitmap[9];
	private ImageButton[] button=new ImageButton[4];
	private Bitmap[] bmpBT=new Bitmap[6];
	private Bitmap bmpBT2A=null;
	
	/**
	 * These four are static, so every MeterView instance shares them; onDraw reloads them from
	 * PubParam each frame, swapping width with height and left with top in landscape.
	 */
	private static int sTop=0;
	private static int sLeft=0;
	private static int sWidth=0;
	private static int sHeight=0;
	/**
	 * Digit pitch in digit widths, used by drawInt and drawIntLeft; 1.3 leaves a gap of 0.3 of a
	 * digit width between digits.
	 */
	private static double intval=1.3;
	
	private int iBatt=0;
	private int iRpm=0;
	private int iState=0;
	private float fSpeed=0;
	private float fSpeedDiff=0;		//速度的变化量，越大说明加速越快
	private int iVol=0;
	private int iCurr=0;
	/**
	 * Summed on each poll tick in pollRunnable; the cast truncates each step, so a fSpeedNew below
	 * 1.8 adds nothing.
	 */
	private long iTrip=0;
	private int iPower=0;
	/**
	 * Replaced by setData with ECO, NORMAL or SPORT; SPORT is what shows before the first copy.
	 */
	private String sState="SPORT";
	private int iController=0;
	private int iMotor=0;
	/**
	 * Static and copied from PubParam; only the exact value "mile/h" makes setData convert the
	 * speed.
	 */
	private static String sSpeedUnits="km/h";
	private byte[] bMeter = new byte[2];
	/**
	 * Indexed directly by iState, so iState must stay within 0..14. Index 0 is empty because state
	 * 0 draws no warning. Keep the same order in sStateEn.
	 */
	private String[] sStateCn=new String[]{"","MOSFET故障","驱动故障","过流故障","过压故障","过温故障","电机缺相故障",
			"电机霍尔故障","电机过温故障","欠压故障","电机堵转故障","转把故障",
			"转把上电未归位","EBS状态","安全手绳故障故障"};
	
	/**
	 * Used instead of sStateCn when PubParam.iLanguage is anything other than 0.
	 */
	private String[] sStateEn=new String[]{"","MOSFET failure","Controller failure","Motor Overcurrent","Controller Overvoltage",
			"Controller Over-temperature","Motor Phase loss fault","Motor Hall fault","Motor Over temperature fault",
			"Controller Undervoltage fault","Motor stall fault","Twist throttle fault","Twist throttle not in \"N\"",
			"EBS status","Safety Key fault"};
	
	/**
	 * Needle pivot (pMX, pMY) and needle bitmap offset from the pivot (pPX, pPY), recomputed by
	 * onDraw for the current orientation before the canvas is translated and rotated.
	 */
	private int pMX;
	private int pMY;
	private int pPX;
	private int pPY;
	
	/**
	 * Steps run in a fixed order: paints first, then the background fit that sets matrix, then
	 * every drawable decoded and scaled with that same matrix, and only then the poll and draw
	 * loops start, so those loops never see unloaded bitmaps.
	 */
	public MeterView(Context context){
		super(context);
		mContext=context;
		paint=new Paint();
		paint.setAntiAlias(true);
		setFocusable(true);	
		
		txtPaint = new Paint();
		txtPaint.setTextSize(54);
		txtPaint.setColor(Color.RED);
		txtPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
		
		speedPaint = new Paint();
		speedPaint.setTextSize(64);
		speedPaint.setTypeface(Typeface.DEFAULT_BOLD);
		speedPaint.setColor(Color.WHITE);
		
		speedUnitPaint = new Paint();
		speedUnitPaint.setTextSize(42);
		speedUnitPaint.setColor(Color.WHITE);
		
		blePaint = new Paint();
		blePaint.setTextSize(42);
		blePaint.setColor(Color.BLUE);
		
		statePaint = new Paint();
		statePaint.setTextSize(24);
		statePaint.setColor(Color.RED);

		// PubParam must already hold the screen size here, because both scale factors are derived
		// from it.
		sWidth = PubParam.getInstance().iWidth;
		sHeight = PubParam.getInstance().iHeight;
		
		bmp=BitmapFactory.decodeResource(this.getResources(), R.drawable.bg1);
		// The smaller ratio is used for both axes so bg1 keeps its aspect and fits. Example:
		// screen 1080x2340 and bg1 720x1280 give 1.5 and about 1.83, so the else branch scales by
		// 1.5, sHeight becomes 1920 and iTop becomes (2340-1920)/2=210.
		float scaleWidth = ((float)sWidth / bmp.getWidth()); 
		float scaleHeight = ((float)sHeight / bmp.getHeight()); 
		
		if (scaleWidth>scaleHeight) {
			sWidth=(int)(bmp.getWidth() * scaleHeight);
			PubParam.getInstance().iLeft=(PubParam.getInstance().iWidth-sWidth)/2;
			matrix.postScale(scaleHeight, scaleHeight);
		}else{ 
			sHeight=(int)(bmp.getHeight() * scaleWidth);
			PubParam.getInstance().iTop=(PubParam.getInstance().iHeight-sHeight)/2;
			matrix.postScale(scaleWidth, scaleWidth);
		}
		// From here on PubParam holds the fitted image size, not the raw screen size, and onDraw
		// reads these fields every frame.
		PubParam.getInstance().iWidth=sWidth;
		PubParam.getInstance().iHeight=sHeight;

		// bmp is a scratch field reused for each decode; only the scaled copies made with matrix
		// are kept.
		bmpBG1=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		//bmpBG2
		bmp=BitmapFactory.decodeResource(this.getResources(), R.drawable.bg2);
		bmpBG2=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		//bmpNum
		bmp=BitmapFactory.decodeResource(this.getResources(), R.drawable.n0);
		bmpNum[0]=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp=BitmapFactory.decodeResource(this.getResources(), R.drawable.n1);
		bmpNum[1]=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp=BitmapFactory.decodeResource(this.getResources(), R.drawable.n2);
		bmpNum[2]=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp=BitmapFactory.decodeResource(this.getResources(), R.drawable.n3);
		bmpNum[3]=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp=BitmapFactory.decodeResource(this.getResources(), R.drawable.n4);
		bmpNum[4]=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp=BitmapFactory.decodeResource(this.getResources(), R.drawable.n5);
		bmpNum[5]=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp=BitmapFactory.decodeResource(this.getResources(), R.drawable.n6);
		bmpNum[6]=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp=BitmapFactory.decodeResource(this.getResources(), R.drawable.n7);
		bmpNum[7]=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp=BitmapFactory.decodeResource(this.getResources(), R.drawable.n8);
		bmpNum[8]=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp=BitmapFactory.decodeResource(this.getResources(), R.drawable.n9);
		bmpNum[9]=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		//bmpPower
		bmp=BitmapFactory.decodeResource(this.getResources(), R.drawable.p0);
		bmpPower[0]=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp=BitmapFactory.decodeResource(this.getResources(), R.drawable.p1);
		bmpPower[1]=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp=BitmapFactory.decodeResource(this.getResources(), R.drawable.p2);
		bmpPower[2]=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp=BitmapFactory.decodeResource(this.getResources(), R.drawable.p3);
		bmpPower[3]=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp=BitmapFactory.decodeResource(this.getResources(), R.drawable.p4);
		bmpPower[4]=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp=BitmapFactory.decodeResource(this.getResources(), R.drawable.p5);
		bmpPower[5]=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp=BitmapFactory.decodeResource(this.getResources(), R.drawable.p6);
		bmpPower[6]=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		//bmpPT
		bmp=BitmapFactory.decodeResource(this.getResources(), R.drawable.point);
		bmpPT=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		//bmpText
		bmp=BitmapFactory.decodeResource(this.getResources(), R.drawable.t0);
		bmpText[0]=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp=BitmapFactory.decodeResource(this.getResources(), R.drawable.t1);
		bmpText[1]=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp=BitmapFactory.decodeResource(this.getResources(), R.drawable.t2);
		bmpText[2]=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp=BitmapFactory.decodeResource(this.getResources(), R.drawable.t3);
		bmpText[3]=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp=BitmapFactory.decodeResource(this.getResources(), R.drawable.t4);
		bmpText[4]=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp=BitmapFactory.decodeResource(this.getResources(), R.drawable.t5);
		bmpText[5]=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp=BitmapFactory.decodeResource(this.getResources(), R.drawable.t6);
		bmpText[6]=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp=BitmapFactory.decodeResource(this.getResources(), R.drawable.t7);
		bmpText[7]=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		bmp=BitmapFactory.decodeResource(this.getResources(), R.drawable.t8);
		bmpText[8]=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		//bmpButton
		bmp=BitmapFactory.decodeResource(this.getResources(), R.drawable.bt11);
		bmpBT[0]=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		// Each button is built from its scaled image with an empty label.
		button[0]=new ImageButton(mContext,"",bmpBT[0]);
		
		bmp=BitmapFactory.decodeResource(this.getResources(), R.drawable.bt12);
		bmpBT[1]=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		button[1]=new ImageButton(mContext,"",bmpBT[1]);
		
		bmp=BitmapFactory.decodeResource(this.getResources(), R.drawable.bt13);
		bmpBT[2]=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		button[2]=new ImageButton(mContext,"",bmpBT[2]);
		bmp=BitmapFactory.decodeResource(this.getResources(), R.drawable.bt131);
		bmpBT2A=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		// button[2] holds a second image; onDraw switches between the two with SetIndex according
		// to PubParam.bComm.
		button[2].SetImageA(bmpBT2A);
		
		bmp=BitmapFactory.decodeResource(this.getResources(), R.drawable.bt14);
		bmpBT[3]=Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
		button[3]=new ImageButton(mContext,"",bmpBT[3]);
		
		bmp=BitmapFactory.decodeResource(this.getResources(), R.drawable.bt15);
		
		// First poll tick after 2.5 seconds; pollRunnable then reposts itself every 250 ms.
		pollHandler.postDelayed(pollRunnable, 2500); 
		// The thread starts right away and runs setData in an endless loop.
		th=new Thread(this);
		th.start();	
		bMeter[0] = 0x00;
		bMeter[1] = 0x00;

		LogUtils.i("MyLog", "Start Meter View");
	}
	
	public void flushView(){
		postInvalidate();
	}
	
	/**
	 * Only levels 1 to 6 are drawn; 0 or any value outside that range leaves the battery area
	 * showing just the background.
	 */
	private void drawBat(Canvas canvas, int iBat ,int X,int Y){
		if(iBat>0 && iBat<7)
		{			
			canvas.drawBitmap(bmpPower[iBat], X, Y, paint);
		}
	}
	
	/**
	 * Right-aligned: X is the position of the units digit, and each higher digit sits intval
	 * digit-widths further left. Example: 347 puts 7 at X, 4 at X-1.3w and 3 at X-2.6w. At most
	 * five digits are drawn. There is no minus sign, so a negative value, such as the current while
	 * braking, shows its size.
	 */
	private void drawInt(Canvas canvas,int iVal,int X,int Y){
		iVal=Math.abs(iVal);
		int id=iVal%10;
		{			
			canvas.drawBitmap(bmpNum[id], X, Y, paint);
			if(iVal>=10)
			{
				id=iVal/10%10;
				canvas.drawBitmap(bmpNum[id], X-(int)(bmpNum[0].getWidth()*intval), Y, paint);
			}
			if(iVal>=100)
			{
				id=iVal/100%10;
				canvas.drawBitmap(bmpNum[id], X-(int)(bmpNum[0].getWidth()*intval*2), Y, paint);
			}	
			if(iVal>=1000)
			{
				id=iVal/1000%10;
				canvas.drawBitmap(bmpNum[id], X-(int)(bmpNum[0].getWidth()*intval*3), Y, paint);
			}
			if(iVal>=10000)
			{
				id=iVal/10000%10;
				canvas.drawBitmap(bmpNum[id], X-(int)(bmpNum[0].getWidth()*intval*4), Y, paint);
			}			
		}
	}
	
	/**
	 * Left-aligned from X for values below 100. From 100 up, the three digits start 0.8
	 * digit-widths left of X so they stay in the same box. There is no minus sign, so a temperature
	 * below zero shows 0.
	 */
	private void drawIntLeft(Canvas canvas,int iVal,int X,int Y){
		iVal=Math.max(iVal,0);
		int id=0;
		if(iVal<10)
		{
			canvas.drawBitmap(bmpNum[id+iVal], X, Y, paint);
		}
		if(iVal>=10 && iVal<100)
		{
			canvas.drawBitmap(bmpNum[iVal/10], X, Y, paint);
			canvas.drawBitmap(bmpNum[iVal%10], X+(int)(bmpNum[0].getWidth()*intval), Y, paint);
		}
		if(iVal>=100)
		{
			canvas.drawBitmap(bmpNum[iVal/100], X-(int)(bmpNum[0].getWidth()*0.8), Y, paint);
			canvas.drawBitmap(bmpNum[(iVal%100)/10], X+(int)(bmpNum[0].getWidth()*intval)-(int)(bmpNum[0].getWidth()*0.8), Y, paint);
			canvas.drawBitmap(bmpNum[(iVal%100)%10], X+(int)(bmpNum[0].getWidth()*intval*2)-(int)(bmpNum[0].getWidth()*0.8), Y, paint);
		}
	}
	
	/**
	 * Draws one of the nine bmpText images; ids outside 0..8 draw nothing.
	 */
	private void drawTxt(Canvas canvas,int id,int X,int Y){
		if(id>=0 && id<9)
		{
			canvas.drawBitmap(bmpText[id], X, Y, paint);	
		}
	}
		
	/**
	 * All positions are per-mille fractions of the fitted background plus its offset. Example:
	 * with sWidth 1080 and sLeft 0, 185/1000 puts the voltage's units digit at x=199. Integer math
	 * multiplies before dividing, so precision is kept.
	 */
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if(null==canvas)
		{			
			return;
		}
		//color.black 背景
		canvas.drawColor(Color.BLACK);
		// Image index 0 is shown while PubParam.bComm is true, index 1 otherwise.
		if(PubParam.bComm)
		{
			//已连接
			button[2].SetIndex(0);
		}
		else
		{
			//未连接
			button[2].SetIndex(1);
		}
		//竖屏
		int ori = getResources().getConfiguration().orientation;   //获取屏幕方向   
		// Portrait uses the stored size and offsets as they are; the landscape branch below swaps
		// them, so the same stored values also serve the rotated screen.
		if(ori == Configuration.ORIENTATION_PORTRAIT)
		{   
			sWidth = PubParam.getInstance().iWidth;
			sHeight = PubParam.getInstance().iHeight;
			sLeft = PubParam.getInstance().iLeft;
			sTop = PubParam.getInstance().iTop;
			
			//背景
			canvas.drawBitmap(bmpBG1, sLeft, sTop, paint);
			//日志-》设置-》连接
			button[0].DrawImageButton(sLeft+sWidth*60/1000,sTop+sHeight*40/1000,canvas, paint);
			button[1].DrawImageButton(sLeft+sWidth*825/1000,sTop+sHeight*25/1000,canvas, paint);
			button[2].DrawImageButton(sLeft+sWidth*60/1000,sTop+sHeight*912/1000,canvas, paint);
			
			//电池
			drawBat(canvas, iBatt, sLeft,sTop+sHeight*558/1000);
			//电压
			drawInt(canvas, iVol/10, sLeft+sWidth*185/1000,sTop+sHeight*585/1000);
			drawInt(canvas, iVol%10, sLeft+sWidth*255/1000,sTop+sHeight*585/1000);
			//转速
			drawInt(canvas, iRpm, sLeft+sWidth*300/1000,sTop+sHeight*715/1000);
			//电流
			drawInt(canvas, iCurr/10, sLeft+sWidth*708/1000,sTop+sHeight*715/1000);
			drawInt(canvas, iCurr%10, sLeft+sWidth*783/1000,sTop+sHeight*715/1000);
			//电机温度
			drawIntLeft(canvas, iMotor, sLeft+sWidth*150/1000,sTop+sHeight*828/1000);
			//控制器温度
			drawIntLeft(canvas, iController, sLeft+sWidth*338/1000,sTop+sHeight*828/1000);
			//档位
			float txtWidth = txtPaint.measureText(sState);
			// Centred horizontally on the middle of the background, using the measured text width.
			canvas.drawText(sState, sLeft+sWidth/2-txtWidth/2, sTop+sHeight*208/1000, txtPaint);
			
			//功率
			drawInt(canvas, iPower/10, sLeft+sWidth*708/1000,sTop+sHeight*828/1000);
			drawInt(canvas, iPower%10, sLeft+sWidth*783/1000,sTop+sHeight*828/1000);
			//显示警告提示的文字
			if(iState!=0)
			{
				String txtVal = null;
				if(PubParam.iLanguage==0)
				{
					txtVal=sStateCn[iState];
				}
				else
				{
					txtVal=sStateEn[iState];
				}
				
				txtWidth = statePaint.measureText(txtVal);
				canvas.drawText(txtVal, sLeft+sWidth*500/1000-txtWidth/2, sTop+sHeight*410/1000, statePaint);
			}
			//速度
			String txtVal = String.format(Locale.getDefault(), "%.1f", fSpeed);
			float valWidth = speedPaint.measureText(txtVal);
			// The number ends at 506/1000 and the unit text starts at 520/1000, so speed and unit
			// sit side by side whatever the number's width.
			canvas.drawText(txtVal, sLeft+sWidth*506/1000-valWidth, sTop+sHeight*380/1000, speedPaint);
			//速度单位
			canvas.drawText(sSpeedUnits, sLeft+sWidth*520/1000, sTop+sHeight*380/1000, speedUnitPaint);
			
			//蓝牙设备
			mPosX=sLeft+sWidth*200/1000;
			mPosY=sTop+sHeight*930/1000;
			canvas.drawText("← To Connect", mPosX, mPosY, blePaint);
			canvas.drawText("Bluetooth Device",sLeft+sWidth*200/1000, sTop+sHeight*950/1000, blePaint);
			
			pMX=sLeft+sWidth*493/1000;
			pMY=sTop+sHeight*279/1000;
			// Centres the needle horizontally on the pivot, 1 px off, and pPY is 1.8 times that
			// negative offset. Example: a 40 px wide needle gives pPX=-19 and pPY=-3420/100=-34,
			// so the needle is drawn above the pivot.
			pPX=1-bmpPT.getWidth()/2;
			pPY=180*pPX/100;
		}
		else if(ori == Configuration.ORIENTATION_LANDSCAPE)
		{   
			sWidth = PubParam.getInstance().iHeight;
			sHeight = PubParam.getInstance().iWidth;
			sLeft = PubParam.getInstance().iTop;
			sTop = PubParam.getInstance().iLeft;		
			
			canvas.drawBitmap(bmpBG2, sLeft, sTop, paint);
			//日志-》设置-》连接
			button[0].DrawImageButton(sLeft+sWidth*30/1000,sTop+sHeight*70/1000,canvas, paint);
			button[1].DrawImageButton(sLeft+sWidth*395/1000,sTop+sHeight*45/1000,canvas, paint);
			button[2].DrawImageButton(sLeft+sWidth*492/1000,sTop+sHeight*800/1000,canvas, paint);
			
			//电池
			drawBat(canvas, iBatt, sLeft+sWidth*455/1000,sTop+sHeight*130/1000);
			//电压
			drawInt(canvas, iVol/10, sLeft+sWidth*555/1000,sTop+sHeight*170/1000);
			drawInt(canvas, iVol%10, sLeft+sWidth*600/1000,sTop+sHeight*170/1000);
			//转速
			drawInt(canvas, iRpm, sLeft+sWidth*635/1000,sTop+sHeight*425/1000);
			//电流
			drawInt(canvas, iCurr/10, sLeft+sWidth*853/1000,sTop+sHeight*425/1000);
			drawInt(canvas, iCurr%10, sLeft+sWidth*895/1000,sTop+sHeight*425/1000);
			//电机温度
			drawIntLeft(canvas, iMotor, sLeft+sWidth*550/1000,sTop+sHeight*645/1000);
			//控制器温度
			drawIntLeft(canvas, iController, sLeft+sWidth*656/1000,sTop+sHeight*645/1000);
			//档位
			float txtWidth = txtPaint.measureText(sState);
			canvas.drawText(sState, sLeft+sWidth*250/1000-txtWidth/2, sTop+sHeight*420/1000, txtPaint);
			//功率
			drawInt(canvas, iPower/10, sLeft+sWidth*853/1000,sTop+sHeight*645/1000);
			drawInt(canvas, iPower%10, sLeft+sWidth*895/1000,sTop+sHeight*645/1000);
			//显示警告提示的文字
			if(iState!=0)
			{
				String txtVal = null;
				if(PubParam.iLanguage==0)
				{
					txtVal=sStateCn[iState];
				}
				else
				{
					txtVal=sStateEn[iState];
				}
				
				txtWidth = statePaint.measureText(txtVal);
				canvas.drawText(txtVal, sLeft+sWidth*245/1000-txtWidth/2, sTop+sHeight*780/1000, statePaint);
			}
			//速度
			String txtVal  = String.format(Locale.getDefault(), "%.1f", fSpeed);
			float valWidth = speedPaint.measureText(txtVal);
			canvas.drawText(txtVal, sLeft+sWidth*245/1000-valWidth, sTop+sHeight*738/1000, speedPaint);
			//速度单位
			canvas.drawText(sSpeedUnits, sLeft+sWidth*255/1000, sTop+sHeight*738/1000, speedUnitPaint);
			
			//蓝牙设备
			mPosX=sLeft+sWidth*568/1000;
			mPosY=sTop+sHeight*834/1000;
			canvas.drawText("← To Connect", mPosX, mPosY, blePaint);
			canvas.drawText("Bluetooth Device",sLeft+sWidth*568/1000, sTop+sHeight*870/1000, blePaint);
			
			pMX=sLeft+sWidth*245/1000;
			pMY=sTop+sHeight*562/1000;
			pPX=1-bmpPT.getWidth()/2;
			pPY=180*pPX/100;
		}

		// The translate and rotate are wrapped in save and restore so they apply only to the
		// needle and not to later drawing on this canvas.
		canvas.save();
		canvas.translate(pMX, pMY);
		
		//按速度旋转指针
		if(fSpeed>70)
		{
			canvas.rotate(340);
		}
		else if(fSpeed<-10)
		{
			canvas.rotate(20);
		}
		else{
			// 4 degrees per speed unit from a 60 degree base. Example: 25 gives 160 degrees. Above
			// 70 the angle is pinned at 340 and below -10 at 20.
			canvas.rotate((60+16*fSpeed/4));
		}

		canvas.drawBitmap(bmpPT, pPX, pPY, paint);
		
		canvas.restore();
	}
	
	/**
	 * Written by onDraw and read by onTouchEvent; both are 0 until the first frame is drawn.
	 */
	private int mPosX=0;
	private int mPosY=0;

	public boolean onTouch(View v, MotionEvent event) {
		
		return false;
	}

	/**
	 * Returning true for every event keeps this view as the gesture target, so it receives MOVE
	 * and UP after DOWN. DOWN and MOVE only trigger redraws, while actions happen on UP.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		int mx=(int)event.getX();
		int my=(int)event.getY();
		switch (event.getAction()){   
		case MotionEvent.ACTION_DOWN:{
			if(button[0].IsDown(mx, my) || button[1].IsDown(mx, my) || button[2].IsDown(mx, my))
			{
				postInvalidate();				
				break;
			}

			// Hit box for the connect text: 320 px right of mPosX and from 20 px above to 24 px
			// below its baseline.
			if(mx<mPosX)
			{
				break;
			}
			if(mx>mPosX+320)
			{
				break;
			}
			if(my<mPosY-20)
			{
				break;
			}
			if(my>mPosY+24)
			{
				break;
			}
			postInvalidate();
			break;
		}
		case MotionEvent.ACTION_UP:{
			// The pressed state of the three drawn buttons is cleared on every release, before the
			// hit tests, so none stays pressed wherever the finger lifts.
			button[0].mState=0;
			button[1].mState=0;
			button[2].mState=0;
			
			if(button[0].IsUp(mx, my))
			{
				Intent intent = new Intent(MainActivity.instance, LogListActivity.class);
                // REORDER_TO_FRONT brings an existing LogListActivity instance forward instead of
                // stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                MainActivity.instance.startActivity(intent);
			}
			else
			{
				if(button[1].IsUp(mx, my))
				{
					// The parameter screen opens only when isForeground holds and a valid device
					// is connected; otherwise the tap is ignored.
					if(isForeground(mContext))
					{
						if(PubParam.bValidDev && PubParam.bConnect)
						{
							Intent intent = new Intent(MainActivity.instance, ParamActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							MainActivity.instance.startActivity(intent);
						}
					}
				}
				else
				{
					if(button[2].IsUp(mx, my))
					{
						((MainActivity)mContext).SetView();
					}
					else
					{
						// On release the connect box is slightly larger than on press: 328 px wide
						// and from 24 px above to 34 px below the baseline.
						if(mx<mPosX)
						{
							break;
						}
						if(mx>mPosX+328)
						{
							break;
						}
						if(my<mPosY-24)
						{
							break;
						}
						if(my>mPosY+34)
						{
							break;
						}
						((MainActivity)mContext).SetView();
					}

				}
			}	
			break;
		}
		case MotionEvent.ACTION_MOVE:{
			if(button[0].IsDown(mx, my) || button[1].IsDown(mx, my) || button[2].IsDown(mx, my))
			{
				postInvalidate();				
				break;
			}			
			if(mx<mPosX)
			{
				break;
			}
			if(mx>mPosX+320)
			{
				break;
			}
			if(my<mPosY-20)
			{
				break;
			}
			if(my>mPosY+24)
			{
				break;
			}
			postInvalidate();
			break;
		}
		}
		
		return true;
	}
	
	/**
	 * Runs on the background thread; it writes fields that onDraw reads on the UI thread.
	 */
	private void setData(){	
		//状态相关的值
		sSpeedUnits=PubParam.getInstance().sSpeedUnits;
		
		iRpm=PubParam.getInstance().iRpm;
		iState=PubParam.getInstance().iState;
		int gearTemp = PubParam.getInstance().gear;
		// Gear 1 gives ECO in green and 2 gives NORMAL in white; any other value, including 0,
		// gives SPORT in red.
		if(gearTemp==1)
		{
			sState="ECO";
			txtPaint.setColor(Color.GREEN);
		}
		else
		{
			if(gearTemp==2)
			{
				sState="NORMAL";
				txtPaint.setColor(Color.WHITE);
			}
			else
			{
				sState="SPORT";
				txtPaint.setColor(Color.RED);
			}
		}
		
		// Speed is copied fresh from PubParam each pass, so the mile conversion never compounds.
		// Example: 50 km/h becomes 31.07.
		fSpeed = PubParam.getInstance().fSpeed;
		if("mile/h".equals(sSpeedUnits))
		{
			fSpeed*=0.62137;
		}

		iVol=PubParam.getInstance().iVol;
		iCurr=PubParam.getInstance().iCurr;
		iPower=PubParam.getInstance().iPower;
		iBatt=PubParam.getInstance().iBatt;
		iController=PubParam.getInstance().controllerTemperature;
		iMotor=PubParam.getInstance().motorTemperature;		
		// postInvalidate may be called from a non-UI thread, which this loop needs.
		flushView();
	}
	
	/**
	 * Copies and requests a redraw about every millisecond. An interrupt is only printed and the
	 * loop continues, so the thread never ends.
	 */
	public void run(){
		while(true)
		{		
			setData();
			try{
				Thread.sleep(1);
			}
			catch (InterruptedException e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Created in the constructor, so pollRunnable runs on the constructing thread's looper.
	 */
	private Handler pollHandler=new Handler();
	private Runnable pollRunnable =new Runnable(){
		public void run(){
			// 每隔250ms循环执行run方法
			if(isForeground(mContext))
			{
				if(PubParam.bConnect)
				{
					// bMeter is cleared before the request is sent, so only one request goes out
					// until bMeter is set true again. Devices flagged isNew2022 get CMD_2022_51,
					// and all others get CMD_LCDMETERS.
					if(PubParam.bValidDev && PubParam.bMeter)
					{
						PubParam.bMeter = false;
						if(PubParam.getInstance().isNew2022){
							PubParam.getInstance().sendCmd(PubParam.CMD_2022_51, null, 0);
						}
						else{
							PubParam.getInstance().sendCmd(PubParam.CMD_LCDMETERS, null, 0);
						}
						// Every foreground path calls setCommState, whether or not a request was
						// sent; in the background it is not called.
						PubParam.getInstance().setCommState();
					}
					else
					{
						PubParam.getInstance().setCommState();
					}
				}
				else
				{
					PubParam.getInstance().setCommState();
				}
			}

			// The log step runs on every tick, even when the app is not in the foreground.
			if(PubParam.bComm)
			{
				PubParam.getInstance().UpdateLog();
				// Example: fSpeedNew 36 adds 20 per 250 ms tick.
				iTrip+=(int)(PubParam.getInstance().fSpeedNew/1.8);
			}
			else
			{
				PubParam.getInstance().CloseLog();
			}
			// Reposting last keeps a single chain of ticks running 250 ms apart.
			pollHandler.postDelayed(this, 250);
		}
	};
	
	/**
	 * Looks only at the top activity of the most recent task. It returns true only when that
	 * activity belongs to this package and is MainActivity or LogActivity, so any other screen on
	 * top, such as ParamActivity or LogListActivity, counts as not in the foreground.
	 */
	public boolean isForeground(Context context){
	    ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
	    ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
	    String currentPackageName = cn.getPackageName();
	    String currentClassName = cn.getClassName();
	    if (!TextUtils.isEmpty(currentPackageName) && currentPackageName.equals(context.getPackageName()))
	    {
	        if (TextUtils.isEmpty(currentClassName))
	        {
	            return false;
	        }
	        if(currentClassName.equals("com.teltedex.app.MainActivity") || currentClassName.equals("com.teltedex.app.LogActivity"))
	        {
	        	return true;
	        }
	    }
	    
	    return false;
	}

	public void getViewMetrics()
	{
	}
}
