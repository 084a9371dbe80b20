// Stand-in for the Parse Android SDK's GetDataCallback (the real SDK needs a Parse server and unserved
// packages; see Parse.java). Called on the main thread when reading a ParseFile's bytes ends.
package com.parse;

public interface GetDataCallback {
    void done(byte[] data, ParseException e);
}
