// Stand-in for the Parse Android SDK's SaveCallback (the real SDK needs a Parse server and unserved
// packages; see Parse.java). Called on the main thread when a save ends.
package com.parse;

public interface SaveCallback {
    void done(ParseException e);
}
