/*
 * Signs UTF-8 text with SHA1withRSA, using an RSA private key given as Base64 of PKCS8 bytes. The
 * signature is returned as single-line Base64. A bad key or any other failure is printed and gives
 * "".
 */
package cc.android.tingxie;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/*
 * RSA签名（SHA1WithRSA），私钥为PKCS8的Base64，不能签名时返回""
 */
public class SignUtils {
	public static String sign(String content, String privateKey) {
		try {
			PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT));
			PrivateKey priKey = KeyFactory.getInstance("RSA").generatePrivate(priPKCS8);
			Signature signature = Signature.getInstance("SHA1WithRSA");
			signature.initSign(priKey);
			signature.update(content.getBytes("UTF-8"));
			// NO_WRAP leaves out the line breaks that DEFAULT would insert every 76 characters.
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
