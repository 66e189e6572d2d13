/*
 * Converts job parameter values between three forms: the typed value, the text shown to or entered
 * by users, and the text that is stored. There is one shared instance per supported type.
 * findByName maps a stored type name to that instance. Each instance's fromString/toString handle
 * user text and fromPersistent/toPersistent handle stored text. INTEGER, LONG and BOOLEAN use the
 * same conversion for both pairs, STRING passes text through, and PASSWORD keeps plain text for
 * display but is AES-encrypted on the way to storage and decrypted on the way back.
 */
package de.garrinor.xmljobs.job.domain;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.springframework.jndi.JndiTemplate;

public abstract class JobParameterType<T> {
    public static final JobParameterType<Integer> INTEGER = new IntegerJobParameterType("INTEGER");
    public static final JobParameterType<Long> LONG = new LongJobParameterType("LONG");
    public static final JobParameterType<String> STRING = new StringJobParameterType("STRING");
    public static final JobParameterType<Boolean> BOOLEAN = new BooleanJobParameterType("BOOLEAN");
    public static final JobParameterType<String> PASSWORD = new PasswordJobParameterType("PASSWORD");

    /**
     * Lookup order for findByName; a new constant must also be added here, or it cannot be found
     * by its name.
     */
    private static final List<JobParameterType<?>> ALL_TYPES = Arrays.asList(INTEGER,
                                                                             LONG,
                                                                             STRING,
                                                                             BOOLEAN,
                                                                             PASSWORD);

    /**
     * The name compared by findByName and returned by toString().
     */
    private final String name;

    /**
     * Being private, this constructor can only be called by the nested subclasses below, so the
     * five constants are the only instances.
     */
    private JobParameterType(final String name) {
        this.name = name;
    }

    public abstract T fromString(String value);

    public abstract String toString(T value);

    public abstract T fromPersistent(String value);

    public abstract String toPersistent(T value);

    /**
     * Matches the constant names first, case-sensitively, then the Java class names of String,
     * Integer, Long and Boolean; PASSWORD has no class-name alias. Any other value, including
     * null, ends in IllegalArgumentException: "java.lang.String" yields STRING while "string"
     * throws.
     */
    public static JobParameterType<?> findByName(final String typeName) {
        for (final JobParameterType<?> jobParameterType : ALL_TYPES) {
            if (jobParameterType.name.equals(typeName)) {
                return jobParameterType;
            }
        }
        // Also accept fully qualified Java class names as type names
        if (String.class.getName().equals(typeName)) {
            return STRING;
        }
        if (Integer.class.getName().equals(typeName)) {
            return INTEGER;
        }
        if (Long.class.getName().equals(typeName)) {
            return LONG;
        }
        if (Boolean.class.getName().equals(typeName)) {
            return BOOLEAN;
        }

        throw new IllegalArgumentException(String.format("JobParameter of type '%s' not found.", typeName));
    }

    @Override
    public String toString() {
        return name;
    }

    private static class PasswordJobParameterType extends JobParameterType<String> {
        /**
         * Fallback key, hex text for 16 bytes, used when no usable key comes from JNDI.
         */
        private static final String DEFAULT_AES128_KEY = "01020304010203040102030401020304";

        /**
         * Fallback IV, chosen under the same condition as the fallback key.
         */
        private static final String DEFAULT_IV128_KEY = "01020304010203040102030401020304";

        /**
         * Length of the AES-128 key and the CBC IV; a key read from JNDI is cut or padded to this
         * length.
         */
        private static final int KEY_LENGTH_IN_BYTES = 16;

        private JndiTemplate jndiTemplate = new JndiTemplate();

        /**
         * Lazily filled cache. PASSWORD is a single static instance, so the key and IV are
         * resolved once and then reused for as long as the class is loaded.
         */
        private byte[] aes128Key;

        private byte[] iv128Key;

        public PasswordJobParameterType(final String name) {
            super(name);
        }

        /**
         * The display and input form of a password is plain text; only the persisted form is
         * encrypted.
         */
        @Override
        public String fromString(final String value) {
            return value;
        }

        @Override
        public String toString(final String value) {
            return value;
        }

        /**
         * Reverses toPersistent: Base64-decodes the stored text, decrypts it with AES/CBC and
         * builds a String with the platform default charset. A null value stays null. A wrong key,
         * corrupt Base64 or bad padding surfaces as IllegalArgumentException with the cause
         * attached.
         */
        @Override
        public String fromPersistent(final String value) {
            if (value == null) {
                return null;
            }
            try {
                final Cipher decryptCipher = createCipher(Cipher.DECRYPT_MODE);
                final byte[] decodedValue = Base64.decodeBase64(value.getBytes());
                final byte[] decryptedValue = decryptCipher.doFinal(decodedValue);
                return new String(decryptedValue);
            } catch (final Exception e) {
                throw new IllegalArgumentException("Fehler bei der Entschlüsselung des Passwortes.", e);
            }
        }

        /**
         * Encrypts the value's platform-default bytes and Base64-encodes the cipher text. PKCS5
         * padding always fills whole 16-byte blocks, so a 5-byte password becomes one block (24
         * Base64 characters) and a 16-byte one becomes two blocks (44 characters). A null value
         * stays null.
         */
        @Override
        public String toPersistent(final String value) {
            if (value == null) {
                return null;
            }
            try {
                final Cipher encryptCipher = createCipher(Cipher.ENCRYPT_MODE);
                final byte[] encryptedValue = encryptCipher.doFinal(value.getBytes());
                final byte[] encodedValue = Base64.encodeBase64(encryptedValue);
                return new String(encodedValue);
            } catch (final Exception e) {
                throw new IllegalArgumentException("Fehler bei der Entschlüsselung des Passwortes.", e);
            }
        }

        /**
         * Builds a fresh Cipher on every call, so no cipher state is carried between calls.
         * Security.addProvider does nothing once a provider named "BC" is installed, and that
         * provider must be registered before getInstance can ask for "BC" by name. The IV is
         * resolved before the key; both are read through getUserKey on first use.
         */
        private Cipher createCipher(final int cipherMode) throws NoSuchAlgorithmException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
            Security.addProvider(new BouncyCastleProvider());

            final AlgorithmParameterSpec IVspec = new IvParameterSpec(getIV128Key());
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding", "BC");
            final SecretKey keyValue = new SecretKeySpec(getAES128Key(), "AES");
            cipher.init(cipherMode, keyValue, IVspec);
            return cipher;
        }

        /**
         * Uses the JNDI key when it is exactly 16 bytes long, which getUserKey ensures whenever
         * the lookup succeeds; otherwise it uses the fallback key. The result is cached, so a key
         * configured later is not picked up.
         */
        private byte[] getAES128Key() {
            if (aes128Key == null) {
                final byte[] userKey = getUserKey();
                if (userKey.length == KEY_LENGTH_IN_BYTES) {
                    aes128Key = userKey;
                } else {
                    aes128Key = Hex.decode(DEFAULT_AES128_KEY);
                }
            }
            return aes128Key;
        }

        /**
         * Same selection as getAES128Key, so with a configured key the IV holds the same 16 bytes
         * as the key.
         */
        private byte[] getIV128Key() {
            if (iv128Key == null) {
                final byte[] userKey = getUserKey();
                if (userKey.length == KEY_LENGTH_IN_BYTES) {
                    iv128Key = userKey;
                } else {
                    iv128Key = Hex.decode(DEFAULT_IV128_KEY);
                }
            }
            return iv128Key;
        }

        // Reads the key from JNDI; returns an empty array if it is not configured
        private byte[] getUserKey() {
            // Arrays.copyOf truncates or zero-pads the key bytes to 16: a 20-byte value keeps its
            // first 16 bytes, and a 3-byte one gets 13 zero bytes appended. Only a NamingException
            // leads to the empty array and so to the fallback values.
            try {
                final Context envContext = (Context)jndiTemplate.lookup("java:comp/env");
                final String pwd = (String)envContext.lookup("jobs/passwordKey");
                return Arrays.copyOf(pwd.getBytes(), KEY_LENGTH_IN_BYTES);
            } catch (final NamingException e) {
                return new byte[0];
            }
        }
    }

    /**
     * Text passes through unchanged in every direction, null included.
     */
    private static class StringJobParameterType extends JobParameterType<String> {
        public StringJobParameterType(final String name) {
            super(name);
        }

        @Override
        public String fromString(final String value) {
            return value;
        }

        @Override
        public String toString(final String value) {
            return value;
        }

        @Override
        public String fromPersistent(final String value) {
            return value;
        }

        @Override
        public String toPersistent(final String value) {
            return value;
        }
    }

    private static class IntegerJobParameterType extends JobParameterType<Integer> {
        public IntegerJobParameterType(final String name) {
            super(name);
        }

        /**
         * Null maps to null both ways. Integer.valueOf throws NumberFormatException on text such
         * as "12a" or on values beyond int range like "3000000000". The persisted form is the same
         * decimal text as the display form.
         */
        @Override
        public Integer fromString(final String value) {
            if (value == null) {
                return null;
            }
            return Integer.valueOf(value);
        }

        @Override
        public String toString(final Integer value) {
            if (value == null) {
                return null;
            }
            return value.toString();
        }

        @Override
        public Integer fromPersistent(final String value) {
            return fromString(value);
        }

        @Override
        public String toPersistent(final Integer value) {
            return toString(value);
        }
    }

    private static class LongJobParameterType extends JobParameterType<Long> {
        public LongJobParameterType(final String name) {
            super(name);
        }

        /**
         * Same rules as the integer type but with long range: "9223372036854775808" overflows and
         * throws NumberFormatException.
         */
        @Override
        public Long fromString(final String value) {
            if (value == null) {
                return null;
            }
            return Long.valueOf(value);
        }

        @Override
        public String toString(final Long value) {
            if (value == null) {
                return null;
            }
            return value.toString();
        }

        @Override
        public Long fromPersistent(final String value) {
            return fromString(value);
        }

        @Override
        public String toPersistent(final Long value) {
            return toString(value);
        }
    }

    private static class BooleanJobParameterType extends JobParameterType<Boolean> {
        public BooleanJobParameterType(final String name) {
            super(name);
        }

        /**
         * Never returns null. "true" in any letter case, or "on" in any case, gives true. Anything
         * else gives false, including null and "yes".
         */
        @Override
        public Boolean fromString(final String value) {
            return Boolean.valueOf(value) || StringUtils.equalsIgnoreCase(value, "on");
        }

        @Override
        public String toString(final Boolean value) {
            // Null is written as "false", so a missing value reads back as false.
            if (value == null) {
                return Boolean.FALSE.toString();
            }
            return value.toString();
        }

        @Override
        public Boolean fromPersistent(final String value) {
            return fromString(value);
        }

        @Override
        public String toPersistent(final Boolean value) {
            return toString(value);
        }
    }
}
