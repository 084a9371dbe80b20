// Stand-in for the Facebook SDK's Sharer (no Facebook app exists here; see com.facebook.FacebookSdk
// and share.widget.ShareDialog).
package com.facebook.share;

public interface Sharer {

    /** The outcome of a share handed to another app: there is no Facebook post id to carry. */
    final class Result {
    }
}
