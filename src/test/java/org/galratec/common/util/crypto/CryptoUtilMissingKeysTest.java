package org.galratec.common.util.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.galratec.common.util.exception.GSTCryptoException;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

// Runs in a JVM of its own (see pom.xml): no keys have been loaded before it.
class CryptoUtilMissingKeysTest {

	private static final String FOLDER = "src/test/resources/keys";

	@Test
	void reportsMissingKeyFiles() {
		assertEquals("BNK1004", assertThrows(GSTCryptoException.class,
				() -> CryptoUtil.encrypt("GETBAL", "{}", FOLDER, "NOBANK", true)).getErrorCode());
		assertEquals("BNK1011", assertThrows(GSTCryptoException.class,
				() -> CryptoUtil.encrypt("{}", FOLDER, "NOBANK")).getErrorCode());
		JSONObject envelope = new JSONObject().put("action", "GETBAL").put("data", "").put("hmac", "");
		assertEquals("BNK1019", assertThrows(GSTCryptoException.class,
				() -> CryptoUtil.decrypt(envelope, FOLDER, "NOBANK")).getErrorCode());
	}
}
