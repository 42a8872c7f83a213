/*
 * Draws a button on a Canvas from bitmaps and tracks whether a touch is pressing it. Each image
 * set pairs a normal bitmap with a copy scaled by 1.2 for the pressed look, and mIndex picks the
 * first set or the one given to SetImageA. IsDown and IsUp set mState by hit-testing the position
 * and size kept from the last DrawImageButton call. Drawing shows the normal image when mState is
 * 0, or the caption plus the enlarged image when it is 1, blinking after a long press.
 */
package com.teltedex.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.io.IOException;
import java.io.InputStream;

public class ImageButton {
	private Bitmap mBmp = null;
	private Bitmap mBmpDown = null;
	private Bitmap mBmpA = null; 
	private Bitmap mBmpDownA = null; 
	

	public int mIndex = 0;
	public int mState = 0;
	 private boolean bFlash = false;
	public   int mFlash = 0;
	private   int iFlashTime = 0;
	
	private int mPosX = 0;
	private int mPosY = 0;
	private int mWidth = 0;
	private int mHeight = 0;

	private  String mText = null;  

	public ImageButton(Context context, String sText, Bitmap map) {
		mText = sText;
		
		Matrix matrix = new Matrix();
		matrix.postScale(1.2f, 1.2f);
		 
		  mBmp = map;
	      // Width and height come from the enlarged copy, so hit tests cover the pressed size; a
	      // 100x50 bitmap gives 120x60.
	      mBmpDown = Bitmap.createBitmap(mBmp,0,0, mBmp.getWidth(), mBmp.getHeight(), matrix, true);

		  mWidth = mBmpDown.getWidth();
		  mHeight = mBmpDown.getHeight();
	}
	
	 public void SetImageA(Bitmap map) {
		 Matrix matrix = new Matrix();
			matrix.postScale(1.2f, 1.2f);
			  mBmpA = map;
			  
			  mBmpDownA = Bitmap.createBitmap(mBmpA,0,0, mBmpA.getWidth(), mBmpA.getHeight(), matrix, true);
		 
	 }
	 
	 /**
	  * Toggles between the two image sets; SetImageA must be called first, since choosing set 1
	  * reads mBmpDownA.
	  */
	 public  void SetIndex()
	 {
		 if(mIndex!=1)
		 {
			 mIndex = 1;
			  mWidth = mBmpDownA.getWidth();
			  mHeight = mBmpDownA.getHeight();
			  
		 }else
		 { mIndex = 0;
		    mWidth = mBmpDown.getWidth();
			  mHeight = mBmpDown.getHeight();
		 }
	 }
	 
	 public  void SetIndex(int iIndex)
	 {
		 if(iIndex==1)
		 {
			 mIndex = 1; 
			  mWidth = mBmpDownA.getWidth();
			  mHeight = mBmpDownA.getHeight();
			  
		 }else
		 { mIndex = 0;
		    mWidth = mBmpDown.getWidth();
			  mHeight = mBmpDown.getHeight();
		 }
	 }
	 
	public void DrawImageButton(int iPosX, int iPosY, Canvas canvas, Paint p) {
		mPosX = iPosX;
		mPosY = iPosY;
		
		  // While blinking, a call that finds bFlash set clears it and draws nothing, so only
		  // every second call draws.
		  if(mFlash ==1)
		    {
		          
		      if(bFlash==true)
		      {
		    	  bFlash = false;
		    	return;
		      }
                else
                  {bFlash = true;
				}
                
		    }
		    
	
		
		if (mState == 0)
		{
			  iFlashTime = 0;
		      mFlash = 0;
			
			// The normal image is shifted by a tenth of the enlarged size, e.g. 12 px for a width
			// of 120, so it sits inside the area the pressed image fills.
			if(mIndex==1)
			 canvas.drawBitmap(mBmpA, mPosX+ mWidth/10, mPosY + mHeight/10, p); 
			
			else
			 canvas.drawBitmap(mBmp, mPosX+ mWidth/10, mPosY + mHeight/10, p); 
		}
		else
		{
			// Counts draws while pressed; the eighth in a row turns blinking on, and it stays on
			// until a draw with mState 0 resets it.
			iFlashTime++;
		    if((iFlashTime)>7){
				 mFlash = 1;
			}
			
			// Changes the caller's Paint, so its text size and colour stay changed after this
			// call.
			p.setTextSize(mWidth/3);
			p.setColor(Color.WHITE);
			canvas.drawText(mText, mPosX- mWidth/5, mPosY - 10, p);

			if(mIndex==1)
			    canvas.drawBitmap(mBmpDownA, mPosX, mPosY, p);
			else
				canvas.drawBitmap(mBmpDown, mPosX, mPosY, p);
			
		 
		}

	}

	private boolean IsPoint(int x, int y) {
		if ((x >= mPosX && x <= mPosX + mWidth)
				&& (y >= mPosY && y <= mPosY + mHeight))
			return true;

		return false;

	}

	/**
	 * Only a touch inside the box marks the button pressed; IsUp likewise releases it only when
	 * the touch ends inside.
	 */
	public boolean IsDown(int x, int y) {
		if (IsPoint(x, y)==true) {
			mState = 1;
			return true;
		}
		 
		return false;
	}

	public boolean IsUp(int x, int y) {
		if (IsPoint(x, y)==true) {
			mState = 0;
			return true;
		}
		return false;
	}
  
	public int GetWidth() {
		return mWidth;
	}
	
	
	/**
	 * Decodes as RGB_565, which has no alpha channel; a failure to close the stream is only
	 * printed and the bitmap is still returned.
	 */
	public Bitmap ReadBitMap(Context context, int resId) {                                               
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		// 获取资源图片
		InputStream is = context.getResources().openRawResource(resId);
		Bitmap bmp = BitmapFactory.decodeStream(is, null, opt);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bmp;
	}
	
	public  int GetSize()
	{
		return mWidth;
	}
}
