/*
 * Encrypts strings with AES-GCM under a key kept in the Android keystore, creating that key the
 * first time an alias is used. The constructor fetches or generates the key and initialises the
 * cipher once, capturing the random IV the cipher picks. encrypt then runs doFinal and packs the
 * ciphertext, IV and Base64 text into a RawData. KeystoreDecryptor needs the checksum and content
 * fields of that RawData to reverse it.
 */
package com.es.CEdev.utils;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.es.CEdev.models.common.RawData;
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
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class KeystoreEncryptor {
    private Cipher cipher;
    private byte[] iv;

    @RequiresApi(api = Build.VERSION_CODES.M)
    public KeystoreEncryptor(KeyAlias keyAlias) {

        try {
            cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey(keyAlias.toString()));
            // The cipher chooses the IV at init time, so the IV must be kept alongside the
            // ciphertext. encrypt copies it into RawData.content.
            iv = cipher.getIV();
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | NoSuchProviderException | InvalidAlgorithmParameterException | CertificateException | IOException e) {
            e.printStackTrace();
        }
    }

    public RawData encrypt(String src) throws IOException, BadPaddingException, IllegalBlockSizeException {


        // If the cipher lookup in the constructor failed, cipher is null. This check reports that
        // case as an IOException instead of a NullPointerException.
        if (cipher == null) {
            throw new IOException("Cipher not initialised");
        }
        RawData raw = new RawData();
        byte[] dest = cipher.doFinal(src.getBytes("UTF-8"));
        String encryptedstr = Base64.encodeToString(dest, 0x02);
        // checksum receives the raw ciphertext bytes, content receives the IV, and contentType
        // receives the Base64 form of the ciphertext.
        raw.checksum = dest;
        raw.content = iv;
        raw.contentType = encryptedstr;

        return raw;

    }


    @NonNull
    @RequiresApi(api = Build.VERSION_CODES.M)
    private javax.crypto.SecretKey getOrCreateSecretKey(String keyName) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException, IOException, CertificateException {

        try {
            // If Secretkey was previously created for that keyName, then grab and return it.
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null); // Keystore must be loaded before it can be accessed
            if (!keyStore.containsAlias(keyName)) {

                // if you reach here, then a new SecretKey must be generated for that keyName
                KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    // Limits the key to GCM with no padding, matching the transformation used by
                    // this class and by KeystoreDecryptor. The key may be used both to encrypt and
                    // to decrypt.
                    keyGenerator.init(new KeyGenParameterSpec.Builder(keyName,
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                            .build());
                }

                return keyGenerator.generateKey();
            } else {
                // An existing key is reused, so text encrypted earlier under this alias can still
                // be decrypted.
                KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) keyStore.getEntry(keyName, null);
                return secretKeyEntry.getSecretKey();
            }
        } catch (KeyStoreException | UnrecoverableEntryException e) {
            e.printStackTrace();
            // Keystore lookup errors are rethrown as IOException, which the constructor catches
            // and prints.
            throw new IOException(e);
        }
    }

}
