/*
 * Encrypts and decrypts passwords with AES in CBC mode, using one key and one IV that the static
 * block derives once and that every call shares. Because the IV never changes, equal passwords
 * always give equal Base64 texts. encryptPassword and decryptPassword are inverses of each other.
 * Each call makes its own Cipher, so callers on several threads do not share cipher state.
 */
package obvatia.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The encryption of the passwords the application stores and sends (AES, written in Base64).
 * The same password always gives the same text, so stored passwords can be compared in SQL.
 */
public class ABSCripto {

	/**
	 * Both methods must use this same transformation, or decryption fails on the padding.
	 */
	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final SecretKeySpec KEY;
	private static final IvParameterSpec IV;

	static {
		try {
			// The 32-byte digest is split in two: bytes 0 to 15 become the 128-bit AES key, and
			// bytes 16 to 31 become the 16-byte IV that CBC needs.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest("obvatia.util.ABSCripto".getBytes(StandardCharsets.UTF_8));
			KEY = new SecretKeySpec(Arrays.copyOfRange(digest, 0, 16), "AES");
			IV = new IvParameterSpec(Arrays.copyOfRange(digest, 16, 32));
		}
		catch (GeneralSecurityException e) {
			// A missing algorithm makes loading the class fail, so no later call can see a null
			// KEY or IV.
			throw new ExceptionInInitializerError(e);
		}
	}

	private ABSCripto() {
	}

	/** The encrypted text of the password; null stays null. */
	public static String encryptPassword(String password) {
		if (password == null)
			return null;
		try {
			Cipher c = Cipher.getInstance(TRANSFORMATION);
			c.init(Cipher.ENCRYPT_MODE, KEY, IV);
			// PKCS5 padding rounds the UTF-8 bytes up to whole 16-byte blocks. A 5-byte password
			// therefore gives 16 bytes of cipher text and 24 Base64 characters, and an empty one
			// still gives a full block of padding.
			return Base64.getEncoder().encodeToString(c.doFinal(password.getBytes(StandardCharsets.UTF_8)));
		}
		catch (GeneralSecurityException e) {
			throw new IllegalStateException("Password cannot be encrypted", e);
		}
	}

	/** The password of an encrypted text; null, and a text that is not an encrypted password, give null. */
	public static String decryptPassword(String encrypted) {
		if (encrypted == null)
			return null;
		try {
			Cipher c = Cipher.getInstance(TRANSFORMATION);
			c.init(Cipher.DECRYPT_MODE, KEY, IV);
			return new String(c.doFinal(Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
		}
		catch (GeneralSecurityException | IllegalArgumentException e) {
			// IllegalArgumentException comes from Base64 decoding of text that is not Base64, and
			// a wrong key or padding raises a GeneralSecurityException. Both end as null instead
			// of an exception.
			return null;
		}
	}
}
