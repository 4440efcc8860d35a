/*
 * Turns a Base64 public key into an RSA key and encrypts strings with it under OAEP padding,
 * returning Base64 text.
 */
package com.es.CEdev.utils;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaHelper {

    public static PublicKey parsePublicKey(String publicKeyString) throws GeneralSecurityException {
        // The decoded bytes must be an X.509 SubjectPublicKeyInfo encoding, or generatePublic
        // throws.
        byte[] decodedPublicKey = com.urbanairship.util.Base64.decode(publicKeyString);
        X509EncodedKeySpec x509Spec = new X509EncodedKeySpec(decodedPublicKey);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(x509Spec);
    }

    public static String encryptRsa(PublicKey key, String valueToEncrypt) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher = Cipher.getInstance("RSA/NONE/OAEPWithSHA1AndMGF1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // OAEP with SHA-1 caps the input at the key size in bytes minus 42, so a 2048-bit key
        // takes at most 214 bytes and longer input fails.
        byte[] ciphertext = cipher.doFinal(valueToEncrypt.getBytes());
        // NO_WRAP gives one line with no line breaks.
        return Base64.encodeToString(ciphertext, Base64.NO_WRAP);
    }
}
