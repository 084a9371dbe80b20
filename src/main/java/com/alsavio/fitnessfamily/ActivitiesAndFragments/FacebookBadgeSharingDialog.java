/*
 * Shows a dialog-styled screen that previews text and an image passed in the launching intent,
 * then shares them to Facebook. onCreate fills the fields from the extras, and onClick sends OK to
 * shareToFacebook and Cancel to onFinish. shareToFacebook builds an Open Graph story chosen by the
 * app type and opens the Facebook share dialog. onActivityResult hands the dialog's result to the
 * callback manager and closes the screen. postButtonPressed checks the login and publish
 * permission before sharing, and postToFacebook posts the photo and message straight to the Graph
 * API.
 */
package com.alsavio.fitnessfamily.ActivitiesAndFragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.alsavio.fitnessfamily.DataModel.FitnessClubAppInfo;
import com.alsavio.fitnessfamily.Helpers.CompletionBlock;
import com.alsavio.fitnessfamily.Helpers.FitnessUtils;
import com.alsavio.fitnessfamily.Managers.DataManager;
import com.alsavio.fitnessfamily.Managers.usermanager.ParseManager;
import com.alsavio.fitnessfamily.R;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.widget.ShareDialog;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import junit.framework.Assert;

public class FacebookBadgeSharingDialog extends BaseActivity implements View.OnClickListener {

    /**
     * Publish permission looked up in the current token's granted permissions by postButtonPressed
     * and postToFacebook; the link calls pass the same literal on their own.
     */
    private static final String PERMISSION = "publish_actions";

    /**
     * Created in onCreate and shown only by postToFacebook; onFinish dismisses it. It is separate
     * from the progress dialog that FitnessUtils shows in shareToFacebook.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Taken from EXTRA_STREAM; used as a file path for the preview, as a content URI for
     * MediaStore and as the share photo's URL. It stays null when the extra is absent.
     */
    private Uri mUri;
    /**
     * Appended after the user's text in postToFacebook; defaults to an empty string when the extra
     * is missing.
     */
    private String mUneditableText;
    private ImageView mImageView;
    private EditText mEditText;
    private String badgeName;

    /**
     * Replaced by a new instance on every shareToFacebook call; onActivityResult forwards results
     * to it.
     */
    CallbackManager mCallbackManager;
    ShareDialog mShareDialog;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_share_dialog_ok:
                shareToFacebook();
                break;
            case R.id.tv_share_dialog_cancel:
                onFinish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.badge_dialog_facebook_share);
        mProgressDialog = new ProgressDialog(this);

        mImageView = (ImageView) findViewById(R.id.iv_share_dialog);
        mEditText = (EditText) findViewById(R.id.et_share_dialog);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        // An empty or missing bundle leaves the text field empty, no image, and mUri null.
        if (bundle != null && bundle.size() >= 1) {
            if (!TextUtils.isEmpty(bundle.getString(Intent.EXTRA_TEXT))) {
                String text = bundle.getString(Intent.EXTRA_TEXT);
                mEditText.setText(text);
            }
            if (bundle.get(Intent.EXTRA_STREAM) != null) {
                mUri = (Uri) bundle.get(Intent.EXTRA_STREAM);
                // decodeFile reads the URI's path as a file, so the preview appears only when that
                // path is a readable image file; otherwise it returns null and the ImageView shows
                // nothing.
                Bitmap bitmap = BitmapFactory.decodeFile(mUri.getPath());
                mImageView.setImageBitmap(bitmap);
            }
            mUneditableText = bundle.getString("extra_uneditable_text", "");
            badgeName = bundle.getString("badgeName", "");
        }

        findViewById(R.id.tv_share_dialog_cancel).setOnClickListener(this);
        findViewById(R.id.tv_share_dialog_ok).setOnClickListener(this);

        // The 200 ms delay gives the layout time to attach and focus the field before the keyboard
        // is requested. Moving the selection to the length puts the cursor after any prefilled
        // text.
        mEditText.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
                mEditText.setSelection(mEditText.length());
            }
        }, 200);
    }

    /**
     * Handles three cases: no token or an expired one signs up through Facebook first, a token
     * without the publish permission only asks for it, and only a token that has it goes on to
     * share.
     */
    public void postButtonPressed(View view) {

        //check if there's already a current user who is linked and handle if he isn't
        if (AccessToken.getCurrentAccessToken() == null || AccessToken.getCurrentAccessToken().isExpired())
        {
            // On success this branch only links publish permissions; it does not start the share
            // itself.
            ParseManager.sharedInstance().signUpWithFacebook(this, new CompletionBlock() {
                @Override
                public void complete(boolean success, int error, boolean isNew) {
                    if (success) {
                        ParseFacebookUtils.linkWithPublishPermissionsInBackground(ParseUser.getCurrentUser(), FacebookBadgeSharingDialog.this, Arrays.asList("publish_actions"));
                    }
                }
            });
        } else if (!AccessToken.getCurrentAccessToken().getPermissions().contains(PERMISSION))
        {
            ParseFacebookUtils.linkWithPublishPermissionsInBackground(ParseUser.getCurrentUser(), this, Arrays.asList("publish_actions"));
        } else {
            shareToFacebook();
        }

    }

    private void shareToFacebook() {
        // Shows the shared progress dialog, which the share callback's cancel and error paths and
        // onActivityResult hide.
        FitnessUtils.showProgressDialog(this);

        ShareOpenGraphContent content = null;
        ShareOpenGraphObject object = null;
        String previewName = "";

        //get the app NameSpace that needs to be used for the facebook share
        String thisAppsNameSpaceForFacebookApi = FitnessUtils.getAppNameSpaceForFacebookApi();
        // The store link is the fixed package prefix plus the per-app bundle id, for example
        // "com.alsavio.fitnessfamily" + "." + "x" gives "com.alsavio.fitnessfamily.x".
        String bundleId = "com.alsavio.fitnessfamily" + "." + FitnessUtils.getBundleId();
        // The store link string resource followed by the bundle id; it becomes the story's og:url.
        String actionText = getString(R.string.link_to_google_play) + bundleId;

        Bitmap bitmap = null;

        // The bitmap is decoded and compressed, but the compressed bytes are not read afterwards
        // in this method; an IOException is only printed and the share goes on, as it does
        // without an image.
        if (null != mUri) {
            try {
                bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), mUri);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Built from mUri, so the image URL is null when no stream extra was given.
        SharePhoto photo = new SharePhoto.Builder()
                .setImageUrl(mUri)
                .build();


            // The app type picks the object and preview name. A run story also carries empty
            // distance and cal properties, and a strength story has none. The Great type and any
            // other type leave object null and previewName empty.
            FitnessClubAppInfo.AppInfoAppType appType = DataManager.sharedInstance().getFitnessClubAppInfoForThisApp().appType;
            if (appType == FitnessClubAppInfo.AppInfoAppType.AppInfoAppTypeIsRun) {

                previewName = "run";

                object = new ShareOpenGraphObject.Builder()
                        .putString("og:type", thisAppsNameSpaceForFacebookApi + ":run")
                        .putString("og:title", "I've just finished a run!")
                        .putString("og:url", actionText)
                        .putString("og:description", mEditText.getText().toString())
                        .putString("distance", "")
                        .putString("cal","")
                        .putPhoto("og:image", photo)
                        .build();

            } else if (appType == FitnessClubAppInfo.AppInfoAppType.AppInfoAppTypeIsStrength) {

                previewName = "workout";

                object = new ShareOpenGraphObject.Builder()
                        .putString("og:type", thisAppsNameSpaceForFacebookApi + ":workout")
                        .putString("og:title", "I've just finished a workout!")
                        .putString("og:url", actionText)
                        .putString("og:description", mEditText.getText().toString())
                        .putPhoto("og:image", photo)
                        .build();
            } else if (appType == FitnessClubAppInfo.AppInfoAppType.AppInfoAppTypeIsGreat) {

            }

        // The object is stored under previewName, the same key given as the preview property
        // below. For a run app both are "run", and the action type is the namespace plus
        // ":complete".
        ShareOpenGraphAction action = new ShareOpenGraphAction.Builder()
                .setActionType(thisAppsNameSpaceForFacebookApi + ":complete")
                .putObject("" + previewName, object)
                .build();

        content = new ShareOpenGraphContent.Builder()
                .setPreviewPropertyName(previewName)
                .setAction(action)
                .build();

        mCallbackManager = CallbackManager.Factory.create();
        mShareDialog = new ShareDialog(this);
        // The dialog is shown before the callback is registered. onSuccess does nothing, so after
        // a successful share the progress dialog is hidden in onActivityResult.
        mShareDialog.show(content);

        mShareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
            }

            @Override
            public void onCancel() {
                FitnessUtils.hideProgressDialog();
            }

            @Override
            public void onError(FacebookException e) {
                FitnessUtils.hideProgressDialog();
            }
        });

    }

    /**
     * Builds the message as the edited text plus the fixed suffix. For example, "Great run" + "
     * #fit" gives "Great run #fit". Nothing is sent unless the token holds the publish permission.
     */
    private void postToFacebook() {
        String editText = mEditText.getText().toString();
        String postMessage = editText + mUneditableText;

        if (AccessToken.getCurrentAccessToken().getPermissions().contains(PERMISSION)) {
            Bundle postParams = new Bundle();
            if (null != mUri) {
                Bitmap bitmap = null;
                try {
                    bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), mUri);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // The image is sent as full-quality JPEG bytes under the "picture" parameter.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] byteArray = stream.toByteArray();
                    postParams.putByteArray("picture", byteArray);
                } catch (IOException e) {
                    Assert.assertTrue(false);
                }

            }

            postParams.putString("message", postMessage);
            GraphRequest.Callback callback = new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    // A null error means the upload worked. The screen closes whether or not the
                    // upload succeeded.
                    addNotification(response.getError());
                    onFinish();
                }
            };
            // Sends the upload asynchronously to the user's photos edge with the current token;
            // the callback above runs when the response arrives.
            GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "me/photos", postParams, HttpMethod.POST, callback, null);
            request.executeAsync();

            // Shown after the request starts. The isShowing check stops a second show when the
            // post is repeated.
            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }
        }
    }

    private void addNotification(FacebookRequestError error) {
        // Only the presence of an error decides the text; the error details are not shown.
        String message = error == null ? "SHARE SUCCESS" : "SHARE FAILED";
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        // Forwarding the result lets the Facebook SDK deliver it to the FacebookCallback
        // registered in shareToFacebook.
        mCallbackManager.onActivityResult(requestCode, resultCode, intent);

        // Both OK and cancelled results hide the progress dialog and close the screen; any other
        // result code leaves it open.
        if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
            FitnessUtils.hideProgressDialog();
            finish();
        }
    }

    /**
     * Dismisses the local progress dialog before finishing. It then plays no enter animation and
     * slides the screen out to the bottom.
     */
    private void onFinish() {
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        finish();
        overridePendingTransition(0, R.anim.exit_anim_slide_to_bottom);
    }

    /**
     * Closes the screen the same way as Cancel when it is called with any view.
     */
    public void onTouchOutsize(View view) {
        onFinish();
    }
}
