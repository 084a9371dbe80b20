/*
 * A custom music player view whose buttons and playlist list drive a shared MusicManager instance,
 * while this view keeps only the button images and its local shuffle and repeat flags. show() must
 * run before use: it registers the view as the track completion listener, fills the playlist list
 * once and refreshes the track display. Button taps and list taps go through onClick and
 * onItemClick into play, pause, next and prev, which change the manager and then update the
 * visuals. The playlist panel slides open or closed while the first other child of the parent
 * moves by the same height.
 */
package com.alsavio.fitnessfamily.Views;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alsavio.fitnessfamily.Animations.BaseAnimationListener;
import com.alsavio.fitnessfamily.Animations.ExpandCollapseAnimation;
import com.alsavio.fitnessfamily.Helpers.FitnessUtils;
import com.alsavio.fitnessfamily.Managers.MusicManager;
import com.alsavio.fitnessfamily.R;

import java.util.ArrayList;
import java.util.Random;

public class MusicPlayer extends FrameLayout implements View.OnClickListener, AdapterView.OnItemClickListener, MediaPlayer.OnCompletionListener {

    private ImageView ibMainButton, ibNext, ivImage, ibPrev, ibPlayLists;
    private TextView tvTitle, tvArtist;
    private ListView lvPlayLists;

    private ImageButton ibShuffle, ibRepeat;

    /**
     * Both flags start false and change only through setShuffle and setRepeat; next() checks
     * shuffle before repeat, so repeat has no effect while shuffle is on.
     */
    private boolean isShuffle, isRepeat;

    /**
     * Container of the playlist list; whether it is GONE decides whether a toggle expands or
     * collapses it.
     */
    private View playListsView;

    public MusicPlayer(Context context) {
        super(context);
        init();
    }

    public MusicPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MusicPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Every constructor calls this, so all child views and click listeners exist before show() or
     * any other method runs.
     */
    private void init() {

        // inflate with this as root attaches the layout, so v is this view and the lookups below
        // search its new children.
        View v = inflate(getContext(), R.layout.music_player, this);

        playListsView = FitnessUtils.findView(v, R.id.ll_music_player_play_list_container);

        ibMainButton = FitnessUtils.findView(v, R.id.ib_music_player_main_button);
        ibPrev = FitnessUtils.findView(v, R.id.ib_music_player_prev);
        ibNext = FitnessUtils.findView(v, R.id.ib_music_player_next);
        ivImage = FitnessUtils.findView(v, R.id.iv_music_player_image);
        ibPlayLists = FitnessUtils.findView(v, R.id.ib_music_player_playlist);
        ibRepeat = FitnessUtils.findView(v, R.id.ib_music_player_repeat);
        ibShuffle = FitnessUtils.findView(v, R.id.ib_music_player_shuffle);
        lvPlayLists = FitnessUtils.findView(v, R.id.lv_music_player_play_lists);

        tvTitle = FitnessUtils.findView(v, R.id.tv_music_player_title);
        tvArtist = FitnessUtils.findView(v, R.id.tv_music_player_artist);

        ibMainButton.setOnClickListener(this);
        ibPrev.setOnClickListener(this);
        ibNext.setOnClickListener(this);
        ibRepeat.setOnClickListener(this);
        ibShuffle.setOnClickListener(this);
        ibPlayLists.setOnClickListener(this);

        lvPlayLists.setOnItemClickListener(this);

        // The main button gets its ripple in initUI, play and pause, after its background image is
        // set.
        LollipopAndAboveRippleView.on(ibPrev).create();
        LollipopAndAboveRippleView.on(ibNext).create();
        LollipopAndAboveRippleView.on(ibShuffle).create();
        LollipopAndAboveRippleView.on(ibRepeat).create();

    }

    public void show() {
        // With this view as completion listener, a finished track calls onCompletion, which
        // advances with play set to true.
        MusicManager.getInstance(getContext()).setCompleteListener(this);

        // The adapter is created only on the first show, so later calls keep the existing list and
        // only refresh the track display.
        if (lvPlayLists.getAdapter() == null) {
            lvPlayLists.setAdapter(new MyAdapter(getContext(), 0, MusicManager.getInstance(getContext()).getPlayList()));
            // Sets the list height from its rows, which playListsView.measure in
            // showOrHidePlayLists later reads as the panel height.
            ExpandCollapseAnimation.setListViewHeightBasedOnChildren(lvPlayLists);
        }

        initUI();
    }

    /**
     * Does nothing when the manager has no current song, leaving the previous title, artist and
     * image on screen.
     */
    private void initUI() {
        MusicManager.AudioListModel currentSong = MusicManager.getInstance(getContext()).getCurrentSong();
        if (currentSong != null) {
            if (MusicManager.getInstance(getContext()).isPlaying()) {
                ibMainButton.setBackgroundResource(R.drawable.player_pause_btn);
            } else {
                ibMainButton.setBackgroundResource(R.drawable.player_play_btn);
            }
            LollipopAndAboveRippleView.on(ibMainButton).create();

            ivImage.setImageBitmap(currentSong.getBitmap());
            // Empty or null track and artist values are shown as an empty string.
            tvTitle.setText(TextUtils.isEmpty(currentSong.getTrack()) ? "" : currentSong.getTrack());
            tvArtist.setText(TextUtils.isEmpty(currentSong.getArtist()) ? "" : currentSong.getArtist());
        }
    }

    /**
     * The button image changes only when the manager reports that pausing succeeded; play()
     * follows the same rule.
     */
    public void pause() {
        if (MusicManager.getInstance(getContext()).pause()) {
            ibMainButton.setBackgroundResource(R.drawable.player_play_btn);
            LollipopAndAboveRippleView.on(ibMainButton).create();
        }
    }

    public void play() {
        if (MusicManager.getInstance(getContext()).play()) {
            ibMainButton.setBackgroundResource(R.drawable.player_pause_btn);
            LollipopAndAboveRippleView.on(ibMainButton).create();
        }
    }

    /**
     * The play flag is passed on to MusicManager.next; a button tap passes false and a finished
     * track passes true.
     */
    public void next(boolean play) {
        if (isShuffle) {
            int min = 0;
            // Size of the song list in the current playlist, used as the exclusive bound of the
            // random pick, so this needs a non-empty playlist because Random.nextInt rejects a
            // bound of zero.
            int max = MusicManager.getInstance(getContext()).getPlayList().get(MusicManager.getInstance(getContext()).getCurrentPlaylist()).getSongs().size();

            Random r = new Random();
            int randomIndex = r.nextInt(max - min) + min;
            // The drawn index is lowered by one before MusicManager.next runs; with 5 songs
            // nextInt gives 0 to 4, so the value set is -1 to 3.
            MusicManager.getInstance(getContext()).setCurrentSong(randomIndex - 1);
        } else if (isRepeat) {
            int playListLength = MusicManager.getInstance(getContext()).getPlayList().get(MusicManager.getInstance(getContext()).getCurrentPlaylist()).getSongs().size();
            int currentSongOnPlayList = MusicManager.getInstance(getContext()).getCurrentSongPosition();
            // Only at the last song is the position reset to -1 before the advance; with 5 songs
            // that is position 4, while other positions advance unchanged.
            if (currentSongOnPlayList == playListLength - 1) {
                MusicManager.getInstance(getContext()).setCurrentSong(-1);
            }
        }
        MusicManager.getInstance(getContext()).next(play);
        // The display is refreshed even when the manager did not move, unlike prev(), which
        // refreshes only when prev() returns true.
        initUI();
    }

    public void prev() {
        if (MusicManager.getInstance(getContext()).prev()) {
            initUI();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_music_player_main_button:
                if (MusicManager.getInstance(getContext()).isPlaying()) {
                    pause();
                } else {
                    play();
                }
                break;

            case R.id.ib_music_player_prev:
                prev();
                break;

            case R.id.ib_music_player_next:
                next(false);
                break;

            case R.id.ib_music_player_playlist:
                showOrHidePlayLists();
                break;

            case R.id.ib_music_player_repeat:
                setRepeat(!isRepeat);
                break;

            case R.id.ib_music_player_shuffle:
                setShuffle(!isShuffle);
                break;
        }
    }

    /**
     * Toggles the playlist panel with a 250 ms animation and returns that duration so callers can
     * wait for it to finish.
     */
    private int showOrHidePlayLists() {

        View sibling = null;
        // Picks the first child of the parent that is not this player, so it assumes the parent is
        // a ViewGroup; with no other child sibling stays null and nothing else moves.
        for (int i = 0; ((ViewGroup) getParent()).getChildCount() > i; i++) {
            if (MusicPlayer.this != ((ViewGroup) getParent()).getChildAt(i)) {
                sibling = ((ViewGroup) getParent()).getChildAt(i);
                break;
            }
        }

        final View finalSibling = sibling;

        // Measuring with 0, 0 asks for the panel's natural height even while it is GONE, so expand
        // and collapse use the same distance.
        playListsView.measure(0, 0);
        final int height = playListsView.getMeasuredHeight();

        // The toggle is disabled until onAnimationEnd, so a second tap cannot start a new
        // animation while the panel is still moving.
        ibPlayLists.setEnabled(false);

        if (playListsView.getVisibility() == View.GONE) {
            ibPlayLists.setBackgroundResource(R.drawable.player_playlist_btn_highlight);

            ExpandCollapseAnimation expand = new ExpandCollapseAnimation();
            expand.setDuration(250).setAnimationListener(new BaseAnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (finalSibling != null) {
                        // The sibling moves down by the panel height over the same 250 ms, so it
                        // stays just below the growing panel.
                        finalSibling.animate().yBy(height).setInterpolator(new LinearInterpolator()).setDuration(250).start();
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    ibPlayLists.setEnabled(true);
                }
            }).expand(playListsView, height);

        } else {
            ibPlayLists.setBackgroundResource(R.drawable.player_playlist_btn);

            ExpandCollapseAnimation collapse = new ExpandCollapseAnimation();
            collapse.setDuration(250).setAnimationListener(new BaseAnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (finalSibling != null) {
                        // The sibling moves back up by the same height, reversing the shift made
                        // on expand.
                        finalSibling.animate().yBy(-height).setInterpolator(new LinearInterpolator()).setDuration(250).start();
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    ibPlayLists.setEnabled(true);
                }
            }).collapse(playListsView, height);

        }

        return 250;
    }

    /**
     * Returns 0 when the panel is already hidden, otherwise starts the collapse and returns its
     * 250 ms duration.
     */
    public int hidePlayList() {
        return playListsView.getVisibility() == View.GONE ? 0 : showOrHidePlayLists();
    }

    /**
     * Only changes the flag and icon; the flag is read on the next call to next().
     */
    private void setShuffle(boolean shuffle) {
        isShuffle = shuffle;
        ibShuffle.setBackgroundResource(isShuffle ? R.drawable.player_shuffle_on : R.drawable.player_shuffle_off);
        LollipopAndAboveRippleView.on(ibShuffle).create();
    }

    private void setRepeat(boolean repeat) {
        isRepeat = repeat;
        ibRepeat.setBackgroundResource(isRepeat ? R.drawable.player_repeat_on : R.drawable.player_repeat_off);
        LollipopAndAboveRippleView.on(ibRepeat).create();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        next(true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped row index is used as the playlist index because the adapter rows follow the
        // manager's playlist order.
        MusicManager.getInstance(getContext()).setCurrentPlaylist(position);
        initUI();
        // Playback starts after the display is refreshed, and play() switches the main button to
        // the pause image only if the manager starts.
        play();
    }

    /**
     * Shows each playlist as one text row; the resource id of 0 is not used because getView builds
     * its own row view.
     */
    private static class MyAdapter extends ArrayAdapter<MusicManager.PlayList> {

        public MyAdapter(Context context, int resource, ArrayList<MusicManager.PlayList> listPlayLists) {
            super(context, resource, listPlayLists);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Styling is applied only to newly created rows; recycled rows keep it and only get
            // new text.
            if (convertView == null) {
                convertView = new RegularTextView(getContext());
                convertView.setPadding((int) getContext().getResources().getDimension(R.dimen.music_player_row_left_margin), 0, 0, 0);
                convertView.setBackgroundColor(Color.parseColor("#04202C"));
                // Minimum height from a dimension resource, with text centered vertically within
                // it.
                convertView.setMinimumHeight((int) getContext().getResources().getDimension(R.dimen.music_player_row_height));
                ((TextView) convertView).setTextColor(getContext().getResources().getColor(R.color.music_player_text_color));
                ((TextView) convertView).setGravity(Gravity.CENTER_VERTICAL);
            }

            ((TextView) convertView).setText(getItem(position).getName());

            return convertView;
        }
    }

}
