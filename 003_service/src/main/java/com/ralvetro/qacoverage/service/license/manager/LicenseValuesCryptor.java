/*
 * Provides three machine-bound operations on licence values: a keyed hash that gives stable lookup
 * names, and a matched encrypt and decrypt pair. Encrypt draws a fresh salt and IV, derives an AES
 * key from the machine id with PBKDF2, and packs salt, IV and ciphertext into one Base64 string.
 * Decrypt splits that same layout apart and repeats the derivation. deriveKey and initCipher are
 * package-private so that LicenseFileEncryption can reuse them with its own iteration count.
 */
package com.ralvetro.qacoverage.service.license.manager;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Machine-bound encoding of licence values. sha1Encode gives the stable, one-way names under which
 * encoded topic categories and features are stored; encrypt/decrypt protect the licence key values
 * with AES-GCM under a key derived from the original machine id.
 */
public class LicenseValuesCryptor {

	/**
	 * GCM authenticates as well as encrypts, so a changed byte or a wrong key fails at doFinal
	 * instead of yielding garbage.
	 */
	private static final String CIPHER = "AES/GCM/NoPadding";
	private static final int SALT_LENGTH = 16;
	private static final int IV_LENGTH = 12;
	/**
	 * GCM appends a tag of this size, 16 bytes, to every ciphertext, so each encrypted value is 16
	 * bytes longer than its plain text.
	 */
	private static final int TAG_BITS = 128;
	/**
	 * Changing this makes every stored value undecryptable, because the key is derived again from
	 * salt and count on each call.
	 */
	private static final int KEY_ITERATIONS = 10000;

	private static final SecureRandom RANDOM = new SecureRandom();

	private LicenseValuesCryptor() {
	}

	/**
	 * Lower-case hex HMAC-SHA1 of the value, keyed by the machine id: the same pair always gives the
	 * same 40-character string.
	 */
	public static String sha1Encode(String value, String machineId)
			throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeyException {
		// SecretKeySpec rejects an empty key with IllegalArgumentException; checking here reports
		// that case as the declared InvalidKeyException instead.
		if (machineId == null || machineId.isEmpty()) {
			throw new InvalidKeyException("Empty machine id");
		}
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(machineId.getBytes("UTF-8"), "HmacSHA1"));
		// A null value throws NullPointerException here.
		byte[] digest = mac.doFinal(value.getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder(digest.length * 2);
		for (byte b : digest) {
			// Formats each byte as two unsigned hex digits, for example byte -1 as ff and byte 10
			// as 0a, so the 20 digest bytes always give 40 characters.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/**
	 * Encrypts the value for the machine id. The result is Base64 of salt, IV and ciphertext, so two
	 * calls on the same value give different strings that both decrypt to it.
	 */
	public static String encrypt(String value, String machineId) throws NoSuchAlgorithmException,
			InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException,
			BadPaddingException {
		byte[] salt = new byte[SALT_LENGTH];
		byte[] iv = new byte[IV_LENGTH];
		// The salt also changes the derived key, so each value is sealed under its own key as well
		// as its own IV.
		RANDOM.nextBytes(salt);
		RANDOM.nextBytes(iv);

		// Each call pays for the full key derivation, because no key is cached.
		Cipher cipher = initCipher(Cipher.ENCRYPT_MODE, deriveKey(machineId, salt, KEY_ITERATIONS), iv);
		byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));

		// The layout is 16 salt bytes, then 12 IV bytes, then the ciphertext with its tag. For
		// example, a 3-byte value gives 3 + 16 = 19 cipher bytes, 47 bytes in all, and 64 Base64
		// characters.
		return Base64.getEncoder().encodeToString(
				ByteBuffer.allocate(salt.length + iv.length + encrypted.length).put(salt).put(iv).put(encrypted).array());
	}

	/**
	 * Reverses encrypt. A value not made by encrypt with this machine id fails with a
	 * GeneralSecurityException (or IllegalArgumentException for input that is not Base64).
	 */
	public static String decrypt(String value, String machineId) throws GeneralSecurityException {
		// Surrounding whitespace, such as a trailing newline, is trimmed before decoding.
		byte[] data = Base64.getDecoder().decode(value.trim());
		// An input of 28 bytes or fewer leaves no room for any ciphertext. Longer inputs that
		// still lack a full tag are rejected later by the tag check in doFinal.
		if (data.length <= SALT_LENGTH + IV_LENGTH) {
			throw new IllegalBlockSizeException("Encrypted value too short");
		}
		ByteBuffer buffer = ByteBuffer.wrap(data);
		byte[] salt = new byte[SALT_LENGTH];
		byte[] iv = new byte[IV_LENGTH];
		// Everything after the header is ciphertext plus tag; for example, 47 decoded bytes leave
		// 19 here.
		byte[] encrypted = new byte[data.length - SALT_LENGTH - IV_LENGTH];
		// Reads in the order encrypt wrote: salt, then IV, then the rest.
		buffer.get(salt).get(iv).get(encrypted);

		// Uses the stored salt, so the same key as at encryption is derived again.
		Cipher cipher = initCipher(Cipher.DECRYPT_MODE, deriveKey(machineId, salt, KEY_ITERATIONS), iv);
		// doFinal checks the tag first and throws AEADBadTagException for a wrong machine id or
		// altered data.
		return new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
	}

	/**
	 * PBKDF2-HMAC-SHA256 AES-128 key from a secret and a salt (shared with LicenseFileEncryption).
	 */
	static SecretKey deriveKey(String secret, byte[] salt, int iterations)
			throws NoSuchAlgorithmException, InvalidKeySpecException {
		// Rejected up front, so an empty machine id or key string fails with a declared exception.
		if (secret == null || secret.isEmpty()) {
			throw new InvalidKeySpecException("Empty secret");
		}
		// The 128 is the key length in bits, which gives an AES-128 key.
		PBEKeySpec spec = new PBEKeySpec(secret.toCharArray(), salt, iterations, 128);
		try {
			byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
			// The derived bytes are rewrapped under the algorithm name AES, which is what the AES
			// cipher expects of its key.
			return new SecretKeySpec(key, "AES");
		} finally {
			// Wipes the spec's copy of the password even when key generation throws; the caller's
			// String itself cannot be wiped.
			spec.clearPassword();
		}
	}

	/**
	 * AES-GCM cipher for the key and IV; the fixed IV length and tag size are always accepted.
	 */
	static Cipher initCipher(int mode, SecretKey key, byte[] iv)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
		Cipher cipher = Cipher.getInstance(CIPHER);
		try {
			// Builds a new GCMParameterSpec on every call, from the iv array as given.
			cipher.init(mode, key, new GCMParameterSpec(TAG_BITS, iv));
		} catch (InvalidAlgorithmParameterException e) {
			// Rethrown unchecked, which keeps InvalidAlgorithmParameterException out of every
			// caller's throws clause.
			throw new IllegalStateException(e);
		}
		return cipher;
	}
}
