// Stand-in for the Facebook SDK's ShareDialog. No Facebook app exists here: the dialog hands its
// content to an ACTION_SEND intent started from the activity (text from the Open Graph object's
// og:title, og:description and og:url; the photo as EXTRA_STREAM, a bitmap being written to the
// app's cache first) and reports the outcome to the registered callback on the main thread.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ShareDialog {

    private final Activity mActivity;
    private FacebookCallback<Sharer.Result> mCallback;

    public ShareDialog(Activity activity) {
        mActivity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        mCallback = callback;
    }

    public void show(ShareContent content) {
        StringBuilder text = new StringBuilder();
        SharePhoto photo = null;
        if (content instanceof SharePhotoContent) {
            if (!((SharePhotoContent) content).getPhotos().isEmpty()) {
                photo = ((SharePhotoContent) content).getPhotos().get(0);
            }
        } else if (content instanceof ShareOpenGraphContent) {
            ShareOpenGraphContent openGraph = (ShareOpenGraphContent) content;
            ShareOpenGraphObject object = openGraph.getAction() == null ? null
                    : openGraph.getAction().getObject(openGraph.getPreviewPropertyName());
            if (object != null) {
                appendLine(text, object.getString("og:title"));
                appendLine(text, object.getString("og:description"));
                appendLine(text, object.getString("og:url"));
                photo = object.getPhoto("og:image");
            }
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        intent.setType("text/plain");
        try {
            Uri stream = photo == null ? null : photoUri(photo);
            if (stream != null) {
                intent.putExtra(Intent.EXTRA_STREAM, stream);
                intent.setType("image/*");
            }
            mActivity.startActivityForResult(intent, CallbackManagerImpl.RequestCodeOffset.Share.toRequestCode());
            report(null);
        } catch (IOException e) {
            report(new FacebookException("can't write the photo to share: " + e.getMessage()));
        } catch (ActivityNotFoundException e) {
            report(new FacebookException("no app to share with"));
        }
    }

    private static void appendLine(StringBuilder text, String line) {
        if (!TextUtils.isEmpty(line)) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(line);
        }
    }

    /** The photo's own Uri, or its bitmap written to the cache now (the caller may recycle it). */
    private Uri photoUri(SharePhoto photo) throws IOException {
        if (photo.getImageUrl() != null) {
            return photo.getImageUrl();
        }
        if (photo.getBitmap() == null) {
            return null;
        }
        File file = new File(mActivity.getCacheDir(), "facebook_share.png");
        FileOutputStream out = new FileOutputStream(file);
        try {
            photo.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return Uri.fromFile(file);
    }

    /** Posted, so a callback registered right after show() still hears it. */
    private void report(final FacebookException error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCallback == null) {
                    return;
                } else if (error == null) {
                    mCallback.onSuccess(new Sharer.Result());
                } else {
                    mCallback.onError(error);
                }
            }
        });
    }
}
