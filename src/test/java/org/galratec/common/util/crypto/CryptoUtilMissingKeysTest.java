package org.galratec.common.util.crypto;

import static org.galratec.common.util.crypto.CryptoUtilTest.assertCode;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

// Runs in a JVM of its own (see pom.xml): no keys have been loaded before it.
class CryptoUtilMissingKeysTest {

	private static final String FOLDER = "src/test/resources/keys";

	@Test
	void reportsMissingKeyFiles() {
		assertCode("BNK1004", () -> CryptoUtil.encrypt("GETBAL", "{}", FOLDER, "NOBANK", true));
		assertCode("BNK1011", () -> CryptoUtil.encrypt("{}", FOLDER, "NOBANK"));
		JSONObject envelope = new JSONObject().put("action", "GETBAL").put("data", "").put("hmac", "");
		assertCode("BNK1019", () -> CryptoUtil.decrypt(envelope, FOLDER, "NOBANK"));
	}
}
