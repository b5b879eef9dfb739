/*
 * Exercises CryptoUtil against the key files under FOLDER for bank code BANK, with no mocks. The
 * five-argument encrypt seals a payload into a JSON envelope, and decrypt opens it back to the
 * exact text. The boolean argument decides whether the envelope is a request, marked by action, or
 * a response, marked by status_cd. Failure cases check only the error code on GSTCryptoException,
 * through assertCode.
 */
package org.galratec.common.util.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.codec.binary.Base64;
import org.galratec.common.util.exception.GSTCryptoException;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class CryptoUtilTest {

	private static final String FOLDER = "src/test/resources/keys";
	private static final String BANK = "TEST";
	/**
	 * The accented letter and the rupee sign are multi-byte in UTF-8, so a round trip fails if any
	 * step encodes text with another charset.
	 */
	private static final String PAYLOAD = "{\"gstin\":\"27AAAPA1234A1Z5\",\"name\":\"Jos\u00e9\",\"amount\":\"\u20b91500\"}";

	/**
	 * Fails if the call returns normally or throws another type; the message is not compared here.
	 */
	private static void assertCode(String code, Executable call) {
		assertEquals(code, assertThrows(GSTCryptoException.class, call).getErrorCode());
	}

	@Test
	void sealsRequestAndResponseEnvelopes() throws Exception {
		JSONObject request = CryptoUtil.encrypt("GETBAL", PAYLOAD, FOLDER, BANK, true);
		assertEquals("GETBAL", request.getString("action"));
		assertFalse(request.has("status_cd"));
		assertTrue(request.has("hmac"));
		assertEquals(PAYLOAD, CryptoUtil.decrypt(request, FOLDER, BANK));

		// With false, the first argument becomes status_cd instead of action.
		JSONObject response = CryptoUtil.encrypt("1", PAYLOAD, FOLDER, BANK, false);
		assertEquals("1", response.getString("status_cd"));
		assertFalse(response.has("action"));

		// Calls from many threads at once each get their own payload back.
		ExecutorService pool = Executors.newFixedThreadPool(4);
		// 400 tasks on 4 threads each seal and open a fresh envelope, so any state CryptoUtil
		// keeps between calls must not let one thread's payload reach another.
		List<Future<String>> opened = new ArrayList<>();
		for (int i = 0; i < 400; i++) {
			opened.add(pool.submit(() -> CryptoUtil.decrypt(CryptoUtil.encrypt("GETBAL", PAYLOAD, FOLDER, BANK, true), FOLDER, BANK)));
		}
		for (Future<String> result : opened) {
			assertEquals(PAYLOAD, result.get());
		}
		// Each result.get above has already waited for its task, so every task is done before
		// shutdown.
		pool.shutdown();
	}

	@Test
	void encryptsPlainStringWithTheSessionKey() throws Exception {
		// The envelope's data is the AES ciphertext of the payload's Base64 text.
		String base64Payload = Base64.encodeBase64String(PAYLOAD.getBytes("UTF-8"));
		String cipherText = CryptoUtil.encrypt(base64Payload, FOLDER, BANK);
		// Matching the envelope's data shows that the same input and bank give the same ciphertext
		// on every call.
		assertEquals(CryptoUtil.encrypt("GETBAL", PAYLOAD, FOLDER, BANK, true).getString("data"), cipherText);
		// A multiple of 16 is the AES block size, so the ciphertext is padded to whole blocks.
		assertEquals(0, Base64.decodeBase64(cipherText).length % 16);

		// Another bank code gets its own session key, and the first one's comes back after it.
		assertNotEquals(cipherText, CryptoUtil.encrypt(base64Payload, FOLDER, "OTHER"));
		assertEquals(cipherText, CryptoUtil.encrypt(base64Payload, FOLDER, BANK));
	}

	@Test
	void opensEnvelopeOnlyWhenItsHmacMatches() throws Exception {
		JSONObject envelope = CryptoUtil.encrypt("1", PAYLOAD, FOLDER, BANK, false);
		assertEquals(PAYLOAD, CryptoUtil.decrypt(envelope, FOLDER, BANK));

		// This is valid Base64 that differs from the real value, so the check fails on the
		// comparison and not on decoding.
		envelope.put("hmac", Base64.encodeBase64String(new byte[32]));
		GSTCryptoException e = assertThrows(GSTCryptoException.class,
				() -> CryptoUtil.decrypt(envelope, FOLDER, BANK));
		assertEquals("BNK1018", e.getErrorCode());
		assertEquals("hmac does not match", e.getMessage());
	}

	@Test
	void rejectsNullArguments() {
		// Each method has its own code for a null argument.
		assertCode("BNK1003", () -> CryptoUtil.encrypt(null, PAYLOAD, FOLDER, BANK, true));
		assertCode("BNK1010", () -> CryptoUtil.encrypt(PAYLOAD, FOLDER, null));
		assertCode("BNK1016", () -> CryptoUtil.decrypt(null, FOLDER, BANK));
	}

	@Test
	void reportsMissingKeyFiles() {
		assertCode("BNK1004", () -> CryptoUtil.encrypt("GETBAL", "{}", FOLDER, "NOBANK", true));
		assertCode("BNK1011", () -> CryptoUtil.encrypt("{}", FOLDER, "NOBANK"));
		// Empty data and hmac are invalid too, yet the expected BNK1019 shows the missing key is
		// reported.
		JSONObject envelope = new JSONObject().put("action", "GETBAL").put("data", "").put("hmac", "");
		assertCode("BNK1019", () -> CryptoUtil.decrypt(envelope, FOLDER, "NOBANK"));
	}

	@Test
	void rejectsBadEnvelopes() throws Exception {
		JSONObject envelope = CryptoUtil.encrypt("GETBAL", PAYLOAD, FOLDER, BANK, true);
		envelope.remove("action");
		assertCode("BNK1017", () -> CryptoUtil.decrypt(envelope, FOLDER, BANK));

		envelope.put("status_cd", "1");
		// Five bytes are not a whole 16-byte block; status_cd still lets the envelope through the
		// request/response check, and BNK1022 is expected.
		envelope.put("data", Base64.encodeBase64String(new byte[5]));
		assertCode("BNK1022", () -> CryptoUtil.decrypt(envelope, FOLDER, BANK));
	}
}
