/*
 * Drives MonitorNetCtrl.LoginResponse directly with hand-built message bodies and no socket. The
 * output stream is replaced by an in-memory buffer and isConnected is forced true, so that
 * whatever the control writes can be parsed back and checked byte by byte.
 */
package com.obvito.libwebeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The answer to the recorder's login challenge, built with MD5 and Base64. */
@RunWith(RobolectricTestRunner.class)
public class LoginAnswerTest {
	@Test
	public void knownNonceAndPasswordGiveTheExpectedAuthCode() throws Exception {
		JWebEyeParm parm = new JWebEyeParm();
		parm.username = "admin";
		parm.password = "1234";
		MonitorNetCtrl ctrl = new MonitorNetCtrl(parm, null);
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		ctrl.outStream = new DataOutputStream(sent);
		// Without this flag the answer to the challenge would not be written to outStream.
		ctrl.isConnected = true;

		ByteArrayOutputStream challenge = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(challenge);
		// The challenge body is two bytes, the second being the security level, then a 4-byte
		// big-endian nonce length and the nonce itself.
		d.writeByte(0);
		d.writeByte(0); // security level
		d.writeInt(16);
		d.writeBytes("0123456789abcdef");
		BaseNetCtrl.JWESP10Header header = ctrl.new JWESP10Header();
		header.transmitType = BaseNetCtrl.TRANSMIT_SVR;
		header.bodySize = challenge.size();
		// The challenge step is expected to return -2 once it has written its answer.
		assertEquals(-2, ctrl.LoginResponse(header,
				new DataInputStream(new ByteArrayInputStream(challenge.toByteArray()))));

		// The answer begins with 0xA3, skips 11 further header bytes, and then holds the user name
		// and the auth code, each prefixed by a big-endian int length.
		DataInputStream answer = new DataInputStream(new ByteArrayInputStream(sent.toByteArray()));
		assertEquals(0xA3, answer.readUnsignedByte()); // CLI
		answer.skipBytes(11);
		byte[] user = new byte[answer.readInt()];
		answer.readFully(user);
		assertEquals("admin", new String(user));
		byte[] auth = new byte[answer.readInt()];
		answer.readFully(auth);
		// Base64(MD5("0123456789abcdef:" + Base64(MD5("1234"))))
		assertEquals("IiFGnE7E4CWResmNzUx0Aw==", new String(auth));
	}

	@Test
	public void loginAnswerCutShortIsNoSuccess() {
		MonitorNetCtrl ctrl = new MonitorNetCtrl(new JWebEyeParm(), null);
		BaseNetCtrl.JWESP10Header header = ctrl.new JWESP10Header();
		header.transmitType = BaseNetCtrl.TRANSMIT_RES;
		header.bodySize = 14; // the 18-byte answer ends before its AddedFunction
		// A 14-byte body of zeros is too short for a full answer, so LoginResponse must not return
		// 0.
		assertNotEquals(0, ctrl.LoginResponse(header, new DataInputStream(new ByteArrayInputStream(new byte[14]))));
	}
}
