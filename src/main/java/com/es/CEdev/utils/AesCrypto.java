/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, producing and reading
 * Base64 text. Both encrypt and decrypt first call setKey, which turns the secret string into the
 * static key and IV specs that the cipher then reads. All three methods are synchronized on the
 * class, so one caller's setKey cannot swap the specs while another caller is setting up its
 * cipher. Any failure is printed and the method returns null.
 */
package com.es.CEdev.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Formatter;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {

    private static byte[] keyBytes;
    private static SecretKeySpec keySpec;
    private static IvParameterSpec ivSpec;

    /**
     * Writes two lowercase hex digits per byte. Formatter treats a Byte as unsigned, so the bytes
     * {15, -96} give "0fa0".
     */
    public static String toHex(final byte[] bytes) {
        final Formatter formatter = new Formatter();
        for (final byte b : bytes) {
            formatter.format("%02x", b);
        }
        return formatter.toString();
    }

    /**
     * Returns a new random 128-bit AES key as 32 hex characters.
     */
    public static String generateKey() {

        KeyGenerator keyGenerator = null;

        try {
            keyGenerator = KeyGenerator.getInstance("AES");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        keyGenerator.init(128);

        return toHex(keyGenerator.generateKey().getEncoded());
    }

    public static synchronized void setKey(String secretKey) {

        String secKey = secretKey;

        try {

            // get the key for encoding the message
            keyBytes = (secKey.getBytes("UTF-8"));
            // copyOf cuts longer input to 16 bytes and pads shorter input with zero bytes. A
            // 32-character hex key from generateKey therefore contributes only its first 16
            // characters, and those same 16 bytes back both the key spec and the IV spec.
            keyBytes = Arrays.copyOf(keyBytes, 16); //128bit

            keySpec = new SecretKeySpec(keyBytes, "AES");
            ivSpec = new IvParameterSpec(keyBytes);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public static synchronized String encrypt(String stringToEncrypt, String secretKey) {

        String outputStr = null;

        try {

            AesCrypto.setKey(secretKey);
            // get the cipher for encoding the message
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            // encode the message and return it
            outputStr = Base64.encodeToString(cipher.doFinal(stringToEncrypt.getBytes("UTF-8")), Base64.NO_WRAP);

        } catch (Exception e) {
            System.out.println("Error while encrypting: " + e.toString());
        }

        return outputStr;
    }

    /**
     * Expects the Base64 form that encrypt produces. A different secret or altered input can fail
     * the padding check, in which case the method returns null.
     */
    public static synchronized String decrypt(String strToDecrypt, String secretKey) {

        String strToReturn = null;
        try {

            AesCrypto.setKey(secretKey);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
            strToReturn = new String(cipher.doFinal(com.urbanairship.util.Base64.decode(strToDecrypt)));
        } catch (Exception e) {
            System.out.println("Error while decrypting: " + e.toString());
        }
        return strToReturn;
    }
}
