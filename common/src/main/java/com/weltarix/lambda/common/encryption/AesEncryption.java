/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, fetching the key by path
 * from SecretsManager on each call. encrypt turns UTF-8 text into Base64 ciphertext and decrypt
 * reverses it. A value round-trips only when both calls name the same secret path, because both
 * methods build their cipher from the same ivBytes.
 */
package com.weltarix.lambda.common.encryption;

import com.weltarix.lambda.common.exception.InternalServiceException;
import com.weltarix.lambda.common.exception.InvalidRequestWarning;
import com.weltarix.lambda.common.secret.SecretsManager;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AesEncryption {

	private static String CIPHER = "AES/CBC/PKCS5Padding";
	private static String CHAR_SET_UTF8 = "UTF-8";
	private static String AES = "AES";

	private final static Logger logger = LogManager.getLogger(AesEncryption.class);
	
	/**
	 * Sixteen bytes, the AES block size that a CBC IV must have. Both methods read it, so encrypt
	 * and decrypt only work together while it stays unchanged.
	 */
	public static byte[] ivBytes = new byte[] { 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0,
			0x0, 0x0 };

	public static String decrypt(String data, String tokenPath) throws InternalServiceException, InvalidRequestWarning {

		logger.debug("# tokenPath: {}", tokenPath);

		SecretsManager sm = SecretsManager.getInstance();
		String key = sm.getSecret(tokenPath);
		logger.debug("# Token found with length {}", key != null ? key.length() : null);

		AlgorithmParameterSpec ivSpec = new IvParameterSpec(ivBytes);

		try {
			// The secret's UTF-8 bytes are the raw key, so their count picks the AES variant. For
			// example, a 32-character ASCII secret gives 32 bytes and AES-256, while any length
			// other than 16, 24 or 32 bytes makes init throw InvalidKeyException.
			SecretKeySpec newKey = new SecretKeySpec(key.getBytes(CHAR_SET_UTF8), AES);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, newKey, ivSpec);
			byte[] bytes = cipher.doFinal(Base64.decodeBase64(data));
			return new String(bytes, CHAR_SET_UTF8);
		} catch (InvalidKeyException e) {
			throw new InternalServiceException(
					"Error decrypting. Invalid key, Message must be encrypeted with AES CBC 256 key.", e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new InternalServiceException(
					"Error decrypting. Invalid Algorithm, Message must be encrypeted with AES CBC 256 key.", e);
		} catch (IllegalBlockSizeException | BadPaddingException e) {
			// A bad block size or bad padding comes from the input, for example a decoded
			// ciphertext of 20 bytes, which is not a multiple of 16. It is therefore reported as a
			// request warning, while key, algorithm and encoding problems become
			// InternalServiceException.
			throw new InvalidRequestWarning(
					"Error decrypting. Illegal Block Size, Message must be encrypeted with AES CBC 256 key.", e);
		} catch (UnsupportedEncodingException e) {
			throw new InternalServiceException(
					"Error decrypting. Unsupported Encoding Message must be encrypeted with AES CBC 256 key.", e);
		} catch (NoSuchAlgorithmException e) {
			throw new InternalServiceException(
					"Error decrypting. NoSuch Algorithm, Message must be encrypeted with AES CBC 256 key.", e);
		} catch (NoSuchPaddingException e) {
			throw new InternalServiceException(
					"Error decrypting. NoSuch Padding, Message must be encrypeted with AES CBC 256 key.", e);
		}
	}

	/**
	 * Any exception in the try, checked or unchecked, is wrapped in one InternalServiceException,
	 * unlike decrypt, which maps each failure separately.
	 */
	public static String encrypt(String data, String tokenPath)
			throws InternalServiceException {
	
		SecretsManager sm = SecretsManager.getInstance();
		String key = sm.getSecret(tokenPath);

		logger.debug("# tokenPath: {}", tokenPath);
		logger.debug("# Token found with length {}", key != null ? key.length() : null);

		AlgorithmParameterSpec ivSpec = new IvParameterSpec(ivBytes);

		try {
			SecretKeySpec newKey = new SecretKeySpec(key.getBytes(CHAR_SET_UTF8), AES);
			Cipher cipher = Cipher.getInstance(CIPHER);
			cipher.init(Cipher.ENCRYPT_MODE, newKey, ivSpec);
			// PKCS5 always adds 1 to 16 bytes of padding, so 5 input bytes encrypt to 16 bytes (24
			// Base64 characters) and 16 input bytes encrypt to 32 bytes (44 characters).
			byte[] dataBytes = Base64.encodeBase64(cipher.doFinal(data.getBytes(CHAR_SET_UTF8)));
			return new String(dataBytes, CHAR_SET_UTF8);
		} catch (Exception e) {
			throw new InternalServiceException("Error encrypting.", e);
		}

	}

}
