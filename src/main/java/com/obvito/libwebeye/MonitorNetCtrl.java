/*
 * Runs one channel's session with a remote server over the WESP10 protocol. The thread logs in,
 * then reads messages made of a header and a body in a loop, and dispatches each by command to the
 * login, site, resolution, stream, content or video handling. Each request is a header from
 * writeHeader followed by a hand-packed body whose length must equal the size written in the
 * header. For a video frame, the fixed frame header is read into a per-channel buffer, and the
 * payload is either streamed into an ImageDecoder or read away. Results reach the UI through the
 * MonitorInterface service, by direct calls or by messages posted to its Handler.
 */
package com.obvito.libwebeye;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Streams, connection flags, header helpers and login come from BaseNetCtrl. The flags
 * isPTZSupported, isResolutionMap and isServiceChannel are inherited and are set here from the
 * site reply.
 */
public class MonitorNetCtrl extends BaseNetCtrl {
	/**
	 * The constructor appends the channel number, so every log line names its channel.
	 */
	private String TAG = "WebEye_MonitorNetCtrl ";
	private int division = 4;
	/**
	 * Picker mode gives the channel a 256-byte frame-header buffer, keeps a running decoder across
	 * changeService and skips frames whose header names another channel.
	 */
	public boolean isChannelPicker = false;// 채널 피커를 사용하는지 : 사용하는 경우 : true 사용하지 않는
											// 경우 : false

	private int streamType = IEncType.ENC_H264;
	/**
	 * Only bit 0x08 is read, and only when JPEG is requested; it decides the transmission mode
	 * written into the request body.
	 */
	public int addFunction = 0;
	private boolean bResolutionMap = false;

	private Context parent;

	static final int MAX_FRAME_SIZE = 512032;
	static final int ERR_NO_VIDEO = 0x00011001;
	static final int ERR_DISABLED_CHANNEL = 0x00011002;

	public static final byte CONT_VID = 0;
	public static final byte CONT_AUD = 1;
	public static final byte RES_TINY = 0;
	public static final byte RES_QCIF = 1;
	public static final byte RES_CIF = 2;
	public static final byte RES_HALF = 3;
	public static final byte RES_FULL = 4;
	public static final byte RES_M_QCIF = 5;
	public static final byte RES_M_CIF = 6;
	public static final byte RES_M_HALF = 7;
	public static final byte RES_M_D1 = 8;
	public static final byte RES_720P = 9;
	public static final byte RES_SXGA = 10;
	public static final byte RES_1080P = 11;
	public static final String S_HALF = "HALF";
	public static final String S_FULL = "FULL";
	public static final String S_QHD = "QHD";
	public static final String S_180p = "180p";
	public static final String S_QFHD = "QFHD";
	public static final String S_q960H = "q960H";
	public static final String S_NHD = "nHD";
	public static final String SS_QHD = "qHD";
	public static final String S_FHD = "FHD";
	public static final String S_960H = "960H";

	public boolean usedInChannelPicker = false;
	public int channel_picker_checker = 0;

	static {
		System.loadLibrary("decoder");
	}

	/**
	 * The parm must already carry its channel number, which the tag uses. Each new instance is
	 * added to the shared static list.
	 */
	public MonitorNetCtrl(JWebEyeParm parm, Context context) {
		super();
		webeyeParm = parm;
		TAG += parm.channelNum;
		Ctrl_array.add(this);
		codecInitChecker = 0;
		parent = context;

	}

	private ImageDecoder image_decoder;
	private StreamInfo streams[] = null;
	private ContentInfo contents[] = null;
	/**
	 * Set by the first video frame and cleared by stopService. While it is set, stream-info
	 * replies are read and discarded, so the chosen streams stay fixed during playback.
	 */
	private boolean bServiceStarted = false;
	/**
	 * Holds pairs of resolution name and resolution number as decimal text, filled from the
	 * resolution-info reply. Lookups compare a numeric code's decimal string with the second
	 * element.
	 */
	ArrayList<Pair<String, String>> resolutionlist = new ArrayList<Pair<String, String>>();
	private int codecInitChecker = 0;
	private static ArrayList<MonitorNetCtrl> Ctrl_array = new ArrayList<MonitorNetCtrl>();
	public boolean bSupportPTZ = false;
	private boolean bCheckMemory = false;
	private long lPrevTick = 0;

	/**
	 * Sends a one-byte body; write(-1) puts 0xFF on the wire, which asks for every channel. The
	 * reply is parsed in the WESP10_CONTENTINFO case.
	 */
	public void requestContentInfo() {
		byte header[] = new byte[WESP10_HEADER_SIZE];

		if (contents != null) {
			contents = null;
		}
		this.writeHeader(header, TRANSMIT_REQ, WESP10_CONTENTINFO, 1);
		try {
			if (this.outStream == null) {
				Log.e(TAG, "socket is null");
				return;
			}
			this.outStream.write(header);
			this.outStream.write(-1); /* send to all channel */
			this.outStream.flush();
			Log.d(TAG, " request content info");

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks for this channel's streams only; the body is the channel number as one byte. The reply
	 * is parsed in the WESP10_STREAMINFO case.
	 */
	public void requestStreamsInfo() {
		byte header[] = new byte[WESP10_HEADER_SIZE];
		if (streams != null) {
			streams = null;
		}

		this.writeHeader(header, TRANSMIT_REQ, WESP10_STREAMINFO, 1);
		try {
			if (this.outStream == null) {
				Log.e(TAG, "socket is null");
				return;
			}
			this.outStream.write(header);
			this.outStream.write((byte) webeyeParm.channelNum);
			this.outStream.flush();

			Log.d(TAG, "Channel " + webeyeParm.channelNum
					+ " request stream info");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The body is four zero bytes, matching the size 4 in the header. Its reply fills
	 * resolutionlist, and it must arrive before stream info for stream names to be found.
	 */
	public void requestResolutionMap() {
		byte header[] = new byte[WESP10_HEADER_SIZE];
		byte rsv[] = new byte[4];
		if (streams != null) {
			streams = null;
		}

		this.writeHeader(header, TRANSMIT_REQ, WESP10_RESOLUTIONINFO, 4);
		try {
			this.outStream.write(header);
			this.outStream.write(rsv);
			this.outStream.flush();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Thread body: logs in, then reads and dispatches messages until isTerminate is set, a header
	 * read fails or the thread is interrupted.
	 */
	public void run() {

		long curTime, lastSendTime;

		JWESP10Header resHeader = new JWESP10Header();

		// A failed login is reported with code -1 and ends the thread before the loop starts.
		if (RequestLogin() != 0) {
			webeyeParm.webeyeService.loginFail(webeyeParm, -1);
			onDisconnect();
			return;
		}

		lastSendTime = System.currentTimeMillis();

		isNetError = false;
		while (isTerminate == false) {

			// Optional memory logging, at most once every 3000 ms, timed from the first pass.
			if (bCheckMemory) {
				if (lPrevTick == 0)
					lPrevTick = System.currentTimeMillis();

				if ((System.currentTimeMillis() - lPrevTick) >= 3000) {
					Utility.PrintProcessMemory(parent, "com.obvito.WebEye");

					lPrevTick = System.currentTimeMillis();
				}
			}

			if (isConnected && !isNetError) {

				// A failed header read marks a network error. The next pass takes the else branch,
				// posts message 6 and leaves the loop.
				if (readHeader(resHeader) == false) {
					isNetError = true;
					Log.e(TAG, "is Net Error :  readHeader(resHeader) == false");
				} else {
					// Category 1 errors. A disabled channel gets a blank image on the display
					// chosen by monNum; any other code is reported to the service as a login
					// failure before the relogin below.
					if (resHeader.errorCode != ERR_NONE
							&& resHeader.categoryId == 1) {
						if (resHeader.errorCode != ERR_DISABLED_CHANNEL) {
							webeyeParm.webeyeService.loginFail(webeyeParm,
									resHeader.errorCode);
							// reconnect and log in again
							try {
								// The input stream is closed before RequestLogin. If that login
								// fails, the thread disconnects and ends; exceptions in this block
								// are ignored.
								inStream.close();
								inStream = null;
								if (RequestLogin() != 0) {
									webeyeParm.webeyeService.loginFail(
											webeyeParm, -1);
									onDisconnect();
									return;
								}
							} catch (Exception e) {

							}
						} else {
							// monNum picks the display method that receives the blank frame; any
							// value other than 2, 3 or 4 uses displayImage.
							switch (this.webeyeParm.monNum) {
							case 2:
								((MonitorInterface) webeyeParm.webeyeService)
										.displayImage2(null, true,
												webeyeParm.channelNum);
								break;
							case 3:
								((MonitorInterface) webeyeParm.webeyeService)
										.displayImage3(null, true,
												webeyeParm.channelNum);
								break;
							case 4:
								((MonitorInterface) webeyeParm.webeyeService)
										.displayImage4(null, true,
												webeyeParm.channelNum);
								break;
							default:
								((MonitorInterface) webeyeParm.webeyeService)
										.displayImage(null, true,
												webeyeParm.channelNum);
								break;
							}
						}
					}
					// A missing input stream ends the thread without posting the error message.
					if (inStream == null) {
						Log.e(TAG, ">>>>>>>>>>> Stream is null");
						return;
					}
					// A negative body size is only logged, and no body is read.
					if (resHeader.bodySize >= 0) {
						processingMessage(resHeader, inStream);
					} else {
						Log.e(TAG, "errorCode : " + resHeader.errorCode
								+ " bodySize : " + resHeader.bodySize
								+ " commandID : " + resHeader.commandId
								+ " categoryID : " + resHeader.categoryId);
					}
					try {
						// Short pause between messages; an interrupt ends the loop.
						this.sleep(1);
					} catch (InterruptedException e) {
						break;
					}
				}
				curTime = System.currentTimeMillis();
				// 0x3a98 is 15000, so a keep-alive goes out once more than 15 seconds have passed
				// since the last one. The check runs after each handled message.
				if ((curTime - lastSendTime) > 0x3a98) {
					sendKeepAlive();
					lastSendTime = curTime;
				}
			} else {
				if (isConnected == false)
					Log.e(TAG, "Thread : in not connected");
				if (isNetError == true) {
					Log.e(TAG, "Thread : is Net Error");
					((MonitorInterface) webeyeParm.webeyeService).getHandler()
							.obtainMessage(6,
									webeyeParm.monNum, webeyeParm.channelNum)
							.sendToTarget();
					break;
				} else {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		}

		resHeader = null;
	}

	/**
	 * One reusable buffer per channel, indexed by channelNum - 1, so channel numbers must lie in
	 * 1..32. It is shared by every instance on that channel and created lazily in
	 * processingMessage.
	 */
	static byte[][] static_buf = new byte[32][];

	final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();

	/**
	 * Each byte becomes two uppercase digits, high nibble first. Masking with 0xFF handles
	 * negative bytes, so -1 gives "FF" and {0x0A, 0x3C} gives "0A3C".
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	/**
	 * Reads one message body and dispatches on commandId. Video frames from the server leave their
	 * payload on the socket; every other body is read whole into a buffer and parsed through
	 * dataInput.
	 */
	private void processingMessage(JWESP10Header header, DataInputStream stream) {

		int i, j;

		int contentCount = 0;

		byte contents_type, stream_count;
		byte contents_ch;

		ByteArrayInputStream byteInput = null;
		DataInputStream dataInput = null;

		// A body over 512067 bytes is refused before any buffer is chosen.
		if (header.bodySize > 512067) {
			Log.e(TAG, "너무 큰 바디 사이즈");
			return;
		}

		// Picker channels get 256 bytes, enough for the 67-byte frame header; larger control
		// bodies get their own array below.
		if (static_buf[webeyeParm.channelNum - 1] == null) {
			if (isChannelPicker) {
				static_buf[webeyeParm.channelNum - 1] = new byte[256];
			} else {
				static_buf[webeyeParm.channelNum - 1] = new byte[512067];
			}
		}

		byte[] buf = static_buf[webeyeParm.channelNum - 1];
		if (header.errorCode != ERR_NONE) {
			Log.e(TAG, "Receive Error : " + header.errorCode);
		}

		try {
			if (header.commandId == WESP10_SERVICE_START
					&& header.transmitType == TRANSMIT_SVR) {
				// video data: only the frame header is read here
				if (header.bodySize >= 67) {
					// 67 bytes is the longest frame header (4 + 43 + 20) used below; the payload
					// after it stays on the socket.
					stream.readFully(buf, 0, 67);
				} else if (header.bodySize > 0) {
					stream.readFully(buf, 0, header.bodySize);
				}
			} else {
				// A body larger than the cached buffer gets a fresh array of its exact size for
				// this message only, and the cached buffer keeps its size. Bodies above 512044
				// bytes are dropped here.
				if (header.bodySize > buf.length) {
					buf = null;
					try {
						if (header.bodySize > 512044) {
							Log.e(TAG, "header size is too big = "
									+ header.bodySize);
							return;
						}
						buf = new byte[header.bodySize];
					} catch (OutOfMemoryError e) {
						Log.e(TAG,
								"OutofMemory Error========================"
										+ header.bodySize);
					}
				}
				// With an empty body dataInput stays null, so a case that reads from it ends in
				// the NullPointerException handler, which logs it.
				if (header.bodySize > 0) {
					stream.readFully(buf, 0, header.bodySize);
					byteInput = new ByteArrayInputStream(buf, 0,
							header.bodySize);
					dataInput = new DataInputStream(byteInput);
				}
			}

			switch (header.commandId) {

			case WESP10_LOGIN: // login
				// A LoginResponse result of 0 means success; -2 does nothing; any other value
				// reports a failure and disconnects.
				int ret = LoginResponse(header, dataInput);
				if (ret != -2 && ret != 0) {
					Log.e(TAG, "로그인 중에서 오류 : " + ret);
					webeyeParm.webeyeService.loginFail(webeyeParm,
							header.errorCode);
					onDisconnect();
				} else if (ret == 0) {
					// When win_dvr is 2, loginOK waits for the open-site reply handled in
					// WESP10_OPENSITE; otherwise it is called at once.
					if(webeyeParm.win_dvr == 2){
                        openSite(webeyeParm.serial);
                    }
                    else{
                        webeyeParm.webeyeService.loginOK(webeyeParm);
                    }
				}
				break;

			case WESP10_DISCONNECT: // disconnect
				Log.d(TAG, "Receive : WESP10_DISCONNECT");
				break;

			case WESP10_STREAMINFO: // stream info

				if (bServiceStarted == true) {
					for (i = 0; i < header.bodySize; i++) {
						dataInput.readByte();
					}
					break;
				}
				contents_ch = dataInput.readByte();
				stream_count = dataInput.readByte();
				// A negative count, meaning a byte above 127, is treated as invalid, and the query
				// is sent again.
				if (stream_count < 0) {
					// invalid stream count: ask again
					Log.d(TAG, "WESP10_STREAMINFO : stream_count < 0 : "
							+ contents_ch);
					requestStreamsInfo();
					break;
				}
				// Two reserved bytes follow the count. Each stream record after them is 20 bytes.
				dataInput.readByte();
				dataInput.readByte();

				// Cleared when any record has an encoding type outside 0..0x37. Message 5 is then
				// not posted, though streams is still rebuilt.
				boolean isAddedStream = true;

				if (streams != null) {
					streams = null;
				}
				streams = new StreamInfo[stream_count];
				StreamInfo tempStream[] = new StreamInfo[stream_count];
				contentCount = 0;
				for (i = 0; i < stream_count; i++) {
					byte stream_no = dataInput.readByte();
					byte encoding_type = dataInput.readByte();
					// The frame rate sits in the top byte of the 32-bit field, so 0x1E000000
					// shifts down to 30. Outgoing requests pack it the same way.
					int frame_rate = dataInput.readInt() >> 24;
					byte resolution = dataInput.readByte();
					byte quality = dataInput.readByte();
					byte alarm_encoding_type = dataInput.readByte();
					int alarm_frame_rate = dataInput.readInt() >> 24;
					byte alarm_resolution = dataInput.readByte();
					byte alarm_quality = dataInput.readByte();
					byte signal_type = dataInput.readByte();
					byte for_recording = dataInput.readByte();
					byte reserved1 = dataInput.readByte();
					byte reserved2 = dataInput.readByte();
					byte reserved3 = dataInput.readByte();

					String stream_name = "";

					// The name comes from the last entry in resolutionlist whose number matches;
					// with no match the name stays empty.
					for (j = 0; j < resolutionlist.size(); j++) {

						if (resolutionlist.get(j).second.equalsIgnoreCase(resolution + "") == true)
							stream_name = resolutionlist.get(j).first + "";

					}

					StreamInfo sInfo = new StreamInfo(stream_no, encoding_type,
							frame_rate, resolution, quality,
							alarm_encoding_type, alarm_frame_rate,
							alarm_resolution, alarm_quality, signal_type,
							for_recording, reserved1, reserved2, reserved3,
							stream_name);

					// Only streams with a positive frame rate that are not MPEG4 are kept, packed
					// from index 0; contentCount counts them.
					if (sInfo.frame_rate > 0 && sInfo.encoding_type != IEncType.ENC_MPEG4
							&& sInfo.encoding_type != IEncType.ENC_MPEG4P) {
						tempStream[contentCount++] = sInfo;
						sInfo.PrintLog();
					}

					if (encoding_type < 0 || encoding_type > 0x37) {
						Log.d(TAG, "Invalid stream enc type : " + encoding_type);
						isAddedStream = false;
					}
				}

				// With three or more streams the slots are fixed: slot 2 takes the last JPEG
				// stream, slot 0 the highest resolution code and slot 1 the lowest. With codes 9
				// then 4, code 9 fills slots 0 and 1, then 4 replaces slot 1. With 4 then 9, code
				// 4 fills both slots, then 9 replaces slot 0. A single non-JPEG stream ends up in
				// both slots.
				if (stream_count >= 3) {
					for (i = 0; i < contentCount; i++) {
						if (tempStream[i].encoding_type == IEncType.ENC_JPEG) {
							streams[2] = tempStream[i];
						} else {
							if (streams[0] != null) {
								if (streams[0].resolution > tempStream[i].resolution) {
									if (streams[1] != null) {
										if (streams[1].resolution > tempStream[i].resolution) {
											streams[1] = tempStream[i];
										}
									} else {
										streams[1] = tempStream[i];
									}
								} else {
									streams[0] = tempStream[i];
								}
							} else {
								streams[0] = tempStream[i];
								if (streams[1] != null) {
									if (streams[1].resolution > streams[0].resolution) {
										streams[1] = streams[0];
									}
								} else {
									streams[1] = tempStream[i];
								}
							}
						}

					}
				} else {
					// With fewer than three streams, the kept ones are copied in order, and slots
					// at or past contentCount stay null.
					for (i = 0; i < stream_count; i++) {
						streams[i] = tempStream[i];
					}
				}

				if (isAddedStream == true) {

					// Message 5 carries the streams array. arg1 is monNum in normal mode and the
					// channel number in picker mode; arg2 is the number of kept streams.
					if (isChannelPicker == false)
						((MonitorInterface) webeyeParm.webeyeService)
								.getHandler()
								.obtainMessage(5,
										webeyeParm.monNum, contentCount,
										streams).sendToTarget();
					else
						((MonitorInterface) webeyeParm.webeyeService)
								.getHandler()
								.obtainMessage(5,
										webeyeParm.channelNum, contentCount,
										streams).sendToTarget();

				}
				break;

			case WESP10_CONTENTINFO: { // content info
				// The count must be non-negative and no larger than the bytes left; otherwise an
				// IOException ends parsing and is logged below.
				int content_count = dataInput.readInt();
				if (content_count < 0 || content_count > dataInput.available()) {
					throw new IOException("invalid content count : "
							+ content_count);
				}
				if (contents != null) {
					contents = null;
				}
				contentCount = 0;
				contents = new ContentInfo[content_count];
				for (i = 0; i < content_count; i++) {
					// Each entry holds a type byte, two skipped bytes, a channel byte and a 32-bit
					// parameter size, followed by that many parameter bytes.
					contents_type = dataInput.readByte();
					dataInput.readByte();
					dataInput.readByte();
					contents_ch = dataInput.readByte();
					int param_size = dataInput.readInt();
					if (param_size > dataInput.available()) {
						throw new IOException("invalid content param size : "
								+ param_size);
					}
					if (param_size > 0) {
						if (contents_type != 0) {
							// only channel names are kept; skip other content data
							for (j = 0; j < param_size; j++) {
								dataInput.readByte();
							}
						} else {
							// Type 0 parameters are a channel name. It is decoded as UTF-8 and cut
							// at the first NUL, which drops any padding after the name.
							byte[] tempbuf = new byte[param_size];
							Arrays.fill(tempbuf, (byte) 0x00);

							dataInput.read(tempbuf, 0, param_size);

							String contentsName = new String(tempbuf, "utf-8");
							String newContentsName = contentsName.split("\0")[0];

							ContentInfo conInfo = new ContentInfo(
									contents_ch, newContentsName);

							// contents has room for every entry but is filled only with names,
							// from index 0. Message 7 below carries that count in arg2 and the
							// array as its object.
							contents[contentCount++] = conInfo;

							Log.i(TAG, "Receive : WESP10_CONTENTINFO size = "
									+ param_size + ", type = "
									+ contents_type + ", Channel ="
									+ contents_ch + ", Name = "
									+ conInfo.channel_name);
						}
					}
				}

				((MonitorInterface) webeyeParm.webeyeService).getHandler()
						.obtainMessage(7,
								webeyeParm.monNum, contentCount, contents)
						.sendToTarget();

				break;
			}

			case WESP10_SERVICE_START: // video
				if (header.transmitType == TRANSMIT_RES) {
					// A 24-byte response to the start request makes the handler rebuild the
					// decoder on its own thread; the body is then read away.
					if (header.bodySize == 24) {
						initImageDecodeHandle.obtainMessage().sendToTarget();

						for (i = 0; i < header.bodySize; i++) {
							dataInput.readByte();
						}
					} else {
						Log.e(TAG,
								"Error : TRANSMIT_RES body size : "
										+ header.bodySize);
					}
				} else if (header.transmitType == TRANSMIT_SVR) {

					if (bServiceStarted == false)
						bServiceStarted = true;
					// Bytes 5..8 of the frame header form a big-endian status word. Bytes 00 01 10
					// 01 give 0x00011001, which equals ERR_NO_VIDEO.
					int err_msg = 0;
					for (i = 5; i <= 8; i++) {
						err_msg <<= 8;
						err_msg += buf[i];
					}

					if (err_msg == ERR_NO_VIDEO) {
						switch (this.webeyeParm.monNum) {
						case 2:
							((MonitorInterface) webeyeParm.webeyeService)
									.displayImage2(null, true,
											webeyeParm.channelNum);
							break;
						case 3:
							((MonitorInterface) webeyeParm.webeyeService)
									.displayImage3(null, true,
											webeyeParm.channelNum);
							break;
						case 4:
							((MonitorInterface) webeyeParm.webeyeService)
									.displayImage4(null, true,
											webeyeParm.channelNum);
							break;
						default:
							((MonitorInterface) webeyeParm.webeyeService)
									.displayImage(null, true,
											webeyeParm.channelNum);
							break;
						}

						// For a no-video frame, the payload after the 67 bytes already read is
						// skipped so the next header starts in the right place.
						if (header.bodySize > 67) {
							for (i = 67; i < header.bodySize; i++) {
								try {
									stream.readByte();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
						break;

					}

					// The frame header length depends on the version byte buf[1] and is 4 + the
					// table entry + 20. Version 0 gives 51, version 1 gives 63, and versions 2 to
					// 6 give 67.
					int[] buffer_version = { 27, 39, 43, 43, 43, 43, 43 };
					int buffer_first = 4;
					int buffer_vitc = 20;

					int frameHeadSize = buffer_first + buffer_version[buf[1]]
							+ buffer_vitc;

					// PTZ state is tracked only for monitor 1, and only after the site reply has
					// set isPTZSupported. Bit 0x20 of byte 61 marks a box type, which skips the
					// check. Bit 0x40 reports PTZ, and onPTZEnable is called only when that bit
					// changes the stored value.
					if (webeyeParm.monNum == 1) {
						if (isPTZSupported == 1) {

							boolean bBoxType = (buf[61] & 0x20) == 0x20;
							boolean bPTZ = (buf[61] & 0x40) == 0x40;
							if (bBoxType == false) {
								if (bPTZ == true && bSupportPTZ == false) {
									bSupportPTZ = true;
									((MonitorInterface) webeyeParm.webeyeService)
											.onPTZEnable(webeyeParm.monNum,
													bSupportPTZ);
								} else {
									if (bPTZ == false && bSupportPTZ == true) {
										bSupportPTZ = false;
										((MonitorInterface) webeyeParm.webeyeService)
												.onPTZEnable(webeyeParm.monNum,
														bSupportPTZ);
									}
								}
							}
						}
					}

					// Every branch below either passes the unread payload to the decoder or reads
					// it away, which keeps the socket aligned on the next header.
					if (image_decoder != null) {
						if (image_decoder.isRunning()) {

							boolean i_frame = false;

							// The I-frame flag is bit 0x40 of the byte four before the end of the
							// frame header, and a clear bit means an I-frame. For version 2 that
							// byte is 63.
							if ((buf[buffer_first + (buffer_version[buf[1]])
									+ buffer_vitc
									- 4] & 0x40) == 0)
							{
								i_frame = true;
							}
							// The encoding type is byte 27 and the resolution code is byte 43.
							int encType = buf[buffer_first + 23];
							int resolution = buf[buffer_first + 39];

							// A frame in an encoding other than the decoder's is not decoded. If
							// it also differs from the parm, the parm takes the new type and
							// resolution, and with a resolution map its name is looked up. The
							// payload is then skipped.
							if (encType != image_decoder.enc_type) {
								if (encType != webeyeParm.getEncType()) {
									Log.e(TAG,
											"[fps] getEncType() is changed = "
													+ encType + " -> "
													+ webeyeParm.getEncType()
													+ " bodySize = "
													+ header.bodySize);
									webeyeParm.setEncType(encType);
									webeyeParm.setResolution(resolution);

									if (isResolutionMap == 1) {
										String stream_name = "";
										for (j = 0; j < resolutionlist.size(); j++) {

											if (resolutionlist.get(j).second
													.equalsIgnoreCase(resolution
															+ "") == true) {
												stream_name = resolutionlist
														.get(j).first;
												webeyeParm
														.setResolutionName(stream_name);
												break;
											}

										}
									}
								}

								// frame of another encoding: skip its data
								for (i = frameHeadSize; i < header.bodySize; i++) {
									stream.readByte();
								}
							} else {
								// Seconds are bytes 55..58, little-endian, and milliseconds are
								// bytes 59..60. The decoder gets seconds * 1000 + milliseconds, so
								// 100 s and 250 ms give 100250.
								long time_second = buf[58] & 0xff;
								time_second <<= 24;
								time_second |= ((long) (buf[57] & 0xff) << 16);
								time_second |= ((long) (buf[56] & 0xff) << 8);
								time_second |= (buf[55] & 0xff);

								int time_milli = (buf[60] & 0xff) << 8;
								time_milli |= (buf[59]) & 0xff;

								// In picker mode, a frame whose channel byte buf[4] differs from
								// this channel is skipped.
								if (webeyeParm.channelNum != buf[4]
										&& isChannelPicker) {

									Log.e(TAG,
											"[fps] channel number is modified = "
													+ webeyeParm.channelNum
													+ " -> " + buf[4]
													+ " bodySize = "
													+ header.bodySize);

									for (i = frameHeadSize; i < header.bodySize; i++) {
										stream.readByte();
									}
								} else {

									boolean bServiceChannel = false;

									// Bit 0x04 of byte 44 marks a service-channel frame.
									if ((buf[44] & 0x04) != 0)
										bServiceChannel = true;

									// addPacket gets the socket stream and the payload length,
									// bodySize minus the header length, and reads the payload
									// itself.
									image_decoder.addPacket(stream,
											header.bodySize - frameHeadSize,
											i_frame, time_second * 1000
													+ time_milli, buf[4],
											bServiceChannel);

								}
							}

						} else {
							for (i = frameHeadSize; i < header.bodySize; i++) {
								stream.readByte();
							}
						}
					} else {
						for (i = frameHeadSize; i < header.bodySize; i++) {
							stream.readByte();
						}
					}

					// With requestMode 1, an ack is sent after each frame.
					if (webeyeParm.requestMode == 1) {
						sendAck();
					}

				}
				break;

			case WESP10_SERVICE_STOP: // stop

				((MonitorInterface) webeyeParm.webeyeService)
						.onServiceStop(webeyeParm);
				break;

			case WESP10_OPENSITE: { // site info with added function flags
				// Skips 14 bytes of site fields (four bytes, three shorts and one int) before the
				// 32-bit added-function word.
				dataInput.readByte();
				dataInput.readByte();
				dataInput.readShort();
				dataInput.readInt();
				dataInput.readByte();
				dataInput.readShort();
				dataInput.readShort();
				dataInput.readByte();

				// Masked into a long so the bit tests don't depend on the sign. Bit 6 set enables
				// the resolution map, bit 14 clear enables PTZ tracking, and bit 28 set marks
				// service-channel support. This case only sets these flags and never clears them.
				long ulong_AddedFunction = dataInput.readInt() & 0xffffffffL; // read
																				// 4byte
				if (((ulong_AddedFunction >> 6) & 0x01) == 1) {
					isResolutionMap = 1;
				}
				if (((ulong_AddedFunction >> 14) & 0x01) == 0) {
					isPTZSupported = 1;
				}
				if (((ulong_AddedFunction >> 28) & 0x01) == 1) { // Service
																	// Channel
																	// Supported
					Log.d(TAG, "Service Channel Supported");
					isServiceChannel = 1;
				}
				// Login completes here for sessions that sent openSite after logging in.
				webeyeParm.webeyeService.loginOK(webeyeParm);
			}
				break;

			case WESP10_RESOLUTIONINFO: { // resolution info
				resolutionlist.clear();
				// One count byte and three reserved bytes. Each entry then holds a 16-byte
				// NUL-padded name; width, height and number as shorts; a minimum frame-rate byte;
				// and five padding bytes, 28 bytes in all.
				int resolutionsize = dataInput.read();

				j = 0;

				while (j < 3) { // reserved
					dataInput.readByte();
					j++;
				}

				for (j = 0; j < resolutionsize; j++) {
					byte[] strbuf = new byte[16];

					dataInput.read(strbuf, 0, 16);

					int m;

					// m stops at the first NUL, or at 16, and the name is cut there.
					for (m = 0; m < 16; m++) {
						if (strbuf[m] == 0)
							break;
					}

					String Description = new String(strbuf);

					Description = Description.substring(0, m);

					short nImageWidth = dataInput.readShort(); // not use
					short nImageHeight = dataInput.readShort(); // not use
					short nResolutionNumber = dataInput.readShort();
					byte nMinFrameRate = dataInput.readByte(); // not use

					// Only the name and the resolution number are kept, the number as decimal text
					// so it can be matched as a string.
					resolutionlist.add(new Pair<String, String>(Description,
							nResolutionNumber + ""));

					int k;

					for (k = 0; k < 5; k++) {
						dataInput.readByte();
					}

				}
			}
				break;

			default:
				Log.w(TAG, "Receive default msg, body size:" + header.bodySize);
				break;
			}

		} catch (IOException e) {
			// Parse failures are logged, and the read loop goes on with the next header.
			Log.e(TAG, "processingMessage", e);
		} catch (NullPointerException e) {
			Log.e(TAG, "processingMessage", e);
		} finally {
			try {
				if (dataInput != null) {
					dataInput.close();
					dataInput = null;
				}
				if (byteInput != null) {
					byteInput.close();
					byteInput = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Walks a frame status list: a content-type byte that must be 0, a skipped byte and a 16-bit
	 * count. Each entry is a channel byte and a 32-bit error code. It returns at the first entry
	 * for another channel or with a non-zero code, and produces no result.
	 */
	private void onReceiveFrame(DataInputStream stream, int bodySize) {

		int errorCode;
		int encType = 3;
		short chNum, frameCount;
		byte contentType, res = 0;
		try {
			if (bodySize == 0)
				return;

			contentType = stream.readByte();
			if (contentType != 0)
				return;
			stream.readByte();
			frameCount = stream.readShort();
			for (int i = 0; i < frameCount; i++) {
				chNum = stream.readByte();
				if (chNum != webeyeParm.channelNum) {
					return;
				}
				errorCode = stream.readInt();
				if (errorCode != 0) {
					return;
				}
			}
		} catch (IOException e) {
			System.out.println("Exception occured");
		}
	}

	/**
	 * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
	 * creates this object. An existing decoder is closed and rebuilt with codec init and NAL
	 * analysis turned on; a missing decoder is only logged.
	 */
	Handler initImageDecodeHandle = new Handler() {
		public void handleMessage(Message msg) {
			if (image_decoder != null) {
				image_decoder.close();
				image_decoder = null;
				image_decoder = new ImageDecoder(
						(MonitorInterface) webeyeParm.webeyeService,
						webeyeParm.channelNum, true);
				image_decoder.initCodec(webeyeParm);
				image_decoder.is_Nal_analysis = 1;
			} else {
				Log.e(TAG, "image_decoder is null");
			}

		}
	};

	/**
	 * Outside picker mode, a running decoder is closed and set to null, so startService builds a
	 * new one; in picker mode the existing decoder is kept. The start request is then sent as in
	 * startService(false), and 0 is returned whatever the send returned.
	 */
	public int changeService(JWebEyeParm parm) {
		if (image_decoder == null) {
			image_decoder = new ImageDecoder(
					(MonitorInterface) webeyeParm.webeyeService,
					webeyeParm.channelNum, isChannelPicker);
		} else if ((!isChannelPicker) && (image_decoder.isRunning() == true)) {
			image_decoder.close();
			image_decoder = null;
		}
		startService(parm);
		return 0;
	}

	public int startService(JWebEyeParm parm, boolean mode) {
		webeyeParm = parm;
		return this.startService(mode);
	}

	public int pauseService() {
		return 0;
	}

	/**
	 * Returns -999 when there is no decoder. Otherwise the decoder is always replaced and the
	 * start request is rebuilt from the current encoding type. For JPEG with addFunction bit 0x08,
	 * requestMode becomes 1, so an ack follows each frame.
	 */
	public int resumeService() {
		if (image_decoder == null)
			return -999;

		if (image_decoder.isRunning() == true) {
			image_decoder.close();
			image_decoder = null;
		} else {
			image_decoder.close();
			image_decoder = null;
		}
		image_decoder = new ImageDecoder(
				(MonitorInterface) webeyeParm.webeyeService,
				webeyeParm.channelNum, isChannelPicker);
		byte[] header = new byte[WESP10_HEADER_SIZE];
		streamType = this.webeyeParm.getEncType();

		if (streamType == IEncType.ENC_MPEG4) {
			this.writeHeader(header, TRANSMIT_REQ, WESP10_SERVICE_START, 44);
			webeyeParm.requestMode = 0;
		} else if (streamType == IEncType.ENC_JPEG) {
			this.writeHeader(header, TRANSMIT_REQ, WESP10_SERVICE_START, 44);
			if ((addFunction & 0x08) == 0x08)
				webeyeParm.requestMode = 1;
		} else if (streamType == IEncType.ENC_H264) {
			this.writeHeader(header, TRANSMIT_REQ, WESP10_SERVICE_START, 44);
			webeyeParm.requestMode = 0;
		} else {
			this.writeHeader(header, TRANSMIT_REQ, WESP10_SERVICE_START, 40);
		}

		try {
			if (this.outStream == null)
				return -1;
			this.outStream.write(header, 0, header.length);
		} catch (IOException e) {
			return -1;
		}
		bSupportPTZ = false;
		((MonitorInterface) webeyeParm.webeyeService).onPTZEnable(
				webeyeParm.monNum, bSupportPTZ);
		return sendVideoRequestBody();
	}

	public int startServiceChannel(JWebEyeParm parm, int[] channelNumber,
			int channelCount) {
		webeyeParm = parm;
		return this.startService(channelNumber, channelCount);
	}

	public int startService(JWebEyeParm parm) {
		webeyeParm = parm;
		return this.startService(false);
	}

	/**
	 * Multi-channel start. The header size is 4 bytes of channel count plus one 40-byte block per
	 * channel, or 36 bytes for other encodings; three H.264 channels give 124.
	 */
	private int startService(int[] channelNumber, int channelCount) {
		if (webeyeParm == null)
			return -1;

		Log.d(TAG, "startService(" + channelCount + ")");

		if (image_decoder == null) {
			image_decoder = new ImageDecoder(
					(MonitorInterface) webeyeParm.webeyeService,
					webeyeParm.channelNum, isChannelPicker);
		}

		byte[] header = new byte[WESP10_HEADER_SIZE];
		streamType = this.webeyeParm.getEncType();

		if (streamType == IEncType.ENC_MPEG4) {
			this.writeHeader(header, TRANSMIT_REQ, WESP10_SERVICE_START, 4 + 40 * channelCount);
			webeyeParm.requestMode = 0;
		} else if (streamType == IEncType.ENC_JPEG) {
			this.writeHeader(header, TRANSMIT_REQ, WESP10_SERVICE_START, 4 + 40 * channelCount);
			if ((addFunction & 0x08) == 0x08)
				webeyeParm.requestMode = 0;
		} else if (streamType == IEncType.ENC_H264) {
			this.writeHeader(header, TRANSMIT_REQ, WESP10_SERVICE_START, 4 + 40 * channelCount);
			webeyeParm.requestMode = 0;
		} else {
			this.writeHeader(header, TRANSMIT_REQ, WESP10_SERVICE_START, 4 + 36 * channelCount);
		}

		try {
			if (this.outStream == null)
				return -1;
			this.outStream.write(header, 0, header.length);
		} catch (IOException e) {
			return -1;
		}
		// PTZ support is cleared and reported on every start, so the flags in the next frames
		// decide it again.
		bSupportPTZ = false;
		((MonitorInterface) webeyeParm.webeyeService).onPTZEnable(
				webeyeParm.monNum, bSupportPTZ);
		return this.sendVideoRequestBody(channelNumber, channelCount);
	}

	/**
	 * Single-channel start. 44 is 4 bytes of count plus one 40-byte block, and 40 is used for
	 * encodings without the four-byte quality tail. For H.264, mode picks requestMode 1 (an ack
	 * per frame) or 0.
	 */
	private int startService(boolean mode) {
		if (webeyeParm == null)
			return -1;

		if (image_decoder == null) {
			image_decoder = new ImageDecoder(
					(MonitorInterface) webeyeParm.webeyeService,
					webeyeParm.channelNum, isChannelPicker);
		}
		byte[] header = new byte[WESP10_HEADER_SIZE];
		streamType = this.webeyeParm.getEncType();

		if (streamType == IEncType.ENC_MPEG4) {
			this.writeHeader(header, TRANSMIT_REQ, WESP10_SERVICE_START, 44);
			webeyeParm.requestMode = 0;
		} else if (streamType == IEncType.ENC_JPEG) {
			this.writeHeader(header, TRANSMIT_REQ, WESP10_SERVICE_START, 44);
			if ((addFunction & 0x08) == 0x08)
				webeyeParm.requestMode = 0;
		} else if (streamType == IEncType.ENC_H264) {
			this.writeHeader(header, TRANSMIT_REQ, WESP10_SERVICE_START, 44);
			if (mode)
				webeyeParm.requestMode = 1;
			else
				webeyeParm.requestMode = 0;
		} else {
			this.writeHeader(header, TRANSMIT_REQ, WESP10_SERVICE_START, 40);
		}

		try {
			if (this.outStream == null)
				return -1;
			this.outStream.write(header, 0, header.length);
		} catch (IOException e) {
			return -1;
		}
		bSupportPTZ = false;
		((MonitorInterface) webeyeParm.webeyeService).onPTZEnable(
				webeyeParm.monNum, bSupportPTZ);
		return sendVideoRequestBody();
	}

	/**
	 * Writes the body announced by the header. After the channel count, each channel gets group,
	 * stream number, mode and channel bytes, then a block size counting the bytes after it (32
	 * with the quality tail, 28 without). Reserved fields, frame rates in the top byte,
	 * resolutions, alarm masks and the duration follow. Each block is 8 + 32 = 40 bytes, or 36.
	 */
	private int sendVideoRequestBody(int[] channelNumber, int channelCount) {
		Log.d(TAG, "sendVideoRequestBody(" + channelCount + ")");
		try {
			this.outStream.writeInt(channelCount); // Channel count

			for (int i = 0; i < channelCount; i++) {
				this.outStream.writeByte((byte) 0x00); // Channel group
				
				// For JPEG, MPEG4 and H.264, the encoding type itself is sent as the stream
				// number; other types send 0.
				if(streamType !=IEncType.ENC_JPEG && streamType !=IEncType.ENC_MPEG4 && streamType !=IEncType.ENC_H264){
	                this.outStream.writeByte((byte) 0x00); //Stream number
	            }
	            else{
	                this.outStream.writeByte((byte)streamType); //Stream number
	            }

				this.outStream.writeByte((byte) webeyeParm.requestMode);// Video
																		// Stream
																		// Transmission
																		// mode
				this.outStream.writeByte((byte) channelNumber[i]);

				System.out
						.println("sendVideoRequestBody Channel "
								+ channelNumber[i]);

				if(streamType ==IEncType.ENC_JPEG || streamType ==IEncType.ENC_MPEG4 || streamType ==IEncType.ENC_H264){
	                this.outStream.writeInt(32); //Channel Request block size
	            }
	             else{
	                this.outStream.writeInt(28); //Channel Request block size
	            }
				this.outStream.writeInt(0x00000000); // Reserved
				this.outStream.writeShort(0x0000); // Reserved
				// frameRate << 24 puts the rate in the top byte, so 30 becomes 0x1E000000,
				// matching how stream info is read.
				this.outStream.writeInt(webeyeParm.frameRate << 24);
				if (bResolutionMap == true) {
					this.outStream.writeByte((byte) webeyeParm.getResolution());
				} else {
					this.outStream.writeByte((byte) webeyeParm.getResolution());
				}

				this.outStream.writeInt(webeyeParm.alarmFrameRate << 24);    //Alarm stream frame rate
				this.outStream.writeByte((byte) webeyeParm.alarmResolution); //Alarm stream resolution

				this.outStream.writeInt(webeyeParm.alarmMask_upper); // Alarm
																		// camera
																		// mask
																		// (Upper)
				this.outStream.writeInt(webeyeParm.alarmMask_lower); // Alarm
																		// camera
																		// mask
																		// (Lower)
				this.outStream.writeInt(webeyeParm.alarmDuration); // Alarm
																	// Duration

				if (webeyeParm.getEncType() == IEncType.ENC_JPEG
						|| webeyeParm.getEncType() == IEncType.ENC_MPEG4
						|| webeyeParm.getEncType() == IEncType.ENC_H264) {
					// This four-byte tail (quality, encoding type, quality again, reserved) is
					// what makes the block 40 bytes instead of 36.
					this.outStream.writeByte((byte) webeyeParm.encQuality);
					this.outStream.writeByte(webeyeParm.getEncType());
					this.outStream.writeByte((byte) webeyeParm.encQuality);
					this.outStream.writeByte(0); // reserved

				}
			}
			this.outStream.flush();
		} catch (IOException e) {
			return -1;
		}
		return 0;
	}

	/**
	 * Same block layout as the multi-channel body, written for one channel using this instance's
	 * channelNum.
	 */
	private int sendVideoRequestBody() {
		Log.d(TAG, "sendVideoRequestBody");

		try {
			this.outStream.writeInt(1); // Channel count

			this.outStream.writeByte((byte) 0x00); // Channel group
			if( streamType ==IEncType.ENC_JPEG || streamType ==IEncType.ENC_MPEG4 || streamType ==IEncType.ENC_H264){
                this.outStream.writeByte((byte)streamType); //Stream number
            }
            else{
                this.outStream.writeByte((byte) 0x00); //Stream number
            }
                	
			this.outStream.writeByte((byte) webeyeParm.requestMode);// Video
																	// Stream
																	// Transmission
																	// mode
			this.outStream.writeByte((byte) webeyeParm.channelNum);
			if( streamType ==IEncType.ENC_JPEG || streamType ==IEncType.ENC_MPEG4 || streamType ==IEncType.ENC_H264 ){
                this.outStream.writeInt(32); //Channel Request block size
            }
            else{
                this.outStream.writeInt(28); //Channel Request block size
            }
			this.outStream.writeInt(0x00000000); // Reserved
			this.outStream.writeShort(0x0000); // Reserved
			this.outStream.writeInt(webeyeParm.frameRate << 24);
			if (bResolutionMap == true) {
				this.outStream.writeByte((byte) webeyeParm.getResolution());
			} else {
				this.outStream.writeByte((byte) webeyeParm.getResolution());
			}

			this.outStream.writeInt(webeyeParm.alarmFrameRate << 24);    //Alarm stream frame rate
			this.outStream.writeByte((byte) webeyeParm.alarmResolution); //Alarm stream resolution
	            
			this.outStream.writeInt(webeyeParm.alarmMask_upper); // Alarm
																	// camera
																	// mask
																	// (Upper)
			this.outStream.writeInt(webeyeParm.alarmMask_lower); // Alarm
																	// camera
																	// mask
																	// (Lower)
			this.outStream.writeInt(webeyeParm.alarmDuration); // Alarm
																// Duration

			if (webeyeParm.getEncType() == IEncType.ENC_JPEG
					|| webeyeParm.getEncType() == IEncType.ENC_MPEG4
					|| webeyeParm.getEncType() == IEncType.ENC_H264) {

				this.outStream.writeByte((byte) webeyeParm.encQuality);
				this.outStream.writeByte(webeyeParm.getEncType());
				this.outStream.writeByte((byte) webeyeParm.encQuality);
				this.outStream.writeByte(0); // reserved

			}
			this.outStream.flush();
		} catch (IOException e) {
			return -1;
		}
		return 0;
	}

	/**
	 * The body is 8 bytes: block count 1 (4), group (1), reserved short (2) and channel (1).
	 * Clearing bServiceStarted lets the next stream-info reply be parsed. The decoder is closed
	 * only after the request is written, so a write failure returns -1 and leaves it open.
	 */
	public int stopService() {
		if (webeyeParm == null)
			return -1;
		bServiceStarted = false;
		System.out.println("stopService : " + this.webeyeParm.monNum);

		byte[] header = new byte[WESP10_HEADER_SIZE];
		this.writeHeader(header, TRANSMIT_REQ, WESP10_SERVICE_STOP, 8);
		try {
			if (this.outStream == null)
				return -1;
			this.outStream.write(header, 0, header.length);
			this.outStream.writeInt(1); // Channel block count
			this.outStream.writeByte((byte) 0x00); // Channel group
			this.outStream.writeShort((short) 0); // Reserved
			this.outStream.writeByte((byte) webeyeParm.channelNum); // Channel
																	// number
			this.outStream.flush();

			Log.d(TAG, "outStream write : stopService " + webeyeParm.channelNum);

		} catch (IOException e) {
			return -1;
		}

		if (image_decoder != null) {
			image_decoder.close();
			image_decoder = null;
			webeyeParm.sizeSet = 0;
		}
		return 0;
	}

	/**
	 * Sends the same request as stopService but leaves bServiceStarted unchanged, so stream-info
	 * replies stay ignored after video has started.
	 */
	public int stopService_channelPicker() {
		if (webeyeParm == null)
			return -1;

		byte[] header = new byte[WESP10_HEADER_SIZE];
		this.writeHeader(header, TRANSMIT_REQ, WESP10_SERVICE_STOP, 8);
		try {
			if (this.outStream == null)
				return -1;
			this.outStream.write(header, 0, header.length);
			this.outStream.writeInt(1); // Channel block count
			this.outStream.writeByte((byte) 0x00); // Channel group
			this.outStream.writeShort((short) 0); // Reserved
			this.outStream.writeByte((byte) webeyeParm.channelNum); // Channel
																	// number
			this.outStream.flush();

			Log.d(TAG, "outStream write : stopService " + webeyeParm.channelNum);

		} catch (IOException e) {
			return -1;
		}

		if (image_decoder != null) {
			image_decoder.close();
			image_decoder = null;
			webeyeParm.sizeSet = 0;
		}
		return 0;
	}

	/**
	 * Closes the decoder before the base class handles the disconnect.
	 */
	public void onDisconnect() {
		if (image_decoder != null) {
			image_decoder.close();
			image_decoder = null;
		}
		super.onDisconnect();
	}

	/**
	 * The 4-byte body is count byte 1, a zero short and the channel byte, matching the size 4 in
	 * the header. It is sent only while connected, after each frame when requestMode is 1.
	 */
	private int sendAck() {
		if (webeyeParm == null || isConnected == false) {
			return -1;
		}
		byte[] header = new byte[WESP10_HEADER_SIZE];
		this.writeHeader(header, TRANSMIT_CLI, WESP10_SERVICE_START, 4);
		try {
			if (this.outStream == null)
				return -1;
			this.outStream.write(header, 0, header.length);
			this.outStream.writeByte((byte) 1); // Channel block count
			this.outStream.writeShort((byte) 0); // Channel group
			this.outStream.writeByte((byte) webeyeParm.channelNum); // Channel
																	// number
			this.outStream.flush();
		} catch (IOException e) {
			return -1;
		}
		return 0;
	}

	public void setDivision(int div) {
		Log.d(TAG, "set Division : " + div);
		this.division = div;
	}
}
