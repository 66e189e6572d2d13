package de.garrinor.utils;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;

/**
 * Decrypts data with one of two embedded Base64-encoded X.509 public keys.
 */
public class RsaPublicUtil {

    private static final String publicKeyRelease = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqFxfbP7053+Ln+n+M8RZcsJTjiHdVDVvjONI8VpNK1feALUm3XlYcEYtWtqvGK/x7hZDzC9Wks4nGyFhn7N339/nJNOyxfbKFWlU1beeSEchEDL4rTJ8qFGMEOgp5IW0SOWgKwgHfiHE3h0+HtMm6uQS8FJedfrmYwnTrJ5/Hl7LE6EglA7dOyyhVourgF/pJvwFEdN23EHC8uCt8YBw/ZN4UbFPT8pwuF803014R6B1ehFLyMmqi5Ep7Lgw/cuXTAPG7/O6GW679kADlFdDhJn14R3UbJCisukrxa0Hf99mWQOMYGIgAsShIzNA2Z0lONoXqQrTFB43PWPiGFw/kwIDAQAB";

    private static final String publicKeyDev = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjI4aus7sq2wLPsqPBYjLVsguev1WzX0W3n7RXIR0r2K105bB0AUuYXr1SxdeMWXflelTYfTYvCy/xZ2e3k/cgLm6GSxL32Dhh5G+tUxOvAgA+8kaU1OkBLfY7H6ESrQ/caCYsMn6QBtzC5E61VWuC5PvxG14GeRqms2NJ8/oTTqq+sYEUaEXGxGP39524Rmogc7GCX1HjJjm0CcnI35aJr52KvjKN2cExzkQjEolQ3U+QYx9qGdUS4Rw8ZfsYJFSrUurZJS6mSSldgXr7MzCTg/OpmYHDqyDJh5E/yXu/LNb9r3HFAGpybJEdlClKmOFIEm0fRAZT6yHJxIhgFhQKwIDAQAB";

    /**
     * Returns public key, or null if it cannot be created
     *
     */
    private static PublicKey getPublicKey(String key) {

        try {
            //get byte array
            byte[] byteKey = Base64.decodeBase64(key.getBytes());
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(byteKey);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            return kf.generatePublic(keySpec);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Decrypts data using the release or development public key.
     *
     * @param encrypted     (data to be decrypted)
     * @param isRelease     (true to use the release key, false for the development key)
     * @return              (decrypted data)
     * @throws Exception    (various exception like NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException)
     */
    public static byte[] decrypt(byte[] encrypted, boolean isRelease)  throws Exception {

        // "RSA" with no mode or padding uses the provider's default transformation. Input must fit
        // in one RSA block, or doFinal throws.
        Cipher cipher = Cipher.getInstance("RSA");
        // The key is decoded again on every call.
        PublicKey publicKey = isRelease ? getPublicKey(publicKeyRelease) : getPublicKey(publicKeyDev) ;
        cipher.init(Cipher.DECRYPT_MODE, publicKey);
        return cipher.doFinal(encrypted);

    }


}
