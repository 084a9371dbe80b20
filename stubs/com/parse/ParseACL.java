// Stand-in for the Parse Android SDK's ParseACL (the real SDK needs a Parse server and unserved
// packages; see Parse.java). On one device with one local store there is nobody to keep out, so
// an ACL is only kept with the object's data; the default one is given to objects on first save.
package com.parse;

public class ParseACL {

    private static ParseACL sDefaultACL;

    boolean mPublicRead;
    boolean mPublicWrite;

    public ParseACL() {
    }

    /**
     * Read and write for this user only; on one device that user is the only one there is.
     */
    public ParseACL(ParseUser owner) {
    }

    public void setPublicReadAccess(boolean allowed) {
        mPublicRead = allowed;
    }

    public void setPublicWriteAccess(boolean allowed) {
        mPublicWrite = allowed;
    }

    public static void setDefaultACL(ParseACL acl, boolean withAccessForCurrentUser) {
        sDefaultACL = acl;
    }

    static ParseACL getDefaultACL() {
        return sDefaultACL;
    }
}
