// Stand-in for the Facebook SDK's SharePhotoContent (no Facebook app exists here; see
// com.facebook.share.widget.ShareDialog).
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

public final class SharePhotoContent extends ShareContent {

    private final List<SharePhoto> mPhotos;

    private SharePhotoContent(Builder builder) {
        mPhotos = new ArrayList<SharePhoto>(builder.mPhotos);
    }

    public List<SharePhoto> getPhotos() {
        return mPhotos;
    }

    public static final class Builder {
        private final ArrayList<SharePhoto> mPhotos = new ArrayList<SharePhoto>();

        /**
         * Adds a null photo too, unlike the Facebook SDK, whose addPhoto skips null.
         */
        public Builder addPhoto(SharePhoto photo) {
            mPhotos.add(photo);
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent(this);
        }
    }
}
