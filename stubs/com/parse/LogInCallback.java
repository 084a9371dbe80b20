// Stand-in for the Parse Android SDK's LogInCallback (the real SDK needs a Parse server and unserved
// packages; see Parse.java). Called on the main thread when a log-in ends.
package com.parse;

public interface LogInCallback {
    void done(ParseUser user, ParseException e);
}
