// Stand-in for the Facebook SDK's ShareOpenGraphContent: an action and the key of the object it
// previews (no Facebook app exists here; see com.facebook.share.widget.ShareDialog).
package com.facebook.share.model;

public final class ShareOpenGraphContent extends ShareContent {

    private final String mPreviewPropertyName;
    private final ShareOpenGraphAction mAction;

    private ShareOpenGraphContent(Builder builder) {
        mPreviewPropertyName = builder.mPreviewPropertyName;
        mAction = builder.mAction;
    }

    public String getPreviewPropertyName() {
        return mPreviewPropertyName;
    }

    public ShareOpenGraphAction getAction() {
        return mAction;
    }

    public static final class Builder {
        private String mPreviewPropertyName;
        private ShareOpenGraphAction mAction;

        public Builder setPreviewPropertyName(String previewPropertyName) {
            mPreviewPropertyName = previewPropertyName;
            return this;
        }

        public Builder setAction(ShareOpenGraphAction action) {
            mAction = action;
            return this;
        }

        public ShareOpenGraphContent build() {
            return new ShareOpenGraphContent(this);
        }
    }
}
