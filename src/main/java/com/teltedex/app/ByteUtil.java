/*
 * Byte helpers: hex formatting for logs and big-endian conversion between a short and two bytes.
 */
package com.teltedex.app;

public class ByteUtil {
	public static String byteToString(byte[] data)
	{
	    StringBuffer s = new StringBuffer();
	    for(int i=0;i< data.length;i++){
	        s.append("0x");
	        // Masking before the shift keeps both nibbles in 0 to 15, so (byte)0xFF formats as
	        // "0xFF " with a trailing space.
	        byte  high = (byte)((data[i]&0xf0)>>4);
	        byte  low = (byte)(data[i]&0x0f);
	        s.append(findHex(high));
	        s.append(findHex(low));
	        s.append(" ");
	    }
	    return s.toString();
	}

	private static char findHex(byte b)
	{
		int  t = b;
		t = t<0? t+16:t;

		if( 0<=t &&  t<=9 ){
		    return (char)(t+'0');
		}

		return (char)(t-10+'A');
	}

	/**
	 *  @param args 两个字节，一个short
	 *  */
	public static byte[] shortToBytes(Short args) {
		byte[] result = new byte[2];
		result[0] = (byte) ((args >> 8) & 0xFF);
		result[1] = (byte) (args & 0xFF);
		return result;
	}

	/**
	 *  @param args1,args2 两个字节的short
	 *  */
	public static int bytesToShort(byte args1, byte args2) {
		// Only the low byte is masked, so the result is sign-extended. Example: 0xFF, 0xFE gives
		// -2.
		return (short) ((args1 << 8) | (args2 & 0xff));
	}
}
