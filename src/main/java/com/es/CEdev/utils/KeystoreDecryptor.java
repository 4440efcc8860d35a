/*
 * Decrypts AES-GCM ciphertext using a secret key held in the Android keystore under the alias
 * given by the KeyAlias's toString. The constructor loads the keystore once, and each decrypt
 * looks the key up again. The ciphertext and IV must therefore come from KeystoreEncryptor using
 * the same alias.
 */
package com.es.CEdev.utils;

import com.es.CEdev.enums.KeyAlias;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public class KeystoreDecryptor {
    private KeyStore keyStore;
    private KeyAlias keyProvider;


    public KeystoreDecryptor(KeyAlias keyAlias) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        keyProvider = keyAlias;
        initKeyStore();
    }

    private void initKeyStore() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        // Loading with null parameters opens the AndroidKeyStore provider. This must happen before
        // containsAlias or getEntry is called.
        keyStore.load(null);
    }

    public String decrypt(byte[] src, byte[] iv) throws UnrecoverableEntryException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, IOException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException {

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // Uses a 128-bit tag length. The IV must be the exact bytes the encrypting cipher
        // produced, or doFinal fails the tag check.
        GCMParameterSpec spec = new GCMParameterSpec(128, iv);

        cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), spec);
        byte[] dest = cipher.doFinal(src);
        String output = new String(dest, "UTF-8");
        return output;
    }


    /**
     * Returns null when the alias is absent, and decrypt then passes that null to cipher.init.
     */
    private SecretKey getSecretKey() throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException {
        if (keyStore.containsAlias(keyProvider.toString())) {
            // Get the key!
            KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(keyProvider.toString(), null);
            return secretKeyEntry.getSecretKey();
        }
        return null;
    }

}
