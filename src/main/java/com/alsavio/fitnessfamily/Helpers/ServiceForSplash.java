/*
 * Shows the splash video in a full-screen, non-focusable overlay window owned by a started
 * service. onCreate adds the overlay and starts playback, and a cover view stays visible until the
 * first video frame renders. The service stops itself after 7 seconds, and onDestroy removes the
 * overlay and any pending callbacks.
 */
package com.alsavio.fitnessfamily.Helpers;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;
import android.widget.VideoView;

import com.alsavio.fitnessfamily.ActivitiesAndFragments.SplashScreenActivity;
import com.alsavio.fitnessfamily.R;

public class ServiceForSplash extends Service implements MediaPlayer.OnPreparedListener {

    private WindowManager mWindowManager;
    private View screen;
    private Handler mHandler;
    /**
     * Backup stop, so the overlay is removed after the timeout even if playback never starts or
     * stalls.
     */
    private Runnable backupRunnable = new Runnable() {
        @Override
        public void run() {
            stopSelf();
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mHandler = new Handler();
        screen = View.inflate(this, R.layout.activity_splash, null);

        VideoView videoView = FitnessUtils.findView(screen, R.id.splash_video_view);
        videoView.setVideoURI(SplashScreenActivity.ResourceToUri(this, R.raw.splash_video));
        videoView.setOnPreparedListener(this);

        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        mWindowManager.addView(screen, layoutParams);
        videoView.start();

        mHandler.postDelayed(backupRunnable, 7000);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mWindowManager.removeView(screen);
        // A null token clears every pending message, including backupRunnable, so it cannot call
        // stopSelf after destruction.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service after killing its
        // process.
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // The cover view stays visible until the first frame is actually rendered, and the
                // listener unregisters itself so this runs once.
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    FitnessUtils.findView(screen, R.id.splash_activity_video_coverView).setVisibility(View.INVISIBLE);
                    mp.setOnInfoListener(null);
                    return true;
                }
                return false;
            }
        });
    }
}
