/*
 * Connects to a DVR over MonitorNetCtrl, plays one channel's video or fetches its channel list,
 * and reports results through three app callbacks. setDVRConnectInfo must run first because
 * playChannel and the content request read parm. A successful Login leads to loginOK. loginOK asks
 * for stream info or content info depending on bOnlyContentInfo, and the replies arrive on handler
 * as MSG_STREAMINFO or MSG_CONTENTINFO. setStreamInfo starts the service, and frames reach the
 * update callback through displayImage. Login failures go through connectionfailhandler, which
 * maps them to ERROR_* codes. A non-null monCtrl marks the live session, and later handler
 * messages and callbacks check it.
 */
package com.obvito.libwebeye;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class DVRPlayer implements MonitorInterface {
	private static final String TAG = "LibWebEye";
	/**
	 * These are Message.what values for handler; MSG_SEND_CONTENTINFO is private because only
	 * getCCTVViewInfo posts it.
	 */
	public static final int MSG_DRAW = 1;
	public static final int MSG_DISCONNECT = 2;
	public static final int MSG_NO_VIDEO = 3;
	public static final int MSG_STREAMINFO = 5;
	public static final int MSG_IS_NET_ERROR = 6;
	public static final int MSG_CONTENTINFO = 7;
	private static final int MSG_SEND_CONTENTINFO = 8;

	// ERROR Message
	public static final int ERROR_SOCKET_TIMEOUT = 1000;
	public static final int ERROR_UNAUTH_IP = 1001;
	public static final int ERROR_UNAUTH_USER = 1002;
	public static final int ERROR_INVALID_DATA = 1003;
	public static final int ERROR_UNAUTH_RIGHT = 1004;
	public static final int ERROR_SVR_FULL = 1005;

	private String dvrIP;
	private int dvrPort;
	/**
	 * Set by getCCTVViewInfo and written back as the dong and ho attributes of the reply that
	 * setContentInfo builds.
	 */
	private int curDong = 0;
	private int curHo = 0;
	private Context parentContext;
	private StreamInfo[] streams = null;
	private Bitmap image = null;
	private JWebEyeParm parm = null;
	/**
	 * Null between sessions; playChannel, sendGetContentInfo, setContentInfo, stopChannel and
	 * loginFail set or clear it.
	 */
	private MonitorNetCtrl monCtrl = null;
	/**
	 * The decimal channel string that a network-error reconnect passes back to playChannel.
	 */
	String strPrevConnect;
	/**
	 * Nothing in this class changes it, so reconnects depend only on monCtrl being non-null.
	 */
	private boolean bOnErrorReconnect = true;
	/**
	 * Latch that limits no-video reports to one per playChannel call.
	 */
	private boolean bPostNoSignal = false;
	/**
	 * True after sendGetContentInfo and false after playChannel; loginOK and the reconnect path
	 * branch on it.
	 */
	private boolean bOnlyContentInfo = false;
	private String strUser = "user10";
	private String strPassword = "12345";

	public interface OnUpdateImageCallback {
		public void onUpdateImage(Bitmap bitmap, int ch);
	}

	public interface OnErrorCallback {
		public void onErrorCode(int errCode);
	}

	/**
	 * Receives the imap XML text from setContentInfo; it is not called when serialization fails.
	 */
	public interface OnChannelInfoCallback {
		public void onChannelInfo(String xml);
	}

	/**
	 * Filled by parseDVRConfigInfo with the channel attribute of each entry whose user10 flag
	 * reads true.
	 */
	ArrayList<String> arrayUsable;

	/**
	 * The context is handed to every MonitorNetCtrl this player creates.
	 */
	public DVRPlayer(Context context) {
		parentContext = context;
		arrayUsable = new ArrayList<String>();
	}
	
	private OnUpdateImageCallback updateCallback = null;
	private OnErrorCallback errorCodeCallback = null;
	private OnChannelInfoCallback channelInfoCallback = null;

	public void setOnUpdateImageCb(OnUpdateImageCallback cb) {
		updateCallback = cb;
	}
	
	public void setOnErrorCodeCb(OnErrorCallback cb) {
		errorCodeCallback = cb;
	}
	
	public void setOnChannelInfoCb(OnChannelInfoCallback cb) {
		channelInfoCallback = cb;
	}

	/**
	 * The account that the next setDVRConnectInfo puts into parm; user10 / 12345 unless set.
	 */
	public void setLoginInfo(String user, String password) {
		strUser = user;
		strPassword = password;
	}

	/**
	 * Always replaces parm with a fresh object, so stream choices and channel numbers from the
	 * previous parm are dropped.
	 */
	public void setDVRConnectInfo(String strIP, int nPort) {
		dvrIP = strIP;
		dvrPort = nPort;

		if (parm != null)
			parm = null;

		if (parm == null) {
			parm = new JWebEyeParm();
			parm.webeyeService = this;
			parm.username = strUser;
			parm.password = strPassword;
			parm.address = dvrIP;
			parm.port = dvrPort;
			parm.win_dvr = 0;
			parm.requestMode = 0;
            parm.frameRate = 30;
		}
	}

	/**
	 * strConnect must be decimal text, because parseInt throws otherwise; "3", for example, sets
	 * both channelNum and monNum to 3. After a successful Login, loginOK continues the flow.
	 */
	public void playChannel(String strConnect) {
		// Ends the previous session first so that two MonitorNetCtrl instances never coexist here.
		if(monCtrl != null)
			stopChannel();
		
		bPostNoSignal = false;
		strPrevConnect = strConnect;
		bOnlyContentInfo = false;
		parm.channelNum = Integer.parseInt(strConnect);
		parm.monNum= Integer.parseInt(strConnect);
		if (monCtrl == null)
			monCtrl = new MonitorNetCtrl(parm, parentContext);

		int ret = monCtrl.Login();

		// A failed Login clears monCtrl and posts MSG_NO_VIDEO to connectionfailhandler, with the
		// channel as arg1.
		if (ret != 0) {
			monCtrl = null;
			Message emsg = connectionfailhandler.obtainMessage(MSG_NO_VIDEO,
					parm.channelNum, -1, null);
			connectionfailhandler.sendMessage(emsg);
			return;
		}
	}

	/**
	 * Clearing monCtrl also makes loginOK, setStreamInfo and the reconnect case ignore replies
	 * from the stopped session.
	 */
	public void stopChannel() {
		if (monCtrl != null) {
			monCtrl.stopService();
			monCtrl.onDisconnect();
			monCtrl = null;
		}
	}

	/**
	 * Posts instead of logging in directly, so the login runs on the thread that owns handler.
	 */
	public void getCCTVViewInfo(int nDong, int nHo) {
		curDong = nDong;
		curHo = nHo;
		
		Message msg = getHandler().obtainMessage(MSG_SEND_CONTENTINFO, 0, 0,
				null);
		getHandler().sendMessage(msg);
	}

	/**
	 * Unlike playChannel, it keeps an existing monCtrl and calls Login on it again.
	 */
	private void sendGetContentInfo() {
		bOnlyContentInfo = true;
		if (monCtrl == null)
			monCtrl = new MonitorNetCtrl(parm, parentContext);
		
		int ret = monCtrl.Login();
		
		if (ret != 0) {
			monCtrl = null;
			Message emsg = connectionfailhandler.obtainMessage(MSG_NO_VIDEO,
					parm.channelNum, -1, null);
			connectionfailhandler.sendMessage(emsg);
			return;
		}
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs DVRPlayer.
	 * MSG_DRAW and MSG_DISCONNECT are accepted but do nothing.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_DRAW:
				break;

			case MSG_NO_VIDEO:
				if(errorCodeCallback != null)
					errorCodeCallback.onErrorCode(msg.what);
				break;

			case MSG_DISCONNECT:
				break;

			case MSG_STREAMINFO:
				// arg2 carries the count and arg1 the monitor number, which matches the parameter
				// order of setStreamInfo.
				setStreamInfo((StreamInfo[]) msg.obj, msg.arg2, msg.arg1);
				break;

			case MSG_IS_NET_ERROR:
				// Reconnects only while monCtrl is still set. stopChannel nulls it, so a network
				// error arriving after a stop does not restart playback. A pending channel list
				// request is sent again instead of playback.
				if (bOnErrorReconnect && monCtrl != null) {
					monCtrl.onDisconnect();
					monCtrl = null;
					
					if (bOnlyContentInfo)
						sendGetContentInfo();
					else
						playChannel(strPrevConnect);
				}
				break;
			case MSG_CONTENTINFO:
				// arg2 holds the number of valid entries in the ContentInfo array.
				setContentInfo((ContentInfo[]) msg.obj, msg.arg2);
				break;

			case MSG_SEND_CONTENTINFO:
				sendGetContentInfo();
				break;
			}
		}
	};

	// Maps login/connection result codes to the public ERROR_* codes
	final Handler connectionfailhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// what holds the raw error code and arg1 holds the channel number, so the default
			// branch logs the channel.
			switch (msg.what) {
			case BaseNetCtrl.ERR_UNAUTH_IP:
				if(errorCodeCallback != null)
					errorCodeCallback.onErrorCode(ERROR_UNAUTH_IP);
				break;

			case BaseNetCtrl.ERR_UNAUTH_USER:
				if(errorCodeCallback != null)
					errorCodeCallback.onErrorCode(ERROR_UNAUTH_USER);
				break;

			case BaseNetCtrl.ERR_INVALID_DATA:
				if(errorCodeCallback != null)
					errorCodeCallback.onErrorCode(ERROR_INVALID_DATA);
				break;

			case BaseNetCtrl.ERR_UNAUTH_RIGHT:
				if(errorCodeCallback != null)
					errorCodeCallback.onErrorCode(ERROR_UNAUTH_RIGHT);
				break;

			// Raw code 1000 is passed on as ERROR_SOCKET_TIMEOUT, which has the same value.
			case 1000:
				if(errorCodeCallback != null)
					errorCodeCallback.onErrorCode(ERROR_SOCKET_TIMEOUT);
				break;

			case BaseNetCtrl.ERR_SVR_FULL:
				if(errorCodeCallback != null)
					errorCodeCallback.onErrorCode(ERROR_SVR_FULL);
				break;

			default:
				Log.e(TAG, "Received Error : " + msg.arg1);
				break;
			}
		}
	};

	/**
	 * Builds an imap reply with one channel_info per entry, and count must not exceed info.length.
	 * Example: count 2 gives index attributes "1" and "2", and url holds each channel_number in
	 * decimal. If serialization throws, ERROR_INVALID_DATA is reported and no text is delivered.
	 */
	public void setContentInfo(ContentInfo[] info, int count) {
		XmlSerializer xmlSerializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();

		try {
			xmlSerializer.setOutput(writer);
			xmlSerializer.startDocument("UTF-8", true); // declaration
			xmlSerializer
					.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true); // indentation

			xmlSerializer.startTag("", "imap");
			xmlSerializer.attribute("", "ver", "1.0");
			xmlSerializer.attribute("", "address",
					String.format("%s", parm.address));
			xmlSerializer.attribute("", "sender", "CCTV");

			xmlSerializer.startTag("", "service");
			xmlSerializer.attribute("", "type", "reply");
			xmlSerializer.attribute("", "name", "get_cctv_viewinfo");
			xmlSerializer.attribute("", "result", "ok");

			xmlSerializer.startTag("", "cctv_info");
			xmlSerializer.attribute("", "dong",
					String.format("%d", curDong));
			xmlSerializer.attribute("", "ho",
					String.format("%d", curHo));
			xmlSerializer.attribute("", "count",
					String.format("%d", count));

			for (int i = 0; i < count; ++i) {
				String strChannel = String.format("%d", 
						info[i].channel_number);
										
				xmlSerializer.startTag("", "channel_info");
				xmlSerializer.attribute("", "index",
						String.format("%d", i + 1));
				xmlSerializer.attribute("", "name",
						info[i].channel_name);
				xmlSerializer.attribute("", "url", strChannel);
				xmlSerializer.endTag("", "channel_info");
			}
			xmlSerializer.endTag("", "cctv_info");
			xmlSerializer.endTag("", "service");
			xmlSerializer.endTag("", "imap");

			xmlSerializer.endDocument();
		} catch (Exception e) {
			e.printStackTrace();
			writer = null;
			if(errorCodeCallback != null)
				errorCodeCallback.onErrorCode(ERROR_INVALID_DATA);
		}

		// Closing and clearing monCtrl makes the next playChannel or content request log in again.
		if (monCtrl != null) {
			monCtrl.onDisconnect();
			monCtrl = null;
		}

		String strXML = writer == null ? null : writer.toString();
		if(channelInfoCallback != null && strXML != null)
			channelInfoCallback.onChannelInfo(strXML);
	}

	/**
	 * Picks H.264 streams from info and starts the service: playbackstream1 gets the highest
	 * resolution and playbackstream2 the lowest, which is played. Example: resolutions 8, 2 and
	 * resolutions 2, 8 both give stream1=8 and stream2=2. Stream info that arrives after
	 * stopChannel is ignored.
	 */
	public void setStreamInfo(StreamInfo[] info, int count, int monNum) {
		Log.d(TAG, "SET STREAMINFO - MONITOR : "
				+ System.currentTimeMillis());
		if (monCtrl == null)
			return;
		// -1 means no H.264 stream has been seen yet. If none is found, neither playback field is
		// assigned here.
		int res1 = -1, res2 = -1;
		streams = info;
		for (int i = 0; i < streams.length; i++) {
			if (streams[i] == null)
				continue;

			if (streams[i].encoding_type == IEncType.ENC_H264) {
				// Strict > keeps the first of equal top resolutions, while <= below keeps the last
				// of equal lowest ones. With resolutions 2 and 2, stream1 is entry 0 and stream2
				// is entry 1.
				if (streams[i].resolution > res1) {
					parm.playbackstream1 = streams[i];
					res1 = streams[i].resolution;
				}

				if (res2 == -1 || streams[i].resolution <= res2) {
					parm.playbackstream2 = streams[i];
					res2 = streams[i].resolution;
				}
			}
		}
		// Each map pair whose second equals the resolution as decimal text renames that stream to
		// the pair's first, and later matches overwrite earlier ones. Resolution 8, for example,
		// matches "8".
		if (monCtrl.isResolutionMap == 1) {

			String res_1 = res1 + "";
			String res_2 = res2 + "";
			for (int k = 0; k < monCtrl.resolutionlist.size(); k++) {
				if (monCtrl.resolutionlist.get(k).second
						.equalsIgnoreCase(res_1))
					parm.playbackstream1.stream_name = monCtrl.resolutionlist
							.get(k).first;

				if (monCtrl.resolutionlist.get(k).second
						.equalsIgnoreCase(res_2))
					parm.playbackstream2.stream_name = monCtrl.resolutionlist
							.get(k).first;

			}
		}
		// Codec settings come from the lower resolution stream chosen above.
		parm.setStreamInfo(parm.playbackstream2);
		
		// Runs only after parm holds both chosen streams and the codec settings.
		monCtrl.startService(parm);
	}

	@Override
	public void onPTZEnable(int nMon, boolean bEnable) {
	}

	@Override
	public void onServiceStop(JWebEyeParm parm) {
	}

	/**
	 * Reports through the player's own parm, not curParam, and the error code becomes the
	 * message's what.
	 */
	@Override
	public void loginFail(JWebEyeParm curParam, int error) {
		if (monCtrl != null) {
			monCtrl = null;
		}
		Message msg = connectionfailhandler.obtainMessage(error,
				parm.channelNum, -1, null);
		connectionfailhandler.sendMessage(msg);
	}

	@Override
	public Handler getHandler() {
		return handler;
	}

	@Override
	public void onFrameStart() {
	}

	@Override
	public void onCPmode() {
	}

	/**
	 * A null image is reported as MSG_NO_VIDEO only once until playChannel resets bPostNoSignal.
	 * Nothing is reported at all without an update callback.
	 */
	@Override
	public void displayImage(Bitmap img, boolean isSrc, int ch) {
		if(updateCallback != null) {
			if (img == null) {
				if (bPostNoSignal == false) {
					bPostNoSignal = true;
					// Goes to handler, not connectionfailhandler, so the error callback receives
					// MSG_NO_VIDEO.
					Message msg = getHandler().obtainMessage(MSG_NO_VIDEO,
							parm.channelNum, -1, null);
					getHandler().sendMessage(msg);
				}

				return;
			}
			
			updateCallback.onUpdateImage(img, ch);
		}
	}

	@Override
	public void displayError(int ch, int error) {
	}

	@Override
	public void loginOK(JWebEyeParm curParam) {
		if (monCtrl == null)
			return;
		
		// Content mode asks only for the channel list. Play mode requests the resolution map
		// before the stream info that setStreamInfo later matches against it.
		if (bOnlyContentInfo) {
			monCtrl.requestContentInfo();
		} else {
			if (monCtrl.isResolutionMap == 1)
				monCtrl.requestResolutionMap();
			
			Log.i(TAG, "REQUEST STREAM - MONITOR : "
				+ System.currentTimeMillis());
			
			monCtrl.requestStreamsInfo();
		}
	}

	@Override
	public void loginOK(int channel_id) {
	}

	@Override
	public void displayImage2(Bitmap img, boolean isSrc, int ch) {
		// displayImage2, 3 and 4 all take the same null-latch and callback path.
		displayImage(img, isSrc, ch);
	}

	@Override
	public void ptzDisconnect(int type) {
	}

	@Override
	public void setStreamTransition(JWebEyeParm parm) {
	}

	@Override
	public void displayImage3(Bitmap img, boolean isSrc, int ch) {
		displayImage(img, isSrc, ch);
	}

	@Override
	public void displayImage4(Bitmap img, boolean isSrc, int ch) {
		displayImage(img, isSrc, ch);
	}

	/**
	 * Splits a message into 1000-character chunks. A 2500-character message logs 0–1000, 1000–2000
	 * and 2000–2500.
	 */
	private void LogcatOutput(String TAG, String message) {
		int maxLogSize = 1000;
		for (int i = 0; i <= message.length() / maxLogSize; i++) {
			int start = i * maxLogSize;
			int end = (i + 1) * maxLogSize;
			end = end > message.length() ? message.length() : end;
			Log.d(TAG, message.substring(start, end));
		}
	}

	/**
	 * A user_right_channel tag records its first attribute as the channel. Inside it, a bool tag
	 * whose first attribute is user10 arms a flag, and the next text "true" adds the channel. A
	 * parse exception keeps whatever was added before it.
	 */
	private void parseDVRConfigInfo(String strXMLInfo) {
		arrayUsable.clear();
		try {

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(strXMLInfo));

			int eventType = parser.getEventType();
			boolean bUserRight = false;
			boolean bUser10 = false;
			String strChannel = "";

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG: {
					String startTag = parser.getName();

					if (startTag.equals("user_right_channel") == true) {
						strChannel = parser.getAttributeValue(0);
						bUserRight = true;
						break;
					}

					if (bUserRight && startTag.equals("bool") == true) {
						String strUserName = parser.getAttributeValue(0);
						if (strUserName.equals("user10"))
							bUser10 = true;
					}


					break;
				}
				case XmlPullParser.TEXT:
					if (bUser10) {
						String strUsable = parser.getText();
						if (strUsable.equals("true")) {
							arrayUsable.add(strChannel);
							Log.d(TAG, "CH " + strChannel + " is usable!!");
						} else {
							Log.d(TAG, "CH " + strChannel
									+ " is not usable!!");
						}
						// Disarms the flag so that only the first text after a matching bool
						// counts.
						bUser10 = false;
					}

					break;

				case XmlPullParser.END_TAG:
					
					String endTag = parser.getName();

					if (endTag.equals("user_right_channel")) {
						// Later bool tags are ignored until another user_right_channel opens.
						bUserRight = false;
					}

					break;
				}
				eventType = parser.next();

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		Log.d(TAG, "Channel Usable Count =  " + arrayUsable.size());
	}
}
