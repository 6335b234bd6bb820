/*
 * Callbacks a playback screen implements on top of JWebEyeInterface. It has the same four Bitmap
 * display methods as live view, plus overloads that also carry pts values, a channel and an alarm
 * flag. Other calls deliver LogItem lists for a month and hard-disk status reports.
 */
package com.obvito.libwebeye;

import android.graphics.Bitmap;
import android.os.Handler;

import java.util.ArrayList;

public interface PlaybackInterface extends JWebEyeInterface {

	public abstract void displayImage(Bitmap bitmap, boolean bKeyFrame, int streamType);

	public abstract void displayImage2(Bitmap bitmap, boolean bKeyFrame, int streamType);

	public abstract void displayImage3(Bitmap bitmap, boolean bKeyFrame, int streamType);

	public abstract void displayImage4(Bitmap bitmap, boolean bKeyFrame, int streamType);

	public abstract void onCPmode();

	public abstract void setStreamTransition(JWebEyeParm param);

	public abstract Handler getHandler();

	void onPlaybackLog(ArrayList<LogItem> itemList, int nMonth);

	void displayImage(Bitmap bitmap, boolean bKeyFrame, int channel, long pts, long pts2,
			boolean bAlarm);

	public void displayImage(int nFrame, long pts, int type);

	public void displayImage(Bitmap bitmap, boolean bKeyFrame, int streamType,
			long pts);

	public void onHDDStatus(int HDDIndex, int HDDcount, int idx);

}
