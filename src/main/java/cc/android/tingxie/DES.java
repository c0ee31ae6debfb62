/*
 * Does DES in CBC mode with PKCS5 padding. Key and IV strings are UTF-8 encoded and cut or padded
 * to exactly 8 bytes. encrypt returns raw bytes, which toHexString turns into lowercase hex, and
 * decrypt takes hex of that form. Unlike AES, errors are thrown to the caller.
 */
package cc.android.tingxie;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/*
 * DES加密解密（CBC，密钥和向量取前8字节）
 */
public class DES {
	private static Cipher getCipher(int mode, String key, String iv) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		// Arrays.copyOf cuts longer keys and pads shorter ones with zero bytes, so "abc" becomes
		// 'a','b','c' plus five zeros. Two keys with the same first 8 bytes act the same.
		cipher.init(mode, new SecretKeySpec(Arrays.copyOf(key.getBytes("UTF-8"), 8), "DES"),
				new IvParameterSpec(Arrays.copyOf(iv.getBytes("UTF-8"), 8)));
		return cipher;
	}

	public static byte[] encrypt(String text, String key, String iv) throws Exception {
		return getCipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.getBytes("UTF-8"));
	}

	/*
	 * 十六进制解密
	 */
	public static String decrypt(String hex, String key, String iv) throws Exception {
		// Integer division halves the length, so a trailing odd character is ignored. A pair that
		// is not hex makes parseInt throw.
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return new String(getCipher(Cipher.DECRYPT_MODE, key, iv).doFinal(b), "UTF-8");
	}

	/*
	 * 字节转小写十六进制
	 */
	public static String toHexString(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			sb.append(String.format("%02x", b[i] & 0xff));
		}
		return sb.toString();
	}
}
