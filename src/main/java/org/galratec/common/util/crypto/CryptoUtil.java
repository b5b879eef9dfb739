/*
 * Encrypts and decrypts payloads with an AES key that is unwrapped per key folder and bank code,
 * and wraps results in JSON with an HMAC-SHA256 tag. Once their arguments pass checks, the three
 * public static methods each call initialize. It reads a PEM private key and an RSA-encrypted,
 * Base64 session key file from the folder. It then keys one shared Mac and two shared AES ciphers,
 * which later calls reuse until a different folder or bank code arrives. All state is static and
 * the public methods are static synchronized, so calls are serialized on the class and failures
 * surface as GSTCryptoException with a BNK code.
 */
package org.galratec.common.util.crypto;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.galratec.common.util.exception.GSTCryptoException;
import org.json.JSONException;
import org.json.JSONObject;

public class CryptoUtil {

	/**
	 * Suffixes appended to keyFolderPath/bankCode: folder keys and code B1 give
	 * keys/B1_private.pem and keys/B1.key.
	 */
	private static final String PRIVATE_KEY = "_private.pem";
	private static final String SEK_KEY = ".key";

	private final static String HMAC_SHA_ALGORITHM = "HmacSHA256";
	private static final String AES_ALGORITHM = "AES";

	private static final String RSA_ALGORITHM = "RSA";
	/**
	 * ECB mode takes no IV, so the ciphers below are initialized with the key alone.
	 */
	private static final String CIPHER_TRANSFORMATION = "AES/ECB/PKCS5Padding";

	/**
	 * JSON field names: an envelope carries either action (requests) or status_cd (responses),
	 * plus the Base64 ciphertext in data and the Base64 MAC in hmac.
	 */
	private static final String STATUS_CODE = "status_cd";
	private static final String ACTION = "action";
	private static final String DATA = "data";
	private static final String HMAC = "hmac";

	private static final int ENC_BITS = 256;

	/**
	 * Shared engines keyed in initialize; doFinal returns each to its initialized state, so they
	 * are reused across calls without re-init.
	 */
	private static Mac MAC;
	private static Cipher ENCRYPT_CIPHER;
	private static Cipher DECRYPT_CIPHER;

	private static KeyGenerator KEYGEN;
	/**
	 * Current AES key, and the Base64 text it was decoded from.
	 */
	private static SecretKeySpec sk;
	private static String KEY;

	private static PrivateKey PVT_KEY;
	/**
	 * The folder/bankCode whose keys are loaded; null means no valid key set is loaded.
	 */
	private static String KEY_PATH;

	private final static String CHARACTER_ENCODING = "UTF-8";

	/**
	 * Single instance through which the static methods reach the private instance helpers.
	 */
	private static CryptoUtil cryptoUtil = new CryptoUtil();

	static {
		// Obtains the HMAC and AES engines once at class load; they stay unkeyed until initialize
		// runs.
		try {
			MAC = Mac.getInstance(HMAC_SHA_ALGORITHM);
			ENCRYPT_CIPHER = Cipher.getInstance(CIPHER_TRANSFORMATION);
			DECRYPT_CIPHER = Cipher.getInstance(CIPHER_TRANSFORMATION);
			KEYGEN = KeyGenerator.getInstance(AES_ALGORITHM);
			KEYGEN.init(ENC_BITS);
		} catch (NoSuchAlgorithmException e) {
			System.out.println("Error : BNK1001,  Error Message: Failed to initialize");
		} catch (NoSuchPaddingException e) {
			System.out.println("Error : BNK1002,  Error Message: Failed to initialize");
		}
	}

	/**
	 * Returns the whole file with a line separator after every line, including the last;
	 * commons-codec Base64 decoding skips characters outside the Base64 alphabet, so these
	 * separators do not reach the key bytes.
	 */
	private String readSek(String sekKeyPath) throws IOException {

		BufferedReader reader = null;
		String line = null;
		StringBuilder stringBuilder = null;
		String ls = null;

		try {
			reader = new BufferedReader(new FileReader(sekKeyPath));
			stringBuilder = new StringBuilder();
			ls = System.getProperty("line.separator");
			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line);
				stringBuilder.append(ls);
			}
			return stringBuilder.toString();
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
	}

	/**
	 * Expects a PEM holding a key pair, such as a traditional RSA PRIVATE KEY block; other PEM
	 * object types make the cast after readObject fail with ClassCastException, which callers
	 * report through their generic Exception branch.
	 */
	private PrivateKey readPrivateKey(String privateKeyPath) throws IOException {
		BufferedReader bufferedReader = null;
		PEMParser pemParser = null;
		PEMKeyPair pemKeyPair = null;
		KeyPair keyPair = null;
		try {
			bufferedReader = new BufferedReader(new FileReader(privateKeyPath));
			// On later calls this has no effect, since addProvider ignores a provider whose name
			// is already installed.
			Security.addProvider(new BouncyCastleProvider());
			pemParser = new PEMParser(bufferedReader);
			pemKeyPair = (PEMKeyPair) pemParser.readObject();
			keyPair = new JcaPEMKeyConverter().getKeyPair(pemKeyPair);
			pemParser.close();
			return keyPair.getPrivate();
		} finally {
			if (bufferedReader != null) {
				bufferedReader.close();
			}
			bufferedReader = null;
			pemParser = null;
			pemKeyPair = null;
			keyPair = null;
		}
	}

	/**
	 * Unwraps the session key: RSA-decrypts with the provider's default mode and padding for RSA
	 * and returns the bytes as platform-charset text, here the Base64 form of the AES key.
	 */
	private String decrypt(byte[] text, PrivateKey key) throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		byte[] decryptedText = null;

		try {
			Cipher cipher = Cipher.getInstance(RSA_ALGORITHM);
			cipher.init(Cipher.DECRYPT_MODE, key);
			decryptedText = cipher.doFinal(text);
			return new String(decryptedText);
		} finally {
			decryptedText = null;
		}
	}

	// Loads the private key and the RSA-wrapped session key once per key folder and bank code, then sets up the shared MAC and ciphers.
	private void initialize(String keyFolderPath, String bankCode)
			throws InvalidKeyException, FileNotFoundException, IOException,
			ClassNotFoundException, InvalidAlgorithmParameterException,
			IllegalBlockSizeException, GSTCryptoException,
			NoSuchAlgorithmException, NoSuchPaddingException,
			BadPaddingException {
		byte[] decodedKey = null;
		try {
			String keyPath = keyFolderPath + "/" + bankCode;
			// Reloads only when the folder/bankCode pair changes; repeated calls for the same bank
			// reuse the keyed engines.
			if (!keyPath.equals(KEY_PATH)) {
				// Clearing the marker first means that if any step below throws, the next call
				// retries the full load instead of trusting half-updated keys.
				KEY_PATH = null;
				PVT_KEY = readPrivateKey(keyPath + PRIVATE_KEY);
				// The key file text is Base64-decoded, then RSA-decrypted into KEY, which is
				// itself Base64; the second decode yields the raw AES key, whose length of 16, 24
				// or 32 bytes selects AES-128, -192 or -256, while any other length raises
				// InvalidKeyException.
				decodedKey = cryptoUtil
						.decodeBase64StringToByte(cryptoUtil.readSek(keyPath + SEK_KEY));
				KEY = cryptoUtil.decrypt(decodedKey, PVT_KEY);
				decodedKey = decodeBase64StringToByte(KEY);
				sk = new SecretKeySpec(decodedKey, AES_ALGORITHM);
				// The same key serves both as the HMAC-SHA256 key and as the AES key.
				MAC.init(sk);
				ENCRYPT_CIPHER.init(Cipher.ENCRYPT_MODE, sk);
				DECRYPT_CIPHER.init(Cipher.DECRYPT_MODE, sk);
				// Set last, only after every engine has been keyed.
				KEY_PATH = keyPath;
			}
		} finally {
			decodedKey = null;
		}
	}

	/**
	 * Builds the envelope decrypt expects: data is first turned into Base64 text, and those bytes
	 * are both AES-encrypted and MACed. For example "hi" becomes the bytes of "aGk="; their AES
	 * ciphertext is Base64-encoded into data and their HMAC into hmac.
	 */
	public static synchronized JSONObject encrypt(String actionValue, String data, String keyFolderPath, String bankCode,
			boolean isRequest) throws GSTCryptoException {
		byte[] encodeData = null;
		String encryptedText = null;
		JSONObject jsonObj = null;

		// A null argument is rejected with BNK1003 before any key is loaded.
		if (null != actionValue && null != data && null != bankCode
				&& null != keyFolderPath) {
			try {
				cryptoUtil.initialize(keyFolderPath, bankCode);
				encodeData = cryptoUtil.encodeBase64StringToByte(data);
				encryptedText = Base64.encodeBase64String(ENCRYPT_CIPHER
						.doFinal(encodeData));
				jsonObj = new JSONObject();
				// isRequest only decides the label for actionValue; decrypt accepts either label.
				if (isRequest) {
					jsonObj.put(ACTION, actionValue);
				} else {
					jsonObj.put(STATUS_CODE, actionValue);
				}
				jsonObj.put(DATA, encryptedText);
				jsonObj.put(HMAC, cryptoUtil.encodeBase64ByteToString(MAC
						.doFinal(encodeData)));
				return jsonObj;
			} catch (IOException e) {
				throw new GSTCryptoException(
						"BNK1004",
						"Failed to encrypt data :: "
								+ "entered path is wrong or bankCode is wrong or "
								+ "file is not present");
			} catch (InvalidKeyException e) {
				throw new GSTCryptoException("BNK1005",
						"Failed to encrypt data :: Invalid Key Exception");
			} catch (BadPaddingException e) {
				throw new GSTCryptoException("BNK1006",
						"Failed to encrypt data :: Data corrupted");
			} catch (IllegalBlockSizeException e) {
				throw new GSTCryptoException("BNK1006",
						"Failed to encrypt data :: Data corrupted");
			} catch (IllegalArgumentException e) {
				throw new GSTCryptoException("BNK1006",
						"Failed to encrypt data :: Data corrupted");
			} catch (NoSuchAlgorithmException e) {
				throw new GSTCryptoException("BNK1006",
						"Failed to encrypt data :: Data corrupted");
			} catch (ClassNotFoundException e) {
				throw new GSTCryptoException("BNK1008",
						"Failed to encrypt data");
			} catch (JSONException e) {
				throw new GSTCryptoException("BNK1007",
						"Failed to encrypt data :: "
								+ "Data within payload is not in JSON "
								+ "format or appropriate response payload format");
			} catch (Exception e) {
				throw new GSTCryptoException("BNK1009",
						"Failed to process Encryption request");
			} finally {
				// Nulling the locals does not change the already evaluated return value, so the
				// caller still receives the built object.
				encodeData = null;
				encryptedText = null;
				jsonObj = null;
			}
		} else {
			throw new GSTCryptoException("BNK1003", "Data Entered is not Valid");
		}
	}

	/**
	 * Encrypts the UTF-8 bytes of data directly, with no Base64 step and no HMAC, and returns the
	 * Base64 ciphertext; its output is not a JSON envelope, so decrypt cannot take it.
	 */
	public static synchronized String encrypt(String data, String keyFolderPath,
			String bankCode) throws GSTCryptoException {
		if (null != data && null != bankCode && null != keyFolderPath) {
			try {
				cryptoUtil.initialize(keyFolderPath, bankCode);
				return Base64.encodeBase64String(ENCRYPT_CIPHER
						.doFinal(data.getBytes(CHARACTER_ENCODING)));
			} catch (IOException e) {
				throw new GSTCryptoException(
						"BNK1011",
						"Failed to encrypt data :: "
								+ "entered path is wrong or Bank Code is wrong "
								+ "or file is not present");
			} catch (InvalidKeyException e) {
				throw new GSTCryptoException("BNK1012",
						"Failed to encrypt data :: Invalid Key Exception");
			} catch (BadPaddingException e) {
				throw new GSTCryptoException("BNK1013",
						"Failed to encrypt data :: Data corrupted");
			} catch (IllegalBlockSizeException e) {
				throw new GSTCryptoException("BNK1013",
						"Failed to encrypt data :: Data corrupted");
			} catch (IllegalArgumentException e) {
				throw new GSTCryptoException("BNK1013",
						"Failed to encrypt data :: Data corrupted");
			} catch (NoSuchAlgorithmException e) {
				throw new GSTCryptoException("BNK1013",
						"Failed to encrypt data :: Data corrupted");
			} catch (NoSuchPaddingException e) {
				throw new GSTCryptoException("BNK1013",
						"Failed to encrypt data :: Data corrupted");
			} catch (InvalidAlgorithmParameterException e) {
				throw new GSTCryptoException("BNK1014",
						"Failed to encrypt data");
			} catch (ClassNotFoundException e) {
				throw new GSTCryptoException("BNK1014",
						"Failed to encrypt data");
			} catch (Exception e) {
				throw new GSTCryptoException("BNK1015",
						"Failed to process Encryption of data");
			}
		} else {
			throw new GSTCryptoException("BNK1010", "Data Entered is not Valid");
		}
	}

	/**
	 * Reverses the envelope encrypt: Base64-decodes data, AES-decrypts it back to the Base64 text,
	 * checks hmac over that text, then Base64-decodes it to the original string.
	 */
	public static synchronized String decrypt(JSONObject jsonData, String keyFolderPath,
			String bankCode) throws GSTCryptoException {

		String plainText = null;
		if (null != jsonData && null != bankCode && null != keyFolderPath) {
			// Only the presence of action or status_cd is checked, never its value; a missing data
			// or hmac field makes getString throw JSONException, reported as BNK1021.
			if (jsonData.has(STATUS_CODE) || jsonData.has(ACTION)) {
				try {
					cryptoUtil.initialize(keyFolderPath, bankCode);
					// Decrypted bytes are turned into text with the platform charset; the content
					// is Base64, so it is plain ASCII.
					plainText = new String(
							DECRYPT_CIPHER.doFinal(cryptoUtil
									.decodeBase64StringToByte(jsonData
											.getString(DATA))));

					// The MAC is checked over the decrypted Base64 text, the same bytes encrypt
					// MACed, before the final decode.
					if (cryptoUtil
							.verifyHmac(plainText, jsonData.getString(HMAC))) {
						return cryptoUtil.decodeBase64StringToString(plainText);
					} else {
						throw new GSTCryptoException("BNK1018",
								"hmac does not match");
					}
				} catch (IOException e) {
					throw new GSTCryptoException(
							"BNK1019",
							"Failed to decrypt data :: "
									+ "entered path is wrong or Bank Code is wrong "
									+ "or file is not present");
				} catch (InvalidKeyException e) {
					throw new GSTCryptoException("BNK1020",
							"Failed to decrypt data :: Invalid Key Exception");
				} catch (JSONException e) {
					throw new GSTCryptoException("BNK1021",
							"Failed to decrypt data :: "
									+ "Data within payload is not in JSON "
									+ "format or appropriate response payload format ");
				} catch (IllegalStateException e) {
					throw new GSTCryptoException("BNK1012",
							"Failed to encrypt data :: Invalid Key Exception");
				} catch (BadPaddingException e) {
					throw new GSTCryptoException("BNK1022",
							"Failed to decrypt data :: Data corrupted");
				} catch (IllegalBlockSizeException e) {
					throw new GSTCryptoException("BNK1022",
							"Failed to decrypt data :: Data corrupted");
				} catch (IllegalArgumentException e) {
					throw new GSTCryptoException("BNK1022",
							"Failed to decrypt data :: Data corrupted");
				} catch (NoSuchAlgorithmException e) {
					throw new GSTCryptoException("BNK1022",
							"Failed to decrypt data :: Data corrupted");
				} catch (NoSuchPaddingException e) {
					throw new GSTCryptoException("BNK1022",
							"Failed to decrypt data :: Data corrupted");
				} catch (InvalidAlgorithmParameterException e) {
					throw new GSTCryptoException("BNK1023",
							"Failed to decrypt data");
				} catch (ClassNotFoundException e) {
					throw new GSTCryptoException("BNK1023",
							"Failed to decrypt data");
				} catch (GSTCryptoException e) {
					throw e;
				} catch (Exception e) {
					throw new GSTCryptoException("BNK1024",
							"Failed to process decryption of data");
				} finally {
					plainText = null;
				}
			} else {
				throw new GSTCryptoException("BNK1017",
						"Failed to decrypt data :: "
								+ "JSONObject data should have field 'action' or 'status_cd' ");
			}
		} else {
			throw new GSTCryptoException("BNK1016", "Data Entered is not Valid");
		}
	}

	/**
	 * Returns the Base64 encoding of the UTF-8 bytes as bytes: "hi" gives the bytes of "aGk=".
	 */
	private byte[] encodeBase64StringToByte(String stringData)
			throws IOException {
		return Base64.encodeBase64(stringData.getBytes(CHARACTER_ENCODING));
	}

	/**
	 * Base64 text of raw bytes; used for the HMAC value.
	 */
	private String encodeBase64ByteToString(byte[] bytes) throws IOException {
		return new String(Base64.encodeBase64(bytes));
	}

	/**
	 * Inverse of the envelope's inner encoding: "aGk=" decodes to "hi".
	 */
	private String decodeBase64StringToString(String stringData)
			throws UnsupportedEncodingException {
		return new String(Base64.decodeBase64(stringData
				.getBytes(CHARACTER_ENCODING)), CHARACTER_ENCODING);
	}

	private byte[] decodeBase64StringToByte(String stringData)
			throws UnsupportedEncodingException {
		return Base64.decodeBase64(stringData.getBytes(CHARACTER_ENCODING));
	}

	/**
	 * Recomputes the MAC over the platform-charset bytes of data with the shared Mac and compares
	 * the Base64 forms.
	 */
	private boolean verifyHmac(String data, String hmac)
			throws NoSuchAlgorithmException, InvalidKeyException, IOException {
		boolean result = false;
		String computed = encodeBase64ByteToString(MAC.doFinal(data.getBytes()));
		// MessageDigest.isEqual returns false when the two arrays differ in length or in any byte.
		if (MessageDigest.isEqual(computed.getBytes(CHARACTER_ENCODING),
				hmac.getBytes(CHARACTER_ENCODING))) {
			result = true;
		}
		return result;
	}

}
