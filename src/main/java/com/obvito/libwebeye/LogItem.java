package com.obvito.libwebeye;

/**
 * One entry of a DVR event log, handed to PlaybackInterface.onPlaybackLog in a list.
 */
public class LogItem {
	int time; /* total sec uint time */
	/*
	 * note that at java, short and byte are all signed integers. If you want to
	 * put this data to other place. Remember to fetch data in correct way
	 */
	short mtime; /* (sec_now, msec) sec out of total sec, mille sec */
	short channel; /* X-1(channel,system) */
	byte category; /* 1(Error),2(Event),4(System),8(Fisheye) */
	int code; /* cf) sdk define */
	/**
	 * Stays null when an entry carries no extra message text.
	 */
	String msg = null; /* Event extra message */
	
}
