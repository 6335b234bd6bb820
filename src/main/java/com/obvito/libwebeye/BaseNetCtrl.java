/*
 * Abstract thread base for a TCP client speaking a protocol in which every message starts with a
 * 12-byte header. Login starts the thread once, RequestLogin opens the socket and sends an empty
 * login request, and LoginResponse parses the reply. The reply is either a final acceptance, which
 * carries the server timeout, timezone and feature bits, or a nonce challenge that sendAuthCode
 * answers with a digest of the credentials. writeHeader and readHeader encode and decode the
 * header, and onDisconnect sends a disconnect message before closing the streams and the socket.
 * webeyeParm must be set before Login, and connection failures are reported through
 * webeyeParm.webeyeService.loginFail.
 */
package com.obvito.libwebeye;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.apache.commons.codec.binary.Base64;

abstract class BaseNetCtrl extends Thread
{
    protected String TAG = "WebEye_BaseNetCtrl";

    /**
     * TRANSMIT values go into the low nibble of header byte 0 through writeHeader, and readHeader
     * returns them as transmitType.
     */
    static final int TRANSMIT_REQ  = 0 ;	//연결을 요청한다.
    static final int TRANSMIT_RES  = 1 ;	//연결 요청에 대한 결과를 응답한다.
    static final int TRANSMIT_SVR  = 2 ;
    static final int TRANSMIT_CLI  = 3 ;
    static final int TRANSMIT_SVR2  = 4 ;

    static final byte DEVICE_RELAY 		= 1 ;
    static final byte DEVICE_SENSOR 	= 2 ;

    static final byte DEVICE_READ_DATA  = 0 ;
    static final byte DEVICE_WRITE_DATA = 1 ;
    static final byte DEVICE_GET_CONF	= 2 ;
    static final byte DEVICE_SET_CONF   = 3 ;
    static final byte DEVICE_READ_DEVLIST =4 ;

    /**
     * Header layout, big-endian: byte 0 is version<<4 | transmitType, byte 1 is the category,
     * bytes 2-3 the commandId, bytes 4-7 the errorCode and bytes 8-11 the bodySize.
     */
    static final int WESP10_HEADER_SIZE 	= 12 ;

    static final short WESP10_LOGIN = 1 ;
    static final short WESP10_DISCONNECT = 2 ;
    static final short WESP10_KEEPALIVE = 3 ;
    static final short WESP10_TAKECONTROL = 4 ;
    static final short WESP10_PTZINFO = 5 ;
    static final short WESP10_PTZACTION = 6 ;
    static final short WESP10_GIVECONTROL = 7 ;
    static final short WESP10_GET_PTZPOS = 8 ;
    static final short WESP10_SET_PTZPOS = 9 ;
    static final short WESP10_STREAMINFO = 10 ;
    static final short WESP10_SET_OSD = 11 ;
    static final short WESP10_RESOLUTIONINFO = 12 ;

    /**
     * Shares the value 4 with WESP10_TAKECONTROL, so a commandId alone doesn't tell these two
     * apart.
     */
    static final short WESP10_CONTENTINFO = 4 ;

    static final short WESP10_DEVICE_CONF = 21 ;

    static final short WESP10_MONTHLOG = 25;

    /**
     * These reuse 6 and 7, the same values as WESP10_PTZACTION and WESP10_GIVECONTROL.
     */
    static final short WESP10_SERVICE_START = 6 ;
    static final short WESP10_SERVICE_STOP = 7 ;

    static final short WESP10_OPENSITE = (short) 0x1003 ;

    static final short WESP10_PLAY_COMMAND = 7;
    static final short WESP10_PLAY_EVENTMAP = 5;

    // Error Code Define
    static final short ERR_UNAUTH_IP = 0x0001 ;					// 사용자 인증 오류, 해당 ip에서의 접근을 허용하지 않았습니다.
    static final short ERR_UNAUTH_USER 	= 0x0002 ;					// 사용자 인증 오류, 해당 사용자에 대한 패스워드를 확인해주시기 바랍니다
    static final short ERR_INVALID_DATA = 0x0003 ;
    static final short ERR_UNAUTH_RIGHT	= 0x0005 ;					// 해당 명령어를 실행할 권한이 존재하지 않습니다.

    /**
     * Unlike the short codes above, this value needs the full 32-bit errorCode field of the
     * header.
     */
    static final int ERR_SVR_FULL = 0x00011003;

    public final static int ERR_NONE	= 0x00000000;			// 오류가 없습니다.

    protected Socket socket = null ;			// 통신용 소켓

    protected DataInputStream inStream = null ;	// 통신 스트림

    protected DataOutputStream outStream = null ;	// 통신 스트림

    /**
     * In-memory form of a received header, filled by readHeader; version and transmitType are the
     * two nibbles of the first byte.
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

    protected boolean isConnected = false;
    /**
     * Starts true so that the first Login starts the thread; stopThread sets it back to true.
     */
    protected boolean isTerminate = true;
    protected boolean isNetError = false;
    protected int lastErrorCode = 0;
    /**
     * Static, so it is shared by every instance; Login refuses to start a new thread while the
     * thread it refers to is alive.
     */
    public static Thread curThread = null;

    public JWebEyeParm webeyeParm = null;
    /**
     * Static and overwritten by every accepted LoginResponse, so one server's timeout applies to
     * all instances.
     */
    protected static int timeout = 15000;
    protected int category = 1;

    public boolean isTryConnecting = false;

    /**
     * Feature bitmask from the login response; LoginResponse decodes bits 2, 6, 14 and 28 into the
     * is* flags below.
     */
    protected long AddedFunction = 0;
    public short timezone = 540;
    public byte DSTEnable = 0;
    public int isResolutionMap = 0;
    public int isPlaybackSecondStream = 0;
    public int isPTZSupported = 0;
    public int isServiceChannel = 0;

    /**
     * Set to 1 by connect when opening the socket throws, and reset by RequestLogin; it selects
     * failure code 1000 rather than -2.
     */
    public int socketTimeoutChecker = 0;

    public class RelayInfo
    {
        public int relayCount ;
        public int status ;
    }

    // 로그인 및 기본적으로 한번 호출
    public int Login()
    {
        // Returns -1 without parameters and 0 otherwise, whether or not a thread was started.
        if(webeyeParm == null)
        {
            return -1 ;
        }

        if(isTerminate)
        {
            // While the static curThread is alive, no thread is started and isTerminate stays
            // true.
            if(curThread != null && curThread.isAlive()) {
                isTerminate = true ;
            }
            else
            {
                isTerminate = false;
                isTryConnecting = true;
                // Thread.start throws IllegalThreadStateException if this instance was started
                // before, so a later connection needs a new instance.
                start();
            }
        }
        return 0;
    }

    public void openSite(String serial)
    {
        Log.d(TAG, "open Site : " + serial);

        byte[] header = new byte[WESP10_HEADER_SIZE];
        byte[] serial_buf = new byte[24];

        // The body is exactly the 24-byte serial field, so bodySize is fixed at 24.
        writeHeader(header, TRANSMIT_REQ, WESP10_OPENSITE, 24);

        try
        {
            outStream.write(header);

            // serial is sent in a fixed 24-byte field
            byte[] serialBytes = serial.getBytes();
            // Shorter serials are zero-padded and longer ones cut off, e.g. "ABC" becomes 3 bytes
            // followed by 21 zero bytes; getBytes uses the platform default charset.
            System.arraycopy(serialBytes, 0, serial_buf, 0, Math.min(serialBytes.length, serial_buf.length));
            outStream.write(serial_buf);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            webeyeParm.webeyeService.loginFail(webeyeParm, -1);
        }
    }

    public int RequestLogin( )
    {
        socketTimeoutChecker = 0;

        // Allows 5000 ms for the TCP connect, separate from the 30 s read timeout that connect
        // sets afterwards.
        if ( !connect (webeyeParm.address, webeyeParm.port, 5000) )
        {
            isTryConnecting = false;

            // 1000 means opening the socket threw an IOException, including an unresolvable host,
            // not only a timeout; -2 covers a failure while creating the streams.
            if(socketTimeoutChecker == 1) {
                webeyeParm.webeyeService.loginFail(webeyeParm, 1000);
            }
            else {
                webeyeParm.webeyeService.loginFail(webeyeParm, -2);
            }

            return -2;
        }

        isTryConnecting = false;
        isNetError = false;

        byte[] header = new byte[WESP10_HEADER_SIZE];
        // The login request has an empty body, and the server's reply is handled by LoginResponse.
        writeHeader(header, TRANSMIT_REQ, WESP10_LOGIN, 0);
        try
        {
            outStream.write(header, 0, header.length);
            outStream.flush();

            Log.d(TAG, "outStream write : RequestLogin");
        }
        catch (IOException e) {
            webeyeParm.webeyeService.loginFail(webeyeParm, -1);
            return -1;
        }

        // 0 means only that the request was written, not that the login was accepted.
        return 0;
    }

    public int WESPLogin()
    {
        // Sends the same empty login request over the existing streams without reconnecting.
        byte[] header = new byte[WESP10_HEADER_SIZE];
        writeHeader(header, TRANSMIT_REQ, WESP10_LOGIN, 0);

        try
        {
            outStream.write(header, 0, header.length);
            outStream.flush();
        }
        catch (IOException e)
        {
            webeyeParm.webeyeService.loginFail(webeyeParm, -1);
            return -1;
        }
        return 0;
    }

    /**
     * Returns 0 when accepted, -2 after answering a challenge, -3 on a header error code, -4 on an
     * unsupported security level and -1 on I/O failure, a null stream or a bad nonce length.
     */
    protected int LoginResponse(JWESP10Header resHeader, DataInputStream di) {
        Log.d(TAG, "LoginResponse");

        try
        {
            if ( di == null )
            {
                Log.e(TAG, "di is null~!!!!");
                return -1 ;
            }

            if ( resHeader.errorCode != ERR_NONE )
            {
                return -3 ;
            }

            // TRANSMIT_RES marks the final acceptance; any other transmit type is read as a nonce
            // challenge.
            if(resHeader.transmitType == TRANSMIT_RES)
            {
                // The base body is byte, byte, short, int timeout, byte, short timezone, 11 bytes
                // in all, which is why more fields are read only when bodySize exceeds 11.
                di.readByte();
                di.readByte();
                di.readShort();
                timeout = di.readInt();

                di.readByte();
                // The value is in minutes, so the default of 540 is nine hours.
                timezone = di.readShort();

                Log.d(TAG, "timezone(min) : " + timezone);

                // The extension adds a short, a byte and an int, 7 bytes for 18 in all; anything
                // beyond 18 is skipped so that the next readHeader starts on a header boundary.
                if(resHeader.bodySize > 11) {
                    di.readShort();
                    DSTEnable = di.readByte();

                    AddedFunction = di.readInt();   // feature bit flags

                    String.format("0x%02X", AddedFunction);

                    // Example: AddedFunction 0x10000044 has bits 2, 6 and 28 set and bit 14 clear,
                    // so all four flags become 1; the flags are only ever set, never cleared.
                    if(((AddedFunction >> 6) & 0x01l) == 0x01l)
                    {
                        this.isResolutionMap = 1;
                    }

                    if(((AddedFunction >> 2) & 0x01l) == 0x01l)
                    {
                        this.isPlaybackSecondStream = 1;
                    }

                    // This test is inverted: PTZ counts as supported when bit 14 is clear.
                    if(((AddedFunction >> 14) & 0x01l) == 0x00l)
                    {
                        this.isPTZSupported = 1;
                    }

                    if(((AddedFunction >> 28) & 0x01l) == 0x01l)
                    {
                        Log.d(TAG, "Service Channel Supported");
                        isServiceChannel = 1;
                    }

                    if(resHeader.bodySize > 18) {
                        int size = resHeader.bodySize - 18;
                        di.skipBytes(size);
                    }
                }

                Log.d(TAG, "login ok" + webeyeParm.channelNum);
                return 0 ;
            }

            // Challenge body: one skipped byte, the security level byte, a 4-byte nonce length,
            // then the nonce; these 6 fixed bytes give the bodySize - 6 bound.
            di.readByte();
            byte securityLevel = di.readByte();

            int nonceLength = di.readInt();

            // Example: a bodySize of 38 accepts a nonce of up to 32 bytes, and a negative or
            // larger length returns -1 before anything is allocated.
            if(nonceLength < 0 || nonceLength > resHeader.bodySize - 6) {
                Log.e(TAG, "invalid nonce length : " + nonceLength);
                return -1;
            }

            byte[] nonce = new byte[nonceLength];
            di.readFully(nonce, 0, nonce.length);

            String nonceStr = new String(nonce);

            // The level is checked only after the nonce is read, so the body has already been
            // consumed when -4 is returned.
            if(securityLevel > 1) {
                return -4;
            }

            sendAuthCode(nonceStr);
            // -2 tells the caller to wait for the next response, which should be the final
            // acceptance.
            return -2;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Returns -1 when not connected or when a credential is missing, 0 once the reply is written.
     */
    private int sendAuthCode(String nonce)
    {
        if(webeyeParm == null || isConnected == false) return -1;
        if(webeyeParm.password == null || webeyeParm.username == null) return -1;

        byte[] header = new byte[WESP10_HEADER_SIZE];

        // The authCode is Base64(digest(nonce + ":" + Base64(digest(password)))), using the MD5
        // class's toDigest and the commons-codec Base64.
        byte[] digest = new MD5().toDigest(webeyeParm.password.getBytes());
        String digestPasswd = new String(Base64.encodeBase64(digest));

        StringBuffer strBuffer = new StringBuffer ();
        strBuffer.append (nonce) ;
        strBuffer.append (":") ;

        strBuffer.append (digestPasswd) ;
        digest = new MD5().toDigest(strBuffer.toString().getBytes());

        String authCode = new String(Base64.encodeBase64(digest));

        byte[] byteID = webeyeParm.username.getBytes();
        byte[] byteAuthCode = authCode.getBytes();

        // The 8 extra bytes are the two int length prefixes written before the id and the auth
        // code.
        int bodySize = byteID.length + byteAuthCode.length + 8;

        // Sent as TRANSMIT_CLI so the server can tell the challenge answer apart from the initial
        // TRANSMIT_REQ login.
        writeHeader(header, TRANSMIT_CLI, WESP10_LOGIN, bodySize);

        try {
            outStream.write(header, 0, header.length);
            outStream.writeInt(byteID.length);
            outStream.write(byteID, 0, byteID.length);
            outStream.writeInt(byteAuthCode.length);
            outStream.write(byteAuthCode, 0, byteAuthCode.length);

            outStream.flush();

        }catch(IOException ex) {
            return -1;
        }
        return 0;
    }

    private boolean connect (String _host, int _port, int _timeout)
    {
        try {
            // The host is resolved before the old socket is closed, so a lookup failure leaves any
            // previous socket in place.
            InetAddress serverAddr = InetAddress.getByName(_host);

            if(socket != null)
            {
                socket.close();
                socket = null;
            }

            socket = new Socket() ;

            socket.connect(new InetSocketAddress(serverAddr, _port), _timeout);

        } catch (IOException e) {
            Log.e(TAG, "소켓 타임아웃 : " + e.toString());

            socketTimeoutChecker = 1;
            return false;
        }

        if ( socket == null )
        {
            Log.e(TAG, "socket fails 1") ;
            return false;
        }

        // Set before the streams are created, so it stays true even if the stream setup below
        // fails.
        this.isConnected = true ;

        try
        {
            // A 30 s read timeout makes the blocking reads in readHeader throw
            // SocketTimeoutException, which returns false.
            socket.setSoTimeout(30*1000);
            socket.setSendBufferSize(8192);
        }
        catch (Exception e) {
            // A failure to set an option is only logged, and the connection carries on with the
            // defaults.
            Log.e(TAG, "Set Socket Option Fail");
        }

        try {
            // Only input is buffered; output goes straight to the socket, and callers still flush.
            this.inStream = new DataInputStream (new BufferedInputStream (socket.getInputStream ())) ;
            this.outStream = new DataOutputStream (socket.getOutputStream ()) ;

        } catch (IOException e) {
            Log.e(TAG, "socket fails 2") ;
            return false;
        }

        return true;
    }

    public void onDisconnect()
    {
        Log.d(TAG, "================onDisconnect()" + "============"+webeyeParm.channelNum);
        this.isTryConnecting = false;

        try
        {
            // Only raises isTerminate; the thread is not interrupted or joined.
            this.stopThread () ;

            // Must run before outStream is closed below, since it writes the disconnect header on
            // that stream.
            this.Disconnect () ;

            if ( outStream != null )
            {
                outStream.close();
                outStream = null;
            }

            if ( inStream != null )
            {
                inStream.close();
                inStream = null;
            }

            if ( socket != null )
            {
                // Shutting down input or output on a closed socket throws, hence the check.
                if ( !socket.isClosed() )
                {
                    socket.shutdownInput ();
                    socket.shutdownOutput();
                }
                socket.close () ;
                socket = null;
            }
            // Reached only when every close succeeds; any exception skips this line and the rest
            // of the cleanup.
            isConnected = false;

        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Returns -1 on any exception, including a NullPointerException when outStream is already
     * null.
     */
    protected int Disconnect()
    {
        byte[] header = new byte[WESP10_HEADER_SIZE];

        writeHeader(header, TRANSMIT_REQ, WESP10_DISCONNECT, 0);

        try {
            outStream.write(header, 0, header.length);
            outStream.flush();
            return 0;

        } catch (Exception e) {
            return -1;
        }
    }

    private void stopThread() {
        isTerminate = true;

    }

    protected boolean readHeader(JWESP10Header header)
    {
        // Zeroing first means the caller sees zeros in every field that wasn't read when false is
        // returned.
        header.version = 0;
        header.transmitType = 0;
        header.categoryId = 0;
        header.commandId = 0;
        header.errorCode = 0;
        header.bodySize = 0;

        try
        {
            // Locking inStream keeps two threads from interleaving the five reads of one header.
            synchronized(inStream){
                // read version
                byte byteVal = this.inStream.readByte() ;
                header.version = (byte) (byteVal >> 4);
                // Example: a first byte of 0xA1 gives transmitType 1, TRANSMIT_RES.
                header.transmitType = (byte) (byteVal & 0x0F);

                // read Category Id
                header.categoryId = this.inStream.readByte();

                // read CommandId
                header.commandId = this.inStream.readShort();

                // read error code
                header.errorCode = this.inStream.readInt() ;

                //read bodySize
                header.bodySize = this.inStream.readInt();
                // A nonzero errorCode is only logged; the method still returns true and leaves the
                // decision to the caller.
                if(header.errorCode != ERR_NONE) {
                    Log.e(TAG, "Get Header Message\nVersion : " + header.version + " TransmitType : " + header.transmitType + " CategoryId : " + header.categoryId + " CommandId : " + header.commandId +" ErrorCode : " + Integer.toHexString(header.errorCode) + " BodySize : " + header.bodySize);
                }

                // Only a negative bodySize counts as a bad header; any zero or positive size is
                // accepted.
                if(header.bodySize < 0) {
                    Log.e(TAG, "--------------------readHeader fail");
                    return false;
                }
            }	//synchronized(inStream)
        }
        catch (SocketTimeoutException e) {
            Log.e(TAG, "readWesp10Header1 SocketTimeoutException ", e);
            return false;
        }
        catch(EOFException e) {
            Log.e(TAG, "readWesp10Header1 EOFException ", e);
            return false;
        }
        catch(IOException e) {
            Log.e(TAG, "readWesp10Header1 IOException ", e);
            return false;
        }
        return true;
    }

    /**
     * Bytes 4-7, the error code, are not written, so callers pass a freshly allocated zero-filled
     * array.
     */
    protected byte[] writeHeader(byte[] encPacket, int transmitType, int commandId, int bodySize)
    {
        // Example: TRANSMIT_REQ, WESP10_LOGIN, body 0 and category 1 produce A0 01 00 01 followed
        // by eight zero bytes.
        encPacket[0] = (byte)(( 0x0A << 4 ) | transmitType);
        encPacket[1] = (byte)(category);

        // WESP10_OPENSITE, 0x1003, becomes bytes 10 03.
        encPacket[2] = (byte)((commandId >> 8 ) & 0xFF);
        encPacket[3] = (byte)(commandId & 0xFF );

        encPacket[8]  = (byte)((bodySize >> 24) & 0xFF);
        encPacket[9]  = (byte)((bodySize >> 16) & 0xFF);
        encPacket[10] = (byte)((bodySize >>  8) & 0xFF);
        encPacket[11] = (byte)(bodySize &0xFF);
        return encPacket;
    }

    /**
     * Synchronized on this instance, so concurrent keep-alive calls can't interleave their
     * headers.
     */
    protected synchronized int sendKeepAlive()
    {
        if(this.webeyeParm == null || this.isConnected == false) return -1;

        byte[] header = new byte[WESP10_HEADER_SIZE];

        writeHeader(header, TRANSMIT_CLI, WESP10_KEEPALIVE, 0);

        // A missing stream returns 0, the same value as a successful send.
        if ( this.outStream == null )
        {
            return 0;
        }

        try {
            this.outStream.write (header, 0, header.length) ;
            this.outStream.flush () ;
            return 0 ;

        } catch (IOException e) {
            Log.e(TAG, "sendKeepAlive fail~!!", e);
            return -1 ;
        }
    }
}
