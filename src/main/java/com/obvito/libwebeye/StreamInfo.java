/*
 * Describes one stream's normal and alarm encoding settings, its signal type, recording flag,
 * three reserved bytes and name, and carries them through Android Parcels. writeToParcel and
 * readFromParcel must list the fields in the same order and with the same types. CREATOR rebuilds
 * an instance through the Parcel constructor.
 */
package com.obvito.libwebeye;

import android.os.Parcel;
import android.os.Parcelable;

public class StreamInfo implements Parcelable {

	@SuppressWarnings("unused")
	private static final String TAG = "WebEye_StreamInfo";
	byte stream_no;
	// System type
	byte signal_type; // 0x0:video, 0x1:audio, 0x2:VideoAndAudio
	byte for_recording; // 0x0:stream 0x1: recording stream
	byte encoding_type; // VS.H264 MPEG1 MJPEG
	int frame_rate;
	byte resolution; // SXGA VGA CIF QCIF	HD1080_PAR_1080P_FPS_01_15,
	byte quality; // Q0 Q1 Q2 Q3 Q4
	
	byte alarm_encoding_type; // VS.H264 MPEG1 MJPEG
	int alarm_frame_rate;
	byte alarm_resolution; // SXGA VGA CIF QCIF sXGA
	byte alarm_quality; // Q0 Q1 Q2 Q3 Q4
	/**
	 * Always three bytes long; the field initializer runs before the Parcel constructor body, so
	 * readFromParcel can fill the array in place.
	 */
	byte[] reserved = new byte[3];
	String stream_name;

	/**
	 * Parameter order differs from field order: signal_type and for_recording come after the alarm
	 * settings, as they do in the Parcel layout.
	 */
	StreamInfo(byte stream_no, byte encoding_type, int frame_rate, byte resolution, byte quality,
			byte alarm_encoding_type, int alarm_frame_rate, byte alarm_resolution, byte alarm_quality, 
			byte signal_type, byte for_recording, byte res1, byte res2, byte res3, String name) {
		this.stream_no = stream_no;
		this.encoding_type = encoding_type;
		this.frame_rate = frame_rate;
		this.resolution = resolution;
		this.quality = quality;

		this.alarm_encoding_type = alarm_encoding_type;
		this.alarm_frame_rate = alarm_frame_rate;
		this.alarm_resolution = alarm_resolution;
		this.alarm_quality = alarm_quality;

		this.signal_type = signal_type;
		this.for_recording = for_recording;
		
		reserved[0] = res1; 
		reserved[1] = res2;
		reserved[2] = res3;
		this.stream_name = name;
	}

	StreamInfo(Parcel in) {
		readFromParcel(in);
	}

	public void PrintLog() {
	}

	/**
	 * Returning 0 declares that the parcel holds no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order here, not the declaration order, defines the layout. Any change must be
	 * mirrored in readFromParcel, or later fields would be read from the wrong offsets.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByte(stream_no);

		dest.writeByte(encoding_type);
		dest.writeInt(frame_rate);
		dest.writeByte(resolution);
		dest.writeByte(quality);
		dest.writeByte(alarm_encoding_type);
		dest.writeInt(alarm_frame_rate);
		dest.writeByte(alarm_resolution);
		dest.writeByte(alarm_quality);

		dest.writeByte(signal_type);
		dest.writeByte(for_recording);

		dest.writeByte(reserved[0]);
		dest.writeByte(reserved[1]);
		dest.writeByte(reserved[2]);
		
		dest.writeString(stream_name);
	}

	public void readFromParcel(Parcel in) {
		stream_no = in.readByte();

		encoding_type = in.readByte();
		frame_rate = in.readInt();
		resolution = in.readByte();
		quality = in.readByte();

		alarm_encoding_type = in.readByte();
		alarm_frame_rate = in.readInt();
		alarm_resolution = in.readByte();
		alarm_quality = in.readByte();

		signal_type = in.readByte();
		for_recording = in.readByte();

		reserved[0] = in.readByte();
		reserved[1] = in.readByte();
		reserved[2] = in.readByte();
		
		stream_name = in.readString();
	}

	/**
	 * Android needs this static CREATOR to unmarshal the object; newArray only allocates an array
	 * of nulls.
	 */
	public static final Parcelable.Creator<StreamInfo> CREATOR = new Parcelable.Creator<StreamInfo>() {
		@Override
		public StreamInfo createFromParcel(Parcel source) {
			return new StreamInfo(source);
		}

		@Override
		public StreamInfo[] newArray(int size) {
			return new StreamInfo[size];
		}
	};
}
