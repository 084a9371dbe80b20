// Stand-in for the Facebook SDK's FacebookException (no Facebook app exists here; see FacebookSdk).
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
