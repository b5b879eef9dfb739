import org.galratec.common.util.crypto.CryptoUtil;
import org.json.JSONObject;

// Seals a request, opens it again and encrypts a plain string, with the key folder and bank code given.
public class Example {

	public static void main(String[] args) throws Exception {
		String folder = args[0];
		String bankCode = args[1];

		JSONObject envelope = CryptoUtil.encrypt("GETBAL", "{\"account\":\"1234\"}", folder, bankCode, true);
		System.out.println("sealed:    " + envelope);
		System.out.println("opened:    " + CryptoUtil.decrypt(envelope, folder, bankCode));
		System.out.println("encrypted: " + CryptoUtil.encrypt("hello", folder, bankCode));
	}
}
