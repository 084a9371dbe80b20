// Stand-in for the Facebook SDK's ShareOpenGraphObject: named values such as og:title, og:url,
// og:image (no Facebook app exists here; see com.facebook.share.widget.ShareDialog).
package com.facebook.share.model;

import java.util.HashMap;

public final class ShareOpenGraphObject {

    private final HashMap<String, Object> mValues;

    private ShareOpenGraphObject(Builder builder) {
        mValues = new HashMap<String, Object>(builder.mValues);
    }

    public String getString(String key) {
        Object value = mValues.get(key);
        return value instanceof String ? (String) value : null;
    }

    public SharePhoto getPhoto(String key) {
        Object value = mValues.get(key);
        return value instanceof SharePhoto ? (SharePhoto) value : null;
    }

    public static final class Builder {
        private final HashMap<String, Object> mValues = new HashMap<String, Object>();

        public Builder putString(String key, String value) {
            mValues.put(key, value);
            return this;
        }

        public Builder putBoolean(String key, boolean value) {
            mValues.put(key, value);
            return this;
        }

        public Builder putPhoto(String key, SharePhoto photo) {
            mValues.put(key, photo);
            return this;
        }

        public ShareOpenGraphObject build() {
            return new ShareOpenGraphObject(this);
        }
    }
}
