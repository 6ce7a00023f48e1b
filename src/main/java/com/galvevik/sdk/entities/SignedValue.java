/*
 * Holds a value together with an RSA signature and a key index, and releases the value only after
 * the signature checks out against one of the built-in public keys. verifySignature picks the key
 * whose position in publicKeys matches the index's position in supportedIndexes. It then verifies
 * a SHA-512 RSA signature over the ASCII bytes of the value. Any error, unknown index or empty
 * field counts as a failed check.
 */
package com.galvevik.sdk.entities;

import android.util.Base64;

import com.galvevik.sdk.PaymentController;

import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONObject;

import devices.Hex;

public class SignedValue extends JsonEntity {
    private static final String[] publicKeys = new String[] {
        "-----BEGIN PUBLIC KEY-----\nMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnQYGY/c3A15CLOCzVt6d\neoxwL73mQ7qq8Dl3g0/QfaVKmXU92nzHxMQBx4+aXnkvK54iPvZN/qFAnFBVGInV\ni3V2vNVK5VlOI/7t5GezjrtZGvziv3F8i0Hc0bUT3kGMgu63Y4ON7ZuB2CU1Blln\nztKQ5ntElJWvi1kp43B43mgLWRUElZcea09wZC41s4N4KMr4JHWnVvHdJ3jIyhRT\nhtzXe3Rx8CDJjeBPdIgdXlzgcyg0Sl2Ja40f3YxgxD09ro7/WfYrB7rS3Ba+6QWx\n5hlj1XOTMReHpEEFO9iUkdte/IIyspAWMS8HYp3Lm5a8f1X2Lv+W+tdaU65E7Pq+\nkQIDAQAB\n-----END PUBLIC KEY-----",
        "-----BEGIN PUBLIC KEY-----\nMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAws7A6LVxfOP0RKq3CJo8\ncoaxCRD0shvaup0ecFqR8YOZeWbQgfKsAR8RfHLi38UVGeLaAE/YybMqfsZPek7t\npCylz7NmNSGhHZgj6gpbfiKpUq8Lubxlrz0FbaMvoTzsM9jCo3hyh1rN5bEl9Ow5\nqPlTUWw1kz4KPYrf7vDERt75CuyOOSbT59YI/lJW4Blf2vKv7an4CXIlb04aFQaM\nW82sw/Hgjl1wXlmQyGCc0zrxp2WbDnrwxYxim4OXT7gX5C1Aj4uXtvhLyfExKl0X\ntF83DbAKLgZPhaEhyj5ScmuUkrSjnNaLNPYCKfx5lGkL0o+sMs9aWeBytEe5WgCy\n/QIDAQAB\n-----END PUBLIC KEY-----",
        "-----BEGIN PUBLIC KEY-----\nMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAykISEbx/IlGraZM0HEdT\nkmyPTjg3ABtaAoqxV6rhTkp/KYH6uMlXfe+dC02kG4wUOag0IN77rG5jzpZ7n1ST\nbKP0tgn732Z3JR0qVf4Uj0q80aHmK8TTSlBkU7BLgBK7mA67sgNCq6e6kyINCmKE\nu1rdPjCt6RUMLDug9vrlRkcFCNspWGPk3Thb0q7IWpLhmaOBXFdLRNdXOutxqyFd\nnKNp+4u0fKxCrPQd4tf3WjZl/cfHNV/HvEj6toyR8vvuN8sb1EcgrB5RgooGAqr1\nhbS082tzhfw+wa+92W9wxh7ZvUn9tJ7/g0bBBok6SugLY36SNyqM/McTSOAAE1ZX\nwwIDAQAB\n-----END PUBLIC KEY-----"
    };
    // key index expected in the "Index" field for each entry of publicKeys
    private static final int[] supportedIndexes = new int[] { 1, 1001, 10001 };

    public SignedValue(JSONObject json) {
        super(json);
    }

    public int getIndex() {
        return optInt("Index", 0);
    }

    public String getSignature() {
        return optString("Signature", "");
    }

    public String getValue() {
        String value = "";
        try {
            // An unverified value reads as an empty string, so callers can't tell a bad signature
            // from an absent value.
            if (verifySignature()) value = optString("Value", "");
        }
        catch (Exception e) { }
        return value;
    }

    public boolean verifySignature() {
        try {
            String signature = getSignature();
            String value = optString("Value", "");
            int index = getIndex();
            // An empty signature or value skips the check and returns false.
            if (signature.length() > 0 && value.length() > 0) {
                // For example, Index 1001 matches position 1 and selects the second key. The loop
                // is bounded by supportedIndexes, so publicKeys needs an entry for each position.
                for (int i = 0; i < supportedIndexes.length; i++) {
                    if (supportedIndexes[i] == index) {
                        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                        // Strips the PEM header and footer, leaving the Base64 body of the X.509
                        // key for decoding.
                        String pubKeyPEM = publicKeys[i].replace("-----BEGIN PUBLIC KEY-----\n", "").replace("-----END PUBLIC KEY-----", "");
                        byte[] pubKeyDER = Base64.decode(pubKeyPEM, 0);
                        X509EncodedKeySpec spec = new X509EncodedKeySpec(pubKeyDER);
                        RSAPublicKey pubKey = (RSAPublicKey)keyFactory.generatePublic(spec);
                        Signature verifier = Signature.getInstance("SHA512WithRSA");
                        verifier.initVerify(pubKey);
                        // The signed data is the ASCII bytes of the value and the signature field
                        // is hex text, so the signer must encode both the same way.
                        verifier.update(value.getBytes(Charset.forName("ASCII")));
                        return verifier.verify(Hex.decode(signature));
                    }
                }
            }
        }
        catch (Exception e) {
            // The stack trace is printed only in debug mode, and the method then returns false.
            if (PaymentController.debug) e.printStackTrace();
        }

        return false;
    }
}
