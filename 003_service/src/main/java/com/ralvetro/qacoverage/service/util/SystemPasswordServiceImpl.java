/*
 * Encrypts and decrypts short strings with AES-GCM under one of two keys chosen by mode. The
 * constructor derives both keys from the configured secret with PBKDF2, using a salt that differs
 * per mode, and keeps them for the life of the bean. encrypt and decrypt pick a key through keyFor
 * and build a fresh Cipher through initCipher on every call. The shared SecureRandom gives each
 * encryption a new IV, so encrypting the same text twice gives different output.
 */
package com.ralvetro.qacoverage.service.util;

import java.io.IOException;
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
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Reversible encryption of the secrets the program stores (settings, system parameters, connection
 * rows). The int argument selects the key:
 * <ul>
 * <li>1 ({@link #SYSTEM_MODE}): the server's own credentials - SMTP and FTP passwords, the on-line
 * licence user password, the Stripe webhook signing secret;</li>
 * <li>2 ({@link #INTEGRATION_MODE}): API keys and tokens of outside services - Jenkins and Jira API
 * tokens, the Stripe secret key.</li>
 * </ul>
 * Each mode has its own AES-256 key, derived from the setting system.password.secret, so a value
 * encrypted once stays readable as long as that setting is unchanged. Output is Base64 of a random
 * 12-byte IV followed by the AES-GCM ciphertext.
 */
@Service
public class SystemPasswordServiceImpl implements SystemPasswordService {

	public static final int SYSTEM_MODE = 1;
	public static final int INTEGRATION_MODE = 2;

	/**
	 * GCM authenticates as well as encrypts, so decrypt rejects a value whose bytes were changed
	 * instead of returning garbage.
	 */
	private static final String CIPHER = "AES/GCM/NoPadding";
	/**
	 * decrypt relies on this same length to split a stored value back into IV and ciphertext.
	 */
	private static final int IV_LENGTH = 12;
	/**
	 * doFinal appends a tag of this many bits (16 bytes) to the ciphertext, so encrypted output is
	 * always 16 bytes longer than its input.
	 */
	private static final int TAG_BITS = 128;
	/**
	 * Changing this count changes both derived keys, and every value stored before the change can
	 * then no longer be decrypted.
	 */
	private static final int KEY_ITERATIONS = 65536;

	/**
	 * One instance is shared by all calls and used only to make IVs.
	 */
	private final SecureRandom random = new SecureRandom();
	private final SecretKey systemKey;
	private final SecretKey integrationKey;

	/**
	 * Derives both mode keys from the master secret once.
	 */
	public SystemPasswordServiceImpl(@Value("${system.password.secret}") String secret) throws GeneralSecurityException {
		if (secret == null || secret.isBlank()) {
			throw new IllegalArgumentException("system.password.secret must not be blank");
		}
		// The keys differ because deriveKey salts with the mode number, so a value encrypted in
		// one mode fails to decrypt in the other.
		this.systemKey = deriveKey(secret, SYSTEM_MODE);
		this.integrationKey = deriveKey(secret, INTEGRATION_MODE);
	}

	/**
	 * A null text stays null; any other text is encrypted with the mode's key.
	 */
	@Override
	public String encrypt(String text, int mode) throws BadPaddingException, IllegalBlockSizeException,
			InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeySpecException, IOException {
		if (text == null) {
			return null;
		}
		// Worked size: a 5-byte UTF-8 text gives 5 + 16 tag bytes, plus 12 IV bytes, which makes
		// 33 bytes; Base64 turns these into 44 characters.
		byte[] iv = new byte[IV_LENGTH];
		random.nextBytes(iv);
		byte[] encrypted = initCipher(Cipher.ENCRYPT_MODE, keyFor(mode), iv)
				.doFinal(text.getBytes(StandardCharsets.UTF_8));
		// The IV goes in front of the ciphertext because decrypt must read it back before it can
		// build the cipher.
		return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
	}

	/**
	 * Reverses encrypt for the same mode. A value encrypted with the other mode, altered, or not
	 * produced by encrypt fails (GeneralSecurityException, or IllegalArgumentException for text
	 * that is not Base64).
	 */
	@Override
	public String decrypt(String text, int mode) throws Exception {
		if (text == null) {
			return null;
		}
		// trim lets surrounding whitespace such as a trailing newline through; the basic decoder
		// rejects any other character outside the Base64 alphabet with IllegalArgumentException.
		byte[] data = Base64.getDecoder().decode(text.trim());
		// A value of 12 bytes or fewer has nothing after the IV. A value of 13 to 27 bytes passes
		// this check but still fails in doFinal, because it is shorter than the 16-byte tag plus
		// the IV.
		if (data.length <= IV_LENGTH) {
			throw new IllegalBlockSizeException("Encrypted value too short");
		}
		ByteBuffer buffer = ByteBuffer.wrap(data);
		byte[] iv = new byte[IV_LENGTH];
		byte[] encrypted = new byte[data.length - IV_LENGTH];
		// Takes the first 12 bytes as the IV and puts the rest, ciphertext plus tag, into
		// encrypted.
		buffer.get(iv).get(encrypted);
		return new String(initCipher(Cipher.DECRYPT_MODE, keyFor(mode), iv).doFinal(encrypted), StandardCharsets.UTF_8);
	}

	/**
	 * Any mode other than 1 or 2 throws here, before any cipher work, in both encrypt and decrypt.
	 */
	private SecretKey keyFor(int mode) {
		switch (mode) {
		case SYSTEM_MODE:
			return systemKey;
		case INTEGRATION_MODE:
			return integrationKey;
		default:
			throw new IllegalArgumentException("Unknown encryption mode " + mode);
		}
	}

	private static SecretKey deriveKey(String secret, int mode) throws NoSuchAlgorithmException, InvalidKeySpecException {
		// The same secret and mode always give the same key, which is what lets values saved
		// earlier be read after a restart.
		byte[] salt = ("qacoverage-system-password-mode-" + mode).getBytes(StandardCharsets.UTF_8);
		// 256 is the requested key length in bits, which yields the AES-256 key.
		PBEKeySpec spec = new PBEKeySpec(secret.toCharArray(), salt, KEY_ITERATIONS, 256);
		try {
			return new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(), "AES");
		} finally {
			// Clears the spec's copy of the secret's characters even when derivation throws.
			spec.clearPassword();
		}
	}

	private static Cipher initCipher(int cipherMode, SecretKey key, byte[] iv)
			throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
		// A Cipher holds state for the operation in progress, so each call gets its own instance
		// instead of sharing one.
		Cipher cipher = Cipher.getInstance(CIPHER);
		try {
			cipher.init(cipherMode, key, new GCMParameterSpec(TAG_BITS, iv));
		} catch (InvalidAlgorithmParameterException e) {
			// cannot happen: the IV length and tag size are fixed and valid for GCM
			throw new IllegalStateException(e);
		}
		return cipher;
	}
}
