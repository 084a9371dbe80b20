// Stand-in for the Parse Android SDK's GetCallback (the real SDK needs a Parse server and unserved
// packages; see Parse.java). Called on the main thread when a fetch ends.
package com.parse;

public interface GetCallback<T extends ParseObject> {
    void done(T object, ParseException e);
}
