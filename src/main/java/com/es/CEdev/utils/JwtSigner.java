/*
 * Builds an HS256-signed JWT whose claims carry an RSA-encrypted form of the user id, an
 * AES-encrypted JSON form of the credentials and fixed flag claims. The steps run in order: RSA
 * encryption, JSON serialization, space padding, AES encryption, then signing.
 */
package com.es.CEdev.utils;

import com.google.gson.Gson;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

public class JwtSigner {
    public static String createSignedToken(Map<String, Object> credentialsMap, String jwtUserId) throws GeneralSecurityException {

        String rsaEncryptedSecret = RsaHelper.encryptRsa(AppUtils.publicKey, jwtUserId);

        Gson gson = new Gson();
        String originPayload = gson.toJson(credentialsMap);

        // Pad the JSON with spaces to a multiple of 16 characters before encrypting
        int paddedBytes = 16 - originPayload.length() % 16;
        char[] paddingArr = new char[paddedBytes];
        String paddedPayload = originPayload + new String(paddingArr).replace("\0", " ");

        String securePayload = AesCrypto.encrypt(paddedPayload, jwtUserId);

        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("client_secret", rsaEncryptedSecret);
        paramsMap.put("secure_payload", securePayload);
        paramsMap.put("passwordless_encryption", true);
        paramsMap.put("json_payload", true);
        paramsMap.put("android", true);

        // The HMAC key is the user id written twice, encoded with the platform default charset.
        byte[] keyBytes = (jwtUserId + jwtUserId).getBytes();
        SignatureAlgorithm hmacAlgorithm = SignatureAlgorithm.HS256;
        SecretKeySpec signingKey = new SecretKeySpec(keyBytes, hmacAlgorithm.getJcaName());

        return Jwts.builder()
                   .setClaims(paramsMap)
                   .signWith(signingKey, SignatureAlgorithm.HS256)
                   .compact();
    }
}
