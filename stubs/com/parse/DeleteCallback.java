// Stand-in for the Parse Android SDK's DeleteCallback (the real SDK needs a Parse server and unserved
// packages; see Parse.java). Called on the main thread when a delete ends.
package com.parse;

public interface DeleteCallback {
    void done(ParseException e);
}
