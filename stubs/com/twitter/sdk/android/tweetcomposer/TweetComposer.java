// Stand-in for Twitter Kit's tweet composer: it is no longer served by any registry. show() starts
// the tweet as an ACTION_SEND text intent (with the image attached when one is given).
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class TweetComposer {

    public static class Builder {
        private final Context mContext;
        private String mText;
        private Uri mImageUri;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder text(String text) {
            mText = text;
            return this;
        }

        public Builder image(Uri imageUri) {
            mImageUri = imageUri;
            return this;
        }

        public void show() {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(mImageUri != null ? "image/*" : "text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, mText);
            if (mImageUri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, mImageUri);
            }
            mContext.startActivity(Intent.createChooser(intent, "Tweet"));
        }
    }
}
