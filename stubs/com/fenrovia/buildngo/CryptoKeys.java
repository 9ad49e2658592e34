package com.fenrovia.buildngo;

import java.security.SecureRandom;

/**
 * Stand-in for the owner's licence key, which is not in this source: a random AES key made when
 * the class loads, so no activation key can pass.
 */
class CryptoKeys {
    static final String aesKeyHex = randomKey();

    private static String randomKey() {
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        StringBuilder hex = new StringBuilder();
        for (byte b : key)
            hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
