// Stand-in for the Facebook SDK's ShareContent: what a ShareDialog shares (no Facebook app exists
// here; see com.facebook.share.widget.ShareDialog).
package com.facebook.share.model;

public abstract class ShareContent {
    ShareContent() {
    }
}
