/*
 * Checks that AesEncryption round-trips text with a key read from a named secret, and that cipher
 * text shortened by one byte is refused with InvalidRequestWarning. The cipher text is Base64, so
 * the damaged input is built by decoding it, dropping the last byte and re-encoding.
 */
package com.weltarix.lambda.common.encryption;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.weltarix.lambda.common.StandIns;
import com.weltarix.lambda.common.exception.InvalidRequestWarning;

import java.util.Arrays;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class AesEncryptionTest {

	@Test
	void roundTripAndTamperedCipherText() throws Exception {
		StandIns.putSecret("crypto/aes", "0123456789abcdef0123456789abcdef");
		String cipher = AesEncryption.encrypt("card 4111-1111", "crypto/aes");
		assertNotEquals("card 4111-1111", cipher);
		assertEquals("card 4111-1111", AesEncryption.decrypt(cipher, "crypto/aes"));

		byte[] bytes = Base64.getDecoder().decode(cipher);
		String cut = Base64.getEncoder().encodeToString(Arrays.copyOf(bytes, bytes.length - 1));
		assertThrows(InvalidRequestWarning.class, () -> AesEncryption.decrypt(cut, "crypto/aes"));
	}
}
