// Stand-in for the Parse Android SDK's SignUpCallback (the real SDK needs a Parse server and unserved
// packages; see Parse.java). Called on the main thread when a sign-up ends.
package com.parse;

public interface SignUpCallback {
    void done(ParseException e);
}
