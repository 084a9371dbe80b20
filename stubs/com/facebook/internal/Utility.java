// Stand-in for the Facebook SDK's internal Utility (no Facebook app exists here; see
// com.facebook.FacebookSdk): only the SHA-1 hex digest the app uses.
package com.facebook.internal;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Utility {

    private Utility() {
    }

    /** Lower-case hex SHA-1 of the key's UTF-8 bytes. */
    public static String sha1hash(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(Charset.forName("UTF-8")));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
