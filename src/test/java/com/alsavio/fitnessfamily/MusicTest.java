/*
 * An in-memory SQLite content provider is registered under the MediaStore authority, so the app
 * reads a fixed library of songs and play lists. Each test then starts the first workout, opens
 * the toolbar player and drives its buttons. Playback is observed through Robolectric's shadow of
 * MusicManager's private media player, read by reflection, alongside the title labels and the
 * button artwork resource ids. Time is advanced with the inherited clock helper, so song ends and
 * animations happen on demand.
 */
package com.alsavio.fitnessfamily;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alsavio.fitnessfamily.ActivitiesAndFragments.MainActivity;
import com.alsavio.fitnessfamily.ActivitiesAndFragments.WorkoutActivity;
import com.alsavio.fitnessfamily.Managers.MusicManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PAUSED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PLAYBACK_COMPLETED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

/** Music during a workout: the toolbar's player on the device's media library (each song plays 500 ms). */
public class MusicTest extends AppTest {

    /** The device's media library as MediaStore answers: songs, play lists and their members. */
    public static class Library extends ContentProvider {
        /**
         * An in-memory database is created for each provider instance, so each test's library
         * starts empty.
         */
        private final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            // Column names follow MediaStore's, so queries written against MediaStore run here
            // unchanged; members links play lists to songs with their order.
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, album TEXT, _data TEXT, album_id INTEGER, duration INTEGER, is_music INTEGER)");
            db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT, _data TEXT)");
            db.execSQL("CREATE TABLE members (playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
            return true;
        }

        /**
         * Every song gets album Album, album id 7 and a 500 ms duration. isMusic 0 marks a
         * non-music file, and returning this lets calls chain.
         */
        Library song(int id, String title, String artist, int isMusic) {
            db.execSQL("INSERT INTO audio VALUES (?, ?, ?, 'Album', ?, 7, 500, ?)", new Object[]{id, title, artist, path(title), isMusic});
            return this;
        }

        /**
         * Member order is the argument order, so playlist(12, Fast, 4, 2) plays Finish then
         * Stride.
         */
        Library playlist(int id, String name, int... songs) {
            db.execSQL("INSERT INTO playlists VALUES (?, ?, ?)", new Object[]{id, name, "/sdcard/Playlists/" + name});
            for (int i = 0; i < songs.length; i++) {
                db.execSQL("INSERT INTO members VALUES (?, ?, ?)", new Object[]{id, songs[i], i});
            }
            return this;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            List<String> path = uri.getPathSegments();
            if (path.get(2).equals("media")) {
                return db.query("audio", projection, selection, args, null, null, "_id");
            } else if (path.size() == 3) {
                return db.query("playlists", projection, selection, args, null, null, "_id");
            }
            // The play list id is bound as the only argument and placed before the caller's own
            // selection.
            return db.query("audio JOIN members ON audio._id = audio_id", projection, "playlist_id = ? AND " + selection,
                    new String[]{path.get(3)}, null, null, "play_order");
        }

        @Override
        public String getType(Uri uri) {
            // The library is only read, so the remaining operations return nothing and change
            // nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The file path stored in _data, which is also what assertSong expects the player to have been
     * given.
     */
    private static String path(String title) {
        return "/sdcard/Music/" + title + ".mp3";
    }

    /** Two play lists and one of a ringtone alone (not music). */
    private static Library library() {
        // Warm plays Stride then Morning, Tones holds only the non-music Ring, and Fast plays
        // Finish then Stride. setupContentProvider runs onCreate before the songs are added.
        return Robolectric.setupContentProvider(Library.class, MediaStore.AUTHORITY)
                .song(1, "Morning", "Ann", 1).song(2, "Stride", "Ben", 1).song(3, "Ring", "Phone", 0).song(4, "Finish", "Cat", 1)
                .playlist(10, "Warm", 2, 1).playlist(11, "Tones", 3).playlist(12, "Fast", 4, 2);
    }

    /** LET'S GO on the first workout, then the toolbar's music button once the library is read. */
    private static WorkoutActivity openPlayer() throws Exception {
        loadData();
        done(0);
        MainActivity main = startMain().get();
        main.findViewById(R.id.tv_main_fragment_lets_go).performClick();
        // The clock runs so the workout activity has started before startNext collects it; the
        // later 500 ms lets the player read the library.
        runClock(1000);
        WorkoutActivity run = startNext(main);
        run.findViewById(R.id.iv_toolbar_music).performClick();
        runClock(500);
        return run;
    }

    private static void click(WorkoutActivity run, int id) {
        run.findViewById(id).performClick();
    }

    /** A finger's tap on the screen where the view is. */
    private static void tap(WorkoutActivity run, View v) throws InterruptedException {
        // Takes the view's centre in window coordinates and dispatches the touch from the window's
        // root, as a real finger's would, instead of calling the view's click handler.
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        run.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        run.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        runClock(200);
    }

    /** The resource a button's background shows under its ripple. */
    private static int art(WorkoutActivity run, int id) {
        Drawable d = run.findViewById(id).getBackground();
        // Ripples may be nested, so layer 0 is unwrapped until the plain drawable remains, and its
        // source resource id is then read.
        while (d instanceof RippleDrawable) {
            d = ((RippleDrawable) d).getDrawable(0);
        }
        return shadowOf(d).getCreatedFromResId();
    }

    private static ShadowMediaPlayer music(WorkoutActivity run) throws Exception {
        // The media player is a private field of MusicManager's instance, so it is read by
        // reflection and wrapped in its Robolectric shadow.
        Field player = MusicManager.class.getDeclaredField("mMediaPlayer");
        player.setAccessible(true);
        return shadowOf((MediaPlayer) player.get(MusicManager.getInstance(run)));
    }

    /** The player's labels show the song the media player has, in this state. */
    private static void assertSong(WorkoutActivity run, String title, String artist, ShadowMediaPlayer.State state) throws Exception {
        assertEquals(title + " " + artist, text(run, R.id.tv_music_player_title) + " " + text(run, R.id.tv_music_player_artist));
        // Comparing data sources checks that the player was given that song's file, not only that
        // the labels changed.
        assertEquals(DataSource.toDataSource(path(title)), music(run).getDataSource());
        assertEquals(state, music(run).getState());
    }

    private static String text(WorkoutActivity run, int id) {
        return ((TextView) run.findViewById(id)).getText().toString();
    }

    @Test
    public void theMusicButtonOpensTheLibrarysPlayListsAndPlaysTheChosenOne() throws Exception {
        library();
        WorkoutActivity run = openPlayer();
        assertEquals(View.VISIBLE, run.findViewById(R.id.workout_activity_music_player).getVisibility());
        // Before any choice, the player shows Stride, the first song of Warm, which is the first
        // play list by id.
        assertEquals("Stride Ben", text(run, R.id.tv_music_player_title) + " " + text(run, R.id.tv_music_player_artist));

        click(run, R.id.ib_music_player_playlist);
        runClock(300);
        ListView lists = (ListView) run.findViewById(R.id.lv_music_player_play_lists);
        assertEquals(3, lists.getChildCount());
        // Tones is left out for holding no music, and All comes last, so Fast is row 1.
        assertEquals("Warm Fast All", ((TextView) lists.getChildAt(0)).getText() + " "
                + ((TextView) lists.getChildAt(1)).getText() + " " + ((TextView) lists.getChildAt(2)).getText());
        tap(run, lists.getChildAt(1));
        assertSong(run, "Finish", "Cat", STARTED);
        // While playing, the main button shows the pause artwork; pausing switches it back to
        // play.
        assertEquals(R.drawable.player_pause_btn, art(run, R.id.ib_music_player_main_button));
        assertEquals(View.VISIBLE, run.findViewById(R.id.workout_activity_music_player).getVisibility());

        click(run, R.id.ib_music_player_main_button);
        assertSong(run, "Finish", "Cat", PAUSED);
        assertEquals(R.drawable.player_play_btn, art(run, R.id.ib_music_player_main_button));
    }

    @Test
    public void pauseResumesWhereItStoppedSongsFollowOnAndOnlyRepeatWrapsTheList() throws Exception {
        library();
        WorkoutActivity run = openPlayer();
        // The sequence is play, 200 ms, pause, then resume. The raw position after another 100 ms
        // must pass the paused point, so resume continues instead of restarting.
        click(run, R.id.ib_music_player_main_button);
        runClock(200);
        click(run, R.id.ib_music_player_main_button);
        int at = music(run).getCurrentPositionRaw();
        click(run, R.id.ib_music_player_main_button);
        runClock(100);
        assertSong(run, "Stride", "Ben", STARTED);
        assertTrue(music(run).getCurrentPositionRaw() > at);

        // Stride has now played 200 + 100 + 300 = 600 ms, past its 500, so Warm's next song,
        // Morning, is playing.
        runClock(300);
        assertSong(run, "Morning", "Ann", STARTED);
        // Previous returns to Stride and next goes back to Morning, and each starts playback.
        click(run, R.id.ib_music_player_prev);
        assertSong(run, "Stride", "Ben", STARTED);
        click(run, R.id.ib_music_player_next);
        assertSong(run, "Morning", "Ann", STARTED);

        // Morning is Warm's last song, so without repeat, playback stops at its end and the button
        // shows play again.
        runClock(600);
        assertSong(run, "Morning", "Ann", PLAYBACK_COMPLETED);
        assertEquals(R.drawable.player_play_btn, art(run, R.id.ib_music_player_main_button));

        // With repeat on, playing Morning again runs past its end and wraps to Stride at the top
        // of the list.
        click(run, R.id.ib_music_player_repeat);
        assertEquals(R.drawable.player_repeat_on, art(run, R.id.ib_music_player_repeat));
        click(run, R.id.ib_music_player_main_button);
        runClock(600);
        assertSong(run, "Stride", "Ben", STARTED);
    }

    @Test
    public void shuffleGoesOnPlayingSongAfterSong() throws Exception {
        library();
        WorkoutActivity run = openPlayer();
        click(run, R.id.ib_music_player_shuffle);
        assertEquals(R.drawable.player_shuffle_on, art(run, R.id.ib_music_player_shuffle));
        click(run, R.id.ib_music_player_main_button);
        // 15 seconds is thirty 500 ms songs, so shuffle must have kept starting the next song
        // rather than stopping.
        runClock(15000);
        assertEquals(STARTED, music(run).getState());
        String title = text(run, R.id.tv_music_player_title);
        // Warm holds only Stride and Morning, so the shown title decides which artist to expect.
        assertSong(run, title, title.equals("Stride") ? "Ben" : "Ann", STARTED);
    }

    @Test
    public void theListOpensAndClosesAndATapOutsideClosesThePlayerWithTheWorkoutBackInPlace() throws Exception {
        library();
        WorkoutActivity run = openPlayer();
        View column = run.findViewById(R.id.ll_workout_activity_scrollView);
        View lists = run.findViewById(R.id.ll_music_player_play_list_container);
        float player = run.getResources().getDimension(R.dimen.music_player_height);
        // The open player pushes the workout column down by its own height. The open list adds its
        // height on top, and closing the list takes that back.
        assertEquals(player, column.getTranslationY(), 0);
        assertEquals(R.drawable.player_btn_highlight, shadowOf(((ImageView) run.findViewById(R.id.iv_toolbar_music)).getDrawable()).getCreatedFromResId());
        click(run, R.id.ib_music_player_playlist);
        runClock(300);
        assertEquals(R.drawable.player_playlist_btn_highlight, art(run, R.id.ib_music_player_playlist));
        assertEquals(player + lists.getHeight(), column.getTranslationY(), 0);
        click(run, R.id.ib_music_player_playlist);
        runClock(300);
        assertEquals(View.GONE, lists.getVisibility());
        assertEquals(player, column.getTranslationY(), 0);

        click(run, R.id.ib_music_player_playlist);
        runClock(300);
        // A real touch on the time-left label, outside the player, closes both the list and the
        // player and moves the column back to 0.
        tap(run, run.findViewById(R.id.tv_workout_title_activity_time_left));
        runClock(600);
        assertEquals(View.GONE, lists.getVisibility());
        assertEquals(View.GONE, run.findViewById(R.id.workout_activity_music_player).getVisibility());
        assertEquals(0f, column.getTranslationY(), 0);
        // The toolbar button's artwork follows the player: highlighted while open, plain once
        // closed.
        assertEquals(R.drawable.player_btn, shadowOf(((ImageView) run.findViewById(R.id.iv_toolbar_music)).getDrawable()).getCreatedFromResId());

        click(run, R.id.iv_toolbar_music);
        // Reopening shows the player at once, but the column only reaches its offset after the 300
        // ms slide.
        assertEquals(View.VISIBLE, run.findViewById(R.id.workout_activity_music_player).getVisibility());
        runClock(300);
        assertEquals(player, column.getTranslationY(), 0);
    }

    @Test
    public void aLibraryWithNoMusicShowsNoMusicFound() throws Exception {
        // Only the non-music ringtone exists, so no play list holds music.
        Robolectric.setupContentProvider(Library.class, MediaStore.AUTHORITY).song(3, "Ring", "Phone", 0).playlist(11, "Tones", 3);
        WorkoutActivity run = openPlayer();
        // After the toast, the player stays hidden while its toolbar button stays enabled.
        assertEquals("No music found.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, run.findViewById(R.id.workout_activity_music_player).getVisibility());
        assertTrue(run.findViewById(R.id.iv_toolbar_music).isEnabled());
    }
}
