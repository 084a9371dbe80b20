/*
 * Shows the profile screen in one of two states picked when the view is created: a signed-in user
 * gets a header with name, email, photo and counts of apps, wins and active days, while a guest
 * gets a footer with a login button. For a signed-in user the Parse user and then its healthData
 * object are fetched in the background before anything is filled in. The isLoggedIn flag set in
 * onCreateView drives that choice, the network checks before edits and the logout item's
 * visibility. A photo change goes out to the gallery or camera through startActivityForResult.
 * When it returns, onActivityResult finds the file path, shrinks and rotates the image with
 * getResizedBitmap, and gives the bitmap to the current user and the header image.
 */
package com.alsavio.fitnessfamily.ActivitiesAndFragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alsavio.fitnessfamily.Helpers.FitnessUtils;
import com.alsavio.fitnessfamily.Helpers.Log;
import com.alsavio.fitnessfamily.Managers.AppearanceManager;
import com.alsavio.fitnessfamily.Managers.DataManager;
import com.alsavio.fitnessfamily.Managers.usermanager.F22User;
import com.alsavio.fitnessfamily.Managers.usermanager.UserManager;
import com.alsavio.fitnessfamily.R;
import com.alsavio.fitnessfamily.Views.LollipopAndAboveRippleView;
import com.alsavio.fitnessfamily.Views.ProfileSelectionView;
import com.alsavio.fitnessfamily.Views.RoundedImageView;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Fragment that represents the Profile section
 */
public class ProfileFragment extends BaseFragment {
    // Static members
    private static final int CAMERA_REQUEST = 2;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult, telling a
     * gallery pick (1) from a camera capture (2).
     */
    private static final int GALLERY_PICTURE = 1;
    // Members
    ProfileSelectionView profileSelectionView;

    /**
     * Both come from profileSelectionView; the header holds the logged-in and logged-out layouts,
     * and the footer holds the login button.
     */
    View headerView;
    View footerView;

    /**
     * Assigned only in loadHeaderView, so it exists only for a signed-in user; the photo pickers
     * that lead to onActivityResult can only be opened from its click listener.
     */
    private RoundedImageView changePic;
    /**
     * Read once in onCreateView and not refreshed afterwards; a login state change is seen only
     * when the view is created again.
     */
    private boolean isLoggedIn;

    /**
     * Set by createImageFile just before the camera starts and read in onActivityResult; while it
     * is null a camera result is ignored.
     */
    String mCurrentPhotoPath;

    /**
     * Both live inside headerView; loadHeaderView and loadFooterView each make exactly one of them
     * visible.
     */
    LinearLayout mainLayoutLoggedIn;
    LinearLayout mainLayoutLoggedOut;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false, so container only supplies layout parameters and the fragment
        // manager adds the view itself.
        View v = inflater.inflate(R.layout.fragment_profile, container,
                false);
        v.setBackgroundColor(AppearanceManager.sharedInstance()
                .getColorForBlurMenuBGsIsMain(true));

        // Decides the whole screen: header or footer, whether the Parse fetch runs, and whether
        // logout is shown.
        isLoggedIn = UserManager.sharedInstance().getCurrentUser().isAvailable();

        // Setup view widgets and properties
        profileSelectionView = FitnessUtils.findView(v,R.id.profile_fragment_view);
        headerView = profileSelectionView.getHeaderView();
        footerView = profileSelectionView.getFooterView();
        mainLayoutLoggedOut = FitnessUtils.findView(headerView,R.id.profile_header_main_layout_logged_out);
        mainLayoutLoggedIn = FitnessUtils.findView(headerView,R.id.profile_header_main_layout_logged_in);

        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are never called for this
        // fragment.
        setHasOptionsMenu(true);

        // The view is returned at once while the data loads; the header is filled only after both
        // fetches finish, under a progress dialog.
        if(isLoggedIn){
            FitnessUtils.showProgressDialog(getActivity());
            // The error of this outer fetch is not checked; the healthData fetch is always started
            // next.
            ParseUser.getCurrentUser().fetchInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject parseObject, ParseException e) {

                    // Chained inside the first callback so healthData is fetched only after the
                    // user object has been refreshed.
                    ParseUser.getCurrentUser().getParseObject("healthData").fetchInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(ParseObject parseObject, ParseException e) {
                            // On failure the header is never filled in, so the signed-in layout
                            // keeps its inflated defaults; the progress dialog is hidden on both
                            // branches.
                            if (e != null) {
                                Log.i("Cant get ParseHealthData. error = " + e.getMessage());
                                Toast.makeText(getActivity(), "Something went wrong", Toast.LENGTH_LONG)
                                        .show();
                                FitnessUtils.hideProgressDialog();
                            }
                            else{
                                initVisualContent();
                                FitnessUtils.hideProgressDialog();
                            }
                        }
                    });


                }
            });

        }else{
            // Guests need no server data, so the footer is set up right away.
            initVisualContent();
        }

        // Remove the top right app switch button
        ((MainActivity) getActivity()).removeAppSwitchIcon();
        return v;
    }

    /**
     * setup() must run before either loader, since both work on views owned by
     * profileSelectionView.
     */
    private void initVisualContent() {
        profileSelectionView.setup();
        if(isLoggedIn){
            loadHeaderView();
        }else{
            loadFooterView();
        }


    }

    /**
     * loads the footer view of the Profile fragment (for logged out users)
     */
    private void loadFooterView() {
        // The login row inside the footer is made visible below, while the header switches to its
        // logged-out layout.
        LinearLayout llLogin = FitnessUtils.findView(footerView,R.id.profile_layout_login);
        TextView btnLogin = FitnessUtils.findView(footerView,R.id.profile_footer_btn_login);

        mainLayoutLoggedIn.setVisibility(View.GONE);
        mainLayoutLoggedOut.setVisibility(View.VISIBLE);
        llLogin.setVisibility(View.VISIBLE);

        btnLogin.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent moveToLoginScreen = new Intent(getActivity(), LoginActivity.class);
                startActivity(moveToLoginScreen);
                // The hosting activity is finished, so leaving the login screen does not return to
                // this guest profile.
                getActivity().finish();
            }
        });
        // Adds a white ripple to the login button; its name suggests it takes effect on newer
        // platform versions only.
        LollipopAndAboveRippleView.on(btnLogin).setColor(getResources().getColor(R.color.white_ripple)).create();
    }

    /**
     * loads the header view of the Profile fragment (for logged in users)
     */
    private void loadHeaderView() {
        /**
         * [1] setting the profile header part of the screen
         */

        mainLayoutLoggedOut.setVisibility(View.GONE);
        // Signed-in layout shown, guest layout hidden; the views below are all looked up inside
        // headerView.
        mainLayoutLoggedIn.setVisibility(View.VISIBLE);


        // Get user info buttons
        final TextView userName = FitnessUtils.findView(headerView,R.id.profile_header_user_name);
        TextView userEmail = FitnessUtils.findView(headerView,R.id.profile_header_user_email);
        ImageView userEdit = FitnessUtils.findView(headerView,R.id.profile_header_user_edit);
        // Kept in a field because onActivityResult later sets the new photo on it.
        changePic = FitnessUtils.findView(headerView,R.id.profile_header_ib_take_photo);

        // Setup user name
        userName.setSingleLine();
        userName.setEllipsize(TextUtils.TruncateAt.END);
        // Name and email are single-line and cut off with an ellipsis at the end when too long.
        userName.setText(UserManager.sharedInstance().getCurrentUser().name());

        // Setup user email
        userEmail.setSingleLine();
        userEmail.setEllipsize(TextUtils.TruncateAt.END);
        userEmail.setText(UserManager.sharedInstance().getCurrentUser().email());

        // Setup user pic
        UserManager.sharedInstance().getCurrentUser().userImage(new F22User.ImageGetter() {
            @Override
            public void hasImage(Bitmap bitmap) {
                // The image is delivered through a callback, so the photo can appear after the
                // rest of the header.
                changePic.setImageBitmap(bitmap);
            }
        });

        // Setup user edit btn
        userEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // isLoggedIn is always true here, because this listener is set only in
                // loadHeaderView, so the check comes down to whether a network is available.
                if(isLoggedIn && !FitnessUtils.isNetworkAvailable()){
                    FitnessUtils.showNoInternetAlert(getActivity());
                }else{
                    // Open alert dialog where user can change his name
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setTitle("Change Name");

                    // The input is built in code and prefilled with the name currently shown, not
                    // the stored one.
                    final EditText userInput = new EditText(getActivity());

                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);

                    userInput.setLayoutParams(lp);
                    builder.setView(userInput);

                    userInput.setSingleLine();
                    userInput.setTypeface(AppearanceManager
                            .sharedInstance().getTypefaceForFontType(
                                    AppearanceManager.FontsType.FontTypeRegular));
                    userInput.setGravity(Gravity.CENTER);

                    userInput.append(userName.getText().toString());

                    builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Input validation - make sure the name field is not empty
                            if ((userInput.getText().toString().isEmpty())) {
                                Toast.makeText(getActivity(),
                                        "Name cannot be empty", Toast.LENGTH_SHORT)
                                        .show();
                            } else {
                                // The name is set on the user before save() so the change is
                                // stored, and the label is updated only on this branch.
                                UserManager.sharedInstance().getCurrentUser().setName(userInput.getText().toString());
                                // Save changes to user
                                UserManager.sharedInstance().getCurrentUser().save();
                                // Update view
                                userName.setText(userInput.getText().toString());
                                // Close alert
                                dialog.dismiss();
                            }
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    AlertDialog alertDialog = builder.create();
                    // Asks for the soft keyboard to be shown as soon as the dialog opens.
                    alertDialog.getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                    // Show alert
                    alertDialog.show();
                }
            }
        });

        // Setup change user pic btn
        changePic.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same guard as the edit button: with no network, neither picker is offered.
                if(isLoggedIn && !FitnessUtils.isNetworkAvailable()){
                    FitnessUtils.showNoInternetAlert(getActivity());
                }else{
                    // Present a image source picking dialog (gallery / camera)
                    final String [] action = new String[] {"Gallery", "Camera"};
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                    builder.setItems(action, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the index into action: 0 opens the gallery picker and 1 the
                            // camera.
                            switch ( which )
                            {
                                case 0:
                                    Intent picFromGallery = new Intent( Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI );
                                    startActivityForResult( picFromGallery, GALLERY_PICTURE );
                                    break;
                                case 1:
                                    Intent picFromCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // If no app can handle image capture, choosing Camera does
                                    // nothing.
                                    if (picFromCamera.resolveActivity(getActivity().getPackageManager()) != null) {
                                        // Create the File where the photo should go
                                        File photoFile = null;
                                        try {
                                            // Besides returning the file, this stores its path in
                                            // mCurrentPhotoPath for onActivityResult.
                                            photoFile = createImageFile();
                                        } catch (IOException ex) {
                                            ex.printStackTrace();
                                        }
                                        // Continue only if the File was successfully created:
                                        // without it the capture would be lost.
                                        if (photoFile != null) {
                                            picFromCamera.putExtra(MediaStore.EXTRA_OUTPUT,
                                                    Uri.fromFile(photoFile));
                                            startActivityForResult( picFromCamera, CAMERA_REQUEST );
                                        }
                                    }
                                    break;
                            }
                        }
                    }).show();
                }
            }
        });


        /**
         * [2] setting all the click listeners for the buttons
         */

        // Get buttons
        LinearLayout btnBadges = FitnessUtils.findView(headerView,R.id.profile_header_layout_badges);
        LinearLayout btnDays = FitnessUtils.findView(headerView,R.id.profile_header_layout_days);
        LinearLayout btnApp = FitnessUtils.findView(headerView,R.id.profile_header_layout_apps);

        TextView tvBadges = FitnessUtils.findView(headerView,R.id.profile_header_badges_count_tv);
        TextView tvDays = FitnessUtils.findView(headerView,R.id.profile_header_days_count_tv);
        TextView tvApp = FitnessUtils.findView(headerView,R.id.profile_header_apps_count_tv);


        //Setup user Apps btn
        String appNum = String.valueOf(DataManager.sharedInstance().installedAppsArray.size());

        // Counts are read from DataManager once, when the header loads, and are not refreshed
        // while the view stays open.
        tvApp.setText(appNum);

        // Setup user Badges btn
        String badgesNum = String.valueOf(DataManager.sharedInstance().getWinsNumber());

        tvBadges.setText(badgesNum);

        // Setup user Days button
        String daysNum = String.valueOf(DataManager.sharedInstance().getDaysActive());

        tvDays.setText(daysNum);

        btnBadges.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open Wins fragment
                ((MainActivity) getActivity()).navigateToFragmentWithDrawerAnimation(getString(R.string.title_wins));
            }
        });

        btnDays.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open History fragment
                ((MainActivity) getActivity()).navigateToFragmentWithDrawerAnimation(getString(R.string.title_history));
            }
        });

        btnApp.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Open the app switch drawer
                ((MainActivity) getActivity()).openAppSwitchDrawer();
            }
        });

        // Gives these views the platform's selectable background for touch feedback.
        LollipopAndAboveRippleView.setSelectableBackground(getActivity(), userEdit);
        LollipopAndAboveRippleView.setSelectableBackground(getActivity(), btnBadges);
        LollipopAndAboveRippleView.setSelectableBackground(getActivity(), btnDays);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The picked content URI is turned into a file path through the DATA column, since
        // getResizedBitmap decodes from a path.
        if ( requestCode == GALLERY_PICTURE && resultCode == Activity.RESULT_OK && data !=null )
        {
            Uri selectedImage = data.getData();
            String[] filePath = { MediaStore.Images.Media.DATA };
            Cursor c = getActivity().getContentResolver().query( selectedImage, filePath, null, null, null );
            // Only the first row is read; a single picked image is expected to give one row. A
            // provider may give no cursor, no row or no path column: the photo then stays.
            String picturePath = null;
            if (c != null) {
                int columnIndex = c.getColumnIndex( filePath[0] );
                if (c.moveToFirst() && columnIndex >= 0)
                    picturePath = c.getString( columnIndex );
                c.close();
            }
            // Each call decodes the file again, so the user and the image view get separate
            // bitmaps of the same 500-pixel width. A file that can't be decoded keeps the photo.
            Bitmap userImage = picturePath == null ? null : getResizedBitmap(picturePath, 500);
            if (userImage != null) {
                UserManager.sharedInstance().getCurrentUser().setUserImage(userImage);
                changePic.setImageBitmap(getResizedBitmap(picturePath,500));
            }
        }
        else if(requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK && mCurrentPhotoPath != null){
            Bitmap userImage = getResizedBitmap(mCurrentPhotoPath, 500);
            if (userImage != null) {
                UserManager.sharedInstance().getCurrentUser().setUserImage(userImage);
                changePic.setImageBitmap(getResizedBitmap(mCurrentPhotoPath,500));
            }
        }
    }

    // Create an image file for the camera photo
    private File createImageFile() throws IOException {
        String imageFileName = "profilePicture";
        File storageDir = new File(DataManager.sharedInstance().getDirectoryName());
        // createTempFile adds a unique number between prefix and suffix, so captures never replace
        // earlier files; it throws IOException if the directory cannot be written.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        mCurrentPhotoPath = image.getPath();
        return image;
    }

    /**
     * Scales the image so its original width becomes desiredWidth, keeping aspect ratio. It first
     * reads only the size, decodes at a power-of-two sample to save memory, then rotates and
     * scales the rest with a matrix. For 4000 px wide and 500: the loop runs twice (2000, then
     * 1000, with sample 4), leaving 1000, so desiredScale is 0.5. Images narrower than
     * desiredWidth are scaled up.
     */
    public Bitmap getResizedBitmap(String picturePath, int desiredWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass fills only outWidth and outHeight; no pixels are loaded.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(picturePath, options);

        int srcWidth = options.outWidth;
        int srcHeight = options.outHeight;

        int inSampleSize = 1;

        // Halves while half the width still exceeds the target, so the decoded width stays between
        // desiredWidth and twice desiredWidth for large images.
        while(srcWidth / 2 > desiredWidth)
        {
            srcWidth /= 2;
            srcHeight /= 2;
            inSampleSize *= 2;
        }

        // The float cast avoids integer division, which would give 0 whenever srcWidth is larger
        // than desiredWidth.
        float desiredScale = (float) desiredWidth / srcWidth;


        // Decode with inSampleSize
        options.inJustDecodeBounds = false;
        options.inDither = false;
        options.inSampleSize = inSampleSize;
        // Without this, the decoded size could be changed by screen density and would no longer
        // match srcWidth.
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Bitmap sampledSrcBitmap = BitmapFactory.decodeFile(picturePath, options);
        // A file that is missing, unreadable or not a picture gives no bitmap.
        if (sampledSrcBitmap == null)
            return null;

        Matrix matrix = new Matrix();
        // The scale is the same on both axes, so doing it after the rotation does not change the
        // size. For a 90 or 270 degree image, the 500 pixels end up as the height.
        matrix.postRotate(getImageOrientation(picturePath));
        matrix.postScale(desiredScale, desiredScale);
        Bitmap scaledBitmap = Bitmap.createBitmap(sampledSrcBitmap, 0, 0, sampledSrcBitmap.getWidth(), sampledSrcBitmap.getHeight(), matrix, true);


        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // The result goes through JPEG at quality 80 and is decoded again, so the returned bitmap
        // is a new decode of the compressed bytes.
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);

        sampledSrcBitmap.recycle();


        return BitmapFactory.decodeStream(new ByteArrayInputStream(outputStream.toByteArray()));
    }

    /**
     * Turns the EXIF orientation tag into clockwise degrees for Matrix.postRotate. Normal,
     * missing, flipped and transposed values all give 0, and so does an IOException while reading
     * the file.
     */
    public static int getImageOrientation(String imagePath){
        int rotate = 0;
        try {

            File imageFile = new File(imagePath);
            ExifInterface exif = new ExifInterface(
                    imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rotate;
    }

    @Override
    public void onDestroyView() {
        // Puts back the app switch icon that onCreateView removed, so it appears again when the
        // profile view goes away.
        super.onDestroyView();
        // Return the app switch top right icon
        ((MainActivity) getActivity()).addAppSwitchIcon();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sets a fade-in for the next activity transition when this fragment is paused.
        getActivity().overridePendingTransition(R.anim.abc_fade_in, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume so the title comes back after another screen has changed it.
        getActivity().setTitle(getString(R.string.title_profile));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.profile, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Hidden by default and shown only for a signed-in user, so guests never see logout.
        MenuItem logout  = menu.findItem(R.id.logout);
        logout.setVisible(false);
        if(isLoggedIn){
            logout.setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.logout:
                if(isLoggedIn && !FitnessUtils.isNetworkAvailable()){
                    FitnessUtils.showNoInternetAlert(getActivity());
                }else{
                    // setLoggedOut runs only when the list already has an adapter.
                    if(profileSelectionView.getListView().getAdapter() != null){
                        profileSelectionView.setLoggedOut();
                    }

                    UserManager.sharedInstance().logOut();

                    // The login screen is opened with shouldShowSkip set, and the current activity
                    // is finished.
                    getActivity().startActivity(new Intent(getActivity(), LoginActivity.class).putExtra("shouldShowSkip", true));
                    getActivity().finish();
                }
                break;
            default:
                // Other items go to the base class; logout returns true below.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }


}
