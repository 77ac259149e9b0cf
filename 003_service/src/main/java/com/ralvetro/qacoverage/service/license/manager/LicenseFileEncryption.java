/*
 * Decrypts the licence key file in one pass. It reads the salt and IV header, then derives the AES
 * key from the given key string through LicenseValuesCryptor, using this class's own iteration
 * count. It writes the plain text only after verification. The class offers nothing but the static
 * decrypt.
 */
package com.ralvetro.qacoverage.service.license.manager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * Decryption of the licence key file. The file holds a 16-byte salt, a 12-byte IV and the AES-GCM
 * ciphertext of the licence XML, under a key derived (PBKDF2-HMAC-SHA256) from the given key string.
 */
public class LicenseFileEncryption {

	private static final int SALT_LENGTH = 16;
	private static final int IV_LENGTH = 12;
	/**
	 * Must equal the count used when the file was made; it differs from LicenseValuesCryptor's
	 * count, so the file and value formats cannot be swapped.
	 */
	private static final int KEY_ITERATIONS = 65536;

	private LicenseFileEncryption() {
	}

	/**
	 * Writes the decrypted content of in to out and closes both streams. Nothing is written when
	 * the file was not encrypted with this key or was altered: the GCM tag check then throws.
	 */
	public static void decrypt(String key, InputStream in, OutputStream out) throws IOException, GeneralSecurityException {
		try (InputStream input = in; OutputStream output = out) {
			// readNBytes returns fewer bytes at end of stream instead of failing, which is why the
			// length check below is needed.
			byte[] salt = input.readNBytes(SALT_LENGTH);
			byte[] iv = input.readNBytes(IV_LENGTH);
			if (salt.length != SALT_LENGTH || iv.length != IV_LENGTH) {
				throw new IOException("Licence key file too short");
			}
			Cipher cipher = LicenseValuesCryptor.initCipher(Cipher.DECRYPT_MODE,
					LicenseValuesCryptor.deriveKey(key, salt, KEY_ITERATIONS), iv);
			// GCM releases the plain text only once the whole input and its tag are verified.
			output.write(cipher.doFinal(input.readAllBytes()));
			// Flushed before the resources close, so buffered output reaches its target.
			output.flush();
		}
	}
}
