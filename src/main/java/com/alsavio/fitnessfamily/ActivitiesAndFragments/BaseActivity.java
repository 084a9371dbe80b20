/*
 * Base activity that keeps the window in immersive full-screen mode, applying the flags on resume,
 * whenever the window regains focus, and when the system bars reappear. When the activity is
 * recreated from saved state, it briefly starts ServiceForSplash and reinitialises UserManager
 * and, if needed, DataManager. Subclasses that call setBackCanExitApp make the user press back
 * twice within two seconds to leave.
 */
package com.alsavio.fitnessfamily.ActivitiesAndFragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.alsavio.fitnessfamily.Helpers.Log;
import com.alsavio.fitnessfamily.Helpers.ServiceForSplash;
import com.alsavio.fitnessfamily.Managers.DataManager;
import com.alsavio.fitnessfamily.Managers.usermanager.UserManager;
import com.alsavio.fitnessfamily.R;

public class BaseActivity extends AppCompatActivity {

    /**
     * Reset to false in every onCreate; a subclass turns it on by calling setBackCanExitApp after
     * super.onCreate.
     */
    private boolean isUserCanExit;

    /**
     * True for two seconds after the first back press; a second press within that window goes to
     * super.onBackPressed.
     */
    private boolean isDownPressed;

    private Handler mHandler;

    /**
     * Created in the constructor, so it is bound to the thread that instantiates the activity,
     * which is the main thread.
     */
    public BaseActivity() {
        mHandler = new Handler();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-null bundle means the activity is being recreated, so the shared managers are set
        // up again; DataManager loads only when isNull reports that it has no instance.
        if (savedInstanceState != null) {

            final Intent intent = new Intent(this, ServiceForSplash.class);

            startService(intent);

            UserManager.sharedInstance(); // make sure the user manager is initialized

            if (DataManager.isNull()) {
                DataManager.sharedInstance().loadManagersData();
            }

            // Stops the service one second later, so it runs only for that short window.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopService(intent);
                }
            }, 1000);
        }

        isUserCanExit = false;
    }

    protected void setBackCanExitApp() {
        isUserCanExit = true;
    }

    @SuppressLint("NewApi")
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The immersive flags are applied again whenever the window regains focus, and only from
        // KitKat (API 19) onwards, which IMMERSIVE_STICKY requires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(getFullScreenFlags());
        }
    }


    @Override
    protected void onResume() {
        hideNavigationBarIfPossible();

        super.onResume();
    }

    protected void hideNavigationBarIfPossible() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(getFullScreenFlags());
            final View decorView = getWindow().getDecorView();
            decorView
                    .setOnSystemUiVisibilityChangeListener
                            (new View.OnSystemUiVisibilityChangeListener() {
                                @Override
                                public void onSystemUiVisibilityChange(int visibility) {
                                    // Fires when the system reports a visibility without the
                                    // FULLSCREEN bit; the full-screen flags are then applied
                                    // again.
                                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                        decorView.setSystemUiVisibility(getFullScreenFlags());
                                    }
                                }
                            });
        }

    }

    /**
     * Stable layout, layout behind the navigation bar, hidden navigation bar, and sticky immersive
     * mode, in which a swipe shows the bars only for a moment.
     */
    private int getFullScreenFlags() {
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        return flags;
    }

    @Override
    public void onBackPressed() {
        // Example: a press at t=0 shows the toast and sets isDownPressed; a press at t=1.5s exits
        // through super; if the next press comes only after the 2s reset, the toast appears again.
        // When isUserCanExit is false, every press goes straight to super.
        if (isUserCanExit && !isDownPressed) {
            Log.i("isDownPressed == false");

            Toast.makeText(this, getString(R.string.press_again_to_exit), Toast.LENGTH_SHORT).show();
            isDownPressed = true;

            Log.i("isDownPressed = true");
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isDownPressed = false;
                    Log.i("isDownPressed = false");
                }
            }, 2000);

        } else
            super.onBackPressed();
    }
}
