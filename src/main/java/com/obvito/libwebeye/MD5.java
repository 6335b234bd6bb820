package com.obvito.libwebeye;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digest used to answer the recorder's login challenge.
 */
class MD5 {
	/** Returns the 16-byte MD5 digest of data. */
	public byte[] toDigest(byte[] data) {
		try {
			return MessageDigest.getInstance("MD5").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
