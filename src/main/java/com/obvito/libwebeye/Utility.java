/*
 * Static helpers that convert DVR clock values to the device time zone, pack ints and shorts into
 * byte buffers, read NUL-terminated strings, and handle sleeping, memory logging, dp conversion
 * and JPEG saving. The DVR formatting path shares static state (dvrDateFormat and the cached
 * prevDVRTimeZoneMili), which getDVRLocalTime keeps in step through updateDVRTimeZone.
 */
package com.obvito.libwebeye;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Debug;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Utility {
	public static TimeZone pcTimeZone = TimeZone.getDefault();
	public static int ONE_HOUR_MILI = 60 * 60 * 1000;
    private static SimpleDateFormat pcDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    private static SimpleDateFormat dvrDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    private static   TimeZone dvrTimeZone = null;
    static {
    	pcDateFormat.setTimeZone(pcTimeZone);
    }
    
    public static final int MSG_STREAMINFO = 5;
    public static final int MSG_IS_NET_ERROR = 6;
    public static final int MSG_CONTENTINFO = 7;
    
    /**
     * Shifts a GMT instant so that formatting it in the PC zone shows DVR wall-clock time. E.g.
     * with DVR at +9h and no DST, and the PC at +1h, the difference is 8h, so 00:00 GMT becomes an
     * instant shown as 09:00 on the PC.
     */
    public static long getDVRLocalTimeMili(long dvrGMTMili, long dvrTimeZoneMili, boolean isDVRDST)
    {
    	return dvrGMTMili + getTimeDiffDVRtoPCMili(dvrTimeZoneMili, isDVRDST);
    }
    
    public static long getTimeDiffDVRtoPCMili(long dvrTimeZoneMili, boolean isDVRDST)
    {
    	// DVR offset, plus one hour when DVR DST is on, minus the PC's offset now (its raw offset,
    	// plus its DST savings while DST is in effect). For example, DVR +9h without DST and PC +9h give 0.
    	if (!isDVRDST)
    		return dvrTimeZoneMili - pcTimeZone.getOffset(System.currentTimeMillis());
    	else
    		return dvrTimeZoneMili + ONE_HOUR_MILI - pcTimeZone.getOffset(System.currentTimeMillis());
    }
    
    public static String getDVRLocalTime(long dvrGMTMili, int dvrTimeZoneMili, boolean isDVRDST)
    {
    	// prevDVRTimeZoneMili starts at -100, so the first call always reloads the formatter's
    	// zone; after that, a reload happens only when the offset changes.
    	if (prevDVRTimeZoneMili != dvrTimeZoneMili || prevDVRTimeZoneMili == -100)
    	{
    		prevDVRTimeZoneMili = dvrTimeZoneMili;
    		updateDVRTimeZone(0);
    	}
    	return getDVRLocalTime(dvrGMTMili + prevDVRTimeZoneMili, isDVRDST);
    }
    
    private static int prevDVRTimeZoneMili = -100;
    
    private static void updateDVRTimeZone(int dvrTimeZoneMili)
    {
    	 // Takes the first zone ID whose raw offset equals the argument and makes that zone the
    	 // formatter's zone.
    	 String[] tz = TimeZone.getAvailableIDs(dvrTimeZoneMili);
    	 dvrTimeZone =  TimeZone.getTimeZone(tz[0]);
    	 dvrDateFormat.setTimeZone(dvrTimeZone);
    }
    
    private static String getDVRLocalTime(long dvrGMTMili, boolean isDVRDST)
    {
    	// When DVR DST is on, the instant moves one hour forward before it is formatted.
    	if (!isDVRDST)
    	{
    		
    		return dvrDateFormat.format(new Date(dvrGMTMili));
    		
    	}
    	else
    	{
    		return dvrDateFormat.format(new Date(dvrGMTMili + ONE_HOUR_MILI));
    	}
    		
    }
	
	/**
	 * Returns the index of the first zero byte within nLength, or nLength if there is none; e.g.
	 * {'a','b',0} with nLength 3 gives 2.
	 */
	public static int getStrLength(byte[] _byte, int nLength)
	{
		for( int j = 0; j < nLength; j++ )
		{
			if( _byte[j] == 0 )
				return j;
		}
		return nLength;
	}

	/*
		convert int to an array of Byte
	*/
	public static byte[] intTobyte(int integer, ByteOrder order) {
		// Allocates exactly 4 bytes; e.g. 1 gives {0,0,0,1} in BIG_ENDIAN and {1,0,0,0} in
		// LITTLE_ENDIAN.
		ByteBuffer buff = ByteBuffer.allocate(Integer.SIZE / 8);
		buff.order(order);
		buff.putInt(integer);
		return buff.array();
	}
	
	public static void intToByte( byte[] target , int index, int source)
	{
		// Writes little-endian, least significant byte at index, which is the layout byteToInt
		// reads.
		for(int i=0; i< Integer.SIZE / 8; i++)
    	{
    		target[index+i] = (byte)((source>>(8*i))&0xff);
    	}
	}
	
	public static int byteToInt( byte[] source , int index)
	{
		int ret = 0;
		for(int i=0; i< Integer.SIZE / 8; i++)
    	{
    		// The 0xff mask stops sign extension, so byte 0xFF adds 255 rather than -1; e.g.
    		// {0x01,0x02,0,0} gives 513.
    		ret += (source[i+index]&0xff)<<(8*i);
    	}
		return ret;		
	}
	
	public static void insertBuf_int(byte[] buf , int[] buf_index, int var)
	{
		// buf_index is a one-element in/out cursor: each insertBuf_ method writes big-endian at it
		// and advances it by the size written, so calls can be chained to fill a buffer.
		int index = buf_index[0];
    	buf[index + 0] = (byte)((var >> 24) & 0xFF);
    	buf[index + 1] = (byte)((var >> 16) & 0xFF);
    	buf[index + 2] = (byte)((var >> 8) & 0xFF);
    	buf[index + 3] = (byte)((var) & 0xFF);
    	buf_index[0] += 4;
	}
	
	public static void insertBuf_short(byte[] buf , int[] buf_index, short var)
	{
		int index = buf_index[0];
    	buf[index] = (byte)((var >> 8) & 0xFF);
		buf[index+1] = (byte)((var) & 0xFF);
		buf_index[0] += 2;
	}
	
	public static void insertBuf_byte(byte[] buf , int[] buf_index, byte var)
	{
		int index = buf_index[0];
		buf[ index] = var;
    	buf_index[0] += 1;
	}

	/**
	 * The value follows the clock's seconds, so it changes once a second and repeats every 127
	 * seconds.
	 */
	public static byte gen_key()
	{
		/* return the number between 1 to 127*/
		return (byte)((System.currentTimeMillis() / 1000 % 127) + 1);
	}
	
	public static String byteToString(char[] buff, int start, int nLen)
	{
		int i=0;
		// Stops at the first NUL char, so the result holds at most nLen chars, taken from start
		// onward.
		for( i = 0 ; i < nLen; i++ )
		{
			if( buff[start+i] == 0x00)
			{
				nLen = i;
				break;
			}
		}
		
		char tmpbuff[] = new char[nLen];
				
		for( i = 0; i < nLen; i++ )
		{
			tmpbuff[i] = buff[i+start];
		}
		
		return new String(tmpbuff);
	}
	
	
	public static void try2SleepMilliSec(long msec)
	{
		try 
		{
			Thread.sleep(msec);
		} catch (InterruptedException e) 
		{
			e.printStackTrace();
		}
	}
	
	public static void PrintProcessMemory(Context context, String strProcessName)
	{
		long total = Debug.getNativeHeapSize();
		long free = Debug.getNativeHeapFreeSize();
		long alloc = Debug.getNativeHeapAllocatedSize();
		
		Log.d("WebEye", "total(" + total + ")" + ", free(" + free + ")"+", alloc("+alloc+")");
		Log.d("WebEye", "use " + (total-free) + "/" + total);
	}
	
	public static int dpToPx(int dp) {
	    // The product is truncated, e.g. 3 dp at density 1.5 gives 4.
	    return (int)(dp * Resources.getSystem().getDisplayMetrics().density);
	  }
	
	
	public static void saveBitmaptoJpeg(Bitmap bitmap, String folder, String name){
		
		// Writes <external storage>/<folder>/<name>.jpg at JPEG quality 100, creating the folder
		// first; failures are only logged.
		String ex_storage = Environment.getExternalStorageDirectory().getAbsolutePath();
		String foler_name = "/"+folder+"/";
		String file_name = name+".jpg";
		String string_path = ex_storage+foler_name; 
		

		try{
			File file_path;
			file_path = new File(string_path);
			if(!file_path.isDirectory()){
		
				file_path.mkdirs();
			}		
			FileOutputStream out = new FileOutputStream(string_path+file_name);

			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
		}
		 catch(FileNotFoundException exception){
		 Log.e("FileNotFoundException", exception.getMessage());
		} catch(IOException exception){
		 Log.e("IOException", exception.getMessage());
		}
	}
}
