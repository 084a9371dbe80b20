package com.alsavio.fitnessfamily.Managers;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.alsavio.fitnessfamily.Helpers.FitnessApplication;
import com.alsavio.fitnessfamily.Helpers.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * This class is used as singelton, on loadInBackground method the music manager download all audio into his internal playlist
 * and handle handle all the complexities over music player system
 */
public class MusicManager implements MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Used as an interface to notify an object when music load
     */
    public interface OnFinishLoadingPlaylist
    {
        void onPlaylistLoaded(boolean isSuccess);
    }

    /**
     * Used for load the music playlist,while showing a progress dialog
     */
    private class GetAudioListAsyncTask extends AsyncTask<Void, Void, Boolean>
    {

        private Context context;
        private ProgressDialog progressDialog;

        /**
         * constructor
         * @param context context of activity from where call this task
         */
        public GetAudioListAsyncTask(Context context)
        {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false);
            progressDialog.setTitle("Please wait");
            progressDialog.setMessage("Loading..");
            progressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            Boolean success;
            try
            {
                // Any exception thrown while querying is swallowed here and turns into false;
                // playlists added before the failure stay in mPlayLists.
                load();
                success = true;
            }
            catch (Exception ex)
            {
                success = false;
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progressDialog.dismiss();
            // Success is judged by whether any playlist exists, not by the result from
            // doInBackground, so a load that failed partway but added playlists still reports
            // true.
            finishLoadingDelegate.onPlaylistLoaded(mPlayLists.size() > 0);
        }
    }

    /**
     * This object represent a audio song model
     */
    public class AudioListModel
    {
        private String artist;
        private Bitmap bitmap;
        private String album;
        private String track;
        private String data;
        private Long albumId;
        private int duration;

        /**
         * update object artist
         * @param name artist name
         */
        public void setArtist(String name)
        {
            artist = name;
        }

        /**
         * update object bitmap
         * @param bitmap bitmap song thumbnail
         */
        public void setBitmap(Bitmap bitmap)
        {
            this.bitmap = bitmap;
        }

        /**
         * update object album
         * @param album album object
         */
        public void setAlbum(String album)
        {
            this.album = album;
        }

        /**
         * update object track audio
         * @param track track object
         */
        public void setTrack(String track) {
            this.track = track;
        }

        /**
         * update the path object
         * @param data path object
         */
        public void setPath(String data) {
            this.data = data;
        }

        /**
         * update object album id
         * @param albumId album object
         */
        public void setAlbumId(Long albumId)
        {
            this.albumId = albumId;
        }

        /**
         * update the duration of the song
         * @param duration duration value
         */
        public void setDuration(int duration)
        {
            this.duration = duration;
        }

        /**
         * @return artist name
         */
        public String getArtist()
        {
            return artist;
        }

        /**
         * @return song thumbnail bitmap
         */
        public Bitmap getBitmap()
        {
            return bitmap;
        }

        /**
         * @return album name
         */
        public String getAlbum()
        {
            return album;
        }

        /**
         * @return track name
         */
        public String getTrack()
        {
            return track;
        }

        /**
         * @return song path
         */
        public String getData()
        {
            return data;
        }

        /**
         * @return album id number
         */
        public Long getAlbumId()
        {
            return albumId;
        }

        /**
         * @return song duration
         */
        public int getDuration()
        {
            return duration;
        }
    }

    /**
     * This object represent a playlist model
     */
    public class PlayList
    {
        private String playListName;
        private ArrayList<AudioListModel> songs;

        /**
         * @return playlist name
         */
        public String getName()
        {
            return playListName;
        }

        /**
         * update playlist name
         * @param name playlist name
         */
        public void setName(String name)
        {
            playListName = name;
        }

        /**
         * @return playlist songs
         */
        public ArrayList<AudioListModel> getSongs()
        {
            return songs;
        }

        /**
         * update playlist songs array
         * @param list playlist songs
         */
        public void setSongs(ArrayList<AudioListModel> list)
        {
            songs = list;
        }
    }

    private static MusicManager INSTANCE;
    private Context mContext;
    private MediaPlayer mMediaPlayer;
    private ArrayList<PlayList> mPlayLists = new ArrayList<>();
    private int mCurrentSong;
    private int mCurrentPlaylist;
    private int currentPosition;
    private boolean isPaused;
    private OnFinishLoadingPlaylist finishLoadingDelegate;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;

    /**
     * @return instance of MusicManager
     */
    public static MusicManager getInstance(Context context)
    {
        if(INSTANCE == null)
        {
            INSTANCE = new MusicManager(context);
        }
        // The context is replaced on every call, so queries and the progress dialog use the most
        // recently passed context.
        INSTANCE.mContext = context;
        // Called on every access so a player released by stopAndRelease is recreated on the next
        // getInstance.
        INSTANCE.initPlayer();
        return INSTANCE;
    }

    /**
     * intialize media player object for the first usage
     */
    private void initPlayer()
    {
        if(mMediaPlayer == null)
        {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnCompletionListener(this);
        }
    }

    /**
     * load the playlist only if needed this function is to be used to prevent from load the playlist each time
     */
    public void loadInBackgroundIfNeeded(OnFinishLoadingPlaylist callback)
    {
        finishLoadingDelegate = callback;
        // Playlists are loaded only once per singleton; later calls answer true at once from the
        // cached lists, so media added afterwards is not picked up.
        if(mPlayLists.size() > 0)
        {
            finishLoadingDelegate.onPlaylistLoaded(true);
        }
        else
        {
            loadInBackground();
        }
    }

    /**
     * Singleton constructor
     */
    private MusicManager(Context context)
    {

    }

    /**
     * requesting audio focus for playing the audio from the singleton
     */
    private void requestFocus() {
        AudioManager audioManager = (AudioManager) FitnessApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Set oncompletion listenre
     * @param listener listenre to set
     */
    public void setCompleteListener(MediaPlayer.OnCompletionListener listener)
    {
        mOnCompletionListener = listener;
    }

    /**
     * invoke when song completeion
     * @param mp media player object
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if(mOnCompletionListener != null)
        {
            mOnCompletionListener.onCompletion(mp);
        }
    }

    /**
     * @return array of playlist
     */
    public ArrayList<PlayList> getPlayList()
    {
        return mPlayLists;
    }

    /**
     * Start loading playlist audio object
     */
    private void loadInBackground()
    {
        new GetAudioListAsyncTask(mContext).execute();
    }

    /**
     * load all audio playlist from the user's device
     */
    private void load()
    {
        Uri playlistsUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        String[] projection = new String[] { MediaStore.Audio.Playlists._ID,MediaStore.Audio.Playlists.Members.DATA, MediaStore.Audio.Playlists.NAME};
        Cursor cursor = mContext.getContentResolver().query(playlistsUri, projection, null, null,null);

        // An empty cursor skips the loop, so no device playlists are added; the "All" list below
        // is still built afterwards.
        if (cursor.moveToFirst())
        {
            do
            {
                String playlistName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
                long playlistID =  cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
                ArrayList<AudioListModel> songs = getAudioFromPlaylist(playlistID);
                // Playlists with no music tracks are dropped, so indexes into mPlayLists do not
                // match MediaStore playlist order or ids.
                if(songs.size() > 0)
                {
                    PlayList playlist = new PlayList();
                    playlist.setName(playlistName);
                    playlist.setSongs(songs);
                    mPlayLists.add(playlist);
                }
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        // The "All" playlist is always appended last, after every non-empty device playlist, so
        // its index equals the number of non-empty device playlists.
        ArrayList<AudioListModel> songs = getAudioForUri(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        if(songs.size() > 0)
        {
            PlayList playlist = new PlayList();
            playlist.setName("All");
            playlist.setSongs(songs);
            mPlayLists.add(playlist);
        }
    }

    /**
     * @param playlistID playlist id of audio song id
     * @return list of audio song objects
     */
    private ArrayList<AudioListModel> getAudioFromPlaylist(long playlistID)
    {
        final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistID);
        return getAudioForUri(uri);
    }

    /**
     * @param uri audio object uri
     * @return audio songs object array
     */
    private ArrayList<AudioListModel> getAudioForUri(Uri uri)
    {
        ArrayList<AudioListModel> tracksList = new ArrayList<>();
        String[] projection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.DURATION};
        // Only rows flagged as music are kept, which filters out ringtones, notifications and
        // other non-music audio.
        String where = MediaStore.Audio.Media.IS_MUSIC + "=1";
        Cursor cursor = mContext.getContentResolver().query(uri, projection, where, null,null);

        if (cursor.moveToFirst())
        {
            do
            {
                String artist;
                String title;
                String data;
                String album;
                Long albumId;
                int duration;
                artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                data = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                albumId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
                duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));

                Bitmap artwork = null;
                Uri artworkUri = Uri.parse("content://media/external/audio/albumart");
                // Artwork is looked up per track by album id; tracks sharing an album each decode
                // their own copy of the same image.
                Uri imageUri = ContentUris.withAppendedId(artworkUri, albumId);
                ContentResolver resolver = mContext.getContentResolver();
                try
                {
                    InputStream in = resolver.openInputStream(imageUri);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A sample size of 2 decodes the artwork at half width and half height, a
                    // quarter of the pixels, e.g. 500x500 becomes 250x250.
                    options.inSampleSize = 2;
                    artwork = BitmapFactory.decodeStream(in, null, options);
                    in.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

                AudioListModel audioListModel = new AudioListModel();
                audioListModel.setArtist(artist);
                audioListModel.setBitmap(artwork);
                audioListModel.setAlbum(album);
                audioListModel.setTrack(title);
                audioListModel.setPath(data);
                audioListModel.setAlbumId(albumId);
                audioListModel.setDuration(duration);
                tracksList.add(audioListModel);
            }
            while (cursor.moveToNext());
        }
        cursor.close();

        return tracksList;
    }

    /**
     * handle audio focus speciality
     * @param focusChange what type of focuse to set
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.i("focus changed to " + focusChange);
        switch (focusChange) {
            // Both transient losses only lower the volume to 10 percent instead of pausing, so
            // playback continues quietly until focus returns.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if(mMediaPlayer != null){
                    mMediaPlayer.setVolume(0.1f, 0.1f);
                }
                break;
            // A permanent loss stops the player and clears the paused state, so the next play
            // starts the track from the beginning.
            case AudioManager.AUDIOFOCUS_LOSS:
                if(mMediaPlayer != null){
                    stop();
                }
                break;
            // Regaining focus restores full volume after a transient loss.
            case AudioManager.AUDIOFOCUS_GAIN:
                if(mMediaPlayer != null){
                    mMediaPlayer.setVolume(1.0f, 1.0f);
                }
                break;
        }
    }

    /**
     * play audio from the media object
     * @return true after start playing
     */
    public boolean play()
    {
        requestFocus();
        boolean started = false;
        // The player is reset before each play so a new data source can be set, whatever state it
        // was in.
        mMediaPlayer.reset();
        mMediaPlayer.setVolume(1.0f, 1.0f);
        // Requires a loaded playlist with a valid current index; mCurrentPlaylist and mCurrentSong
        // are not range checked here, so an out of range index throws.
        if(mCurrentSong != -1 &&  mPlayLists.size() != 0 && !TextUtils.isEmpty(mPlayLists.get(mCurrentPlaylist).getSongs().get(mCurrentSong).getData()))
        {
            try
            {
                mMediaPlayer.setDataSource(mPlayLists.get(mCurrentPlaylist).getSongs().get(mCurrentSong).getData());
                mMediaPlayer.prepare();
                // Resumes from the position saved by pause only when the last action was a pause;
                // any other path starts from zero.
                if(isPaused)
                {
                    mMediaPlayer.seekTo(currentPosition);
                }
                mMediaPlayer.start();
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return false;
            }
            started = true;
            // The paused flag is cleared only after a successful start, so a failed prepare keeps
            // the saved resume position.
            isPaused = false;
        }
        return started;
    }

    /**
     * pause the media object from his current position
     * @return true if was playing nad as pause
     */
    public boolean pause()
    {
        boolean paused = false;
        if(mMediaPlayer.isPlaying())
        {
            paused = true;
            isPaused = true;
            // The position is read before pausing so that play can seek back to it after reset and
            // prepare.
            currentPosition = mMediaPlayer.getCurrentPosition();
            mMediaPlayer.pause();
        }
        return paused;
    }

    /**
     * stop the media player from playing
     * @return true after success stop the media player
     */
    public boolean stop()
    {
        boolean stopped = false;
        isPaused = false;
        mMediaPlayer.stop();
        ((AudioManager) FitnessApplication.getContext().getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
        stopped = true;
        return stopped;
    }

    /**
     * stop and release the media object
     */
    public void stopAndRelease()
    {
        stop();
        // After release the player is null, so any other call before getInstance recreates it
        // throws.
        mMediaPlayer.release();
        mMediaPlayer = null;
    }

    /**
     * play next audio song if exist on the current playlist
     * @return true after the song change and start playing
     */
    public boolean next()
    {
        return next(false);
    }

    /**
     * play next audio song if exist on the current playlist
     * @return true after the song change and start playing
     */
    public boolean next(boolean playAnyway)
    {
        boolean changed = false;
        isPaused = false;
        // Does not wrap around: on the last song nothing changes and false is returned.
        if(mPlayLists.get(mCurrentPlaylist).getSongs().size() > mCurrentSong + 1)
        {
            mCurrentSong++;
            // Moves to the next song even when stopped but only starts playback if already playing
            // or playAnyway is set.
            if(mMediaPlayer.isPlaying() || playAnyway)
            {
                play();
            }
            changed = true;
        }
        return changed;
    }

    /**
     * go to pervious song if exist on the current playlist
     * @return true after the song change
     */
    public boolean prev()
    {
        boolean changed = true;
        isPaused = false;
        // On the first song, prev restarts it when playing and returns false only when not playing
        // and nothing changed.
        if(mCurrentSong > 0)
        {
            mCurrentSong--;
            if(mMediaPlayer.isPlaying())
            {
                play();
            }
        }
        else if(mMediaPlayer.isPlaying())
        {
            play();
        }
        else
        {
            changed = false;
        }
        return changed;
    }

    /**
     * @return true if the media is playing
     */
    public boolean isPlaying()
    {
        return mMediaPlayer.isPlaying();
    }

    /**
     * @return current playing media object
     */
    public AudioListModel getCurrentSong()
    {
        // Returns null when no playlists are loaded or the index equals the song count.
        return mPlayLists.size() != 0 && mCurrentSong != mPlayLists.get(mCurrentPlaylist).getSongs().size() ? mPlayLists.get(mCurrentPlaylist).getSongs().get(mCurrentSong) : null;
    }

    /**
     * update the current playlist
     * @param currentPlayListPosition position of current playlist
     */
    public void setCurrentPlaylist(int currentPlayListPosition)
    {
        isPaused = false;
        mCurrentPlaylist = currentPlayListPosition;
        // Switching playlist always resets to its first song.
        setCurrentSong(0);
    }

    /**
     * @return current playlist position
     */
    public int getCurrentPlaylist()
    {
        return mCurrentPlaylist;
    }

    /**
     * update the current song
     * @param currentSong song position on the playlist
     */
    public void setCurrentSong(int currentSong) {
        this.mCurrentSong = currentSong;
    }

    /**
     * @return current song position on the playlist
     */
    public int getCurrentSongPosition()
    {
        return mCurrentSong;
    }

    /**
     * @param contentUri path of media object
     * @return sbstring of the path object regular path
     */
    public String getRealPathFromURI(Uri contentUri)
    {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = mContext.getContentResolver().query(contentUri, proj, null, null, null);
        // Throws if the DATA column is absent; the first row is read without checking it exists.
        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String path = cursor.getString(columnIndex);
        cursor.close();
        return path;
    }
}
