package recorder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Part of the stand-in recorder (stubs/): one client connection. It reads 12-byte headers
 * (version and transmit type, category, command, error code, body size), answers the login
 * challenge for every category, and hands the rest to the live or the config protocol.
 */
class Session implements Runnable {
	static final int REQ = 0, RES = 1, SVR = 2, CLI = 3;
	static final int LOGIN = 1, DISCONNECT = 2, KEEPALIVE = 3;
	static final int ERR_UNAUTH_USER = 2;
	static final int ERR_INVALID_DATA = 3;

	final Recorder recorder;
	private final Socket socket;
	private final DataInputStream in;
	private final DataOutputStream out;
	private final LiveProtocol live;
	private final SecureRandom random = new SecureRandom();
	private String nonce;
	String user;

	Session(Recorder recorder, Socket socket) throws IOException {
		this.recorder = recorder;
		this.socket = socket;
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		out = new DataOutputStream(socket.getOutputStream());
		live = new LiveProtocol(this);
	}

	@Override
	public void run() {
		try {
			while (true) {
				int first = in.readUnsignedByte();
				int transmitType = first & 0x0F;
				int category = in.readUnsignedByte();
				int command = in.readUnsignedShort();
				in.readInt(); // error code
				int size = in.readInt();
				byte[] body = new byte[Math.max(size, 0)];
				in.readFully(body);
				if (!handle(transmitType, category, command, body)) {
					break;
				}
			}
		} catch (EOFException e) {
			// the client closed the connection
		} catch (IOException e) {
			if (!socket.isClosed()) {
				System.err.println("recorder session: " + e);
			}
		} finally {
			close();
		}
	}

	/** Returns false when the connection is to be closed. */
	private boolean handle(int transmitType, int category, int command, byte[] body) throws IOException {
		if (command == LOGIN) {
			login(transmitType, category, body);
			return true;
		}
		if (command == KEEPALIVE && transmitType == CLI) {
			return true; // keep-alives get no answer
		}
		if (user == null) {
			send(RES, category, command, ERR_UNAUTH_USER, new byte[0]);
			return true;
		}
		if (category == 1) {
			return live.handle(transmitType, command, body);
		}
		recorder.config.handle(this, category, command, body);
		return true;
	}

	/** REQ: sends a fresh nonce. CLI: checks the auth code against the user's password. */
	private void login(int transmitType, int category, byte[] body) throws IOException {
		if (transmitType != CLI) {
			nonce = Long.toHexString(random.nextLong() | Long.MIN_VALUE);
			byte[] n = nonce.getBytes(StandardCharsets.US_ASCII);
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			d.writeByte(0);
			d.writeByte(0); // security level
			d.writeInt(n.length);
			d.write(n);
			send(SVR, category, LOGIN, 0, b.toByteArray());
			return;
		}
		DataInputStream d = new DataInputStream(new java.io.ByteArrayInputStream(body));
		byte[] id = new byte[d.readInt()];
		d.readFully(id);
		byte[] auth = new byte[d.readInt()];
		d.readFully(auth);
		String name = new String(id, StandardCharsets.UTF_8);
		String password = recorder.users.get(name);
		if (nonce == null || password == null
				|| !authCode(nonce, password).equals(new String(auth, StandardCharsets.US_ASCII))) {
			recorder.config.log("login refused: " + name);
			send(RES, category, LOGIN, ERR_UNAUTH_USER, new byte[0]);
			return;
		}
		user = name;
		recorder.config.log("login: " + name);
		send(RES, category, LOGIN, 0, loginInfo());
	}

	/** The 18-byte login answer: timeout, time zone, DST and the added function bits. */
	byte[] loginInfo() throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeByte(1); // major
		d.writeByte(0); // minor
		d.writeShort(0); // patch
		d.writeInt(recorder.getInt("timeout", 30));
		d.writeByte(0);
		d.writeShort(recorder.getInt("timezone", 0));
		d.writeShort(0);
		d.writeByte(recorder.getInt("dst", 0));
		d.writeInt((int) Long.decode(recorder.get("added_function", "0")).longValue());
		return b.toByteArray();
	}

	/** Base64(MD5(nonce + ":" + Base64(MD5(password)))), as the recorder expects it. */
	static String authCode(String nonce, String password) {
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			String digest = Base64.getEncoder().encodeToString(md5.digest(password.getBytes()));
			return Base64.getEncoder().encodeToString(md5.digest((nonce + ":" + digest).getBytes()));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Writes one message: header and body, as one unit among the session's writers. */
	synchronized void send(int transmitType, int category, int command, int error, byte[] body)
			throws IOException {
		out.writeByte(0xA0 | transmitType);
		out.writeByte(category);
		out.writeShort(command);
		out.writeInt(error);
		out.writeInt(body.length);
		out.write(body);
		out.flush();
	}

	void close() {
		live.stopAll();
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
