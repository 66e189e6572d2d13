/*
 * Static helpers for ids, file renaming and deletion, protected uppercasing and MD5 digests; the
 * digest method logs failures instead of throwing.
 */
package de.garrinor.utils;

import java.io.File;
import java.security.MessageDigest;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GarrinorUtils {

    private static final Logger log = LoggerFactory.getLogger(GarrinorUtils.class);

    public static String generateUuid() {
        // A UUID string has 36 characters with four hyphens; removing them leaves 32 uppercase hex
        // characters.
        return UUID.randomUUID().toString().replace("-", "").toUpperCase();
    }

    public static void renameFile(String oldFilename, String newFilename) {
        new File(oldFilename).renameTo(new File(newFilename));
    }

    /**
     * Converts the input string into an uppercase string. Returns null if
     * the input is null or an empty string.
     *
     * @param s The input string.
     * @param protectedChars An array with all characters not to be upper cased.
     * @return The output string
     */
    public static String toUpperCaseWithProtectedChars(String s,
        char[] protectedChars) {
        String res = null;

        // Null or empty input leaves res null, so "" returns null, not "".
        if (StringUtils.isNotEmpty(s)) {
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < s.length(); i++) {
                String s1 = Character.toString(s.charAt(i));

                // On a one-character string, containsAny tells whether this character is
                // protected; with protected 'x', "axb" becomes "AxB".
                if (StringUtils.containsAny(s1, protectedChars)) {
                    sb.append(s1);
                } else {
                    // Uppercasing per character can lengthen the result, for example 'ß' becomes
                    // "SS".
                    sb.append(s1.toUpperCase());
                }
            }

            res = sb.toString();
        }

        return res;
    }

    public static void deleteRetry(File fileToDelete, int retryCount, long timeToWait) {
        if (retryCount > 0) {
            // Makes at most retryCount attempts and sleeps after every failure, including the
            // last; with 3, the log shows 3, 2, 1 retries left. Zero or negative does nothing.
            for (int i = 0; i < retryCount; i++) {
                try {
                    FileUtils.forceDelete(fileToDelete);
                    return;
                } catch (Exception e) {
                    log.info("Trying to delete file: {} retries left {}", fileToDelete.getPath(),retryCount - i);

                    try {
                        Thread.sleep(timeToWait);
                    } catch(Exception e1) {
                        log.error(e1.getMessage(),e1);
                    }
                }
            }
        }
    }

    /**
     * Creates an MD5 hash of the buffer, either base64 or hex encoded
     */
    public static String getContentMd5(byte[] buffer, boolean useBase64EncodedMd5) {
        String hash = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");

            md5.reset();
            md5.update(buffer);

            // The 16-byte digest becomes 24 Base64 characters or 32 lowercase hex characters.
            if (useBase64EncodedMd5) {
                hash = Base64.encodeBase64String(md5.digest());
            } else {
                hash = Hex.encodeHexString(md5.digest());
            }
        } catch (Exception e) {
            // On failure, hash stays null and null is returned.
            log.error(e.getMessage(), e);
        }
        return hash;
    }

}
