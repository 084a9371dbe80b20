// Stand-in for the Parse Android SDK's ParseException (the real SDK needs a Parse server and
// unserved packages; see Parse.java). The codes are the SDK's numbers the callers compare with.
package com.parse;

public class ParseException extends Exception {

    public static final int OTHER_CAUSE = -1;
    public static final int OBJECT_NOT_FOUND = 101;
    public static final int INVALID_EMAIL_ADDRESS = 125;
    public static final int USERNAME_TAKEN = 202;
    public static final int EMAIL_TAKEN = 203;
    public static final int EMAIL_NOT_FOUND = 205;
    public static final int INVALID_SESSION_TOKEN = 209;

    private final int mCode;

    public ParseException(int code, String message) {
        super(message);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
