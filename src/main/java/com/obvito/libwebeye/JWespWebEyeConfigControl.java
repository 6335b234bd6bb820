/*
 * Runs a client session with a networked video device over one TCP socket, with a keep-alive loop
 * in run(). login() or loginevent() connects and answers a nonce challenge. Later request methods
 * mostly call flushInStream(), write a 12-byte header from encodeHeader or encodeEventHeader plus
 * a fixed big-endian body, read the reply header with readWesp10Header and then parse the body in
 * wire order. All of them share socket, inStream and outStream, and most are synchronized, so one
 * request and its reply finish before another write starts, including a keep-alive. Failures
 * return false or null and leave a code in lastErrorCode.
 */
package com.obvito.libwebeye;

import android.util.Log;

import org.apache.commons.codec.binary.Base64;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends Thread only for the keep-alive loop in run(). The thread is started by the first
 * successful login, loginevent or openSite, because each of them calls start() only while
 * isTerminate is still true and then clears it.
 */
public class JWespWebEyeConfigControl extends Thread
{ 
	/**
	 * Log tag used by readWesp10Header and getEventCurrentStatus; getCapability and getAllConfig
	 * log under their own literal tag instead.
	 */
	private static final String TAG = "Webeye_JWespWebEyeConfigControl";
	/**
	 * Transmit types go into the low nibble of header byte 0. Requests use TRANSMIT_REQ, the
	 * answer step of login and the keep-alive use TRANSMIT_CLI, and login looks for TRANSMIT_RES
	 * in the final reply before reading the version block.
	 */
	static final int TRANSMIT_REQ = 0x00;
	static final int TRANSMIT_RES = 0x01;
	static final int TRANSMIT_SVR = 0x02;
	static final int TRANSMIT_CLI = 0x03;
	
	/**
	 * Header size in bytes: byte 0 holds version and transmit type, byte 1 the category, bytes 2-3
	 * the command id, bytes 4-7 the error code and bytes 8-11 the body size, all big-endian.
	 * readWesp10Header reads exactly these 12 bytes and encodeHeader writes them.
	 */
	static final int WESP10_HEADER_SIZE = 12;
	
	/**
	 * Command ids are written into header bytes 2-3 by encodeHeader, which takes a short. Ids up
	 * to 0x7FFF fit that parameter; a larger id needs encodeHeader2.
	 */
	static final short WESP10_LOGIN = 0x01;
	static final short WESP10_DISCONNECT = 0x02;
	static final short WESP10_KEEPALIVE = 0x03;
	static final short WESP10_REBOOT = 0x04;
	static final short WESP10_FACTORY = 0x05;
	
	static final short WESP10_SYSINFO_GET = 0x06;
	static final short WESP10_SYSINFO_SET = 0x07;
	
	static final short WESP10_TIME_GET = 0x08;
	static final short WESP10_TIME_SET = 0x09;
	static final short WESP10_DSTPARM_GET = 0x0A;
	
	static final short WESP10_NETINFO_GET = 0x0B;
	static final short WESP10_NETINFO_SET = 0x0C;
	
	static final short WESP10_NETCONF_GET = 0x0D;
	static final short WESP10_NETCONF_SET = 0x0E;
	
	static final short WESP10_SECURITY_GET = 0x0F;
	static final short WESP10_SECURITY_SET = 0x10;
	
	static final short WESP10_USER_GET = 0x11;
	static final short WESP10_USER_SET = 0x12;
	
	static final short WESP10_CHANNEL_GET = 0x13;
	static final short WESP10_CHANNEL_SET = 0x14;
	static final short WESP10_DEVICE_CONF = 0x15;
	static final short WESP10_PTZ_CONF = 0x16;
	
	static final short WESP10_SCHEDTIME_GET = 0x17;
	static final short WESP10_SCHEDTIME_SET = 0x18;
	
	static final short WESP10_FTP_GET = 0x19;
	static final short WESP10_FTP_SET = 0x1A;
	
	static final short WESP10_SMTP_GET = 0x1B;
	static final short WESP10_SMTP_SET = 0x1C;
	
	static final short WESP10_SCHEDMAP_GET = 0x1D;
	static final short WESP10_SCHEDMAP_SET = 0x1E; 
	static final short WESP10_SCREEN_SET = 0x1F;
	static final short WESP10_CAPABILITY_GET = 0x3A;
	/**
	 * Typed int because 0xE10F is 57615, above Short.MAX_VALUE (32767). getAllConfig therefore
	 * builds its header with encodeHeader2, which accepts an int and still writes only the low 16
	 * bits.
	 */
	static final int WESP10_ALL_CONFIG_GET = 0xE10F;
	static final short WESP10_BASEADDR_CONF = 0x40;
	
	static final short WESP10_SENSOR_PRESET_GET = 0x41;
	static final short WESP10_SENSOR_PRESET_SET = 0x42;
	
	/**
	 * Use the same header bytes 2-3 as the WESP10 ids; getD1ChannelInfo and setD1ChannelInfo send
	 * these, and their bodies carry extra encoder records after the channel block.
	 */
	static final short M_CHANNEL_GET = 0x0300;
	static final short M_CHANNEL_SET = 0x0301;
	
	static final short M_SYSTEM_LOG_GET = 0x0213;	
	static final short WESP10_VIDEO_CTRL_GET = 0x0308;
	static final short WESP10_VIDEO_CTRL_SET = 0x0309;
	static final short WESP10_VIDEO_CTRL_ADJUST = 0x030a;
	static final short WESP10_RESOLUTION_MAP_GET = 0x030b;
	static final short WESP10_MISCELLANEOUS_GET = 0x0203;
	/**
	 * Sent by openSite under the event category with a 24-byte serial body.
	 */
	static final short WESP10_OPENSITE = 0x1003;
	
	public static final byte ENC_WAVLET = 1;
	public static final byte ENC_JPEG = 3;
	public static final byte ENC_MPEG = 4;
	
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

	public static final byte VIDEO_CTRL_DC_LEVEL 	=0x01;
	public static final byte VIDEO_CTRL_AGC 		=0x02;
	public static final byte VIDEO_CTRL_BLC 		=0x03;
	public static final byte VIDEO_CTRL_DSS 		=0x04;
	public static final byte VIDEO_CTRL_WB 			=0x05;
	public static final byte VIDEO_CTRL_PUSH_LOCK 	=0x06;
	public static final byte VIDEO_CTRL_SHT 		=0x07;
	public static final byte VIDEO_CTRL_STROBE 		=0x08;
	public static final byte VIDEO_CTRL_AGC_VAL 	=0x09;
	public static final byte VIDEO_CTRL_DSS_VAL 	=0x0a;
	public static final byte VIDEO_CTRL_SHT_VAL 	=0x0b;
	public static final byte VIDEO_CTRL_DNN 		=0x0c;
	public static final byte VIDEO_CTRL_ELC_LEVEL	=0x0d;
	public static final byte VIDEO_CTRL_ADJUSTMENT	=0x0e;
	public static final byte VIDEO_CTRL_LENS		=0x0f;
	
	/**
	 * Event-category command ids, sent through encodeEventHeader with category byte 2.
	 * WESP10_EVENT_LOGIN has the same value 1 as WESP10_LOGIN, so only the category byte separates
	 * the two on the wire.
	 */
	static final short WESP10_EVENT_LOGIN = 0x01;
	static final short WESP10_EVENT_SYSTEM_INFO = 0x04;
	static final short WESP10_EVENT_CURRENT_STATUS = 0x05;
	static final short WESP10_EVENT_INFO_GET = 0x06;
	static final short WESP10_EVENT_RELAY_OUTPUT = 0x07;
	
	/**
	 * Device error codes as they arrive in header bytes 4-7. Any value other than ERR_NONE makes a
	 * request fail and is copied into lastErrorCode unchanged.
	 */
	public static final int ERR_NONE = 0x00000000;
	public static final int ERR_WESP_VER = 0x01000000;
	public static final int ERR_INVALID_PKT = 0x02000000;
	public static final int ERR_INVALID_CAT = 0x04000000;
	public static final int ERR_INVALID_CMD = 0x08000000;
	public static final int ERR_INVALID_OPT = 0x10000000;
	static final int ERR_UNAUTH_IP = 0x00000001;
	public static final int ERR_UNAUTH_USER = 0x00000002;
	public static final int ERR_INVALID_DATA = 0x00000003;
    
	public static final int ERR_VS_SVRFULL = 0x00011003;
	
	/**
	 * Local codes are negative, so they never equal any device code declared above.
	 * ERR_CONNECTION_FAIL comes from the login path, ERR_NETWORK from requests made after login.
	 */
	static final int ERR_CONNECTION_FAIL = -2;
	static final int ERR_NETWORK = -3;
	
	/**
	 * Starts true so the first successful login starts the thread; it is set false just before
	 * start() and back to true by stopThread. It is volatile because run() polls it from the
	 * keep-alive thread while other threads write it.
	 */
	private volatile boolean isTerminate = true;
	
	/**
	 * Read by sendAuthCode and sendEventAuthCode; the password itself is never written to the
	 * socket, only a digest built from it.
	 */
	public String username;
	public String password;
	/**
	 * login and loginevent read host and port on every call, and reconnect replaces host before
	 * logging in again.
	 */
	public String host;
	public int port;
	/**
	 * Replaced by each connect(). All request methods read and write through inStream and
	 * outStream, which connect() rebuilds from the new socket.
	 */
	Socket socket;
	DataInputStream inStream;
	DataOutputStream outStream;
	/**
	 * Set true by connect() as soon as a socket opens, and false by reconnect and disconnect.
	 * run() and sendKeepAlive send nothing while it is false.
	 */
	boolean isConnected = false;
	
	/**
	 * Filled by getSystemInfo from the 24-byte model field, so it stays null until that method has
	 * succeeded once.
	 */
	public String modelName;
	
	/**
	 * Filled from the final login reply, and only when its transmit type is TRANSMIT_RES.
	 */
	public byte majorVersion;
	public byte minorVersion;
	public short patchVersion;
	
	/**
	 * Replaced by the value in the login reply. run() multiplies half of it by 1000 to get
	 * milliseconds, so it is taken as seconds: 60 gives a 30000 ms gap between keep-alives, and 61
	 * also gives 30000 because of integer division.
	 */
	public int timeout = 9999999;
	/**
	 * -1 means no reboot reply has been read; reboot() stores the short from its reply here.
	 */
	int bootRemain = -1;
	
	/**
	 * Read as a 4-byte int from the login reply only when that body is longer than 14 bytes;
	 * otherwise it keeps its earlier value, which is 0 on a fresh object.
	 */
	public int addFunction = 0;
	
	/**
	 * Holds the last device error code or negative local code. The success paths of login,
	 * loginevent and openSite set it to ERR_NONE; the other methods write it only when they fail.
	 */
	public int lastErrorCode;

	/**
	 * Only stores the arguments; no socket is opened until login() or loginevent() runs.
	 */
	public JWespWebEyeConfigControl(String _username, String _password, String _host, int _port)
	{
		username = _username;
		password = _password;
		host = _host;
		port = _port;
	}
	
	public int getLastErrorCode()
	{
		return lastErrorCode;
	}
	
	/**
	 * Opens a socket to the given address and sets up the streams.
	 * 
	 * @param _host Address to connect to
	 * @param _port Port
	 * @param _timeout connect timeout in milliseconds
	 * @return	true if connected, false otherwise
	 */
	public boolean connect(String _host, int _port, int _timeout) {
		try {
			// Closing any earlier socket first lets connect() run again on the same object, as
			// reconnect and every login do. Close failures are ignored.
			if (socket != null) socket.close();
		} catch(Exception e){
		}
		// A null socket is treated as a failed connect, and the method returns before any field
		// changes.
		socket = SocketOpener.openSocket(_host, _port, _timeout);
		if (socket == null) {
			return false;
		}
		
		isConnected = true;
		
		try {
			// Only a hint to the socket layer, which may adjust it; a failure here is ignored and
			// the connection still goes ahead.
			socket.setReceiveBufferSize(8192);
		} catch(Exception e){
		}
		try {
			// Read timeout of 3 * 60 * 1000 = 180000 ms. A read that blocks longer throws
			// SocketTimeoutException, which the request methods catch as an IOException and report
			// as a failure code.
			socket.setSoTimeout(3 * 60 * 1000);
		} catch(Exception e){
		}
		
		try{
			// The input is buffered, so the many single-byte and short reads in the parsers do not
			// each reach the socket. The output is not buffered, so each write goes straight to
			// the socket stream, and flush() pushes out anything held below it.
			inStream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			outStream = new DataOutputStream(socket.getOutputStream());
		} catch (IOException e) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Connects with a 30000 ms timeout and runs a two-step challenge. It sends an empty
	 * TRANSMIT_REQ login and reads a reply that carries a nonce, then sends the answer built by
	 * sendAuthCode and reads a final reply with version and timeout data. Failures set
	 * ERR_CONNECTION_FAIL, or the device code when a reply header reports one.
	 */
	public boolean login()
	{	
		if ( !connect(host, port, 30000) ) {
			lastErrorCode = ERR_CONNECTION_FAIL;
			return false;
		}	
		
		JWESP10Header resHeader = new JWESP10Header();
		byte[] header = new byte[WESP10_HEADER_SIZE];
		// The header alone, with body size 0, opens the challenge.
		encodeHeader(header, TRANSMIT_REQ, WESP10_LOGIN, 0);
		try {
			outStream.write(header, 0, header.length);
			outStream.flush();
			
			// The first reply must carry no error code before its body is read.
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_CONNECTION_FAIL;
				return false;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return false;
			}
			// Two leading body bytes are read and discarded, then comes the 4-byte nonce length.
			inStream.readByte();
			inStream.readByte();
			int noncelen = inStream.readInt();
			
			// Rejects lengths outside 0..48 before allocating, so the nonce buffer is never
			// negative-sized or larger than 48 bytes.
			if(noncelen < 0 || noncelen > 48){
				lastErrorCode = ERR_NETWORK;
				return false;
			}
			
			byte[] nonce = new byte[noncelen];
			inStream.readFully(nonce);
			// Decoded with the platform default charset; sendAuthCode only joins it back into
			// text.
			String nonceStr = new String(nonce);
			// The return value is not checked. If the answer could not be written, the header read
			// that follows is what reports the failure.
			sendAuthCode(nonceStr);
			
			// Second reply: a nonzero error code here is copied to lastErrorCode and ends the
			// login.
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_CONNECTION_FAIL;
				return false;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return false;
			}
			
			// Only a TRANSMIT_RES reply carries the version block. The reads track bodySize
			// cumulatively: 1+1+2+4+1+2 = 11 bytes always, 3 more when bodySize > 11 (total 14),
			// the 4-byte addFunction when > 14 (total 18), and the rest skipped when > 18. For
			// bodySize 20, remain is 2.
			if (resHeader.transmitType == TRANSMIT_RES) {
				majorVersion = inStream.readByte();
				minorVersion = inStream.readByte();
				patchVersion = inStream.readShort();
				timeout = inStream.readInt();
				inStream.readByte();
				inStream.readShort();
				
				if (resHeader.bodySize > 11) {
					
					inStream.readShort();
					inStream.readByte();
				
					if (resHeader.bodySize > 14) {
						addFunction  = inStream.readInt();
						
						if (resHeader.bodySize > 18){
							int remain = resHeader.bodySize - 18;  
			
							byte dummy[] = new byte[remain];
							inStream.read(dummy, 0, remain);
						}
					}
				}
			}
					
		} catch (IOException e) {
			// Any IOException during login, including the 180000 ms read timeout, is reported as
			// ERR_CONNECTION_FAIL.
			lastErrorCode = ERR_CONNECTION_FAIL;
			return false;
		}
		
		// Starts the keep-alive thread only after the first successful login. Later logins through
		// reconnect find isTerminate false and keep the thread that is already running.
		if (isTerminate){
			isTerminate = false;
			start();
		}
		
		lastErrorCode = ERR_NONE;
		
		return true;
	}
	
	
	/**
	 * Runs the same handshake as login, but every header uses the event category through
	 * encodeEventHeader and sendEventAuthCode. When win_dvr is 2 it then calls openSite with
	 * serial before reporting success; any other value skips that step.
	 */
	public boolean loginevent(int win_dvr, String serial)
	{
		if ( !connect(host, port, 30000) ) {
			lastErrorCode = ERR_CONNECTION_FAIL;
			return false;
		}	
		JWESP10Header resHeader = new JWESP10Header();
			
		byte[] header = new byte[WESP10_HEADER_SIZE];
		encodeEventHeader(header, TRANSMIT_REQ, WESP10_LOGIN, 0);
		try {
			outStream.write(header, 0, header.length);
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_CONNECTION_FAIL;
				return false;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return false;
			}
			inStream.readByte();
			inStream.readByte();
			int noncelen = inStream.readInt();
			
			// Only the upper bound is checked here. A negative length makes new byte[] throw
			// NegativeArraySizeException, and the catch of Exception below turns that into
			// ERR_CONNECTION_FAIL.
			if(noncelen > 48){
				lastErrorCode = ERR_NETWORK;
				System.out.println("nonceLength = " +noncelen);
				return false;
			}
			
			byte[] nonce = new byte[noncelen];
			inStream.readFully(nonce);
			String nonceStr = new String(nonce);
			sendEventAuthCode(nonceStr);
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_CONNECTION_FAIL;
				return false;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return false;
			}
			
			if (resHeader.transmitType == TRANSMIT_RES) {
				majorVersion = inStream.readByte();
				minorVersion = inStream.readByte();
				patchVersion = inStream.readShort();
				timeout = inStream.readInt();
				inStream.readByte();
				inStream.readShort();
				
				if (resHeader.bodySize > 11) {
					
					inStream.readShort();
					inStream.readByte();
				
					if (resHeader.bodySize > 14) {
						addFunction  = inStream.readInt();
						
						if (resHeader.bodySize > 18){
							int remain = resHeader.bodySize - 18;  
			
							byte dummy[] = new byte[remain];
							inStream.read(dummy, 0, remain);
						}
					}
				}
			}
			
			// openSite sets lastErrorCode itself when it fails, so this branch returns false
			// without overwriting that code.
			if(win_dvr == 2){
				if (!openSite(serial)){
					System.out.println("openSite = " + serial );
					return false;
				}
			}
					
		} catch (Exception e) {
			// The catch is for Exception rather than IOException, so runtime errors such as
			// openSite's array copy or the nonce allocation also end here as ERR_CONNECTION_FAIL.
			lastErrorCode = ERR_CONNECTION_FAIL;
			return false;
		}
		
		if (isTerminate){
			isTerminate = false;
			start();
		}
		
		lastErrorCode = ERR_NONE;
		
		return true;
	}
	
	
	/**
	 * Sends the serial in a 24-byte body of an event-category OPENSITE request and succeeds when
	 * the reply header carries no error code. Any reply body is left for the next flushInStream.
	 */
	public boolean openSite(String serial)
	{	
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
			
		byte[] header = new byte[WESP10_HEADER_SIZE];
		encodeEventHeader(header, TRANSMIT_REQ, WESP10_OPENSITE, 24);
		// The array starts zero-filled, so a serial shorter than 24 characters is NUL-padded.
		// System.arraycopy copies serial.length() bytes from the encoded string, so a longer
		// serial throws IndexOutOfBoundsException, which is not an IOException and leaves this
		// method.
		byte[] serial_buf = new byte[24];
		System.arraycopy(serial.getBytes(), 0, serial_buf, 0, serial.length());
		try {
			outStream.write(header, 0, header.length);
			outStream.write(serial_buf);
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_CONNECTION_FAIL;
				return false;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return false;
			}
					
		} catch (IOException e) {
			lastErrorCode = ERR_CONNECTION_FAIL;
			return false;
		}
		
		// As in login, this starts the keep-alive thread only if no earlier call has started it.
		if (isTerminate){
			isTerminate = false;
			start();
		}
		
		lastErrorCode = ERR_NONE;
		
		return true;
	}
	
	
	/**
	 * Points the session at a new host and logs in again on a fresh socket, keeping port,
	 * credentials and the keep-alive thread.
	 */
	public boolean reconnect(String _host)
	{	
		// login() reads host, so it has to be set before the call.
		host = _host;
		try { isConnected = false; socket.close(); } catch (Exception e) {} // keeps the keep-alive thread: login() cannot start it twice
		if (!login()) return false;
		
		return true;
	}
	
	
	/**
	 * Builds the login answer authCode = Base64(digest(nonce + ":" + Base64(digest(password)))).
	 * Each digest comes from MD5.toDigest and the encoding from Apache Commons Codec. Returns -1
	 * when not connected or when a write fails, and 0 otherwise.
	 */
	private int sendAuthCode(String nonce)
	{
		if (!isConnected) return -1;
		
		byte[] header = new byte[WESP10_HEADER_SIZE];
		
		byte[] digest = (new MD5()).toDigest(password.getBytes());
		// encodeBase64 returns ASCII bytes, so the String built from them is the Base64 text
		// itself.
		String digestPasswd = new String(Base64.encodeBase64(digest));
		
		StringBuffer strBuffer = new StringBuffer();
		strBuffer.append(nonce);
		strBuffer.append(":");
		strBuffer.append(digestPasswd);
		
		digest = (new MD5()).toDigest(strBuffer.toString().getBytes());
		String authCode = new String(Base64.encodeBase64(digest));
		
		byte[] byteID = username.getBytes();
		byte[] byteAuthCode = authCode.getBytes();
		
		// Two 4-byte length prefixes plus the two byte strings. With a 4-byte user name and a
		// 16-byte digest, whose Base64 text is 24 characters, bodySize is 4 + 24 + 8 = 36.
		int bodySize = byteID.length + byteAuthCode.length + 8;
		// Sent as TRANSMIT_CLI, unlike the opening TRANSMIT_REQ login header.
		encodeHeader(header, TRANSMIT_CLI, WESP10_LOGIN, bodySize);
		
		try {	
			outStream.write(header, 0, header.length);
			
			// Each string goes out as a big-endian int length followed by its bytes, with no
			// terminator.
			outStream.writeInt(byteID.length);
			outStream.write(byteID, 0, byteID.length);
			
			outStream.writeInt(byteAuthCode.length);
			outStream.write(byteAuthCode, 0, byteAuthCode.length);
			outStream.flush();
		} catch (IOException e) {
			return -1;
		}
		
		return 0;
	}
	
	
	/**
	 * Builds the same answer as sendAuthCode; only the header differs, because encodeEventHeader
	 * writes category 2 instead of 3.
	 */
	private int sendEventAuthCode(String nonce)
	{
		if (!isConnected) return -1;
		
		byte[] header = new byte[WESP10_HEADER_SIZE];
		
		byte[] digest = (new MD5()).toDigest(password.getBytes());
		String digestPasswd = new String(Base64.encodeBase64(digest));
		
		StringBuffer strBuffer = new StringBuffer();
		strBuffer.append(nonce);
		strBuffer.append(":");
		strBuffer.append(digestPasswd);
		
		digest = (new MD5()).toDigest(strBuffer.toString().getBytes());
		String authCode = new String(Base64.encodeBase64(digest));
		
		byte[] byteID = username.getBytes();
		byte[] byteAuthCode = authCode.getBytes();
		
		int bodySize = byteID.length + byteAuthCode.length + 8;
		encodeEventHeader(header, TRANSMIT_CLI, WESP10_LOGIN, bodySize);
		
		try {	
			outStream.write(header, 0, header.length);
			
			outStream.writeInt(byteID.length);
			outStream.write(byteID, 0, byteID.length);
			
			outStream.writeInt(byteAuthCode.length);
			outStream.write(byteAuthCode, 0, byteAuthCode.length);
			outStream.flush();
		} catch (IOException e) {
			return -1;
		}
		
		return 0;
	}
	/**
	 * Returns the index of the first zero byte among the first length bytes, or length when there
	 * is none, so NUL-padded fixed fields become Java strings without padding. For
	 * 'c','a','m',0,... and length 24 it returns 3, and a field filled to all 24 bytes returns 24.
	 * Bytes past length are never read, which lets callers reuse a larger scratch buffer.
	 */
	private int getStringLength(byte[] _byte, int length)
	{
		for (int i = 0; i < length; i++)
		{
			if (_byte[i] == 0) return i;
		}
		return length;
	}
	
	/**
	 * A negative value means no reboot reply has been read and is reported as 0; otherwise this is
	 * the short from the last reboot reply.
	 */
	public int getRemainBootingTime()
	{
		if (bootRemain < 0) return 0;
		return bootRemain;
	}
	
	/**
	 * Sends an empty REBOOT request. On success the first short of the reply body becomes
	 * bootRemain, which getRemainBootingTime returns.
	 */
	public synchronized boolean reboot()
	{
		// Discards bytes already waiting in the input, such as an unsolicited message or an unread
		// tail of an earlier reply, so the header read below starts on this request's reply. Only
		// bytes available at this moment are dropped.
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			encodeHeader(header, TRANSMIT_REQ, WESP10_REBOOT, 0);
			outStream.write(header, 0, header.length);
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return false;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return false;
			}
			
			bootRemain = inStream.readShort();
			
		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			return false;
		}
		
		return true;
	}
	
	/**
	 * Sends an empty FACTORY request and checks only the reply header; any body the device sends
	 * is left for the next flushInStream.
	 */
	public synchronized boolean setToFactoryDefault()
	{
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			encodeHeader(header, TRANSMIT_REQ, WESP10_FACTORY, 0);
			outStream.write(header, 0, header.length);
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return false;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return false;
			}
			
		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			return false;
		}
		
		return true;
	}
	
	/**
	 * One event record: category byte, 4-byte code and its payloads. Like every inner class here
	 * it is non-static, so code outside this class creates it as connection.new EventInfo().
	 */
	public class EventInfo{
		public byte category;
		/**
		 * A 4-byte signed int widened to long, so a code with the top bit set comes out negative.
		 */
		public long code;
		public byte payloadCount;
		
		/**
		 * Filled in wire order by the parsers. It is package-private, so only code in this package
		 * reads it directly.
		 */
		List<PayloadInfo> payloadInfo = new ArrayList<PayloadInfo>();
	}
	
/**
 * One typed payload. payload stays null when payloadLength is zero or negative.
 */
public class PayloadInfo{
		
		public byte payloadType;
		public short payloadLength;
		public byte[] payload;
}
	
	/**
	 * Device clock at the head of event status bodies: 4-byte seconds, 2-byte milliseconds, a DST
	 * byte and a 2-byte time zone, 9 bytes in all.
	 */
	public class CameraTimeInfo
	{
		public long secTime;
		public short msecTime;
		public byte dst;
		public short timeZone;
	}
	
	public class StatusInfo{
		public CameraTimeInfo cameraInfo;
		public long eventCount;
		List<EventInfo> eventInfo = new ArrayList<EventInfo>();
	}
	
	/**
	 * Holds the latest result of getEventCurrentStatus or getEventInfo. Each call replaces it with
	 * a new object, and the object handed to the caller is the same one stored here.
	 */
	StatusInfo statusInfo = null;
	/**
	 * Sends an empty event-category request and parses the clock block, a 4-byte event count and
	 * that many events. Each event has a category byte, a 4-byte code and a payload count byte,
	 * then per payload a type byte, a 2-byte length and that many bytes. So an event with one
	 * 3-byte payload takes 1+4+1 + 1+2+3 = 12 bytes.
	 */
	public synchronized  StatusInfo getEventCurrentStatus()
	{
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			encodeEventHeader(header, TRANSMIT_REQ, WESP10_EVENT_CURRENT_STATUS, 0);
			outStream.write(header, 0, header.length);
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return null;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return null;
			}
			Log.v(TAG, "resHeader.bodySize = " + resHeader.bodySize);
			statusInfo = new StatusInfo();
			statusInfo.cameraInfo = new CameraTimeInfo();
			
			statusInfo.cameraInfo.secTime = inStream.readInt();
			statusInfo.cameraInfo.msecTime =  inStream.readShort();
			 statusInfo.cameraInfo.dst =  inStream.readByte();
			 statusInfo.cameraInfo.timeZone = inStream.readShort();
			 statusInfo.eventCount = inStream.readInt();
			 Log.v(TAG, "statusInfo.eventCount = " + statusInfo.eventCount);
			 // The count is a signed int; zero or a negative count leaves the event list empty.
			 int nEventCount = (int)statusInfo.eventCount;
			 
			 for(int i= 0; i<nEventCount; ++i)
			 {
				 EventInfo info = new EventInfo();
				 info.category = inStream.readByte();
					info.code = inStream.readInt();
					info.payloadCount = inStream.readByte();
					
					// payloadCount is a signed byte, so raw values from 0x80 upward are negative
					// and, like zero, add no payload records.
					if(info.payloadCount > 0)
					{
						for(int j=0; j<info.payloadCount;++j)
						{
							PayloadInfo payloadinfo = new PayloadInfo();
							payloadinfo.payloadType = inStream.readByte();
							payloadinfo.payloadLength = inStream.readShort();
							if(payloadinfo.payloadLength > 0)
							{
								payloadinfo.payload = new byte[payloadinfo.payloadLength];
								inStream.read(payloadinfo.payload, 0, payloadinfo.payloadLength);
							}
							
							info.payloadInfo.add(payloadinfo);
						}
					}
					
					statusInfo.eventInfo.add(info);
			 }
			
		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			return null;
		}
		
		return statusInfo;
	}
	
	/**
	 * Sends nothing and reads the next message already on the stream, which serves messages the
	 * device sends on its own. It does not flush first, because flushing would drop the message
	 * being waited for. It blocks until a header arrives or the 180000 ms read timeout expires.
	 */
	public StatusInfo getEventInfo(){
		
		JWESP10Header resHeader = new JWESP10Header();
		try {
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return null;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return null;
			}
			
			// A message with any other command id returns null without reading its body and
			// without setting lastErrorCode; those body bytes stay in the stream ahead of the next
			// header.
			if(resHeader.commandId != WESP10_EVENT_INFO_GET){
			return null;	
			}
			
			
			 statusInfo = new StatusInfo();
			  statusInfo.cameraInfo = new CameraTimeInfo();
			
			 statusInfo.cameraInfo.secTime = inStream.readInt();
			 statusInfo.cameraInfo.msecTime =  inStream.readShort();
			 statusInfo.cameraInfo.dst =  inStream.readByte();
			 statusInfo.cameraInfo.timeZone = inStream.readShort();
			 statusInfo.eventCount = inStream.readInt();
			 int nEventCount = (int)statusInfo.eventCount;
			 
			 for(int i= 0; i<nEventCount; ++i)
			 {
				 EventInfo info = new EventInfo();
				 info.category = inStream.readByte();
					info.code = inStream.readInt();
					info.payloadCount = inStream.readByte();
					
					if(info.payloadCount > 0)
					{
						for(int j=0; j<info.payloadCount;++j)
						{
							PayloadInfo payloadinfo = new PayloadInfo();
							payloadinfo.payloadType = inStream.readByte();
							payloadinfo.payloadLength = inStream.readShort();
							if(payloadinfo.payloadLength > 0)
							{
								payloadinfo.payload = new byte[payloadinfo.payloadLength];
								inStream.read(payloadinfo.payload, 0, payloadinfo.payloadLength);
							}
							
							info.payloadInfo.add(payloadinfo);
						}
					}
					
					 statusInfo.eventInfo.add(info);
			 }
			
		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			return null;
		}
		
		return statusInfo;
	}
	
	/**
	 * Reply of getEventSystemInfo: five fixed-width text fields, two count bytes and six groups of
	 * count, reserved short and enable mask.
	 */
	public class EventSystemInfo
	{
		public String modelName;
		public String hwVersion;	
		public String swVersion; 
		public String serialNumber;
		public String mac; 
		
		public byte hddCount;
		public byte serialCount;	
		
		public short channelCount;
		public short channelReserved;
		public long channelEnable;
		
		public short sensorCount;
		public short sensorReserved;
		public long sensorEnable;
		
		public short relayCount;
		public short relayReserved;
		public long relayEnable;
		
		public short audioInCount;
		public short audioInReserved;
		public long audioInEnable;
		
		public short audioOutCount;
		public short audioOutReserved;
		public long audioOutEnable;
		
		public short textCount;
		public short textReserved;
		public long textEnable;
		
	}
	EventSystemInfo eventsysinfo = null;

	/**
	 * Event-category request with a 2-byte body: the relay number, then the action byte, both
	 * passed through unchanged. Success means a reply with no error code.
	 */
	public synchronized boolean setEventRelayOutput(byte relayNum, byte action)
	{
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			encodeEventHeader(header, TRANSMIT_REQ, WESP10_EVENT_RELAY_OUTPUT, 2);
			outStream.write(header, 0, header.length);
			outStream.writeByte(relayNum);
			outStream.writeByte(action);
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return false;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				System.out.println("WESP ERROR " + lastErrorCode);
				return false;
			}
			
		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			return false;
		}
		
		return true;
	}

	/**
	 * Sends an empty event-category request and parses the fixed 148-byte system block into a new
	 * EventSystemInfo, which is also kept in eventsysinfo.
	 */
	public synchronized EventSystemInfo getEventSystemInfo()
	{
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			byte[] tmp = null;
			encodeEventHeader(header, TRANSMIT_REQ, WESP10_EVENT_SYSTEM_INFO, 0);
			outStream.write(header, 0, header.length);
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return null;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return null;
			}
			
			// The layout parsed below is 24+16+16+24+18 = 98 bytes of text, 2 count bytes and six
			// groups of 2+2+4 = 8 bytes, so 98 + 2 + 48 = 148. A shorter body is refused with
			// ERR_INVALID_PKT before any body byte is read.
			if (resHeader.bodySize < 148)
			{
				lastErrorCode = ERR_INVALID_PKT;
				return null;
			}
			
			eventsysinfo = new EventSystemInfo();
			
			tmp = new byte[24];
			inStream.read(tmp, 0, 24);
			eventsysinfo.modelName = new String(tmp, 0, getStringLength(tmp, 24));
			
			tmp = new byte[16];
			inStream.read(tmp, 0, 16);
			eventsysinfo.hwVersion = new String(tmp, 0, getStringLength(tmp, 16));
			
			tmp = new byte[16];
			inStream.read(tmp, 0, 16);
			eventsysinfo.swVersion = new String(tmp, 0, getStringLength(tmp, 16));
			
			tmp = new byte[24];
			inStream.read(tmp, 0, 24);
			eventsysinfo.serialNumber = new String(tmp, 0, getStringLength(tmp, 24));
			
			tmp = new byte[18];
			inStream.read(tmp, 0, 18);
			// 18 bytes for the MAC text; a field filled with no terminator still yields at most 18
			// characters.
			eventsysinfo.mac = new String(tmp, 0, getStringLength(tmp, 18));
		
			eventsysinfo.hddCount = inStream.readByte();
			eventsysinfo.serialCount = inStream.readByte();
			
			eventsysinfo.channelCount = inStream.readShort();
			eventsysinfo.channelReserved = inStream.readShort();
			// Enable masks are read as signed ints and widened to long, so a mask with bit 31 set
			// becomes a negative long.
			eventsysinfo.channelEnable = inStream.readInt();
			
			
			eventsysinfo.sensorCount = inStream.readShort();
			eventsysinfo.sensorReserved = inStream.readShort();
			eventsysinfo.sensorEnable = inStream.readInt(); 
			
			eventsysinfo.relayCount = inStream.readShort();
			eventsysinfo.relayReserved = inStream.readShort();
			eventsysinfo.relayEnable = inStream.readInt();
			
			eventsysinfo.audioInCount = inStream.readShort();
			eventsysinfo.audioInReserved = inStream.readShort();
			eventsysinfo.audioInEnable = inStream.readInt();
			
			eventsysinfo.audioOutCount = inStream.readShort();
			eventsysinfo.audioOutReserved = inStream.readShort();
			eventsysinfo.audioOutEnable = inStream.readInt();
			
			eventsysinfo.textCount = inStream.readShort();
			eventsysinfo.textReserved = inStream.readShort();
			eventsysinfo.textEnable = inStream.readInt();
		
			
		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			return null;
		} 
		
		return eventsysinfo;
	}
	
	/**
	 * Reply of getSystemInfo. ip keeps the raw 4-byte big-endian value and mac the six raw bytes;
	 * the widths of the text fields appear beside them.
	 */
	public class SystemInfo
	{
		public long magicNumber;
		
		public String modelName;
		public String userDefinedName;
		
		public String hwVersion;	//[16];
		public String swVersion;	//[16];
		public String serial;		//[24];
		public int	ip;
		
		public String description;	//[48];
		public String location;		//[48];
		//extension info
		public byte[] mac; 	
	}
	SystemInfo sysinfo = null;
	
	/**
	 * Parses the reply in this order: 8-byte magic, model 24, user-defined name 24, hardware 16,
	 * software 16, serial 24, 4-byte ip, description 48, location 48 and 6 MAC bytes, 218 bytes in
	 * all.
	 */
	public synchronized SystemInfo getSystemInfo()
	{
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			byte[] tmp = null;
			encodeHeader(header, TRANSMIT_REQ, WESP10_SYSINFO_GET, 0);
			outStream.write(header, 0, header.length);
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return null;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return null;
			}
			
			sysinfo = new SystemInfo();
			
			sysinfo.magicNumber = inStream.readLong();
		
			tmp = new byte[24];
			inStream.read(tmp, 0, 24);
			sysinfo.modelName = new String(tmp, 0, getStringLength(tmp, 24));
			// Also copies the model into the outer modelName field, so the value outlives the
			// returned object.
			modelName = new String(tmp, 0, getStringLength(tmp, 24));
			
			tmp = new byte[24];
			inStream.read(tmp, 0, 24);
			sysinfo.userDefinedName = new String(tmp, 0, getStringLength(tmp, 24));
			
			tmp = new byte[16];
			inStream.read(tmp, 0, 16);
			sysinfo.hwVersion = new String(tmp, 0, getStringLength(tmp, 16));
			
			tmp = new byte[16];
			inStream.read(tmp, 0, 16);
			sysinfo.swVersion = new String(tmp, 0, getStringLength(tmp, 16));
			
			tmp = new byte[24];
			inStream.read(tmp, 0, 24);
			sysinfo.serial = new String(tmp, 0, getStringLength(tmp, 24));
			
			sysinfo.ip = inStream.readInt();
			
			tmp = new byte[48];
			inStream.read(tmp, 0, 48);
			sysinfo.description = new String(tmp, 0, getStringLength(tmp, 48));
			
			tmp = new byte[48];
			inStream.read(tmp, 0, 48);
			sysinfo.location = new String(tmp, 0, getStringLength(tmp, 48));
			
			sysinfo.mac = new byte[6];
			inStream.read(sysinfo.mac, 0, 6);
			
		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			return null;
		}
		
		return sysinfo;
	}
	
	/**
	 * Sends only the three writable text fields: description at body offset 0, location at 48 and
	 * user-defined name at 96, each zero-padded, 120 bytes in all. The other SystemInfo fields are
	 * not sent.
	 */
	public synchronized boolean setSystemInfo(SystemInfo info)
	{
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		
		try
		{
			//encode Info
			byte[] msg = new byte[WESP10_HEADER_SIZE+120];
			byte[] src;
			// encodeHeader fills the first 12 bytes of msg, so header and body go out in one
			// write. Body bytes left untouched stay zero, which pads each text field.
			encodeHeader(msg, TRANSMIT_REQ, WESP10_SYSINFO_SET, 120);
			
			src = info.description.getBytes();
			// Math.min cuts each string to its field width, so a 60-byte description sends its
			// first 48 bytes. A value that exactly fills its field has no terminating zero.
			System.arraycopy(src, 0, msg, WESP10_HEADER_SIZE, Math.min(src.length, 48));
			
			src = info.location.getBytes();
			System.arraycopy(src, 0, msg, WESP10_HEADER_SIZE+48, Math.min(src.length, 48));
			
			src = info.userDefinedName.getBytes();
			System.arraycopy(src, 0, msg, WESP10_HEADER_SIZE+96, Math.min(src.length, 24));
			
			outStream.write(msg, 0, msg.length);
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return false;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				
				return false;
			}
			
		} catch(IOException e)
		{
			lastErrorCode = ERR_NETWORK;
			return false;
		}
		
		return true;
	}
	
	/**
	 * One daylight-saving entry as read by getDstParm: a 64-byte name, 13 single bytes from smon
	 * to gmt, and a 2-byte shift, 79 bytes per entry.
	 */
	public class DstParm
	{
		public String dstName;
		public byte smon;
		public byte smday;
		public byte sweek;
		public byte swday;
		public byte shour;
		public byte smin;
		public byte emon;
		public byte esmday;
		public byte eweek;
		public byte eday;
		public byte ehour;
		public byte emin;
		public byte gmt;
		public short shift;
	}
	
	/**
	 * dstParm has one entry per rule counted in the reply; dstTable always holds 80 raw bytes.
	 */
	public class DstInfo
	{
		public DstParm[] dstParm;
		public int tzCount;
		public byte[] dstTable; 
	}
	
	/**
	 * time is in milliseconds on the Java side and whole seconds on the wire. getTimeInfo
	 * multiplies by 1000 and setTimeInfo divides by 1000, which drops any sub-second part.
	 */
	public class TimeInfo
	{
		public long time;
		public short timeIndex;
		public short timeZone;
		
		public boolean isDstEnable;
		public boolean isDstNow;
		
		public DstInfo dstInfo;
		
		public byte byNTPMode;
		public byte byNTPIPUse;
		public int nNTPLocalIP;
		public int nNTPInterval;
	}
	
	TimeInfo timeinfo = null;
	
	/**
	 * Parses a rule count, that many 79-byte DstParm entries, a 4-byte tzCount and an 80-byte
	 * table. getTimeInfo also calls it, and its flush then discards any unread tail of the time
	 * reply before this request's reply is read.
	 */
	public synchronized DstInfo getDstParm()
	{
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		
		DstInfo dstInfo = new DstInfo();
		
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			encodeHeader(header, TRANSMIT_REQ, WESP10_DSTPARM_GET, 0);
			outStream.write(header, 0, header.length);
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return null;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return null;
			}
			
			// The rule count comes straight from the reply and sizes the array; zero gives an
			// empty array, and parsing moves straight on to tzCount.
			dstInfo.dstParm = new DstParm[inStream.readInt()];
			
			for (int i = 0; i < dstInfo.dstParm.length; i++)
			{
				byte[] bytes = new byte[64];
				int remain = bytes.length;
				// read the whole 64-byte name, possibly over several reads
				while (remain != 0) 
				{
					// The offset is bytes.length - remain, so after a first read of 40 bytes the
					// next read fills from index 40 with up to 24 more.
					int nRead = inStream.read(bytes, bytes.length - remain, remain);
					// A return of -1 means end of stream. The loop stops there, and the unfilled
					// bytes stay zero.
					if (nRead <= 0) break;
					remain -= nRead;
				}
				dstInfo.dstParm[i] = new DstParm();
				dstInfo.dstParm[i].dstName = new String(bytes, 0, getStringLength(bytes, 64));
				
				dstInfo.dstParm[i].smon = inStream.readByte();
				dstInfo.dstParm[i].smday = inStream.readByte();
				dstInfo.dstParm[i].sweek = inStream.readByte();
				dstInfo.dstParm[i].swday= inStream.readByte();
				dstInfo.dstParm[i].shour = inStream.readByte();
				dstInfo.dstParm[i].smin = inStream.readByte();
				dstInfo.dstParm[i].emon = inStream.readByte();
				dstInfo.dstParm[i].esmday = inStream.readByte();
				dstInfo.dstParm[i].eweek = inStream.readByte();
				dstInfo.dstParm[i].eday = inStream.readByte();
				dstInfo.dstParm[i].ehour = inStream.readByte();
				dstInfo.dstParm[i].emin = inStream.readByte();
				dstInfo.dstParm[i].gmt = inStream.readByte();
				dstInfo.dstParm[i].shift = inStream.readShort();
			}
			dstInfo.tzCount = inStream.readInt();
			dstInfo.dstTable = new byte[80];

			for (int i = 0; i < 80; i++)
			{
				dstInfo.dstTable[i] = inStream.readByte();
			}
			
		} catch(IOException e)
		{
			lastErrorCode = ERR_NETWORK;
			return null;
		}
		
		return dstInfo;
	}
	
	/**
	 * Reads the 20-byte time block, then makes a second request through getDstParm and attaches
	 * its result. A failed rule request makes the whole call return null with getDstParm's error
	 * code.
	 */
	public synchronized TimeInfo getTimeInfo()
	{
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			encodeHeader(header, TRANSMIT_REQ, WESP10_TIME_GET, 0);
			outStream.write(header, 0, header.length);
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return null;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return null;
			}
			
			timeinfo = new TimeInfo();
			
			// The cast to long comes before the multiply, because seconds such as 1700000000 times
			// 1000 would overflow an int.
			timeinfo.time = (long)inStream.readInt() * 1000;
			timeinfo.timeIndex = inStream.readShort();
			timeinfo.timeZone = inStream.readShort();
			timeinfo.isDstEnable = (inStream.readByte() != 0);
			timeinfo.isDstNow = (inStream.readByte() != 0);
			
			timeinfo.byNTPMode = inStream.readByte();
			timeinfo.byNTPIPUse = inStream.readByte();
			timeinfo.nNTPLocalIP = inStream.readInt();
			timeinfo.nNTPInterval = inStream.readInt();
			
			timeinfo.dstInfo = new DstInfo();
			// A nested synchronized call on the same object. Java monitors are reentrant, so the
			// thread that already holds the lock goes straight in.
			timeinfo.dstInfo = getDstParm();
			
			if (timeinfo.dstInfo == null) return null;
			
		} catch(IOException e)
		{
			lastErrorCode = ERR_NETWORK;
			return null;
		}
		
		return timeinfo;
	}
	
	/**
	 * The body is 4 + 8 + 8 = 20 bytes: 4 for seconds, 8 for the two shorts and four flag and mode
	 * bytes, and 8 for the two NTP ints.
	 */
	public synchronized boolean setTimeInfo(TimeInfo info)
	{
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			encodeHeader(header, TRANSMIT_REQ, WESP10_TIME_SET, 4+8+8);
			outStream.write(header, 0, header.length);
			
			// Converts milliseconds back to seconds, so 1700000000123 ms becomes 1700000000; the
			// cast keeps only the low 32 bits.
			outStream.writeInt((int)(info.time/1000));
			outStream.writeShort(info.timeIndex);
			outStream.writeShort(info.timeZone);
			outStream.writeByte((info.isDstEnable == true ? 1 : 0) );
			
			// The byte after the DST-enable flag is always sent as 0, so isDstNow is not
			// transmitted.
			outStream.writeByte(0);
			
			outStream.writeByte(info.byNTPMode);
			outStream.writeByte(info.byNTPIPUse);
			outStream.writeInt(info.nNTPLocalIP);
			outStream.writeInt(info.nNTPInterval);
			
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return false;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return false;
			}
			
		} catch(IOException e)
		{
			lastErrorCode = ERR_NETWORK;
			return false;
		}
		
		return true;
	}
	
	public static final int INTERFACE_ETHERNET = 0;
	public static final int INTERFACE_XDSL = 1;
	public static final int INTERFACE_PSTN = 2;
	
	/**
	 * Mirror of the 684-byte block that getNetworkInfo reads and setNetworkInfo writes. Addresses
	 * are raw 4-byte big-endian ints, and PSTNScriptItem and PSTNScriptParm have ten entries each
	 * on the wire.
	 */
	public class NetworkInfo
	{
		public byte interfaceType;
		public boolean isDHCPEnable;
		public int ip;
		public int netmask;
		public int broadcast;
		public int gateway;
		public int dns1;
		public int dns2;
		public int dns3;
		public String domainName;
		public short wrsRegistrationInterval;
		public boolean isWrsPublic;
		public byte wrsStatus;
		public String wrsGroupName;
		public String wrsServer;
		public String wrsToken;
		public String networkId;
		public String networkPassword;
		public String xDSLAssignedIP;
		public byte xDSLStatus;
		public String PSTNPhoneNumber;
		public int PSTNTimeout;
		public byte PSTNISP;
		public byte PSTNScriptUse;
		public byte[] PSTNScriptItem;
		public String[] PSTNScriptParm;
	}
	
	NetworkInfo netinfo = null;
	/**
	 * Parses the 684-byte layout. It starts with 4 bytes of type, DHCP flag and reserve and seven
	 * 4-byte addresses, then text fields of 24, 24, 64, 16, 24, 16 and 24 bytes with flag bytes
	 * between them. The PSTN block, ten script items and ten 40-byte script parameters close it.
	 */
	public synchronized NetworkInfo getNetworkInfo()
	{
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			// One 64-byte scratch buffer serves every text field. getStringLength is always
			// bounded by the current field width, so leftover bytes from a longer earlier field
			// are never picked up.
			byte[] tmpBytes = new byte[64];
			encodeHeader(header, TRANSMIT_REQ, WESP10_NETINFO_GET, 0);
			outStream.write(header, 0, header.length);
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return null;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return null;
			}
			
			netinfo = new NetworkInfo();
			
			netinfo.interfaceType = inStream.readByte();
			netinfo.isDHCPEnable = (inStream.readByte() != 0);
			inStream.read(tmpBytes, 0, 2); // reserved
			
			netinfo.ip = inStream.readInt();			
			netinfo.netmask = inStream.readInt();
			netinfo.broadcast = inStream.readInt();
			netinfo.gateway = inStream.readInt();
			netinfo.dns1 = inStream.readInt();
			netinfo.dns2 = inStream.readInt();
			netinfo.dns3 = inStream.readInt();
			
			inStream.read(tmpBytes, 0, 24);
			netinfo.domainName =  new String(tmpBytes, 0, getStringLength(tmpBytes, 24));
			
			netinfo.wrsRegistrationInterval =  inStream.readShort();
			netinfo.isWrsPublic = (inStream.readByte() != 0);
			netinfo.wrsStatus =  inStream.readByte();
			
			inStream.read(tmpBytes, 0, 24);
			netinfo.wrsGroupName =  new String(tmpBytes, 0, getStringLength(tmpBytes, 24));
			
			inStream.read(tmpBytes, 0, 64);
			netinfo.wrsServer = new String(tmpBytes, 0, getStringLength(tmpBytes, 64));
			
			inStream.read(tmpBytes, 0, 16);
			netinfo.wrsToken =  new String(tmpBytes, 0, getStringLength(tmpBytes, 16));
			
			inStream.read(tmpBytes, 0, 24);
			netinfo.networkId = new String(tmpBytes, 0, getStringLength(tmpBytes, 24));
			
			inStream.read(tmpBytes, 0, 16);
			netinfo.networkPassword = new String(tmpBytes, 0, getStringLength(tmpBytes, 16));
			
			inStream.read(tmpBytes, 0, 24);
			netinfo.xDSLAssignedIP = new String(tmpBytes, 0, getStringLength(tmpBytes, 24));
			
			netinfo.xDSLStatus = inStream.readByte();
			// Three reserved bytes; after them the phone number field starts at body offset 232.
			inStream.readByte(); 
			inStream.readByte();
			inStream.readByte();
			
			inStream.read(tmpBytes, 0, 32);
			netinfo.PSTNPhoneNumber = new String(tmpBytes, 0, getStringLength(tmpBytes, 32));
			
			netinfo.PSTNTimeout = inStream.readInt();
			
			netinfo.PSTNISP = inStream.readByte();
			netinfo.PSTNScriptUse = inStream.readByte();
			
			inStream.read(tmpBytes, 0, 2); // resv
			netinfo.PSTNScriptItem = new byte[10];
			for (int i = 0; i < 10; i++)
				netinfo.PSTNScriptItem[i] = inStream.readByte();
			
			// Two more reserved bytes; after them the ten 40-byte parameters fill the last 400
			// bytes of the 684-byte body.
			inStream.read(tmpBytes, 0, 2);
			netinfo.PSTNScriptParm = new String[10];
			for (int i = 0; i < 10; i++)
			{
				inStream.read(tmpBytes, 0, 40);
				netinfo.PSTNScriptParm[i] = new String(tmpBytes, 0, getStringLength(tmpBytes, 40));
			}
			
		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			return null;
		}
		
		return netinfo;
	}
	
	/**
	 * Writes the same 684-byte layout that getNetworkInfo reads, field by field, so the declared
	 * body size has to change with any field added or removed here.
	 */
	public synchronized boolean setNetworkInfo(NetworkInfo info)
	{
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			byte[] tmpBytes = null;
			
			encodeHeader(header, TRANSMIT_REQ, WESP10_NETINFO_SET, 684);
			outStream.write(header, 0, header.length);
			
			outStream.writeByte(info.interfaceType);
			outStream.writeByte((info.isDHCPEnable == true ? 1 : 0));
			outStream.writeShort(0); // resv
			outStream.writeInt(info.ip);			
			outStream.writeInt(info.netmask);
			outStream.writeInt(info.broadcast);
			outStream.writeInt(info.gateway);
			outStream.writeInt(info.dns1);
			outStream.writeInt(info.dns2);
			outStream.writeInt(info.dns3);
			
			byte[] src = null;
			
			tmpBytes = new byte[24];
			src = info.domainName.getBytes();
			// Each text field is copied into a zero-filled buffer of its wire width.
			// System.arraycopy throws IndexOutOfBoundsException if the encoded string is longer
			// than the field, and a null string throws NullPointerException; neither is caught
			// here.
			System.arraycopy(src, 0, tmpBytes, 0, src.length);
			outStream.write(tmpBytes, 0, tmpBytes.length);
			
			outStream.writeShort(info.wrsRegistrationInterval);
			outStream.writeByte((info.isWrsPublic == true ? 1 : 0));
			outStream.writeByte(info.wrsStatus);
			
			tmpBytes = new byte[24];
			src = info.wrsGroupName.getBytes();
			System.arraycopy(src, 0, tmpBytes, 0, src.length);
			outStream.write(tmpBytes, 0, tmpBytes.length);
			
			tmpBytes = new byte[64];
			src = info.wrsServer.getBytes();
			System.arraycopy(src, 0, tmpBytes, 0, src.length);
			outStream.write(tmpBytes, 0, tmpBytes.length);
			
			tmpBytes = new byte[16];
			src = info.wrsToken.getBytes();
			System.arraycopy(src, 0, tmpBytes, 0, src.length);
			outStream.write(tmpBytes, 0, tmpBytes.length);
			
			tmpBytes = new byte[24];
			src = info.networkId.getBytes();
			System.arraycopy(src, 0, tmpBytes, 0, src.length);
			outStream.write(tmpBytes, 0, tmpBytes.length);
			
			tmpBytes = new byte[16];
			src = info.networkPassword.getBytes();
			System.arraycopy(src, 0, tmpBytes, 0, src.length);
			outStream.write(tmpBytes, 0, tmpBytes.length);
			
			
			tmpBytes = new byte[24];
			src = info.xDSLAssignedIP.getBytes();
			System.arraycopy(src, 0, tmpBytes, 0, src.length);
			outStream.write(tmpBytes, 0, tmpBytes.length);
			
			outStream.writeByte(info.xDSLStatus);
			outStream.writeByte(0); // resv
			outStream.writeByte(0); // resv
			outStream.writeByte(0); // resv
			
			tmpBytes = new byte[32];
			src = info.PSTNPhoneNumber.getBytes();
			System.arraycopy(src, 0, tmpBytes, 0, src.length);
			outStream.write(tmpBytes, 0, tmpBytes.length);
			
			outStream.writeInt(info.PSTNTimeout);
			outStream.writeByte(info.PSTNISP);
			outStream.writeByte(info.PSTNScriptUse);
			outStream.writeByte(0); // resv
			outStream.writeByte(0); // resv
			
			// Exactly ten script items and ten parameters are written, so both arrays need at
			// least ten entries and every parameter must be non-null.
			for (int i = 0; i < 10; i++)
				outStream.writeByte(info.PSTNScriptItem[i]);
			
			outStream.writeByte(0); // resv
			outStream.writeByte(0); // resv
			
			for (int i = 0; i < 10; i++)
			{
				tmpBytes = new byte[40];
				src = info.PSTNScriptParm[i].getBytes();
				System.arraycopy(src, 0, tmpBytes, 0, src.length);
				outStream.write(tmpBytes, 0, tmpBytes.length);
			}
			
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return false;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return false;
			}
			
		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			return false;
		}
		
		return true;
	}
	
	public class NetworkConfiguration
	{
		public short portSocketServer;
		public int keepAlive;
	}
	
	NetworkConfiguration netconf = null;
	/**
	 * Sends an empty request and reads an 8-byte body: a 2-byte port, 2 reserved bytes and a
	 * 4-byte keep-alive value.
	 */
	public synchronized NetworkConfiguration getNetworkConfiuration()
	{
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			encodeHeader(header, TRANSMIT_REQ, WESP10_NETCONF_GET, 0);
			outStream.write(header, 0, header.length);
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return null;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				return null;
			}
			
			netconf = new NetworkConfiguration();
			
			netconf.portSocketServer = inStream.readShort();
			inStream.readShort(); // resv
			netconf.keepAlive = inStream.readInt();
			
		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			return null;
		}
		
		return netconf;
	}
	
	/**
	 * Sends the same 8-byte block that getNetworkConfiuration reads, with the reserved short as
	 * zero.
	 */
	public synchronized boolean setNetworkConfiguration(NetworkConfiguration info)
	{
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			
			encodeHeader(header, TRANSMIT_REQ, WESP10_NETCONF_SET, 8);
			outStream.write(header, 0, header.length);
			
			outStream.writeShort(info.portSocketServer);
			outStream.writeShort(0); // resv
			outStream.writeInt(info.keepAlive);
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return false;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return false;
			}
			
		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			return false;
		}
		
		return true;
	}
	
	/**
	 * One address range; from and to are raw 4-byte values, and isEnable travels as a whole int,
	 * where nonzero means enabled.
	 */
	public class IPFilter
	{
		public boolean isEnable;
		public int from;
		public int to;
	}
	
	public class SecurityInfo
	{
		public String encryptKey;
		public boolean isEncryptEnable;
		public byte securityLevel;
		
		public boolean isFilterEnable;
		public boolean isAllowMode;
		public IPFilter[] filter;
	}
	SecurityInfo securityInfo = null;
	/**
	 * The body is 12 + 4 + 10 * 12 = 136 bytes: a 12-byte key, the encrypt flag, the level, one
	 * reserved byte and an attribute byte, then ten filters.
	 */
	public synchronized SecurityInfo getSecurityInfo()
	{
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			encodeHeader(header, TRANSMIT_REQ, WESP10_SECURITY_GET, 0);
			outStream.write(header, 0, header.length);
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return null;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return null;
			}
			
			securityInfo = new SecurityInfo();
			
			byte[] bytes = new byte[12];
			inStream.read(bytes, 0, 12);
			securityInfo.encryptKey = new String(bytes, 0, getStringLength(bytes, 12));
			
			securityInfo.isEncryptEnable = (inStream.readByte() != 0);
			securityInfo.securityLevel = inStream.readByte();
			inStream.readByte(); // resv
			
			// Bit 0x80 sets isFilterEnable and bit 0x01 sets isAllowMode. For 0x81 both are true;
			// for 0x80 only filtering is on.
			byte attribute = inStream.readByte();
			securityInfo.isFilterEnable = ((attribute & (byte)0x80) != 0);
			securityInfo.isAllowMode = ((attribute & (byte)0x01) != 0);
			
			// Always ten filters, because the count is fixed rather than sent.
			securityInfo.filter = new IPFilter[10];
			for (int i = 0; i < securityInfo.filter.length; i++)
			{
				securityInfo.filter[i] = new IPFilter();
				securityInfo.filter[i].isEnable = (inStream.readInt() != 0);
				securityInfo.filter[i].from = inStream.readInt();
				securityInfo.filter[i].to = inStream.readInt();
			}
			
		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			return null;
		}
		
		return securityInfo;
	}
	
	/**
	 * Mirrors getSecurityInfo. The declared 136-byte body holds only when filter has exactly ten
	 * entries, because the loop writes filter.length records of 12 bytes after the 16-byte head.
	 */
	public synchronized boolean setSecurityInfo(SecurityInfo info)
	{
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			encodeHeader(header, TRANSMIT_REQ, WESP10_SECURITY_SET, 136);
			outStream.write(header, 0, header.length);
			
			byte[] bytes = new byte[12];
			byte[] src = info.encryptKey.getBytes();
			
			// A key that encodes to more than 12 bytes makes arraycopy throw
			// IndexOutOfBoundsException, which is not an IOException.
			System.arraycopy(src, 0, bytes, 0, src.length);
			outStream.write(bytes, 0, bytes.length);
			
			outStream.writeByte((info.isEncryptEnable == true ? 1 : 0));
			outStream.writeByte(info.securityLevel);
			outStream.writeByte(0);
			
			byte attribute = 0;
			
			if (info.isFilterEnable) 	attribute |= (byte)0x80;
			if (info.isAllowMode) 		attribute |= (byte)0x01;
			
			outStream.writeByte(attribute);
			
			for (int i = 0; i < info.filter.length; i++)
			{
				outStream.writeInt((info.filter[i].isEnable == true ? 1 : 0));
				outStream.writeInt(info.filter[i].from);
				outStream.writeInt(info.filter[i].to);
			}
			
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return false;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return false;
			}
			
		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			return false;
		}
		
		return true;
	}
	
	public class UserInfo
	{
		public String username;
		public String password;
		public int userAttribute;
		public int userChAttribute;
	}
	
	UserInfo[] userInfo = null;
	/**
	 * Reads a count byte and three reserved bytes, then per user a 32-byte name, a 32-byte
	 * password and two 4-byte attribute words, 72 bytes each.
	 */
	public synchronized UserInfo[] getUserInfo()
	{
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			
			encodeHeader(header, TRANSMIT_REQ, WESP10_USER_GET, 0);
			outStream.write(header, 0, header.length);
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return null;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return null;
			}
			
			int totalUserCount = inStream.readByte();
			inStream.readByte();
			inStream.readByte();
			inStream.readByte();
			
			userInfo = new UserInfo[totalUserCount];
			
			// One 32-byte buffer is refilled for both strings of every user; each String is built
			// before the next read overwrites the buffer.
			byte[] tmpBytes = new byte[32];
			int strlen;
			for (int i = 0; i < totalUserCount; i++)
			{
				inStream.read(tmpBytes, 0, 32);
				strlen = getStringLength(tmpBytes, 32);
				
				userInfo[i] = new UserInfo();
				userInfo[i].username = new String(tmpBytes, 0, strlen);
				inStream.read(tmpBytes, 0, 32);
				strlen = getStringLength(tmpBytes, 32);
				
				userInfo[i].password = new String(tmpBytes, 0, strlen);
				userInfo[i].userAttribute = inStream.readInt();
				userInfo[i].userChAttribute = inStream.readInt();
			}
			
		} catch (IOException e) { 
			lastErrorCode = ERR_NETWORK;
			return null;
		}
		
		return userInfo;
	}
	
	/**
	 * Sends the whole user list in one request with a body of 4 + 72 * n, so three users give 4 +
	 * 216 = 220 bytes. The count goes out as one byte, so only the low 8 bits of info.length are
	 * sent.
	 */
	public synchronized boolean setUserInfo(UserInfo[] info)
	{
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			encodeHeader(header, TRANSMIT_REQ, WESP10_USER_SET, 4+72*info.length);
			outStream.write(header, 0, header.length);
			
			outStream.writeByte((byte)info.length);
			
			outStream.writeByte(0);
			outStream.writeByte(0);
			outStream.writeByte(0);
			
			byte[] bytes = null;
			byte[] src = null;
			for (int i = 0; i < info.length; i++)
			{
				// encoding info.username
				bytes = new byte[32];
				src = info[i].username.getBytes();
				// Names and passwords must encode to at most 32 bytes; shorter ones are
				// zero-padded by the fresh array.
				System.arraycopy(src, 0, bytes, 0, src.length);
				outStream.write(bytes, 0, bytes.length);
				
				bytes = new byte[32];
				src = info[i].password.getBytes();
				System.arraycopy(src, 0, bytes, 0, src.length);
				outStream.write(bytes, 0, bytes.length);
				
				outStream.writeInt(info[i].userAttribute);
				outStream.writeInt(info[i].userChAttribute);
			}
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return false;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return false;
			}
		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			return false;
		}
		
		return true;
	}
	
	/**
	 * One 16-byte record header: 4-byte time, 2-byte milliseconds, 2-byte payload size, a reserved
	 * byte, a category byte, a 2-byte channel and a 4-byte code.
	 */
	public class SystemLog{
		public int tm;
		public short ms;
		public short pay_load_size;
		public byte reserved;
		public byte category;
		public short channel;
		public int code;
	}
	
	SystemLog[] systemLog = null;
	
	/**
	 * Reads a 4-byte record count and that many records. Each record's payload of pay_load_size
	 * bytes is read into a local array and dropped, so only the 16 header bytes of each record are
	 * kept.
	 */
	public synchronized SystemLog[] getSystemLog()
	{		 
			
		JWESP10Header resHeader = new JWESP10Header();
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			encodeHeader(header, TRANSMIT_REQ, M_SYSTEM_LOG_GET, 0);
			outStream.write(header, 0, header.length);
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return null;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				printWespHeader(resHeader);
				lastErrorCode = resHeader.errorCode;
				System.out.println("this.lastErrorCode : "+lastErrorCode);
				return null;
			}
		
			int count = inStream.readInt();
			systemLog = new SystemLog[count];						
			
			for(int i = 0 ; i < count ; i++){
				systemLog[i] = new SystemLog();
				systemLog[i].tm = inStream.readInt();
				systemLog[i].ms = inStream.readShort();
				systemLog[i].pay_load_size = inStream.readShort();
				
				systemLog[i].reserved = inStream.readByte();
				systemLog[i].category = inStream.readByte();
				systemLog[i].channel = inStream.readShort();
				systemLog[i].code = inStream.readInt();
				
				// pay_load_size is a signed short; zero or a negative size skips the payload read.
				if(systemLog[i].pay_load_size>0)
				{
					byte[] pay_load = new byte[systemLog[i].pay_load_size];
					inStream.read(pay_load);
				}
				
			}
			
			
		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			return null;
		}
		
		return systemLog;
	}	
	
		
	
	/**
	 * Decoded form of one 48-byte channel record from getChannelInfo. The booleans come from the
	 * flag bytes, and rotate comes from bits 1-2 of the first of them.
	 */
	public class ChannelInfo {
		public String name;
		public byte number;
		
		public boolean isEnable;
		public boolean isNTSCOut;
		public boolean isNTSC;
		public byte rotate;
		public boolean isBWCamera;
		public boolean isInternal;
		public boolean isInternalExist;
		
		public byte quality;
		
		public byte[] calibrate;
		public byte md_sensitivity;
		
		public boolean hasFlikerless;
		public boolean hasIris;
		
		public boolean isEnableFlikerless;
		public boolean isEnableIris;
		
		public boolean isQboxEnable;
		public byte qboxAmbientLevel;
		
		public byte qboxX1;
		public byte qboxY1;
		public byte qboxX2;
		public byte qboxY2;
		
		public byte ptzPort;
		public byte ptzBase;
		
		public boolean isPanReverse;
		public boolean isTileReverse;
	}
	
	/**
	 * Sends a channel byte followed by the calibrate bytes. The declared body size of 8 matches
	 * only when calibrate holds exactly 7 bytes, the width getChannelInfo reads.
	 */
	public synchronized boolean setScreen(byte channel ,byte[] calibrate)
	{
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			encodeHeader(header, TRANSMIT_REQ, WESP10_SCREEN_SET, 8);
			
			outStream.write(header, 0, header.length);
			outStream.writeByte(channel);
			outStream.write(calibrate, 0, calibrate.length);
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return false;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return false;
			}
			
		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns the reply body as text, collected chunk by chunk until bodySize bytes have arrived.
	 * The reply's error code plays no part. Any exception is printed, and the text gathered so far
	 * is returned, possibly the empty string.
	 */
	public synchronized String getCapability(){

		String strCapability = "";
		flushInStream();
		
		JWESP10Header resHeader = new JWESP10Header();
	
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			encodeHeader(header, TRANSMIT_REQ, WESP10_CAPABILITY_GET, 0);
			outStream.write(header, 0, header.length);
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return "";
			}
			
			Log.d("LibWebEye", "resHeader.bodySize = " + resHeader.bodySize);
			int nReceive = 0;
			// available() counts the bytes readable without blocking. When it is 0 the loop checks
			// again at once, without sleeping. Each chunk is decoded with the default charset and
			// appended; for bodySize 0 the loop never runs and the result is empty.
			while (nReceive < resHeader.bodySize) {
				int nAvailable = inStream.available();
				if(nAvailable <= 0){
					continue;
				}
				
				byte[] body = new byte[nAvailable];
				inStream.readFully(body);
				strCapability = strCapability + new String(body);
				nReceive += body.length;
						
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		return strCapability;
	}
	
	/**
	 * Works like getCapability but for the whole configuration. The header goes through
	 * encodeHeader2 because the command id needs an int, and the polling loop sleeps 1 ms between
	 * empty checks. Chunks are decoded as UTF-8, and a chunk that contains "<?xml" is cut to start
	 * there.
	 */
	public synchronized String getAllConfig(){
		String strAllConfig = "";
		flushInStream();
		
		JWESP10Header resHeader = new JWESP10Header();
		
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			encodeHeader2(header, TRANSMIT_REQ, WESP10_ALL_CONFIG_GET, 0);
			outStream.write(header, 0, header.length);
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return "";
			}
			Log.d("LibWebEye", "resHeader.bodySize = " + resHeader.bodySize);
			int nReceive = 0;
			while (nReceive < resHeader.bodySize) {
				int nAvailable = inStream.available();
				if(nAvailable <= 0){
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					continue;
				}
				
				byte[] body = new byte[nAvailable];
				inStream.readFully(body);
				String strReceive = new String(body, "utf-8");
				// For a chunk "xx<?xml version...", the "xx" prefix is dropped; chunks without the
				// marker are appended whole.
				int nStartIndex = strReceive.indexOf("<?xml");
				if(nStartIndex != -1){
					strReceive = strReceive.substring(nStartIndex, strReceive.length());
				}
				strAllConfig = strAllConfig + strReceive;
				nReceive += body.length;
						
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return strAllConfig;
	}
	
	ChannelInfo[] channelInfo = null;
	/**
	 * Sends a one-byte body of 0xFF and parses a count byte, three reserved bytes and count
	 * records of 48 bytes. Each record holds a 24-byte name, number, flag byte, quality and a
	 * reserved byte, then 7 calibrate bytes and md_sensitivity. Two capability bytes, six qbox
	 * bytes, two PTZ bytes and two reverse flags close it.
	 */
	public synchronized ChannelInfo[] getChannelInfo()
	{
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			encodeHeader(header, TRANSMIT_REQ, WESP10_CHANNEL_GET, 1);
			outStream.write(header, 0, header.length);
			outStream.writeByte(0xff);
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return null;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return null;
			}
			
			byte[] tmpBytes;
			
			// A signed byte count; a reply with no channels yields an empty array.
			int count = inStream.readByte();
			channelInfo = new ChannelInfo[count];
			
			inStream.readByte(); // resv
			inStream.readByte(); // resv
			inStream.readByte(); // resv
			
			tmpBytes = new byte[24];
			byte attribute = 0;
			
			for (int i = 0; i < count; i++)
			{
				inStream.read(tmpBytes, 0, 24);
				
				channelInfo[i] = new ChannelInfo();
				
				channelInfo[i].name = new String(tmpBytes, 0, getStringLength(tmpBytes, 24));
				
				channelInfo[i].number = inStream.readByte();
				
				//attribute
				attribute = inStream.readByte();
				// First flag byte: 0x80 enabled, 0x40 set for non-NTSC output, 0x20
				// isInternalExist, 0x10 isInternal, 0x08 set for non-NTSC input, bits 1-2 rotate,
				// 0x01 isBWCamera. For 0x86, isEnable is true, both NTSC flags are true because
				// 0x08 and 0x40 are clear, and rotate is (0x86 >> 1) & 3 = 3.
				channelInfo[i].isEnable 		= ((attribute & (byte)0x80) != 0); 
				channelInfo[i].isNTSC 			= ((attribute & (byte)0x08) == 0);
				channelInfo[i].isNTSCOut 		= ((attribute & (byte)0x40) == 0);
				channelInfo[i].isBWCamera 		= ((attribute & (byte)0x01) != 0);
				channelInfo[i].isInternal 		= ((attribute & (byte)0x10) != 0);
				channelInfo[i].isInternalExist 	= ((attribute & (byte)0x20) != 0);
				// attribute is negative when 0x80 is set, but the shift extends the sign only into
				// high bits, which & 0x3 discards.
				channelInfo[i].rotate 			= (byte)(attribute >> 1 & 0x3);
								
				channelInfo[i].quality = inStream.readByte();
				inStream.readByte(); // resv
				
				channelInfo[i].calibrate = new byte[7];
				inStream.read(channelInfo[i].calibrate, 0, 7);
				
				channelInfo[i].md_sensitivity = inStream.readByte();
				
				// attribute
				attribute = inStream.readByte();
				// In both capability bytes, 0x80 feeds the has- flag and 0x01 the matching
				// isEnable flag.
				channelInfo[i].hasFlikerless 		= ((attribute & (byte)0x80) != 0);
				channelInfo[i].isEnableFlikerless 	= ((attribute & (byte)0x01) != 0);
				
				attribute = inStream.readByte();
				channelInfo[i].hasIris 				= ((attribute & (byte)0x80) != 0);
				channelInfo[i].isEnableIris 		= ((attribute & (byte)0x01) != 0);
				
				
				// Qbox param
				channelInfo[i].isQboxEnable = (inStream.readByte() != 0);
				channelInfo[i].qboxAmbientLevel = inStream.readByte();
				channelInfo[i].qboxX1 = inStream.readByte();
				channelInfo[i].qboxY1 = inStream.readByte();
				channelInfo[i].qboxX2 = inStream.readByte();
				channelInfo[i].qboxY2 = inStream.readByte();
				
				// PTZ param
				channelInfo[i].ptzPort = inStream.readByte();
				channelInfo[i].ptzBase = inStream.readByte();
				
				channelInfo[i].isPanReverse = (inStream.readByte() != 0);
				channelInfo[i].isTileReverse = (inStream.readByte() != 0);
			}
		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			return null;
		}
		
		return channelInfo;
	}
	
	/**
	 * Rebuilds the 48-byte record that getChannelInfo parses, with the NTSC flags inverted back
	 * into 0x08 and 0x40. name must encode to at most 24 bytes, and calibrate must hold 7 bytes,
	 * for the declared size to match what is written.
	 */
	public synchronized boolean setChannelInfo(ChannelInfo info)
	{
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			encodeHeader(header, TRANSMIT_REQ, WESP10_CHANNEL_SET, 48);
			
			outStream.write(header, 0, header.length);
			
			byte[] bytes = null;
			byte[] src = null;
			byte attribute = 0;
			
			bytes = new byte[24];
			src = info.name.getBytes();
			System.arraycopy(src, 0, bytes, 0, src.length);
			outStream.write(bytes, 0, bytes.length);
			
			outStream.writeByte(info.number);
			
			// attribute
			if (info.isEnable) 		attribute |= (byte)0x80;
			if (!info.isNTSC)		attribute |= (byte)0x08;
			if (!info.isNTSCOut)	attribute |= (byte)0x40;
			if (info.isBWCamera)	attribute |= (byte)0x01;
			if (info.isInternal)	attribute |= (byte)0x10;
			if (info.isInternalExist) attribute |= (byte)0x20;
			
			// rotate is expected in 0..3 because it is shifted into bits 1-2: rotate 1 gives 0x02,
			// while rotate 4 would set 0x08, the non-NTSC bit.
			attribute |= (byte)(info.rotate<<1);
			
			
			outStream.writeByte(attribute);
			
			outStream.writeByte(info.quality);
			outStream.writeByte(0); // resv
			
			// calibrate
			outStream.write(info.calibrate, 0, info.calibrate.length);
			outStream.writeByte(info.md_sensitivity);
			
			attribute = 0;
			if (info.hasFlikerless)
				attribute |= (byte)0x80;
			
			if (info.isEnableFlikerless)
				attribute |= (byte)0x01;
			
			outStream.writeByte(attribute);
			
			attribute = 0;
			if (info.hasIris) attribute |= (byte)0x80;
			if (info.isEnableIris)
				attribute |= (byte)0x01;
			
			outStream.writeByte(attribute);
			
			// Qbox param
			outStream.writeByte((info.isQboxEnable == true ? 1 : 0));
			outStream.writeByte(info.qboxAmbientLevel);
			
			outStream.writeByte(info.qboxX1);
			outStream.writeByte(info.qboxY1);
			outStream.writeByte(info.qboxX2);
			outStream.writeByte(info.qboxY2);
			
			// ptz param
			outStream.writeByte(info.ptzPort);
			outStream.writeByte(info.ptzBase);
			
			outStream.writeByte((info.isPanReverse == true ? 1 : 0));
			outStream.writeByte((info.isTileReverse == true ? 1 : 0));
			
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				
				lastErrorCode = ERR_NETWORK;
				
				return false;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return false;
			}
			
		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * One 20-byte encoder record on the wire: encNo, enable, encType and a reserved byte,
	 * frameRate and bitRate as 4-byte ints, resol, brType, qual and ipratio, then 4 reserved
	 * bytes.
	 */
	public class D1EncoderInfo
	{
		public byte encNo;
		public byte enable;
		public byte encType;
		//reserved 1 byte
		public int frameRate;
		public int bitRate;
		public byte resol;
		public byte brType;
		public byte qual;
		public byte ipratio;
	}
	
	/**
	 * Same first 48 bytes as ChannelInfo, except that two reserved bytes take the place of
	 * quality. supportedResol, encCount, a reserved byte and encCount encoder records follow.
	 */
	public class D1ChannelInfo
	{
		public String name;
		public byte number;
		
		public boolean isEnable;
		public boolean isNTSC;
		public boolean isNTSCOut;
		public byte rotate;
		public boolean isBWCamera;
		public boolean isInternal;
		public boolean isInternalExist;
		
		public byte quality;
		
		public byte[] calibrate;
		public byte md_sensitivity;
		
		public boolean hasFlikerless;
		public boolean hasIris;
		
		public boolean isEnableFlikerless;
		public boolean isEnableIris;
		
		public boolean isQboxEnable;
		public byte qboxAmbientLevel;
		
		public byte qboxX1;
		public byte qboxY1;
		public byte qboxX2;
		public byte qboxY2;
		
		public byte ptzPort;
		public byte ptzBase;
		
		public boolean isPanReverse;
		public boolean isTileReverse;
		
		
		public short supportedResol;
		public byte encCount;
		//reserved 1 byte
		
		public D1EncoderInfo[] enc;
	}
	
	/**
	 * The field shares its name with the class. In expressions D1ChannelInfo[i] resolves to this
	 * field, while new D1ChannelInfo[...] names the type, and the code below relies on both
	 * readings.
	 */
	D1ChannelInfo[] D1ChannelInfo = null;
	
	/**
	 * Uses M_CHANNEL_GET with the same one-byte 0xFF body as getChannelInfo. Each record takes 48
	 * + 4 + 20 * encCount bytes, so a channel with two encoders takes 92.
	 */
	public synchronized D1ChannelInfo[] getD1ChannelInfo()
	{
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			encodeHeader(header, TRANSMIT_REQ, M_CHANNEL_GET, 1);
			outStream.write(header, 0, header.length);
			outStream.writeByte(0xff);
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return null;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				printWespHeader(resHeader);
				lastErrorCode = resHeader.errorCode;
				return null;
			}
			
			byte[] tmpBytes;
			
			int count = inStream.readByte();
			D1ChannelInfo = new D1ChannelInfo[count];
			
			inStream.readByte(); // resv
			inStream.readByte(); // resv
			inStream.readByte(); // resv
			
			tmpBytes = new byte[24];
			byte attribute = 0;
			
			for (int i = 0; i < count; i++)
			{
				inStream.read(tmpBytes, 0, 24);
				
				D1ChannelInfo[i] = new D1ChannelInfo();
				
				D1ChannelInfo[i].name = new String(tmpBytes, 0, getStringLength(tmpBytes, 24));
				
				D1ChannelInfo[i].number = inStream.readByte();
				
				//attribute
				attribute = inStream.readByte();
				D1ChannelInfo[i].isEnable 		= ((attribute & (byte)0x80) != 0); 
				D1ChannelInfo[i].isNTSC 			= ((attribute & (byte)0x08) == 0);
				D1ChannelInfo[i].isNTSCOut 		= ((attribute & (byte)0x40) == 0);
				D1ChannelInfo[i].isBWCamera 		= ((attribute & (byte)0x01) != 0);
				D1ChannelInfo[i].isInternal 		= ((attribute & (byte)0x10) != 0);
				D1ChannelInfo[i].isInternalExist 	= ((attribute & (byte)0x20) != 0);
				D1ChannelInfo[i].rotate 			= (byte)(attribute >> 1 & 0x3);
												
				inStream.readByte(); // resv
				inStream.readByte(); // resv
				
				D1ChannelInfo[i].calibrate = new byte[7];
				inStream.read(D1ChannelInfo[i].calibrate, 0, 7);
				
				D1ChannelInfo[i].md_sensitivity = inStream.readByte();
				
				// attribute
				attribute = inStream.readByte();
				D1ChannelInfo[i].hasFlikerless 		= ((attribute & (byte)0x80) != 0);
				D1ChannelInfo[i].isEnableFlikerless 	= ((attribute & (byte)0x01) != 0);
				
				attribute = inStream.readByte();
				D1ChannelInfo[i].hasIris 				= ((attribute & (byte)0x80) != 0);
				D1ChannelInfo[i].isEnableIris 		= ((attribute & (byte)0x01) != 0);
				
				// Qbox param
				D1ChannelInfo[i].isQboxEnable = (inStream.readByte() != 0);
				D1ChannelInfo[i].qboxAmbientLevel = inStream.readByte();
				D1ChannelInfo[i].qboxX1 = inStream.readByte();
				D1ChannelInfo[i].qboxY1 = inStream.readByte();
				D1ChannelInfo[i].qboxX2 = inStream.readByte();
				D1ChannelInfo[i].qboxY2 = inStream.readByte();
				
				// PTZ param
				D1ChannelInfo[i].ptzPort = inStream.readByte();
				D1ChannelInfo[i].ptzBase = inStream.readByte();
				
				D1ChannelInfo[i].isPanReverse = (inStream.readByte() != 0);
				D1ChannelInfo[i].isTileReverse = (inStream.readByte() != 0);
				
				D1ChannelInfo[i].supportedResol = inStream.readShort();
				D1ChannelInfo[i].encCount = inStream.readByte();
				inStream.readByte(); // resv
				
				// encCount is a signed byte and sizes the encoder array exactly; zero gives an
				// empty array.
				D1ChannelInfo[i].enc = new D1EncoderInfo[D1ChannelInfo[i].encCount];
				for (int j = 0; j < D1ChannelInfo[i].encCount; j++)
				{
					D1ChannelInfo[i].enc[j] = new D1EncoderInfo();
					
					D1ChannelInfo[i].enc[j].encNo = inStream.readByte();
					D1ChannelInfo[i].enc[j].enable = inStream.readByte();
					
					D1ChannelInfo[i].enc[j].encType = inStream.readByte();
					inStream.readByte(); // resv
					
					D1ChannelInfo[i].enc[j].frameRate = inStream.readInt();
					D1ChannelInfo[i].enc[j].bitRate = inStream.readInt();
					D1ChannelInfo[i].enc[j].resol = inStream.readByte();
					D1ChannelInfo[i].enc[j].brType = inStream.readByte();
					D1ChannelInfo[i].enc[j].qual = inStream.readByte();
					D1ChannelInfo[i].enc[j].ipratio = inStream.readByte();
					
					inStream.readByte(); // resv
					inStream.readByte(); // resv
					inStream.readByte(); // resv
					inStream.readByte(); // resv
				}
			}
		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			return null;
		}
		
		return D1ChannelInfo;
	}
	
	/**
	 * Sends one channel with a body of 48 + 4 + 20 * encCount, the layout getD1ChannelInfo reads;
	 * encCount 2 gives 92 bytes. The loop writes encCount encoder records, so enc must have at
	 * least that many entries.
	 */
	public synchronized boolean setD1ChannelInfo(D1ChannelInfo info)
	{
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			encodeHeader(header, TRANSMIT_REQ, M_CHANNEL_SET, 48+4+info.encCount*20);
			
			outStream.write(header, 0, header.length);
			
			byte[] bytes = null;
			byte[] src = null;
			byte attribute = 0;
			
			bytes = new byte[24];
			src = info.name.getBytes();
			System.arraycopy(src, 0, bytes, 0, src.length);
			outStream.write(bytes, 0, bytes.length);
			
			outStream.writeByte(info.number);
			
			// attribute
			if (info.isEnable) 		attribute |= (byte)0x80;
			if (!info.isNTSC)		attribute |= (byte)0x08;
			if (!info.isNTSCOut)	attribute |= (byte)0x40;
			if (info.isBWCamera)	attribute |= (byte)0x01;
			if (info.isInternal)	attribute |= (byte)0x10;
			if (info.isInternalExist) attribute |= (byte)0x20;
			
			attribute |= (byte)(info.rotate<<1);
			
			outStream.writeByte(attribute);
			
			outStream.writeByte(0); // resv
			outStream.writeByte(0); // resv
			
			// calibrate
			outStream.write(info.calibrate, 0, info.calibrate.length);
			outStream.writeByte(info.md_sensitivity);
			
			attribute = 0;
			if (info.hasFlikerless)
				attribute |= (byte)0x80;
			
			if (info.isEnableFlikerless)
				attribute |= (byte)0x01;
			
			outStream.writeByte(attribute);
			
			attribute = 0;
			if (info.hasIris) attribute |= (byte)0x80;
			if (info.isEnableIris)
				attribute |= (byte)0x01;
			
			outStream.writeByte(attribute);
			
			// Qbox param
			outStream.writeByte((info.isQboxEnable == true ? 1 : 0));
			outStream.writeByte(info.qboxAmbientLevel);
			
			outStream.writeByte(info.qboxX1);
			outStream.writeByte(info.qboxY1);
			outStream.writeByte(info.qboxX2);
			outStream.writeByte(info.qboxY2);
			
			// ptz param
			outStream.writeByte(info.ptzPort);
			outStream.writeByte(info.ptzBase);
			
			outStream.writeByte((info.isPanReverse == true ? 1 : 0));
			outStream.writeByte((info.isTileReverse == true ? 1 : 0));
			
			outStream.writeShort(info.supportedResol);
			outStream.writeByte(info.encCount);
			outStream.writeByte(0);
			
			for (int j = 0; j < info.encCount; j++)
			{
				System.out.println("SETD1Channel [" + j + "] " + info.enc[j].encType + ":" + info.enc[j].resol);
				outStream.writeByte(info.enc[j].encNo);
				outStream.writeByte(info.enc[j].enable);
				outStream.writeByte(info.enc[j].encType);
				outStream.writeByte(0);
				
				outStream.writeInt(info.enc[j].frameRate);
				outStream.writeInt(info.enc[j].bitRate);
				
				outStream.writeByte(info.enc[j].resol);
				outStream.writeByte(info.enc[j].brType);
				outStream.writeByte(info.enc[j].qual);
				outStream.writeByte(info.enc[j].ipratio);
				
				// The 4 trailing reserved bytes of each encoder record, written as one zero int.
				outStream.writeInt(0);
			}
			
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				System.out.println("ERR_NETWORK");
				return false;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				System.out.println("resHeader.errorCode : "+lastErrorCode);
				return false;
			}
			
		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			System.out.println("5");

			return false;
		}
		
		return true;
	}
	
	public class SpecialTime
	{
		public short dayStart;
		public short dayEnd;
	}
	
	public class ScheduleTimeInfo
	{
		public byte weekdayStart;
		public byte weekdayEnd;
		
		public short dayStart;
		public short dayEnd;
		
		public SpecialTime[] specialTime;
	}
	
	ScheduleTimeInfo scheduleTimeInfo = null;
	/**
	 * Reads a 24-byte body: weekday start and end bytes, a reserved short, day start and end
	 * shorts, then exactly four special-time pairs of shorts.
	 */
	public synchronized ScheduleTimeInfo getScheduleTimeInfo()
	{
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			encodeHeader(header, TRANSMIT_REQ, WESP10_SCHEDTIME_GET, 0);
			outStream.write(header, 0, header.length);
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return null;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return null;
			}
			
			scheduleTimeInfo = new ScheduleTimeInfo();
			
			scheduleTimeInfo.weekdayStart = inStream.readByte();
			scheduleTimeInfo.weekdayEnd = inStream.readByte();
			inStream.readShort(); // resv
			
			scheduleTimeInfo.dayStart = inStream.readShort();
			scheduleTimeInfo.dayEnd = inStream.readShort();
			
			scheduleTimeInfo.specialTime = new SpecialTime[4];
			for (int i = 0; i < 4; i++)
			{
				scheduleTimeInfo.specialTime[i] = new SpecialTime();
				scheduleTimeInfo.specialTime[i].dayStart = inStream.readShort();
				scheduleTimeInfo.specialTime[i].dayEnd = inStream.readShort();
			}
			
		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			return null;
		}
		
		return scheduleTimeInfo;
	}
	
	/**
	 * The body is 4 + 20 = 24 bytes. The 4 covers the two weekday bytes and the reserved short;
	 * the 20 covers the day pair and four special pairs. specialTime must hold four entries.
	 */
	public synchronized boolean setScheduleTimeInfo(ScheduleTimeInfo info)
	{
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			encodeHeader(header, TRANSMIT_REQ, WESP10_SCHEDTIME_SET, 4+20);
			
			outStream.write(header, 0, header.length);
			
			outStream.writeByte(info.weekdayStart);
			outStream.writeByte(info.weekdayEnd);
			
			outStream.writeShort(0);
			
			outStream.writeShort(info.dayStart);
			outStream.writeShort(info.dayEnd);
			
			for (int i = 0; i < 4; i++)
			{
				outStream.writeShort(info.specialTime[i].dayStart);
				outStream.writeShort(info.specialTime[i].dayEnd);
			}
			outStream.flush();
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return false;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return false;
			}
		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			return false;
		}
		
		return true;
	}
	
	/**
	 * Three flags packed into one byte on the wire: 0x01 isDateTime, 0x02 isChNum, 0x04
	 * isSystemName.
	 */
	public class FileNameMethod
	{
		public boolean isDateTime;
		public boolean isChNum;
		public boolean isSystemName;
	}
	
	public class ChannelFtpInfo
	{
		public byte resolution;
		public FileNameMethod nameMethod;
		public boolean isPeriod;
		public int periodInterval;
		public int attribute;
	}
	
	public class FtpInfo
	{
		public String server;
		public String username;
		public String password;
		public String path;
		public ChannelFtpInfo[] chFtpInfo;
	}
	
	FtpInfo ftpinfo = null;
	/**
	 * Reads a 172-byte common block: the 4-byte channel count, server 64, user 24, password 16 and
	 * path 64. Then one 12-byte record per channel: resolution, name-method byte, period flag,
	 * reserved byte, 4-byte interval and 4-byte attribute.
	 */
	public synchronized FtpInfo getFtpInfo()
	{
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			encodeHeader(header, TRANSMIT_REQ, WESP10_FTP_GET, 0);
			outStream.write(header, 0, header.length);
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return null;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return null;
			}
			
			// The count comes first on the wire, so the channel array is sized before the strings
			// are read.
			int chCount = inStream.readInt();
			
			ftpinfo = new FtpInfo();
			ftpinfo.chFtpInfo = new ChannelFtpInfo[chCount];
			
			byte[] tmpBytes = new byte[64];
			inStream.read(tmpBytes, 0, tmpBytes.length);
			ftpinfo.server = new String(tmpBytes, 0, getStringLength(tmpBytes, tmpBytes.length));
			
			tmpBytes = new byte[24];
			inStream.read(tmpBytes, 0, tmpBytes.length);
			ftpinfo.username = new String(tmpBytes, 0, getStringLength(tmpBytes, tmpBytes.length));
			
			tmpBytes = new byte[16];
			inStream.read(tmpBytes, 0, tmpBytes.length);
			ftpinfo.password = new String(tmpBytes, 0, getStringLength(tmpBytes, tmpBytes.length));
			
			tmpBytes = new byte[64];
			inStream.read(tmpBytes, 0, tmpBytes.length);
			ftpinfo.path = new String(tmpBytes, 0, getStringLength(tmpBytes, tmpBytes.length));
			
			for (int i = 0; i < chCount; i++)
			{
				ftpinfo.chFtpInfo[i] = new ChannelFtpInfo();
				ftpinfo.chFtpInfo[i].nameMethod = new FileNameMethod();
				
				ftpinfo.chFtpInfo[i].resolution = inStream.readByte();
				byte nameMethodBits = inStream.readByte();
				
				// For nameMethodBits 0x05, isDateTime and isSystemName are true and isChNum is
				// false.
				ftpinfo.chFtpInfo[i].nameMethod.isDateTime = ( (nameMethodBits & (byte)0x01) != 0);
				ftpinfo.chFtpInfo[i].nameMethod.isChNum = ( (nameMethodBits & (byte)0x02) != 0);
				ftpinfo.chFtpInfo[i].nameMethod.isSystemName = ( (nameMethodBits & (byte)0x04) != 0);
				
				ftpinfo.chFtpInfo[i].isPeriod = (inStream.readByte() != 0);
				inStream.readByte(); // resv
				
				ftpinfo.chFtpInfo[i].periodInterval = inStream.readInt();
				
				ftpinfo.chFtpInfo[i].attribute = inStream.readInt();
			}
			
		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			return null;
		}
		
		return ftpinfo;
	}
	
	/**
	 * The body is 172 + 12 * n for n channels, so two channels give 196. The four strings must
	 * encode to at most 64, 24, 16 and 64 bytes.
	 */
	public synchronized boolean setFtpInfo(FtpInfo info)
	{
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			encodeHeader(header, TRANSMIT_REQ, WESP10_FTP_SET, 172+info.chFtpInfo.length*12);
			outStream.write(header, 0, header.length);
			
			outStream.writeInt(info.chFtpInfo.length);
			
			byte[] tmpBytes = new byte[64];
			byte[] src = null;
			
			src = info.server.getBytes();
			System.arraycopy(src, 0, tmpBytes, 0, src.length);
			outStream.write(tmpBytes, 0, tmpBytes.length);
			
			tmpBytes = new byte[24];
			src = info.username.getBytes();
			System.arraycopy(src, 0, tmpBytes, 0, src.length);
			outStream.write(tmpBytes, 0, tmpBytes.length);
			
			tmpBytes = new byte[16];
			src = info.password.getBytes();
			System.arraycopy(src, 0, tmpBytes, 0, src.length);
			outStream.write(tmpBytes, 0, tmpBytes.length);
			
			tmpBytes = new byte[64];
			src = info.path.getBytes();
			System.arraycopy(src, 0, tmpBytes, 0, src.length);
			outStream.write(tmpBytes, 0, tmpBytes.length);
			
			int chCount = info.chFtpInfo.length;
			for (int i = 0; i < chCount; i++)
			{
				outStream.writeByte(info.chFtpInfo[i].resolution);
				
				byte nameMethodBits = 0;
				if (info.chFtpInfo[i].nameMethod.isDateTime)
					nameMethodBits |= (byte)0x01;
				
				if (info.chFtpInfo[i].nameMethod.isChNum)
					nameMethodBits |= (byte)0x02;
				
				if (info.chFtpInfo[i].nameMethod.isSystemName)
					nameMethodBits |= (byte)0x04;
				
				outStream.writeByte(nameMethodBits);
				outStream.writeByte((info.chFtpInfo[i].isPeriod == true ? 1 : 0));
				outStream.writeByte(0); // resv
				
				outStream.writeInt(info.chFtpInfo[i].periodInterval);
				
				outStream.writeInt(info.chFtpInfo[i].attribute);
			}
			
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return false;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return false;
			}
			
		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			return false;
		}
		
		return true;
	}
	
	public class SmtpInfo
	{
		public String recipientAddr;
		public String senderAddr;
		public String mailServer;
		public boolean isUseMailServer;
		public boolean isBase64Encode;
		public short period_interval;
		public int attribute;
	}
	
	SmtpInfo smtpinfo = null;
	/**
	 * Reads a 200-byte body: recipient, sender and server as 64-byte fields, two flag bytes, a
	 * 2-byte interval and a 4-byte attribute.
	 */
	public synchronized SmtpInfo getSmtpInfo()
	{
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			encodeHeader(header, TRANSMIT_REQ, WESP10_SMTP_GET, 0);
			outStream.write(header, 0, header.length);
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return null;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return null;
			}
			
			smtpinfo = new SmtpInfo();
			
			byte[] tmpBytes = new byte[64];
			inStream.read(tmpBytes, 0, tmpBytes.length);
			smtpinfo.recipientAddr = new String(tmpBytes, 0, getStringLength(tmpBytes, tmpBytes.length));
			
			tmpBytes = new byte[64];
			inStream.read(tmpBytes, 0, tmpBytes.length);
			smtpinfo.senderAddr = new String(tmpBytes, 0, getStringLength(tmpBytes, tmpBytes.length));
			
			tmpBytes = new byte[64];
			inStream.read(tmpBytes, 0, tmpBytes.length);
			smtpinfo.mailServer = new String(tmpBytes, 0, getStringLength(tmpBytes, tmpBytes.length));
			
			smtpinfo.isUseMailServer =  (inStream.readByte() != 0);
			smtpinfo.isBase64Encode =  (inStream.readByte() != 0);
	
			smtpinfo.period_interval = inStream.readShort();
			
			smtpinfo.attribute = inStream.readInt();
			
		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			return null;
		}
		
		return smtpinfo;
	}
	
	/**
	 * Writes the same 200 bytes that getSmtpInfo reads; each address must encode to at most 64
	 * bytes.
	 */
	public synchronized boolean setSmtpInfo(SmtpInfo info)
	{
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			
			encodeHeader(header, TRANSMIT_REQ, WESP10_SMTP_SET, 200);
			outStream.write(header, 0, header.length);
			
			byte[] tmpBytes = new byte[64];
			byte[] src = null;
			
			src = info.recipientAddr.getBytes();
			System.arraycopy(src, 0, tmpBytes, 0, src.length);
			outStream.write(tmpBytes, 0, tmpBytes.length);
			
			tmpBytes = new byte[64];
			src = info.senderAddr.getBytes();
			System.arraycopy(src, 0, tmpBytes, 0, src.length);
			outStream.write(tmpBytes, 0, tmpBytes.length);
			
			tmpBytes = new byte[64];
			src = info.mailServer.getBytes();
			System.arraycopy(src, 0, tmpBytes, 0, src.length);
			outStream.write(tmpBytes, 0, tmpBytes.length);
			
			outStream.writeByte((info.isUseMailServer == true ? 1 : 0));
			outStream.writeByte((info.isBase64Encode == true ? 1 : 0));
			
			outStream.writeShort(info.period_interval);
			
			outStream.writeInt(info.attribute);
			
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return false;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return false;
			}
			
		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			return false;
		}
		
		return true;
	}
	
	/**
	 * Package-private class with package-private fields, so only code in this package can build or
	 * read it, even though the two methods using it are public. relayMap has four rows of
	 * relayTotalCount ints.
	 */
	class ScheduleMapInfo
	{
		byte relayTotalCount;
	    boolean[] isUseSpecialTime;
	    int[][] relayMap;
	    short[] relay_post;
	}
	
	ScheduleMapInfo schedMap = null;
	/**
	 * The body is 4 + 16n + 2n = 4 + 18n for n relays: a count byte, the special-time bits and a
	 * reserved short, then four rows of n 4-byte words and n 2-byte values. For n = 4 that is 76
	 * bytes.
	 */
	public synchronized ScheduleMapInfo getScheduleMapInfo()
	{
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			encodeHeader(header, TRANSMIT_REQ, WESP10_SCHEDMAP_GET, 0);
			outStream.write(header, 0, header.length);
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return null;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return null;
			}
			
			schedMap = new ScheduleMapInfo();
			
			schedMap.relayTotalCount = inStream.readByte();
			
			byte specialTime = inStream.readByte();
			
			schedMap.isUseSpecialTime = new boolean[4];
			for (int i = 0; i < 4; i++)
			{
				// Bit i of the byte sets flag i, so 0x05 makes flags 0 and 2 true; bits above 3
				// are ignored on read.
				schedMap.isUseSpecialTime[i] = ((specialTime & (0x01<<i)) != 0);
			}
			
			inStream.readShort(); // resv
			
			// relayTotalCount is a signed byte that sizes these arrays; zero gives four empty rows
			// and no relay_post entries.
			schedMap.relayMap = new int[4][schedMap.relayTotalCount];
			
			for (int i = 0; i < 4; i++)
			{
				for (int j = 0; j < schedMap.relayTotalCount; j++)
				{
					schedMap.relayMap[i][j] = inStream.readInt();
				}
			}
			
			schedMap.relay_post = new short[schedMap.relayTotalCount];
			for (int i = 0; i < schedMap.relayTotalCount; i++)
			{
				schedMap.relay_post[i] = inStream.readShort();
			}
		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			return null;
		}
		
		return schedMap;
	}
	
	/**
	 * Sends the layout getScheduleMapInfo reads. relayMap needs four rows of at least
	 * relayTotalCount ints, and relay_post needs at least relayTotalCount entries.
	 */
	public synchronized boolean setScheduleMapInfo(ScheduleMapInfo info)
	{
		flushInStream();
		
		JWESP10Header resHeader = new JWESP10Header();
		
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			
			encodeHeader(header, TRANSMIT_REQ, WESP10_SCHEDMAP_SET, 4+18*info.relayTotalCount);
			outStream.write(header, 0, header.length);
			
			outStream.writeByte(info.relayTotalCount);
			
			// Starts from 0x81 and ORs in bit i for each true flag, so bits 0 and 7 are always
			// sent set. All flags false gives 0x81, and true for flags 1 and 2 gives 0x87.
			byte specialTime = (byte)0x81;
			
			for (int i = 0; i < 4; i++)
			{
				if (info.isUseSpecialTime[i])
					specialTime |= (0x01<<i);
			}
			
			outStream.writeByte(specialTime);
			outStream.writeShort(0); // resv
			
			for (int i = 0; i < 4; i++)
			{
				for (int j = 0; j < info.relayTotalCount; j++)
				{
					outStream.writeInt(info.relayMap[i][j]);
				}
			}
			
			for (int i = 0; i < info.relayTotalCount; i++)
			{
				outStream.writeShort(info.relay_post[i]);
			}
			
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return false;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return false;
			}
			
		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			return false;
		}
		
		return true;
	}
	
	/**
	 * First body byte of a WESP10_DEVICE_CONF request; the methods below send RELAY, SENSOR,
	 * SERIAL, AUDIO, MODEM and KEYBOARD.
	 */
	public static final byte DEVICE_RELAY = 0x01;
	public static final byte DEVICE_SENSOR = 0x02;
	public static final byte DEVICE_SERIAL = 0x03;
	public static final byte DEVICE_AUDIO =  0x04;
	public static final byte DEVICE_TEXT = 0x05;
	public static final byte DEVICE_MODEM = 0x06;
	public static final byte DEVICE_KEYBOARD = 0x07;
	public static final byte DEVICE_BUZZER = 0x08;
	// device action
	public static final byte DEVICE_READ_DATA = 0x00;
	public static final byte DEVICE_WRITE_DATA = 0x01;
	public static final byte DEVICE_GET_CONF = 0x02;
	public static final byte DEVICE_SET_CONF = 0x03;
	public static final byte DEVICE_READ_DEVLIST = 0x04;
	
	public static final byte IPcam_enable = 0x01;
	public static final byte NoVideo = 0x02;
	public static final byte NightFilterOnOff = 0x03;
	public static final byte EncodingPolicy = 0x04;
	
	public class SensorInfo 
	{
		public int sensorCount;
		public int status;
	}
	
	public class SensorMode
	{
		public int sensorCount;
		public int mode;
	}
	
	public class RelayInfo
	{
		public int relayCount;
		public int status;
	}
	
	public class SerialDeviceInfo 
	{
		public int index;
		
		public byte interfaceType;
		public byte paritybit;
		public byte stopbit;
		public byte databit;
		public byte buadrate;
	}
	
	public class Device
	{
		public byte type;
		public byte dependency;
		public String name;
	}
	
public class DeviceInfo 
{
        public int serialCount;
        public Device[] device;
    }
	
	
	public class MiscInfo
	{
		public byte type;
		public int payload_len;
		public byte payload;
	}
	
	public class ModemDeviceInfo
	{
		public String init_command;	//max 20
	}
	
	public class KeyboardDeviceInfo
	{
		public int BaseAddress;
	}
	
	public class AudioDeviceInfo
	{
		public boolean enable20db;
		public boolean enableChannel;
		public boolean enableRecord;
		public byte level;
		public byte channel;
	}
	
	
	DeviceInfo deviceInfo = null;
	SerialDeviceInfo serialDeviceInfo = null;
	SensorInfo sensorInfo = null;
	SensorMode sensorMode = null;
	RelayInfo relayInfo = null;
	MiscInfo miscInfo = null;
	ModemDeviceInfo modemDeviceInfo = null;
	KeyboardDeviceInfo keyboardDeviceInfo = null;
	AudioDeviceInfo audioDeviceInfo[] = null;
	
	/**
	 * DEVICE_CONF bodies share one shape: device byte, action byte, a 4-byte payload length and
	 * the payload, so an empty payload makes a 6-byte body. The reply repeats the length word:
	 * here it must be 5, then come a count byte and a 4-byte status. Any other length returns null
	 * without reading further or changing lastErrorCode.
	 */
	public synchronized SensorInfo getSensorInfo()
	{
		
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			encodeHeader(header, TRANSMIT_REQ, WESP10_DEVICE_CONF, 6);
			outStream.write(header, 0, header.length);
			outStream.writeByte(DEVICE_SENSOR);
			outStream.writeByte(DEVICE_READ_DATA);
			outStream.writeInt(0);
			
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return null;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return null;
			}
			
			sensorInfo = new SensorInfo();
			int payloadLength = inStream.readInt();
			if(payloadLength != 5)
				return null;
			sensorInfo.sensorCount = inStream.readByte();
			sensorInfo.status = inStream.readInt();
			
		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			return null;
		} 
		
		return sensorInfo;
	}
	
	/**
	 * Same exchange as getSensorInfo but with DEVICE_GET_CONF; the 5-byte payload holds a count
	 * byte and a 4-byte mode word.
	 */
	public synchronized SensorMode getSensorMode()
	{
		
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			encodeHeader(header, TRANSMIT_REQ, WESP10_DEVICE_CONF, 6);
			outStream.write(header, 0, header.length);
			outStream.writeByte(DEVICE_SENSOR);
			outStream.writeByte(DEVICE_GET_CONF);
			outStream.writeInt(0);
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return null;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return null;
			}
			
			sensorMode = new SensorMode();
			int payloadLength = inStream.readInt();
			if(payloadLength != 5)
				return null;
			sensorMode.sensorCount = inStream.readByte();
			sensorMode.mode = inStream.readInt();
			
		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			return null;
		}
		
		return sensorMode;
	}
	
	
	/**
	 * Relay counterpart of getSensorInfo: READ_DATA on DEVICE_RELAY, with a 5-byte payload of
	 * count byte and 4-byte status.
	 */
	public synchronized RelayInfo getRelayInfo()
	{
		flushInStream();
		System.out.println("start getRelayInfo()\n");
		JWESP10Header resHeader = new JWESP10Header();
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			encodeHeader(header, TRANSMIT_REQ, WESP10_DEVICE_CONF, 6);
			outStream.write(header, 0, header.length);
			
			outStream.writeByte(DEVICE_RELAY);
			outStream.writeByte(DEVICE_READ_DATA);
			outStream.writeInt(0);
			
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return null;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return null;
			}
			
			relayInfo = new RelayInfo();
			int payloadLength = inStream.readInt();
			if(payloadLength != 5)
				return null;
			relayInfo.relayCount = inStream.readByte();
			relayInfo.status = inStream.readInt();
			
		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			return null;
		}
		
		return relayInfo;
	}
	
	
	/**
	 * Sends the type byte and reads back a type byte, a 4-byte length and only the first payload
	 * byte, whatever the length says. Any further payload bytes stay in the stream for the next
	 * flushInStream.
	 */
	public synchronized MiscInfo getMiscellaneousInfo(byte type)
	{
		
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			encodeHeader(header, TRANSMIT_REQ, WESP10_MISCELLANEOUS_GET, 1);
			outStream.write(header, 0, header.length);
			outStream.writeByte(type);
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return null;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return null;
			}
			
			miscInfo = new MiscInfo();
			
			miscInfo.type = inStream.readByte();
			miscInfo.payload_len = inStream.readInt();
			miscInfo.payload = inStream.readByte();
		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			return null;
		} 
		
		return miscInfo;
	}
	
	
	/**
	 * Reads the device list. The payload length is skipped; then come a serial count byte, a
	 * device count byte and one 34-byte entry per device: dependency byte, type byte and 32-byte
	 * name.
	 */
	public synchronized DeviceInfo getDeviceInfo()
	{
		
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			encodeHeader(header, TRANSMIT_REQ, WESP10_DEVICE_CONF, 6);
			outStream.write(header, 0, header.length);
			
			outStream.writeByte(DEVICE_SERIAL);
			outStream.writeByte(DEVICE_READ_DEVLIST);
			outStream.writeInt(0);
			
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return null;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return null;
			}
			
			deviceInfo = new DeviceInfo();
			inStream.readInt();
			deviceInfo.serialCount = inStream.readByte();
			int deviceCount = inStream.readByte();
			deviceInfo.device = new Device[deviceCount];
			
			for (int i = 0; i < deviceCount; i++)
			{
				deviceInfo.device[i] = new Device();
				// dependency comes before type on the wire, the reverse of the field order in
				// Device.
				deviceInfo.device[i].dependency = inStream.readByte();
				deviceInfo.device[i].type = inStream.readByte();
				byte[] bytes   = new byte[32];
				inStream.read(bytes, 0, bytes.length);
				deviceInfo.device[i].name = new String(bytes, 0, getStringLength(bytes, bytes.length));
			}
			
		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			return null;
		} 
		
		return deviceInfo;
	}
	
	/**
	 * The body is 7 bytes: the 6-byte DEVICE_CONF head with payload length 1, then the serial port
	 * number. The reply's length word is skipped, and six single bytes follow it.
	 */
	public synchronized SerialDeviceInfo getSerialDevieInfo(byte serialNum)
	{
		
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			encodeHeader(header, TRANSMIT_REQ, WESP10_DEVICE_CONF, 7);
			outStream.write(header, 0, header.length);
			
			outStream.writeByte(DEVICE_SERIAL);
			outStream.writeByte(DEVICE_GET_CONF);
			outStream.writeInt(1);
			outStream.writeByte(serialNum);
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return null;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return null;
			}
			
			inStream.readInt();
			serialDeviceInfo = new SerialDeviceInfo();
			serialDeviceInfo.index= inStream.readByte();
			serialDeviceInfo.interfaceType = inStream.readByte();
			
			serialDeviceInfo.paritybit = inStream.readByte();
			serialDeviceInfo.stopbit = inStream.readByte();
			serialDeviceInfo.databit = inStream.readByte();
			serialDeviceInfo.buadrate = inStream.readByte();
		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			return null;
		}
		return serialDeviceInfo;
	}
	
	/**
	 * The body is 6 + 7 bytes, and the payload is the port number plus the six SerialDeviceInfo
	 * bytes. index is an int, but only its low 8 bits are written. After a success the reply's
	 * 4-byte length word is consumed.
	 */
	public synchronized boolean setSerialDeviceInfo(byte serialNumber , SerialDeviceInfo info)
	{
		
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			encodeHeader(header, TRANSMIT_REQ, WESP10_DEVICE_CONF, 7+6);
			outStream.write(header, 0, header.length);
			
			outStream.writeByte(DEVICE_SERIAL);
			outStream.writeByte(DEVICE_SET_CONF);
			outStream.writeInt(7);
			outStream.writeByte(serialNumber);
			outStream.writeByte(info.index);
			outStream.writeByte(info.interfaceType);
			
			outStream.writeByte(info.paritybit);
			outStream.writeByte(info.stopbit);
			outStream.writeByte(info.databit);
			outStream.writeByte(info.buadrate);
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return false;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return false;
			}
			
			inStream.readInt();
		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			return false;
		}
		return true;
	}
	
	
	/**
	 * Reads past the reply's length word, then a 20-byte init_command field trimmed at its first
	 * zero byte.
	 */
	public synchronized ModemDeviceInfo getModemDevieInfo()
	{
		
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			encodeHeader(header, TRANSMIT_REQ, WESP10_DEVICE_CONF, 6);
			outStream.write(header, 0, header.length);
			
			outStream.writeByte(DEVICE_MODEM);
			outStream.writeByte(DEVICE_READ_DATA);
			outStream.writeInt(0);
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return null;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return null;
			}
			
			inStream.readInt();
			modemDeviceInfo = new ModemDeviceInfo();
			byte[] tmp = null;
			tmp = new byte[20];
			inStream.read(tmp, 0, 20);
			modemDeviceInfo.init_command = new String(tmp, 0, getStringLength(tmp, 20));
		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			return null;
		} 
		
		return modemDeviceInfo;
	}
	
	/**
	 * The body is 6 + 20 bytes with payload length 20. init_command must encode to at most 20
	 * bytes; shorter values are zero-padded.
	 */
	public synchronized boolean setModemDeviceInfo(ModemDeviceInfo info)
	{
		
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			encodeHeader(header, TRANSMIT_REQ, WESP10_DEVICE_CONF, 6+20);
			outStream.write(header, 0, header.length);
			
			outStream.writeByte(DEVICE_MODEM);
			outStream.writeByte(DEVICE_WRITE_DATA);
			outStream.writeInt(20);
			
			byte[] bytes = null;
			byte[] src = null;
			byte attribute = 0;
			
			bytes = new byte[20];
			src = info.init_command.getBytes();
			System.arraycopy(src, 0, bytes, 0, src.length);
			outStream.write(bytes, 0, bytes.length);
			
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return false;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return false;
			}
			
			inStream.readInt();
		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			return false;
		} 
		
		return true;
	}
	
	/**
	 * Accepts only a 4-byte payload, read as BaseAddress; any other length returns null.
	 */
	public synchronized KeyboardDeviceInfo getKeyboardDevieInfo()
	{
		
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			encodeHeader(header, TRANSMIT_REQ, WESP10_DEVICE_CONF, 6);
			outStream.write(header, 0, header.length);
			
			outStream.writeByte(DEVICE_KEYBOARD);
			outStream.writeByte(DEVICE_READ_DATA);
			outStream.writeInt(0);
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return null;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return null;
			}
			
			int payloadLength = inStream.readInt();
			if(payloadLength != 4)
			{
				return null;
			}
			keyboardDeviceInfo = new KeyboardDeviceInfo();
			keyboardDeviceInfo.BaseAddress = inStream.readInt();
			
		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			return null;
		} 
		
		return keyboardDeviceInfo;
	}
	
 	/**
 	 * Works in two stages: a READ_DEVLIST request whose 1-byte payload is the device count, then
 	 * one GET_CONF request per device, numbered from 1. Each per-device payload must be 4 bytes: a
 	 * 2-byte attribute word (bit 0 enable20db, bit 1 enableChannel, bit 2 enableRecord), then
 	 * level and channel bytes. A mismatch returns null and leaves audioDeviceInfo partly filled.
 	 */
 	public synchronized AudioDeviceInfo[] getAudioDevieInfo()
 	{
 		flushInStream();
 		JWESP10Header resHeader = new JWESP10Header();
 		try {
 			byte[] header = new byte[WESP10_HEADER_SIZE];
 			encodeHeader(header, TRANSMIT_REQ, WESP10_DEVICE_CONF, 6);
 			outStream.write(header, 0, header.length);
 			
 			outStream.writeByte(DEVICE_AUDIO);
 			outStream.writeByte(DEVICE_READ_DEVLIST);
 			outStream.writeInt(0);
 			
 			// Only the header read decides whether to go on here; the payload length word that
 			// follows must then be 1.
 			if( !readWesp10Header(resHeader)) {
 				lastErrorCode = ERR_NETWORK;
 				return null;
 			}
 					
 			int payloadLength = inStream.readInt();
			if(payloadLength != 1)
 			{
 				return null;
 			}
 			int count= inStream.readByte();
 			
 			// A zero or negative count byte returns null rather than an empty array.
 			if(count <= 0)
 			{
 				return null;
 			}
 			audioDeviceInfo = new AudioDeviceInfo[count];
 			for(int i = 0 ; i < count ;i++)
 			{
 				// header is reused: encodeHeader rewrites every byte it sets, and bytes 4-7 stay
 				// zero from the allocation.
 				encodeHeader(header, TRANSMIT_REQ, WESP10_DEVICE_CONF, 7);
 				outStream.write(header, 0, header.length);
 				
 				outStream.writeByte(DEVICE_AUDIO);
 				outStream.writeByte(DEVICE_GET_CONF);
 				outStream.writeInt(1);
 				outStream.writeByte(i+1);
 				outStream.flush();
 				
 				if (!readWesp10Header(resHeader)) {
 					lastErrorCode = ERR_NETWORK;
 					return null;
 				}
 				
 				if (resHeader.errorCode != ERR_NONE) {
 					lastErrorCode = resHeader.errorCode;
 					return null;
 				}
 				payloadLength = inStream.readInt();
 				if(payloadLength != 4)
 	 			{
 	 				return null;
 	 			}
 				audioDeviceInfo[i] = new AudioDeviceInfo();
 				int attribute = inStream.readShort();
 				// For attribute 0x0005, enable20db and enableRecord are true and enableChannel is
 				// false.
 				audioDeviceInfo[i].enable20db = (attribute&0x1)>0?true:false;
 				audioDeviceInfo[i].enableChannel = (attribute&0x2)>0?true:false;
 				audioDeviceInfo[i].enableRecord = (attribute&0x4)>0?true:false;
 				audioDeviceInfo[i].level = inStream.readByte();
 				audioDeviceInfo[i].channel = inStream.readByte();
 			}	
 		} catch (IOException e) {
 			lastErrorCode = ERR_NETWORK;
 			return null;
 		} 
 		
 		return audioDeviceInfo;
 	}
 	
 	/**
 	 * Sends one SET_CONF request per entry, numbering devices from 1 in array order. Each carries
 	 * a 5-byte payload: index byte, 2-byte attribute word, level and channel, and each reply must
 	 * carry payload length 0. It returns the audioDeviceInfo field from the last
 	 * getAudioDevieInfo, not the argument, and null on failure.
 	 */
 	public synchronized AudioDeviceInfo[] setAudioDeviceInfo(AudioDeviceInfo info[])
 	{
 		
 		flushInStream();
 		JWESP10Header resHeader = new JWESP10Header();
 		try {
 			for(int i = 0 ; i<info.length ; i++)
 			{
 	 			
	 			byte[] header = new byte[WESP10_HEADER_SIZE];
	 			encodeHeader(header, TRANSMIT_REQ, WESP10_DEVICE_CONF, 6+5);
	 			outStream.write(header, 0, header.length);
	 			
	 			outStream.writeByte(DEVICE_AUDIO);
	 			outStream.writeByte(DEVICE_SET_CONF);
	 			outStream.writeInt(5);
	 			outStream.writeByte(i+1);
	 			int attribute = 0;
	 			// Adding gives the same result as OR because each flag adds a distinct power of
	 			// two; all three true gives 1 + 2 + 4 = 7.
	 			attribute+=(info[i].enable20db?1:0);
	 			attribute+=(info[i].enableChannel?2:0);
	 			attribute+=(info[i].enableRecord?4:0);
	 			outStream.writeShort(attribute);
	 			outStream.writeByte(info[i].level);
	 			outStream.writeByte(info[i].channel);
	 			
	 			
	 			outStream.flush();
	 			
	 			if (!readWesp10Header(resHeader)) {
	 				lastErrorCode = ERR_NETWORK;
	 				return null;
	 			}
	 			
	 			int payloadLength = inStream.readInt();
	 			if(payloadLength != 0)
	 			{
	 				return null;
	 			}
 			}
 		} catch (IOException e) {
 			lastErrorCode = ERR_NETWORK;
 			return null;
 		} 
 		
 		return audioDeviceInfo;
 	}
	/**
	 * Writes BaseAddress as a 4-byte payload with DEVICE_WRITE_DATA, then consumes the reply's
	 * length word.
	 */
	public synchronized boolean setKeyboardDeviceInfo(KeyboardDeviceInfo info)
	{
		
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			encodeHeader(header, TRANSMIT_REQ, WESP10_DEVICE_CONF, 6+4);
			outStream.write(header, 0, header.length);
			
			outStream.writeByte(DEVICE_KEYBOARD);
			outStream.writeByte(DEVICE_WRITE_DATA);
			outStream.writeInt(4);
			outStream.writeInt(info.BaseAddress);
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return false;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return false;
			}
			
			inStream.readInt();
		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			return false;
		} 
		
		return true;
	}
	
	
	/**
	 * Sends mode as a 4-byte payload with DEVICE_SET_CONF; sensorCount is not sent. After success
	 * it reads and drops 9 reply bytes as an int, a byte and an int, the same shape getSensorMode
	 * parses.
	 */
	public synchronized boolean setSensorMode(SensorMode info)
	{
		
		
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			encodeHeader(header, TRANSMIT_REQ, WESP10_DEVICE_CONF, 6+4);
			outStream.write(header, 0, header.length);
			
			outStream.writeByte(DEVICE_SENSOR);
			outStream.writeByte(DEVICE_SET_CONF);
			outStream.writeInt(4);
			
			outStream.writeInt(info.mode);
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return false;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return false;
			}
			
			inStream.readInt();
			inStream.readByte();
			inStream.readInt();
		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			return false;
		} 
		
		return true;
	}
	
	
	public class PtzPresetInfo
	{
		public String name;
		public boolean isEnable;
	}

	/**
	 * One of three 48-byte group records: a 24-byte name, a 4-byte flag word, a 4-byte waitTime
	 * and 16 bySeq bytes. preset is neither filled by getPtzGroupInfo nor sent by setPtzGroupInfo.
	 */
	public class PtzGroupInfo
	{
		public String name;
		public boolean isEnable;
		public boolean[] preset;		
		public int waitTime;
		public byte[] bySeq;
	}
	
	public class PtzAuxInfo
	{
		public String name;
		public boolean isUse;
		public int value;
	}
	
	/**
	 * Per-channel PTZ data that getPtzInfo assembles from four requests: the attribute fields,
	 * then the preset, group and auxInfo arrays.
	 */
	public class PtzInfo
	{
		// Blc option
		public boolean bHasBlcMode;
		// FlickerLess option
		public boolean bHasFlikerlessMode;
		
		// BaseInfo
		public boolean isBlcMode;
		public boolean isFlikerlessMode;
		public boolean isPanReverseMode;
		public boolean isTiltReverseMode;
		
		public byte ptzMode;
		public boolean isGiveTakeMode;
		public int timeoutGiveTake;
		
		// Pos Info
		public PtzPresetInfo[] preset;
	
		// Seq Info
		public byte byEnabledGroup;
		public PtzGroupInfo[] group;	
		
		public PtzAuxInfo[] auxInfo;
	}
	
	/**
	 * Indexed by channel - 1. getPtzAddributeInfo sizes it, and the per-channel readers write into
	 * it, so it has to hold enough entries before they run.
	 */
	PtzInfo[] ptzinfo = null;

	/**
	 * PTZ_CONF bodies share the DEVICE_CONF shape: section byte, action byte, 4-byte payload
	 * length and payload. This read sends section 1 and action 0 with no payload. The reply has a
	 * skipped length word, a channel count and one 10-byte record per channel: two flag bytes, two
	 * reverse bytes, ptzMode, a give-take byte and a 4-byte timeout.
	 */
	synchronized void getPtzAddributeInfo() 
	{
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			encodeHeader(header, TRANSMIT_REQ, WESP10_PTZ_CONF, 6);
			outStream.write(header, 0, header.length);
			
			outStream.writeByte(1);
			outStream.writeByte(0);
			outStream.writeInt(0);
			
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return;
			}
			
			inStream.readInt();
			byte chCount = inStream.readByte();
			// The array is reused when the count is unchanged, but every entry is replaced by a
			// fresh PtzInfo, so preset, group and auxInfo from earlier reads are dropped.
			if(ptzinfo == null || ptzinfo.length != chCount) ptzinfo = new PtzInfo[chCount];
			for(int i = 0 ; i< chCount ;i++)
			{
				ptzinfo[i] = new PtzInfo();
			
				
				byte tmpByte = inStream.readByte();
				// 0x80 feeds the bHas flag and 0x01 the is flag; 0x81 gives both true, 0x80 only
				// bHasBlcMode.
				ptzinfo[i].bHasBlcMode = (tmpByte & (byte)0x80) != 0;
				ptzinfo[i].isBlcMode = (tmpByte & (byte)0x1) != 0;
				tmpByte = inStream.readByte();
				ptzinfo[i].bHasFlikerlessMode = (tmpByte & (byte)0x80) != 0;
				ptzinfo[i].isFlikerlessMode = (tmpByte & (byte)0x1) != 0;
				tmpByte = inStream.readByte();
				ptzinfo[i].isPanReverseMode = tmpByte != 0;
				tmpByte = inStream.readByte();
				ptzinfo[i].isTiltReverseMode = tmpByte != 0;
				ptzinfo[i].ptzMode = inStream.readByte();
				tmpByte = inStream.readByte();
				ptzinfo[i].isGiveTakeMode = tmpByte != 0;
				ptzinfo[i].timeoutGiveTake = inStream.readInt();				
			}
			
		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
		} 
	}
	
	/**
	 * Section 2 read for one channel, numbered from 1. The payload length divided by 28 gives the
	 * preset count, and each preset is a 24-byte name plus a flag word whose top bit sets
	 * isEnable. A 224-byte payload gives 8 presets; a remainder below 28 is not read.
	 */
	synchronized void getPtzPresetInfo(byte channel) 
	{
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			byte[] tmp = null;
			encodeHeader(header, TRANSMIT_REQ, WESP10_PTZ_CONF, 6+1);
			outStream.write(header, 0, header.length);
			
			outStream.writeByte(2);
			outStream.writeByte(0);
			outStream.writeInt(1);
			outStream.writeByte(channel);
			outStream.flush();
			
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return;
			}
			
			int payloadLength = inStream.readInt();
			int preset_num = payloadLength/28;
			// channel is 1-based, so channel 1 writes ptzinfo[0].
			ptzinfo[channel-1].preset = new PtzPresetInfo[preset_num];
			for(int i =0; i<preset_num ; i++)
			{
				ptzinfo[channel-1].preset[i] = new PtzPresetInfo();
				tmp = new byte[24];
				inStream.read(tmp, 0, 24);
				ptzinfo[channel-1].preset[i].name = new String(tmp, 0, getStringLength(tmp, 24));
				int flags = inStream.readInt();
				ptzinfo[channel-1].preset[i].isEnable = (flags & 0x80000000) != 0;
				
			}
			
		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			return ;
		} 
		
	}
	/**
	 * Same request and parsing as getPtzPresetInfo, but it returns a new array instead of storing
	 * it, so it does not need ptzinfo to be allocated.
	 */
	synchronized PtzPresetInfo[] getPtzPresetInfo2(byte channel) 
	{
		PtzPresetInfo[] preset = null;
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			byte[] tmp = null;
			encodeHeader(header, TRANSMIT_REQ, WESP10_PTZ_CONF, 6+1);
			outStream.write(header, 0, header.length);
			
			outStream.writeByte(2);
			outStream.writeByte(0);
			outStream.writeInt(1);
			outStream.writeByte(channel);
			outStream.flush();
			
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return null;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return null;
			}
			
			int payloadLength = inStream.readInt();
			int preset_num = payloadLength/28;
			preset = new PtzPresetInfo[preset_num];
			for(int i =0; i<preset_num ; i++)
			{
				preset[i] = new PtzPresetInfo();
				tmp = new byte[24];
				inStream.read(tmp, 0, 24);
				preset[i].name = new String(tmp, 0, getStringLength(tmp, 24));
				int flags = inStream.readInt();
				preset[i].isEnable = (flags & 0x80000000) != 0;
				
			}
			
		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			return null;
		} 
		
		return preset;
	}
	/**
	 * Section 3 read for one channel; the reply length is skipped, and exactly three 48-byte
	 * groups are read.
	 */
	synchronized void getPtzGroupInfo(byte channel) 
	{
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			byte[] tmp = null;
			encodeHeader(header, TRANSMIT_REQ, WESP10_PTZ_CONF, 6+1);
			outStream.write(header, 0, header.length);
			
			outStream.writeByte(3);
			outStream.writeByte(0);
			outStream.writeInt(1);
			outStream.writeByte(channel);
			outStream.flush();
			
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return;
			}
			
			inStream.readInt();
			
			ptzinfo[channel-1].byEnabledGroup = 0;
			ptzinfo[channel-1].group = new PtzGroupInfo[3];
			for(int i =0; i<3 ; i++)
			{
				ptzinfo[channel-1].group[i] = new PtzGroupInfo();
				tmp = new byte[24];
				inStream.read(tmp, 0, 24);
				ptzinfo[channel-1].group[i].name = new String(tmp, 0, getStringLength(tmp, 24));
				int flags = inStream.readInt();
				// isEnable needs the flag word to equal 0x80000000 exactly, while the preset and
				// aux readers test only the top bit. byEnabledGroup ends as the 1-based index of
				// the last enabled group, or 0 if none is enabled: with groups 1 and 3 enabled it
				// is 3.
				ptzinfo[channel-1].group[i].isEnable = flags == 0x80000000; 
				if(ptzinfo[channel-1].group[i].isEnable) ptzinfo[channel-1].byEnabledGroup = (byte)(i+1);
				ptzinfo[channel-1].group[i].waitTime = inStream.readInt();
				ptzinfo[channel-1].group[i].bySeq = new byte[16];
				inStream.read(ptzinfo[channel-1].group[i].bySeq, 0, 16);
			}
			
		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			return ;
		} 
		
	}
	/**
	 * Section 6 read for one channel: payload length / 32 entries, each a 24-byte name, a flag
	 * word whose top bit sets isUse, and a 4-byte value. A 96-byte payload gives three entries.
	 */
	synchronized void getPtzAuxInfo(byte channel) 
	{
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			byte[] tmp = null;
			encodeHeader(header, TRANSMIT_REQ, WESP10_PTZ_CONF, 6+1);
			outStream.write(header, 0, header.length);
			
			outStream.writeByte(6);
			outStream.writeByte(0);
			outStream.writeInt(1);
			outStream.writeByte(channel);
			outStream.flush();
			
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return;
			}
			
			int payloadLength = inStream.readInt();
			int aux_num = payloadLength/32;
			ptzinfo[channel-1].auxInfo = new PtzAuxInfo[aux_num];
			for(int i =0; i<aux_num ; i++)
			{
				ptzinfo[channel-1].auxInfo[i] = new PtzAuxInfo();
				tmp = new byte[24];
				inStream.read(tmp, 0, 24);
				ptzinfo[channel-1].auxInfo[i].name = new String(tmp, 0, getStringLength(tmp, 24));
				int flags = inStream.readInt();
				ptzinfo[channel-1].auxInfo[i].isUse = (flags & 0x80000000) != 0;
				ptzinfo[channel-1].auxInfo[i].value = inStream.readInt();
				
			}
			
		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			return ;
		} 
		
	}
	/**
	 * Reads the attributes once, then makes one request each for the presets, groups and aux
	 * entries of channels 1..n, all under this object's lock. Per-channel failures only set
	 * lastErrorCode; the array is returned either way, with the failed parts left null.
	 */
	public synchronized PtzInfo[] getPtzInfo()
	{
	
		getPtzAddributeInfo();
		if(ptzinfo == null) return null;
		
		for(byte i = 0; i<ptzinfo.length; i++)
		{
			getPtzPresetInfo( (byte)(i+1));
			getPtzGroupInfo((byte)(i+1));
			getPtzAuxInfo((byte)(i+1));
		}
		
		return ptzinfo;
		
	}
	
	/**
	 * Section 1 write for one channel. The payload of 11 is the channel byte, six flag and mode
	 * bytes and the 4-byte give-take timeout, the fields getPtzAddributeInfo reads without the
	 * channel byte.
	 */
	synchronized boolean setPtzAttributeInfo(byte channel ,PtzInfo info)
	{
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			encodeHeader(header, TRANSMIT_REQ, WESP10_PTZ_CONF, 6+11);
			outStream.write(header, 0, header.length);
			
			outStream.writeByte(1);
			outStream.writeByte(1);
			outStream.writeInt(11);
			outStream.writeByte(channel);
			byte tmpByte = 0;
			// Packed as on read: 0x80 for the bHas flag and 0x01 for the is flag, so bHasBlcMode
			// and isBlcMode both true give 0x81.
			if(info.bHasBlcMode) tmpByte |= (byte)0x80; 
			if(info.isBlcMode) tmpByte |= (byte)0x1; 
			outStream.writeByte(tmpByte);
			tmpByte = 0;
			if(info.bHasFlikerlessMode) tmpByte |= (byte)0x80; 
			if(info.isFlikerlessMode) tmpByte |= (byte)0x1; 
			outStream.writeByte(tmpByte);
			tmpByte = (byte)(info.isPanReverseMode?1:0);
			outStream.writeByte(tmpByte);
			tmpByte = (byte)(info.isTiltReverseMode?1:0);
			outStream.writeByte(tmpByte);
			outStream.writeByte(info.ptzMode);
			tmpByte = (byte)(info.isGiveTakeMode?1:0);
			outStream.writeByte(tmpByte);
			outStream.writeInt(info.timeoutGiveTake);
			
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return false;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return false;
			}
					
			inStream.readInt();

		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			return false;
		} 
		
		return true;
	}
	
	/**
	 * Section 3 write with a payload of 1 + 48 * n, so three groups give 145 bytes and a body of
	 * 151. Each bySeq must hold exactly 16 bytes and each name at most 24 for the sizes to match.
	 */
	synchronized boolean setPtzGroupInfo(byte channel , PtzGroupInfo[] groupInfo)
	{
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			encodeHeader(header, TRANSMIT_REQ, WESP10_PTZ_CONF, 6+1+48*groupInfo.length);
			outStream.write(header, 0, header.length);
			
			outStream.writeByte(3);
			outStream.writeByte(1);
			outStream.writeInt(1+48*groupInfo.length);
			outStream.writeByte(channel);
		
			for(int i = 0 ; i< groupInfo.length ; i++)
			{
				byte[] bytes = null;
				byte[] src = null;
				byte attribute = 0;
				
				bytes = new byte[24];
				src = groupInfo[i].name.getBytes();
				System.arraycopy(src, 0, bytes, 0, src.length);
				outStream.write(bytes, 0, bytes.length);
				int flags = 0;
				// An enabled group gets exactly 0x80000000, the value getPtzGroupInfo compares
				// against.
				if(groupInfo[i].isEnable) flags = 0x80000000; 
				outStream.writeInt(flags);
				outStream.writeInt(groupInfo[i].waitTime);
				outStream.write(groupInfo[i].bySeq , 0, groupInfo[i].bySeq.length);
				int j = 0;
				for(j = 0 ;j < groupInfo[i].bySeq.length ; j++)
				{
					if(groupInfo[i].bySeq[j] == (byte)0xaa) break;
				}
			}
			
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return false;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return false;
			}
					
			inStream.readInt();

		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			return false;
		} 
		
		return true;
	}

	
	/**
	 * Section 2 write with a payload of 1 + 28 * n, one 24-byte name and one flag word per preset;
	 * 8 presets give a 225-byte payload and a 231-byte body.
	 */
	synchronized boolean setPtzPresetInfo(byte channel , PtzPresetInfo[] presetInfo)
	{
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			encodeHeader(header, TRANSMIT_REQ, WESP10_PTZ_CONF, 6+1+28*presetInfo.length);
			outStream.write(header, 0, header.length);
			
			outStream.writeByte(2);
			outStream.writeByte(1);
			outStream.writeInt(1+28*presetInfo.length);
			outStream.writeByte(channel);
			byte[] bytes = null;
			byte[] src = null;
			byte attribute = 0;
			
			for(int i = 0 ; i< presetInfo.length ; i++)
			{
			
				bytes = new byte[24];
				src = presetInfo[i].name.getBytes();
				System.arraycopy(src, 0, bytes, 0, src.length);
				outStream.write(bytes, 0, bytes.length);
				int flags = 0;
				if(presetInfo[i].isEnable) flags |= 0x80000000; 
				outStream.writeInt(flags);
				
			}
			
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return false;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return false;
			}
					
			inStream.readInt();

		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			return false;
		} 
		
		return true;
	}
	
	/**
	 * Section 6 write with a payload of 1 + 32 * n. Each entry is a 24-byte name, a flag word with
	 * the top bit for isUse and the 4-byte value.
	 */
	synchronized boolean setPtzAuxInfo(byte channel , PtzAuxInfo[] auxInfo)
	{
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		try {
			byte[] header = new byte[WESP10_HEADER_SIZE];
			encodeHeader(header, TRANSMIT_REQ, WESP10_PTZ_CONF, 6+1+32*auxInfo.length);
			outStream.write(header, 0, header.length);
			
			outStream.writeByte(6);
			outStream.writeByte(1);
			outStream.writeInt(1+32*auxInfo.length);
			outStream.writeByte(channel);
		
			for(int i = 0 ; i< auxInfo.length ; i++)
			{
				byte[] bytes = null;
				byte[] src = null;
				byte attribute = 0;
				bytes = new byte[24];
				
				src = auxInfo[i].name.getBytes();
				System.arraycopy(src, 0, bytes, 0, src.length);
				outStream.write(bytes, 0, bytes.length);
				int flags = 0;
				if(auxInfo[i].isUse) flags |= 0x80000000; 
				outStream.writeInt(flags);
				outStream.writeInt(auxInfo[i].value);
			}
			
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return false;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return false;
			}
					
			inStream.readInt();

		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			return false;
		} 
		
		return true;
	}

	/**
	 * Writes the channels in array order as channel i + 1, each as attribute, group, preset and
	 * aux requests in that order. It stops at the first failure, and sections already sent are not
	 * rolled back. The group, preset and aux arrays must be non-null.
	 */
	public synchronized boolean setPtzInfo(PtzInfo[] info)
	{
		for(int i = 0; i< info.length ; i++)
		{
		if(!setPtzAttributeInfo((byte)(i+1), info[i])) return false;
		if(!setPtzGroupInfo((byte)(i+1), info[i].group)) return false;
		if(!setPtzPresetInfo((byte)(i+1), info[i].preset)) return false;
		if(!setPtzAuxInfo((byte)(i+1), info[i].auxInfo) ) return false;
		}
		return true;
	}

	
	/**
	 * Section 2 with action 2 and a 2-byte payload of channel and preset number; after success the
	 * reply's 4-byte length word is consumed.
	 */
	public synchronized boolean setPtzPreset(byte channel, byte presetNumber)
	{
		flushInStream();
		
		JWESP10Header resHeader = new JWESP10Header();
		try {
			byte[] msg = new byte[WESP10_HEADER_SIZE];
			
			encodeHeader(msg, TRANSMIT_REQ, WESP10_PTZ_CONF, 8);
			outStream.write(msg, 0, msg.length);
		
			outStream.writeByte(2);
			outStream.writeByte(2);
			outStream.writeInt(2);
			
			outStream.writeByte(channel);
			outStream.writeByte(presetNumber);
		
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return false;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return false;
			}
					
			inStream.readInt();

		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			return false;
		} 
		
		return true;
	}
	
	
	public class BaseAddrInfo
	{
			public int baseAddress;
	};
	
	BaseAddrInfo baseAddrInfo = null;
	/**
	 * Shares WESP10_BASEADDR_CONF with setBaseAddrInfo. This call's body is a zero int, and the
	 * reply's single int becomes baseAddress.
	 */
	public synchronized BaseAddrInfo getBaseAddrInfo()
	{
		
		flushInStream();
		JWESP10Header resHeader = new JWESP10Header();
		try {
			byte[] msg = new byte[WESP10_HEADER_SIZE];
			
			encodeHeader(msg, TRANSMIT_REQ, WESP10_BASEADDR_CONF, 4);
		
		
			outStream.write(msg, 0, msg.length);
			outStream.writeInt(0);
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return null;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return null;
			}
					
			baseAddrInfo = new BaseAddrInfo();
			baseAddrInfo.baseAddress = inStream.readInt();
			
		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			return null;
		} 
		
		return baseAddrInfo;
	}
	
	public synchronized boolean setBaseAddrInfo(BaseAddrInfo baseAddrInfo)
	{
		flushInStream();
		
		JWESP10Header resHeader = new JWESP10Header();
		try {
			byte[] msg = new byte[WESP10_HEADER_SIZE];
			
			encodeHeader(msg, TRANSMIT_REQ, WESP10_BASEADDR_CONF, 4);
		
			
			outStream.write(msg, 0, msg.length);
		
			//encode Info
			outStream.writeInt(baseAddrInfo.baseAddress);
			outStream.flush();
			
			if (!readWesp10Header(resHeader)) {
				lastErrorCode = ERR_NETWORK;
				return false;
			}
			
			if (resHeader.errorCode != ERR_NONE) {
				lastErrorCode = resHeader.errorCode;
				return false;
			}
					
			// The 4-byte reply value overwrites the caller's baseAddress, so after success the
			// object holds what the device returned.
			baseAddrInfo.baseAddress = inStream.readInt();
			
		} catch (IOException e) {
			lastErrorCode = ERR_NETWORK;
			return false;
		} 
		
		return true;
	}

	
/**
 * One schedule record: postAlarm and swingTime as 4-byte ints, the disableSpTime byte and
 * sensorCount preset bytes, 9 + sensorCount bytes on the wire.
 */
public class SensorPresetSchedInfo
{
	int postAlarm;
	int swingTime;
	byte disableSpTime;
	byte[] sensorPreset;
}
/**
 * Four schedule arrays of channelCount records each, read and sent per channel in the order wdd,
 * wdn, wed, wen.
 */
public class SensorPresetInfo
{
	int channelCount;
	int sensorCount;
	SensorPresetSchedInfo[] wdd;
	SensorPresetSchedInfo[] wdn;
	SensorPresetSchedInfo[] wed;
	SensorPresetSchedInfo[] wen;
}

	
		/**
		 * Reads channelCount and sensorCount, then four records per channel in the order wdd, wdn,
		 * wed, wen. The result is returned without being kept in a field.
		 */
		public synchronized SensorPresetInfo getSenorPreset()
		{
			SensorPresetInfo senPre = null;
			
			flushInStream();
			JWESP10Header resHeader = new JWESP10Header();
			try {
				byte[] msg = new byte[WESP10_HEADER_SIZE];
				encodeHeader(msg, TRANSMIT_REQ, WESP10_SENSOR_PRESET_GET, 0);
				outStream.write(msg, 0, msg.length);
				outStream.flush();
				
				if (!readWesp10Header(resHeader)) {
					lastErrorCode = ERR_NETWORK;
					return null;
				}
				
				if (resHeader.errorCode != ERR_NONE) {
					lastErrorCode = resHeader.errorCode;
					return null;
				}
				
				senPre = new SensorPresetInfo();
				
				senPre.channelCount = inStream.readInt();
				senPre.sensorCount = inStream.readInt();
				
				senPre.wdd = new SensorPresetSchedInfo[senPre.channelCount];
				senPre.wdn = new SensorPresetSchedInfo[senPre.channelCount];
				senPre.wed = new SensorPresetSchedInfo[senPre.channelCount];
				senPre.wen = new SensorPresetSchedInfo[senPre.channelCount];
				
				for ( int i = 0; i < senPre.channelCount; i++ ) 
				{
					senPre.wdd[i] = new SensorPresetSchedInfo();
					senPre.wdd[i].postAlarm  = inStream.readInt();
					senPre.wdd[i].swingTime  = inStream.readInt();
					senPre.wdd[i].disableSpTime = inStream.readByte();
					senPre.wdd[i].sensorPreset = new byte[senPre.sensorCount];
					inStream.read(senPre.wdd[i].sensorPreset, 0, senPre.sensorCount);
					
					senPre.wdn[i] = new SensorPresetSchedInfo();
					senPre.wdn[i].postAlarm  = inStream.readInt();
					senPre.wdn[i].swingTime  = inStream.readInt();
					senPre.wdn[i].disableSpTime = inStream.readByte();
					senPre.wdn[i].sensorPreset = new byte[senPre.sensorCount];
					inStream.read(senPre.wdn[i].sensorPreset, 0, senPre.sensorCount);
			
					senPre.wed[i] = new SensorPresetSchedInfo();
					senPre.wed[i].postAlarm  = inStream.readInt();
					senPre.wed[i].swingTime  = inStream.readInt();
					senPre.wed[i].disableSpTime = inStream.readByte();
					senPre.wed[i].sensorPreset = new byte[senPre.sensorCount];
					inStream.read(senPre.wed[i].sensorPreset, 0, senPre.sensorCount);
			
					senPre.wen[i] = new SensorPresetSchedInfo();
					senPre.wen[i].postAlarm  = inStream.readInt();
					senPre.wen[i].swingTime  = inStream.readInt();
					senPre.wen[i].disableSpTime = inStream.readByte();
					senPre.wen[i].sensorPreset = new byte[senPre.sensorCount];
					inStream.read(senPre.wen[i].sensorPreset, 0, senPre.sensorCount);
				}
			} catch (IOException e) {
				lastErrorCode = ERR_NETWORK;
				return null;
			}
			
			return senPre;
		}
		
		public synchronized boolean setSenorPreset(SensorPresetInfo senPre)
		{
			flushInStream();
			JWESP10Header resHeader = new JWESP10Header();
			
			// 8 bytes for the two counts, plus four records of 4 + 4 + 1 + sensorCount bytes per
			// channel; 4 channels and 8 sensors give 8 + 4 * 4 * 17 = 280.
			int bodySize = 4 + 4 + senPre.channelCount * 4*(4+4+1+senPre.sensorCount);
			
			try {
				byte[] msg = new byte[WESP10_HEADER_SIZE];
				encodeHeader(msg, TRANSMIT_REQ, WESP10_SENSOR_PRESET_SET, bodySize);
				outStream.write(msg, 0, msg.length);
				
				outStream.writeInt(senPre.channelCount);
				outStream.writeInt(senPre.sensorCount);
				int i = 0;
				for(i = 0 ;i < senPre.channelCount; i++)
				{
					outStream.writeInt(senPre.wdd[i].postAlarm);
					outStream.writeInt(senPre.wdd[i].swingTime);
					outStream.writeByte(senPre.wdd[i].disableSpTime);
					// Each sensorPreset array needs at least sensorCount bytes, or write throws
					// IndexOutOfBoundsException.
					outStream.write(senPre.wdd[i].sensorPreset , 0, senPre.sensorCount);
					outStream.writeInt(senPre.wdn[i].postAlarm);
					outStream.writeInt(senPre.wdn[i].swingTime);
					outStream.writeByte(senPre.wdn[i].disableSpTime);
					outStream.write(senPre.wdn[i].sensorPreset , 0, senPre.sensorCount);
					outStream.writeInt(senPre.wed[i].postAlarm);
					outStream.writeInt(senPre.wed[i].swingTime);
					outStream.writeByte(senPre.wed[i].disableSpTime);
					outStream.write(senPre.wed[i].sensorPreset , 0, senPre.sensorCount);
					outStream.writeInt(senPre.wen[i].postAlarm);
					outStream.writeInt(senPre.wen[i].swingTime);
					outStream.writeByte(senPre.wen[i].disableSpTime);
					outStream.write(senPre.wen[i].sensorPreset , 0, senPre.sensorCount);
					
				}
				outStream.flush();
				
				if (!readWesp10Header(resHeader)) {
					lastErrorCode = ERR_NETWORK;
					return false;
				}
				
				if (resHeader.errorCode != ERR_NONE) {
					lastErrorCode = resHeader.errorCode;
					return false;
				}
								
				
			} catch (IOException e) {
				lastErrorCode = ERR_NETWORK;
				return false;
			}
			
			return true;
			
		}
		

		/**
		 * One 28-byte entry: a 16-byte name, width, height and num as shorts, the attr byte and 5
		 * skipped bytes.
		 */
		public class ResolutionInfo
		{
			public String name;
			public short width;
			public short height;
			public short num;
			public byte attr;
		}
		
		public class ResolutionMap
		{
			int num;
	        ResolutionInfo[] info;
		}
		
		
		ResolutionMap res_map = null;
		
		/**
		 * Sends 28 zero bytes as the body, then reads a count byte, three skipped bytes and count
		 * entries of 28 bytes; 5 entries take 4 + 140 = 144 bytes.
		 */
		public synchronized ResolutionMap getResolutionMap()
		{
			flushInStream();
			JWESP10Header resHeader = new JWESP10Header();
			try {
				byte[] header = new byte[WESP10_HEADER_SIZE];
				byte[] tmp = null;
				encodeHeader(header, TRANSMIT_REQ, WESP10_RESOLUTION_MAP_GET, 28);
				outStream.write(header, 0, header.length);
				byte[] reserved = new byte[28];
				outStream.write(reserved, 0, reserved.length);
				outStream.flush();
				
				if (!readWesp10Header(resHeader)) {
					lastErrorCode = ERR_NETWORK;
					return null;
				}
				
				if (resHeader.errorCode != ERR_NONE) {
					lastErrorCode = resHeader.errorCode;
					return null;
				}
				
				res_map = new ResolutionMap();
				res_map.num = inStream.readByte();
				inStream.readByte();
				inStream.readByte();
				inStream.readByte();
				
				res_map.info = new ResolutionInfo[res_map.num];
				
				for(int i = 0 ; i < res_map.num ; i++){
					res_map.info[i] = new ResolutionInfo();
					tmp = new byte[16];
					inStream.read(tmp, 0, 16);
					res_map.info[i].name = new String(tmp, 0, getStringLength(tmp, 16));
					res_map.info[i].width = inStream.readShort();
					res_map.info[i].height = inStream.readShort();
					res_map.info[i].num = inStream.readShort();
					res_map.info[i].attr = inStream.readByte();
					inStream.readByte();
					inStream.readByte();
					inStream.readByte();
					inStream.readByte();
					inStream.readByte();
				}
			} catch (IOException e) {
				lastErrorCode = ERR_NETWORK;
				return null;
			} 
			
			return res_map;
		}
	
		/**
		 * Reply of getVideoCtrl. Attr and Version come only from the device, while the 14
		 * single-byte settings from DCLevel to Lens are what setVideoCtrl sends back.
		 */
		public class VideoCtrl
		{
			public byte[] Attr;
			public byte Version;
			public byte DCLevel;
			public byte AGC;
			public byte BLC;
			public byte DSS;
			public byte WB;
			public byte Shutter;
			public byte Strobe;
			public byte AGCVal;
			public byte DSSVal;
			public byte ShutterVal;
			public byte DNN;
			public byte ElcLevel;
			public byte DCLevelBase;
			public byte Lens;			
		}
		
		VideoCtrl video_ctrl = null;
		
		/**
		 * Sends the channel as one byte plus three zero bytes, then reads 40 bytes: 4 Attr bytes,
		 * Version, 3 skipped bytes, the 14 settings and 18 trailing bytes that are dropped.
		 */
		public synchronized VideoCtrl getVideoCtrl(int ch)
		{
			flushInStream();
			JWESP10Header resHeader = new JWESP10Header();			
			try {
				byte[] header = new byte[WESP10_HEADER_SIZE];
				byte[] tmp = null;
				encodeHeader(header, TRANSMIT_REQ, WESP10_VIDEO_CTRL_GET, 4);
				outStream.write(header, 0, header.length);
				outStream.writeByte(ch);
				outStream.writeByte(0);
				outStream.writeByte(0);
				outStream.writeByte(0);
				outStream.flush();
				
				if (!readWesp10Header(resHeader)) {
					lastErrorCode = ERR_NETWORK;
					return null;
				}
				
				if (resHeader.errorCode != ERR_NONE) {
					lastErrorCode = resHeader.errorCode;
					return null;
				}
				
				video_ctrl = new VideoCtrl();
				
				video_ctrl.Attr= new byte[4];
				inStream.read(video_ctrl.Attr);
				video_ctrl.Version= inStream.readByte();
				tmp = new byte[3];
				inStream.read(tmp);
				video_ctrl.DCLevel = inStream.readByte();
				video_ctrl.AGC = inStream.readByte();
				video_ctrl.BLC = inStream.readByte();
				video_ctrl.DSS = inStream.readByte();
				video_ctrl.WB = inStream.readByte();
				video_ctrl.Shutter = inStream.readByte();
				video_ctrl.Strobe = inStream.readByte();
				video_ctrl.AGCVal = inStream.readByte();
				video_ctrl.DSSVal = inStream.readByte();
				video_ctrl.ShutterVal = inStream.readByte();
				video_ctrl.DNN = inStream.readByte();
				video_ctrl.ElcLevel = inStream.readByte();
				video_ctrl.DCLevelBase = inStream.readByte();
				video_ctrl.Lens = inStream.readByte();				
				tmp = new byte[18];
				inStream.read(tmp);

			} catch (IOException e) {
				lastErrorCode = ERR_NETWORK;
				return null;
			} 				
			return video_ctrl;
		}
		
		/**
		 * The body is 4 + 32 bytes: the channel byte and three reserved zeros, then the 14
		 * settings in getVideoCtrl's order and 18 zero bytes. Attr and Version are not sent, and
		 * only the low 8 bits of ch go out.
		 */
		public synchronized boolean setVideoCtrl(int ch, VideoCtrl info)
		{
			flushInStream();
			JWESP10Header resHeader = new JWESP10Header();
			try {
				byte[] header = new byte[WESP10_HEADER_SIZE];
				byte[] tmp = null;
				encodeHeader(header, TRANSMIT_REQ, WESP10_VIDEO_CTRL_SET, 4+32);
				outStream.write(header, 0, header.length);
				outStream.writeByte(ch);
				
				outStream.writeByte(0);	// reserve				
				outStream.writeByte(0);	// reserve				
				outStream.writeByte(0);	// reserve
				
				outStream.writeByte(info.DCLevel);
				System.out.println("setVideoCtrl : "+info.DCLevel);
				
				outStream.writeByte(info.AGC);
				outStream.writeByte(info.BLC);
				outStream.writeByte(info.DSS);
				outStream.writeByte(info.WB);
				outStream.writeByte(info.Shutter);
				outStream.writeByte(info.Strobe);
				outStream.writeByte(info.AGCVal);
				outStream.writeByte(info.DSSVal);
				outStream.writeByte(info.ShutterVal);
				outStream.writeByte(info.DNN);
				outStream.writeByte(info.ElcLevel);
				outStream.writeByte(info.DCLevelBase);
				outStream.writeByte(info.Lens);
				tmp = new byte[18];
				outStream.write(tmp);
				outStream.flush();
				
				if (!readWesp10Header(resHeader)) {
					lastErrorCode = ERR_NETWORK;
					return false;
				}
				
				if (resHeader.errorCode != ERR_NONE) {
					lastErrorCode = resHeader.errorCode;
					return false;
				}
			}catch(IOException e) {
				lastErrorCode = ERR_NETWORK;
				return false;
			} 
			return true;
		}
		/**
		 * Changes one setting with an 8-byte body: ch, type, ver, a zero, data and three zeros.
		 * Each int argument is cut to its low 8 bits, so data 300 is sent as 44.
		 */
		public synchronized boolean adjustVideoCtrl(int ch, int type, int ver, int data)
		{
			flushInStream();
			JWESP10Header resHeader = new JWESP10Header();			
			try {
				byte[] header = new byte[WESP10_HEADER_SIZE];
				encodeHeader(header, TRANSMIT_REQ, WESP10_VIDEO_CTRL_ADJUST, 8);
				outStream.write(header, 0, header.length);
				outStream.writeByte(ch);
				
				outStream.writeByte(type);
				outStream.writeByte(ver);
				outStream.writeByte(0);	// reserve
				
				outStream.writeByte(data);
				outStream.writeByte(0);	// reserve				
				outStream.writeByte(0);	// reserve				
				outStream.writeByte(0);	// reserve
				outStream.flush();
				
				if (!readWesp10Header(resHeader)) {
					lastErrorCode = ERR_NETWORK;
					return false;
				}
				
				if (resHeader.errorCode != ERR_NONE) {
					lastErrorCode = resHeader.errorCode;
					return false;
				}
			}catch(IOException e) {
				lastErrorCode = ERR_NETWORK;
				return false;
			} 
			return true;
		}
		
		
	/**
	 * Stops the keep-alive thread before closing the streams and socket, so no keep-alive write
	 * overlaps the close.
	 */
	public void disconnect() {
		try {
			stopThread();
			if (outStream != null) outStream.close();
			if (inStream != null) inStream.close();
			if (socket != null) socket.close();
			
			isConnected = false;
		} catch (IOException e) {
		}
	}
	
	/**
	 * Sets the volatile flag and waits in join() until run() sees it, which happens within one 100
	 * ms sleep. join() returns at once when no login has started the thread. Calling it from the
	 * keep-alive thread would make that thread join itself and never return.
	 */
	public void stopThread()
	{
		isTerminate = true;
		
		try {
			join();
		} catch (InterruptedException e) {
		}
	}
	
	
	
	/**
	 * Writes a bare event-category header with TRANSMIT_CLI and no body, and reads nothing back.
	 * Bytes the device sends in answer stay in the stream until a flushInStream. It is
	 * synchronized, so the header cannot fall between the header and body writes of a synchronized
	 * request.
	 */
	private synchronized int sendKeepAlive() {
		System.out.println("start sendKeepAlive()\n");
		
		if (!isConnected) return -1;
		
		byte[] header = new byte[WESP10_HEADER_SIZE];
		encodeEventHeader(header, TRANSMIT_CLI, WESP10_KEEPALIVE, 0);
		
		try {
			outStream.write(header, 0, header.length);
			outStream.flush();
		} catch (IOException e) {
			return -1;
		}
		
		return 0;
	}
	
	/**
	 * Polls every 100 ms while isTerminate is false. While connected, it sends a keep-alive once
	 * more than half of timeout, in seconds, has passed since the last one, so timeout 60 gives
	 * one roughly every 30 s. lastSendTime starts when the thread starts, not at the last request.
	 */
	@Override
	public void run() {
		long lastSendTime = System.currentTimeMillis(), curTime = lastSendTime;
		
		while (!isTerminate) {
			if (isConnected){
				curTime = System.currentTimeMillis();
				// The threshold is computed in int arithmetic and only then compared with the long
				// difference.
				if (curTime - lastSendTime > (timeout / 2) * 1000) {
					sendKeepAlive();
					lastSendTime = curTime;	
				}
				
				try {
					sleep(100);
				} catch (InterruptedException e) {
				}
			} else {
				try {
					sleep(100);
				} catch (InterruptedException e) {
				}
			}
		}
	}
	
	/**
	 * Fills header from the next 12 bytes in big-endian order. It returns false after printing the
	 * stack trace on any exception, including end of stream and the 180000 ms read timeout. A
	 * nonzero error code still returns true, so callers check errorCode themselves.
	 */
	private boolean readWesp10Header(JWESP10Header header)
	{
		try {
			byte byteVal = inStream.readByte();
			// byteVal >> 4 is an arithmetic shift of a signed byte: for a first byte of 0xA1,
			// version becomes (byte)0xFA and transmitType becomes 1.
			header.version = (byte)(byteVal >> 4);
			header.transmitType = (byte)(byteVal & 0xF);
			header.categoryId = inStream.readByte();
			header.commandId = inStream.readShort();
			
			header.errorCode = inStream.readInt();
			header.bodySize = inStream.readInt();
			
			if(header.errorCode!=ERR_NONE){
				Log.e(TAG, "Get Error Message\n" +
						"Version : " + header.version + " TransmitType : " + header.transmitType +
						" CategoryId : " + header.categoryId + " CommandId : " + header.commandId +
						" ErrorCode : " + Integer.toHexString(header.errorCode) + " BodySize : " + header.bodySize);
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Masks each field to its unsigned width before formatting, so a version of (byte)0xFA prints
	 * as fa rather than as a negative number.
	 */
	private void printWespHeader(JWESP10Header header)
	{
		System.out.println("version = "+Integer.toHexString(header.version&0xFF));
		System.out.println("Transmit type = "+Integer.toHexString(header.transmitType&0xFF));
		System.out.println("categoryId = "+Integer.toHexString(header.categoryId&0xFF));
		System.out.println("commandId = "+Integer.toHexString(header.commandId&0xFFFF));
		System.out.println("errorCode = "+Integer.toHexString(header.errorCode));
		System.out.println("bodySize = "+(header.bodySize));
	}
	
	/**
	 * Decoded form of the 12-byte header. login and loginevent reuse one instance for both
	 * replies, and each read overwrites every field.
	 */
	class JWESP10Header
	{
		byte version;
		byte transmitType;
		
		byte categoryId;
		short commandId;
		
		int errorCode;
		int bodySize;
	}
	
	
	/**
	 * Fills the 12-byte header in place and returns the same array. Byte 0 is 0x80 | 0x20 |
	 * transmitType, so a request header starts with 0xA0 and a TRANSMIT_CLI header with 0xA3; byte
	 * 1 is category 3. Bytes 4-7 are never written and keep what the array held, zero for a new
	 * array.
	 */
	private byte[] encodeHeader(byte[] encPacket, int transmitType,
			short commandId, int bodySize) {
		// byte 0 ; version (high nibble) & transmitType (low nibble)
		encPacket[0] = (byte) ((1 << 7) | (0 << 6) | (1 << 5) | transmitType);
		// byte 1 ; category id
		encPacket[1] = (byte) (0x03);
		// bytes 2-3 ; command id
		encPacket[2] = (byte) ((commandId >> 8) & 0xFF);
		encPacket[3] = (byte) (commandId & 0xFF);
		// bytes 8-11 ; body size
		encPacket[8] = (byte) ((bodySize >> 24) & 0xFF);
		encPacket[9] = (byte) ((bodySize >> 16) & 0xFF);
		encPacket[10] = (byte) ((bodySize >> 8) & 0xFF);
		encPacket[11] = (byte) (bodySize & 0xFF);

		return encPacket;
	}
	/**
	 * Writes the same bytes as encodeHeader but takes the command id as an int, for ids above
	 * Short.MAX_VALUE; 0xE10F yields bytes 0xE1 and 0x0F.
	 */
	private byte[] encodeHeader2(byte[] encPacket, int transmitType,
			int commandId, int bodySize) {
		// byte 0 ; version (high nibble) & transmitType (low nibble)
		encPacket[0] = (byte) ((1 << 7) | (0 << 6) | (1 << 5) | transmitType);
		// byte 1 ; category id
		encPacket[1] = (byte) (0x03);
		// bytes 2-3 ; command id
		encPacket[2] = (byte) ((commandId >> 8) & 0xFF);
		encPacket[3] = (byte) (commandId & 0xFF);
		// bytes 8-11 ; body size
		encPacket[8] = (byte) ((bodySize >> 24) & 0xFF);
		encPacket[9] = (byte) ((bodySize >> 16) & 0xFF);
		encPacket[10] = (byte) ((bodySize >> 8) & 0xFF);
		encPacket[11] = (byte) (bodySize & 0xFF);

		return encPacket;
	}
	
	/**
	 * Same layout as encodeHeader with category byte 2; used by the event login, openSite, the
	 * event requests and the keep-alive.
	 */
	private byte[] encodeEventHeader(byte[] encPacket, int transmitType,
			short commandId, int bodySize) {
		// byte 0 ; version (high nibble) & transmitType (low nibble)
		encPacket[0] = (byte) ((1 << 7) | (0 << 6) | (1 << 5) | transmitType);
		// byte 1 ; category id
		encPacket[1] = (byte) (0x02);
		// bytes 2-3 ; command id
		encPacket[2] = (byte) ((commandId >> 8) & 0xFF);
		encPacket[3] = (byte) (commandId & 0xFF);
		// bytes 8-11 ; body size
		encPacket[8] = (byte) ((bodySize >> 24) & 0xFF);
		encPacket[9] = (byte) ((bodySize >> 16) & 0xFF);
		encPacket[10] = (byte) ((bodySize >> 8) & 0xFF);
		encPacket[11] = (byte) (bodySize & 0xFF);

		return encPacket;
	}
	
/**
 * Reads and discards exactly the count available() reports: bytes held by the BufferedInputStream
 * plus what the socket can supply without blocking. Bytes still in transit are not dropped.
 * IOExceptions are swallowed, and the count seen is returned, 0 when nothing was waiting. Callers
 * that already hold the lock re-enter it.
 */
private synchronized int flushInStream()
{
	int count = 0;
	try {
		count = inStream.available();
		if (count > 0)
		{
			byte[] temp = new byte[count];
			inStream.readFully(temp);
		}
	} catch (IOException e) {
	}
	return count;
}


/**
 * Asks getMiscellaneousInfo for type 2 and returns true only when a reply arrives and its first
 * payload byte is 1; a failed request gives false, the same as any other value.
 */
public boolean isServerRecordingMode(){
	boolean ret=false;
	MiscInfo miscInfo = getMiscellaneousInfo((byte)2);
	if(miscInfo != null && miscInfo.payload == 1) {
		ret = true;
	}
	return ret;	
	}
}
