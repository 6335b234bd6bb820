package com.obvito.libwebeye;

/**
 * One channel name reported by the recorder (content info, command 4).
 */
public class ContentInfo {
	public byte channel_number;
	public String channel_name;

	public ContentInfo(byte channel, String name) {
		channel_number = channel;
		channel_name = name;
	}
}
