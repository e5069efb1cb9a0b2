package policy;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible obfuscation of stored licence values, keyed on a salt, the package name and the
 * device id. Only text made with the same three is read back.
 */
public final class LicenseObfuscator {
	public static final String CIPHER = "AES/CBC/PKCS5Padding";
	public static final byte[] IV = new byte[16];
	public final String header;
	public final SecretKey key;

	public LicenseObfuscator(byte[] salt, String packageName, String deviceId) {
		header = packageName + "|";
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			// 1024 PBKDF2 iterations yield 256 bits, which are used directly as the AES key.
			PBEKeySpec spec = new PBEKeySpec((packageName + deviceId).toCharArray(), salt, 1024, 256);
			key = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public String obfuscate(String original) {
		try {
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(IV));
			byte[] sealed = cipher.doFinal((header + original).getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(sealed, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @throws ValidationException when the text was not made by this obfuscator.
	 */
	public String deobfuscate(String obfuscated) throws ValidationException {
		try {
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(IV));
			// Base64.DEFAULT also reads NO_WRAP output; malformed Base64 throws
			// IllegalArgumentException, which is caught below.
			String text = new String(cipher.doFinal(Base64.decode(obfuscated, Base64.DEFAULT)), StandardCharsets.UTF_8);
			if (!text.startsWith(header)) {
				throw new ValidationException("foreign text");
			}
			return text.substring(header.length());
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new ValidationException(e.getMessage());
		}
	}
}
