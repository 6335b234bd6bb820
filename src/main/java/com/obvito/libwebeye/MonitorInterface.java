/*
 * Callbacks a live-view screen implements on top of JWebEyeInterface. Decoded Bitmaps arrive
 * through four parallel display methods. Other calls report frame start, error codes with a
 * sequence number, service stop, stream transitions and PTZ availability for each channel.
 */
package com.obvito.libwebeye;

import android.graphics.Bitmap;
import android.os.Handler;

public interface MonitorInterface extends JWebEyeInterface {

	public abstract void displayImage(Bitmap bitmap, boolean bKeyFrame, int streamType);

	public abstract void displayImage2(Bitmap bitmap, boolean bKeyFrame,
			int streamType);

	public abstract void displayImage3(Bitmap bitmap, boolean bKeyFrame,
			int streamType);

	public abstract void displayImage4(Bitmap bitmap, boolean bKeyFrame,
			int streamType);

	public abstract void onFrameStart();

	public abstract void displayError(int nCode, int nSeq);

	public abstract void onCPmode();

	public abstract void onServiceStop(JWebEyeParm param);

	public abstract void setStreamTransition(JWebEyeParm param);
	
	public abstract Handler getHandler();

	public abstract void onPTZEnable(int channel, boolean isEnable);

}
