package de.garrinor.etl.dms;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

/**
 * Decrypts passwords in the scheme of the PASSWORD job parameter: Base64 of AES/CBC/PKCS5Padding,
 * with the first 16 bytes of JNDI java:comp/env/jobs/passwordKey as key and IV (a fixed default key
 * when that entry is missing).
 */
public class Crypto {

	private static final String DEFAULT_AES128_KEY = "01020304010203040102030401020304";

	public String decryptAes(String value) {
		try {
			byte[] key = getKey();
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
			return new String(cipher.doFinal(Base64.decodeBase64(value.getBytes())));
		} catch (Exception e) {
			throw new IllegalArgumentException("Fehler bei der Entschlüsselung des Passwortes.", e);
		}
	}

	private byte[] getKey() throws Exception {
		try {
			return Arrays.copyOf(((String) new InitialContext().lookup("java:comp/env/jobs/passwordKey")).getBytes(), 16);
		} catch (NamingException e) {
			return Hex.decodeHex(DEFAULT_AES128_KEY.toCharArray());
		}
	}
}
