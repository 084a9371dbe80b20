// Stand-in for the Facebook SDK's CallbackManagerImpl (no Facebook app exists here; see
// com.facebook.FacebookSdk). Owns the request codes of the Facebook screens; the stand-in's
// log-in and share report their outcome themselves, so a returning result is only recognized.
package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;

public final class CallbackManagerImpl implements CallbackManager {

    private static final int REQUEST_CODE_BASE = 0xfb00;

    public enum RequestCodeOffset {
        Login,
        Share;

        public int toRequestCode() {
            return REQUEST_CODE_BASE + ordinal();
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        for (RequestCodeOffset offset : RequestCodeOffset.values()) {
            if (offset.toRequestCode() == requestCode) {
                return true;
            }
        }
        return false;
    }
}
