// Stand-in for the Facebook SDK's ShareOpenGraphAction: an action type with its objects by key (no
// Facebook app exists here; see com.facebook.share.widget.ShareDialog).
package com.facebook.share.model;

import java.util.HashMap;

public final class ShareOpenGraphAction {

    /** Kept with the action; a share handed to another app has no place for it. */
    private final String mActionType;
    private final HashMap<String, ShareOpenGraphObject> mObjects;

    private ShareOpenGraphAction(Builder builder) {
        mActionType = builder.mActionType;
        mObjects = new HashMap<String, ShareOpenGraphObject>(builder.mObjects);
    }

    public ShareOpenGraphObject getObject(String key) {
        return mObjects.get(key);
    }

    public static final class Builder {
        private String mActionType;
        private final HashMap<String, ShareOpenGraphObject> mObjects = new HashMap<String, ShareOpenGraphObject>();

        public Builder setActionType(String actionType) {
            mActionType = actionType;
            return this;
        }

        public Builder putObject(String key, ShareOpenGraphObject object) {
            mObjects.put(key, object);
            return this;
        }

        public ShareOpenGraphAction build() {
            return new ShareOpenGraphAction(this);
        }
    }
}
