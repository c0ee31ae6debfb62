/*
 * Converts strings to and from uppercase hex ciphertext with AES in ECB mode, PKCS5 padding and
 * the fixed class key. Text made by encrypt decrypts back to the same string. Both methods catch
 * every exception and return "" instead.
 */
package cc.android.tingxie;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/*
 * AES加密解密（十六进制文本）
 */
public class AES {
	// 本应用自己的16字节密钥
	private static final byte[] KEY = "TingXie#AppKey16".getBytes();

	/*
	 * 加密，返回大写十六进制
	 */
	public static String encrypt(String plain) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			// Plain text is encoded as UTF-8 first. PKCS5 padding always rounds the output up to a
			// multiple of 16 bytes, so a 3-byte input gives 16 bytes and 32 hex characters.
			byte[] b = cipher.doFinal(plain.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < b.length; i++) {
				sb.append(String.format("%02X", b[i] & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/*
	 * 解密，不能解密时返回""
	 */
	public static String decrypt(String hex) {
		try {
			// Null, empty or odd-length input cannot be hex for whole bytes, so it returns ""
			// before the cipher is touched.
			if (hex == null || hex.length() == 0 || hex.length() % 2 != 0) return "";
			byte[] b = new byte[hex.length() / 2];
			for (int i = 0; i < b.length; i++) {
				int h = Character.digit(hex.charAt(2 * i), 16);
				int l = Character.digit(hex.charAt(2 * i + 1), 16);
				// Character.digit returns -1 for a non-hex character such as 'g', and that rejects
				// the whole string.
				if (h < 0 || l < 0) return "";
				b[i] = (byte) (h * 16 + l);
			}
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
			return new String(cipher.doFinal(b), "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}
}
