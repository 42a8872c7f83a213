/*
 * Holds the statistics of one ride log. Init starts a fresh record, and UpdateData folds in one
 * 250 ms sample at a time, keeping running maxima, a delayed minimum voltage and energy totals.
 * Data2Str writes twenty comma-separated fields and Str2Data reads them back in the same order, so
 * the two must change together. Speed, voltage and current are kept as integers in tenths and
 * divided by 10 only when formatted.
 */
package com.teltedex.app;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogData{

	public boolean bValid = false;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	private SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
	
	public Date StartTime;
	public String StartDate;
	public long Duration; 
	public long Distance; 
	public int MaxSpeed; 
	public int MaxMSpeed; 
	public int AveSpeed; 
	public int MaxVol; 
	public int MinVol; 
	public int MaxCurr; 
	public double Consumed; 
	public double Consumed100;
	 
	public int MaxMotorTemp; public int MaxCtrlTemp; 
	/**
	 * Lowest voltage seen so far, and the ticks left before it is copied into MinVol; zero in
	 * either means not yet started.
	 */
	public int MinVolBuf;
	public int MinVolCount;
	
	public int CtrlTemp;
	public int MotorTemp; 
	public int Vol;
	public int Curr;
	
	public int Speed;
	public int MSpeed;
	public String SpeedMode;
	
	final static private int MIN_VOL_DELAY = 40;		//min voltage更新延时次数, 250毫秒*40=10秒
	
	/**
	 * %f prints six decimals, so Consumed and Consumed100 lose any finer precision when they are
	 * saved and read back.
	 */
	public String Data2Str(){
		//format time
		return String.format(Locale.US, "%s,%d,%d,%d,%d,%d,%d,%d,%d,%f,%f,%d,%d,%d,%d,%d,%d,%d,%d,%s",
				sdf.format(StartTime),Duration,Distance, MaxSpeed, MaxMSpeed, AveSpeed,
				MaxVol, MinVol, MaxCurr, Consumed, Consumed100, MaxMotorTemp, MaxCtrlTemp,
				CtrlTemp, MotorTemp, Vol, Curr, Speed, MSpeed, SpeedMode
				);
	}
	
	public String getStartDate()
	{
		return StartDate;
	}
	
	//string 以","分隔, successful 0, else -1
	public int Str2Data(String s){
		// Fewer than twenty fields, a bad number or a bad date throws and returns -1, and fields
		// parsed before the failure stay overwritten.
		try{
			String[] sa = s.split(",");

			StartTime = sdf.parse(sa[0]);
			Duration = Long.parseLong(sa[1]);
			Distance = Long.parseLong(sa[2]);
			MaxSpeed = Integer.parseInt(sa[3]);
			MaxMSpeed = Integer.parseInt(sa[4]);
			AveSpeed = Integer.parseInt(sa[5]);
			MaxVol = Integer.parseInt(sa[6]);
			MinVol = Integer.parseInt(sa[7]);
			MaxCurr = Integer.parseInt(sa[8]);
			Consumed = Double.parseDouble(sa[9]);
			Consumed100 = Double.parseDouble(sa[10]);

			MaxMotorTemp = Integer.parseInt(sa[11]);
			MaxCtrlTemp = Integer.parseInt(sa[12]);

			CtrlTemp = Integer.parseInt(sa[13]);
			MotorTemp = Integer.parseInt(sa[14]);
			Vol = Integer.parseInt(sa[15]);
			Curr = Integer.parseInt(sa[16]);

			Speed = Integer.parseInt(sa[17]);
			MSpeed = Integer.parseInt(sa[18]);
			SpeedMode = sa[19];

			// Seeds the delayed minimum with the loaded value, so later samples replace it only
			// with a lower voltage. StartDate is not set here.
			MinVolBuf = MinVol;
			bValid = true;
			return 0;
		}catch(Exception e){
			e.printStackTrace();
			return -1;
		}
	}
	
	public void Init(){
		StartTime = new Date(System.currentTimeMillis());
		StartDate = sdfDate.format(StartTime);
		Duration = 0; 
		Distance = 0; 
		MaxSpeed = 0; 
		MaxMSpeed = 0;
		AveSpeed = 0; 
		MaxVol = 0; 
		MinVol= 0; 
		MaxCurr= 0; 
		Consumed = 0; 
		Consumed100 = 0;
		
		MaxMotorTemp = 0; 
		MaxCtrlTemp = 0;
		MinVolBuf = 0;
		MinVolCount = 0;
		
		CtrlTemp = 0; 
		MotorTemp = 0; 
		Vol = 0;
		Curr = 0;
		
		Speed = 0;
		MSpeed = 0;
		SpeedMode = "";
		bValid = true;
	}
	
	public void UpdateData(float Speed1, int MSpeed1, int Vol1, int Curr1, int MotorTemp1, int CtrlTemp1, int SpeedMode1)
	{
		// Each call counts as one tick of 250 ms, whatever real time has passed.
		Duration += 250;															//单位毫秒，1秒4次
		
		// The cast truncates each tick's step: Speed1 18.0 adds 10, and any Speed1 below 1.8 adds
		// nothing.
		Distance = Distance + (int)(Speed1 / 1.8);
		// Duration is raised first, so this never divides by zero. Example: Distance 100000 after
		// 3600000 ms gives 100.
		AveSpeed = (int)(Distance * 3600 / Duration);			//kmph  单位0.1km/h	
		
		// 1 gives E, 2 gives N, and every other code, including 0, gives S.
		if (SpeedMode1 == 1) SpeedMode = "E";
		else if (SpeedMode1 == 2) SpeedMode = "N";
		else SpeedMode = "S";
		Vol = Vol1;
		Curr = Curr1;
		MotorTemp = MotorTemp1;
		CtrlTemp = CtrlTemp1;
		// Kept in tenths and truncated: Speed1 25.57 stores 255, and that truncated value is what
		// MaxSpeed takes.
		Speed = (int)(Speed1 * 10);
		MSpeed = MSpeed1;
		
		// 如果更大，就可以更新
		//电机温度最大
		if (MotorTemp1 > MaxMotorTemp)	MaxMotorTemp = MotorTemp1;
		//控制器温度最大
		if (CtrlTemp1 > MaxCtrlTemp)	MaxCtrlTemp = CtrlTemp1;
		//速度最大
		if ((Speed1*10) > MaxSpeed)		MaxSpeed = Speed;
		//转速最大
		if (MSpeed1 > MaxMSpeed)		MaxMSpeed = MSpeed1;
		//电压最大
		if (Vol1 > MaxVol)			MaxVol = Vol1;
		//电压最小
		if (MinVol == 0)			MinVol = Vol1;
		//延时电压最小
		if (MinVolBuf == 0 || Vol1 < MinVolBuf) {
			// MinVol takes the first sample at once. After that, each new low restarts the
			// countdown, so MinVol drops only once a low has lasted 40 calls, counting the call
			// that set it, because this same call also decrements.
			MinVolBuf = Vol1;
			MinVolCount = MIN_VOL_DELAY;
		}	
		if (MinVolCount > 0){
			MinVolCount--;
			if (MinVolCount == 0)
				MinVol = MinVolBuf;
		}
		
		//电流最大
		if (Curr1 > MaxCurr)	MaxCurr = Curr1;
		//消耗总电量
		Consumed = Consumed + ((double)Vol * Curr / 1800000.0);
		//百公里消耗电量
		if (Distance == 0) {
			Consumed100 = 0;
		} else {
			// Consumed grows by Vol*Curr/1800000 per tick, computed in double so the product
			// cannot overflow int; 500 and 360 add 0.1. Consumed 5 over Distance 50000 gives 100.
			Consumed100 = Consumed * 10000 * 100 / Distance;
		}
		
	}
	
	public String getStartTime()
	{
		return String.format(Locale.US, "%s", sdf.format(StartTime));
	}
	
	private String getDuration()
	{
		// Whole hours, minutes and seconds, with leftover milliseconds dropped: 3725000 gives
		// "01:02:05".
		long Hour = (Duration / 3600000);
		long min = (Duration - (Hour * 3600000)) / 60000;
		long s = (Duration - (Hour * 3600000) - (min * 60000)) / 1000;
		return String.format(Locale.US, "%02d:%02d:%02d", Hour,min,s);
	}
	
	public String[] getStr()
	{
		// Fourteen display strings in the order of LogSubAdapter's labels, the last one empty.
		// MaxVol 845 shows as "84.5", and Distance is divided by 10000.
		String[] s = new String[14];
		s[0] = String.format(Locale.US, "%s", sdf.format(StartTime));
		s[1] = getDuration();
		s[2] = String.format(Locale.US, "%.3f", ((double)Distance)/10000);
		s[3] = String.format(Locale.US, "%.1f", ((double)MaxSpeed)/10);
		s[4] = String.format(Locale.US, "%d", MaxMSpeed);
		s[5] = String.format(Locale.US, "%.1f", ((double)AveSpeed)/10);
		s[6] = String.format(Locale.US, "%.1f", ((double)MaxVol)/10);
		s[7] = String.format(Locale.US, "%.1f", ((double)MinVol)/10);
		s[8] = String.format(Locale.US, "%.1f", ((double)MaxCurr)/10);
		s[9] = String.format(Locale.US, "%.3f", Consumed);
		s[10] = String.format(Locale.US, "%.3f", Consumed100);
		s[11] = String.format(Locale.US, "%d", MaxMotorTemp);
		s[12] = String.format(Locale.US, "%d", MaxCtrlTemp);
		s[13] = "";
		return s;
	}
	
	//for excel log show
	public String[] getStrExl()
	{
		// The first thirteen entries match getStr, followed by the last sampled readings. Speed
		// stays in tenths here, and a null SpeedMode becomes an empty string.
		String[] s = new String[20];
		s[0] = String.format(Locale.US, "%s", sdf.format(StartTime));
		s[1] = getDuration();
		s[2] = String.format(Locale.US, "%.3f", ((double)Distance)/10000);
		s[3] = String.format(Locale.US, "%.1f", ((double)MaxSpeed)/10);
		s[4] = String.format(Locale.US, "%d", MaxMSpeed);
		s[5] = String.format(Locale.US, "%.1f", ((double)AveSpeed)/10);
		s[6] = String.format(Locale.US, "%.1f", ((double)MaxVol)/10);
		s[7] = String.format(Locale.US, "%.1f", ((double)MinVol)/10);
		s[8] = String.format(Locale.US, "%.1f", ((double)MaxCurr)/10);
		s[9] = String.format(Locale.US, "%.3f", Consumed);
		s[10] = String.format(Locale.US, "%.3f", Consumed100);
		s[11] = String.format(Locale.US, "%d", MaxMotorTemp);
		s[12] = String.format(Locale.US, "%d", MaxCtrlTemp);
		
		s[13] = String.format(Locale.US, "%d", CtrlTemp);
		s[14] = String.format(Locale.US, "%d", MotorTemp);
		s[15] = String.format(Locale.US, "%.1f", ((double)Vol)/10);
		s[16] = String.format(Locale.US, "%.1f", ((double)Curr)/10);
		s[17] = String.format(Locale.US, "%d", Speed);
		s[18] = String.format(Locale.US, "%d", MSpeed);
		s[19] = String.format(Locale.US, "%s", (SpeedMode == null)?"":SpeedMode);
		return s;
	}

	public int getMaxMSpeed() {
		return MaxMSpeed;
	}

	public void setMaxMSpeed(int maxMSpeed) {
		MaxMSpeed = maxMSpeed;
	}

	
}
