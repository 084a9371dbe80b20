/*
 * Builds a sound resource name from the current workout, activity and app settings, then plays it
 * while holding transient audio focus. Each public entry point (workout activities, standalone
 * halfway and finished cues, motivational clips, pause and resume cues) composes a base name and
 * appends a coach gender suffix unless coaching is bip-only. adjustSoundName then adds the "run_"
 * prefix and lowercases the name, and playFileWithName resolves it to a raw resource id and plays
 * it on voicePlayer. After each clip starts, setFocusLossDelay schedules giving up focus once the
 * clip's duration has passed. Settings are read from DataManager's appSettings on every call;
 * where a null appSettings is handled, it falls back to sound on, voice plus bip, and a female
 * coach.
 */
package com.alsavio.fitnessfamily.Managers;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import com.alsavio.fitnessfamily.DataModel.ActivityData;
import com.alsavio.fitnessfamily.DataModel.AppSettings;
import com.alsavio.fitnessfamily.DataModel.WorkoutInfo;
import com.alsavio.fitnessfamily.Helpers.FitnessApplication;
import com.alsavio.fitnessfamily.Helpers.FitnessConsts;
import com.alsavio.fitnessfamily.Helpers.FitnessUtils;
import com.alsavio.fitnessfamily.Helpers.Log;
import com.alsavio.fitnessfamily.R;

import java.util.Random;

public class SoundManager implements AudioManager.OnAudioFocusChangeListener {

    public static final String TAG = "SoundManager";
/* Private Settings */

    private static final long kBipDelayTime = 600;

    /**
     * Passed as both the left and right volume to MediaPlayer.setVolume, whose range is 0.0 to
     * 1.0, so clips play at full player volume.
     */
    private static final float kVolumeLevel = 1;

    /**
     * Identifier played by playMotivationalSoundSample; with a male coach it resolves to
     * "run_feedback5_male".
     */
    private static final String kIDForMotivationalSoundSample = "Feedback5";

    /**
     * Standalone cues that activityTypeForSoundType maps to the activity type strings "Halfway"
     * and "finished".
     */
    public enum SoundManagerStandaloneSoundType {
        SoundManagerStandaloneSoundTypeHalfway,
        SoundManagerStandaloneSoundTypeFinished,

    }

    public enum AppInfoAppType {
        AppInfoAppTypeIsRun,
        AppInfoAppTypeIsStrength,
        AppInfoAppTypeIsGreat
    }

    /**
     * Created by the first call to sharedInstance; every later caller shares its players and
     * handlers.
     */
    private static SoundManager instance = null;

    /**
     * Built together with the instance, so it posts to the looper of the thread that first calls
     * sharedInstance; it carries only the pending focus-abandon runnable.
     */
    private Handler mHandler = new Handler();

    private Handler delayHandler; // used to play a sound after kBipDelayTime

    private AudioManager mAudioManager;

    /**
     * Holds only the most recent counter player: each playIncrementCounterSound call replaces it,
     * and each player releases itself when its clip completes.
     */
    public MediaPlayer counterPlayer;

    public MediaPlayer dingPlayer;

    /**
     * The one voice player; playFileWithName stops and releases it before creating the next, so a
     * new voice clip cuts off the one before.
     */
    public MediaPlayer voicePlayer;

    protected SoundManager() {
        mAudioManager = (AudioManager) FitnessApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public static SoundManager sharedInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    /**
     * Preview cue: takes the workout with id 0 in the current plan, sets its workoutType to "Run",
     * and pairs it with a new Run activity of value 10. With voice-plus-bip coaching and a female
     * coach this resolves to "run_1ding_run_female".
     */
    public void playSample() {
        String workoutType = "Run";
        String activityType = "Run";
        WorkoutInfo workout = DataManager.sharedInstance().getWorkoutInfoByWorkoutID(0, DataManager.sharedInstance().currentWorkoutPlan.workoutPlanID);
        workout.workoutType = workoutType;
        ActivityData activity = new ActivityData();
        activity.activityType = activityType;
        activity.value = 10;
        playSoundWithWorkout(workout, activity);
    }

    /**
     * Checks the sound switch itself, with no override; a missing settings object still plays.
     * "Pausing" with a female coach becomes "run_pausing_female".
     */
    public void playAVSoundWithFileName(String fileName) {
        AppSettings appSettings = DataManager.sharedInstance().appSettings;
        if (appSettings == null || appSettings.isSoundEnabled) {
            fileName += getSoundNameGenderSuffix();
            fileName = adjustSoundName(fileName);
            playFileWithName(fileName);
        }
    }

    /**
     * Workout cues obey the sound switch, because playSoundWithFileName is called with override
     * false.
     */
    public void playSoundWithWorkout(WorkoutInfo   currentWorkout, ActivityData curAct ) {
        String fileName = this.soundNameForWorkout(currentWorkout, curAct);
        fileName = adjustSoundName(fileName);
        this.playSoundWithFileName(fileName, false);
    }

    /**
     * Every playable name passes through here, e.g. "Pushups_10_Male" becomes
     * "run_pushups_10_male", so raw resource names must be lowercase and begin with "run_".
     */
    private String adjustSoundName(String fileName) {
        String prefix = "run_" ;
        fileName = prefix + fileName;
        fileName = fileName.toLowerCase();
        return fileName;
    }

    /**
     * The built ActivityData carries only the mapped type, so its other fields keep their
     * ActivityData defaults; a type mapped to null plays nothing.
     */
    public void playSoundWithWorkout(WorkoutInfo workout, SoundManagerStandaloneSoundType soundType) {
        String activityType = this.activityTypeForSoundType(soundType);
        if (activityType != null) {
            ActivityData dataAct = new ActivityData();
            dataAct.activityType = activityType;
            this.playSoundWithWorkout(workout, dataAct);
        }
    }

    /**
     * Playback goes ahead when settings are missing, when sound is enabled, or when overrideSound
     * is true; only a disabled switch without an override returns early.
     */
    private void playSoundWithFileName(String soundName, boolean overrideSound) {
        AppSettings settings = DataManager.sharedInstance().appSettings;
        if (settings != null) {
            if (settings.isSoundEnabled == false) {
                if (overrideSound == false) {
                    Log.i(TAG, "sound is off");
                    return;
                }
            }
        }
        this.playFileWithName(soundName);
    }

    /**
     * Override true makes motivational clips play even when sound is switched off in settings.
     */
    public void playMotivationalSound(String motivationIdentifier) {
        String soundName = this.soundNameForMotivationalSound(motivationIdentifier);
        soundName = adjustSoundName(soundName);
        this.playSoundWithFileName(soundName, true);
    }

    public void playMotivationalSoundSample() {
        this.playMotivationalSound(kIDForMotivationalSoundSample);
    }

    /**
     * Uses a fresh player per call instead of voicePlayer, so a count tick does not stop a voice
     * clip that is still playing.
     */
    public void playIncrementCounterSound() {
        AppSettings settings = DataManager.sharedInstance().appSettings;
        if (settings.isSoundEnabled) {
            counterPlayer = MediaPlayer.create(FitnessApplication.getContext(), R.raw.incrementrepscounter);
            // Each count has its own player, let go once its clip has played.
            counterPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            requestAudioFocus();

            counterPlayer.start();
            setFocusLossDelay(counterPlayer);
        }
    }

    public void playResumeSound() {
        playAVSoundWithFileName("Resuming");
    }

    public  void playPauseSound() {
        playAVSoundWithFileName("Pausing");
    }

    /**
     * The bip test compares coachingSoundType with SoundTypeBip's ordinal; only when it fails is
     * the gender suffix appended at the end. Unknown activity types log a message and force
     * useBip, so the still-empty name gets no suffix.
     */
    public String soundNameForWorkout(WorkoutInfo   currentWorkout, ActivityData curAct) {
        String soundFileName = "";

        boolean useBip = false;

        AppSettings appSettings = DataManager.sharedInstance().appSettings;
        if (appSettings != null) {
            if (FitnessConsts.SoundType.SoundTypeBip.ordinal() == appSettings.coachingSoundType.intValue()) {
                useBip = true;
            }
        }
        else{
            useBip = false;
        }

        String activityType = curAct.activityType;

        if(activityType.equals("Rest")) {
            soundFileName = "Rest";
        }

/* Stretching */

        else if(activityType.equals("Stretching")) {
            // Compares by identity with the last element of activitiesArray: the final stretching
            // activity gets the finish cue, every other stretching activity the start cue.
            if (curAct == currentWorkout.activitiesArray.get(currentWorkout.activitiesArray.size()-1)) {
                soundFileName = "StreatchingFinish";
            }
            else{
                soundFileName = "StreatchingStart";
            }
        }

/* Strength Activities */

        else if (activityType.equals("RegularSitUp") || activityType.equals("CounterPushups") || activityType.equals("KneePushups") ||
                activityType.equals("FullBodyPushups") || activityType.equals("RegularPullUp") || activityType.equals("RegularSquat")) {

            // If workoutType matches none of the four, exerciseName stays empty and the name
            // becomes "_" plus the value, e.g. "_10".
            String exerciseName = "";
            if (currentWorkout.workoutType.equals("Pushup")) {
                exerciseName = "Pushups";
            }
            else if (currentWorkout.workoutType.equals("SitUp")) {
                exerciseName = "Situps";
            }
            else if (currentWorkout.workoutType.equals("Pullup")) {
                exerciseName = "Pullups";
            }
            else if (currentWorkout.workoutType.equals("Squat")) {
                exerciseName = "Squats";
            }

            // e.g. workoutType "Pushup" with value 10 gives "Pushups_10", then "Pushups_10_Female"
            // after the suffix below.
            soundFileName = exerciseName + "_" + curAct.value.toString();
        }

/* Run Plan */

        else if (activityType.equals("Run") || activityType.equals("FastRun") || activityType.equals("Walk") ||
                activityType.equals("Cooldown") || activityType.equals("Warmup") || activityType.equals("Halfway")) {
            // The Halfway cue from the standalone entry point also lands here, because "Halfway"
            // is in this list.
            soundFileName = this.soundNameForRunningActivity(curAct, currentWorkout);
        }
        else {

/* Finish Workout */

            if (activityType.equals("FastRun")) {
                soundFileName = "SlightlyFaster";
            }
            else if (activityType.equals("Walk")) {
                soundFileName = "Walk";
            }
            else if (activityType.equals("Cooldown")) {
                soundFileName = "Cooldown";
            }
            else if (activityType.equals("Warmup")) {
                soundFileName = "Warmup";
            }
            else if (activityType.equals("Halfway")) {
                soundFileName = "Halfway";
            }
            else {
                // The standalone finished cue reaches this branch; a fresh activity carrying only
                // the "finished" type is handed to soundNameForRunningActivity.
                if (activityType.equals("finished")) {
                    ActivityData activity = new ActivityData();
                    activity.activityType = "finished";
                    soundFileName = this.soundNameForRunningActivity(activity, currentWorkout);
                }
                else {
                    Log.i(TAG, "Error in sounds.m no default sound in settings");
                    useBip = true;
                }
            }
        }
        // Bip-only coaching uses names without a gender suffix.
        if (!useBip) {

            soundFileName = soundFileName + getSoundNameGenderSuffix();
        }


        return soundFileName;
    }

    private String soundNameForMotivationalSound(String motivationIdentifier) {

        String genderSuffix = getSoundNameGenderSuffix();

        return motivationIdentifier + genderSuffix;
    }

    /**
     * Builds the name as ding prefix, then "_" for voice plus bip, then the spoken part. Voice
     * with Run gives "Run", voice plus bip with Run gives "1Ding_Run", voice plus bip with Walk
     * gives "3Ding_Walk", and bip-only with Halfway gives "HalfWayDing", since bip-only skips the
     * spoken part. "finished" replaces the prefix with "CompleteRunProgram" when the workout is
     * last in its program, otherwise with "Done0", "Done1" or "Done2".
     */
    private String soundNameForRunningActivity( ActivityData curAct,  WorkoutInfo currentWorkout) {
        String soundName = "";
        String activityTypeString = curAct.activityType;
        int soundType = FitnessConsts.SoundType.SoundTypeVoicePlusBip.ordinal();
        if (DataManager.sharedInstance().appSettings != null) {
            soundType = DataManager.sharedInstance().appSettings.coachingSoundType;
        }
        soundName = this.dingPrefixForRunningActivityType(activityTypeString, soundType);
        if (soundType != FitnessConsts.SoundType.SoundTypeBip.ordinal()) {
            if (soundType == FitnessConsts.SoundType.SoundTypeVoicePlusBip.ordinal()) {
                soundName = soundName + "_";
            }
            if (activityTypeString.equals("Run")) {
                soundName = soundName + "Run";
            }
            else if (activityTypeString.equals("FastRun")) {
                soundName = soundName + "SlightlyFaster";
            }
            else if (activityTypeString.equals("Walk")) {
                soundName = soundName + "Walk";
            }
            else if (activityTypeString.equals("Cooldown")) {
                soundName = soundName + "Cooldown";
            }
            else if (activityTypeString.equals("Warmup")) {
                soundName = soundName + "Warmup";
            }
            else if (activityTypeString.equals("Halfway")) {
                soundName = soundName + "Halfway";
            }
            else if (activityTypeString.equals("finished")) {
                if (this.shouldPlayFinishedProgramSoundForWorkout(currentWorkout)) {
                    soundName = "CompleteRunProgram";
                }
                else {
                    // nextInt(3) yields 0, 1 or 2, picking one of three completion clips at
                    // random.
                    int randNum = new Random().nextInt(3);
                    soundName = "Done" + randNum;
                }
            }
        }
        return soundName;
    }

    public String activityTypeForSoundType(SoundManagerStandaloneSoundType type) {
        switch (type) {
            case SoundManagerStandaloneSoundTypeFinished:
                return "finished";
            case SoundManagerStandaloneSoundTypeHalfway:
                return "Halfway";
            default:
                return null;
        }
    }

    /**
     * Compares coachGenderType with the CoachGenderType ordinals; missing settings give "_Female",
     * and any value that matches neither ordinal is logged and returns null.
     */
    private String getSoundNameGenderSuffix() {
        String suffix;
        AppSettings appSettings = DataManager.sharedInstance().appSettings;
        if (appSettings == null) {
            suffix = "_Female";
        }
        else if (appSettings.coachGenderType.intValue() == FitnessConsts.CoachGenderType.CoachGenderTypeMale.ordinal()) {
            suffix = "_Male";
        }
        else if (appSettings.coachGenderType.intValue() == FitnessConsts.CoachGenderType.CoachGenderTypeFemale.ordinal()) {
            suffix = "_Female";
        }
        else {
            suffix = null;
            Log.i(TAG,"# AUDIO_COACH - setting undefined! #");
        }
        return suffix;

    }

    /**
     * Produces the same name as soundNameForRunningActivity by the same rules; the boolean
     * overload of this name decides the finished-program case.
     */
    public String shouldPlayFinishedProgramSoundForWorkout(ActivityData  curAct, WorkoutInfo currentWorkout) {
        String soundName = "";
        String activityTypeString = curAct.activityType;
        int soundType = FitnessConsts.SoundType.SoundTypeVoicePlusBip.ordinal();
        if (DataManager.sharedInstance().appSettings != null) {
            soundType = DataManager.sharedInstance().appSettings.coachingSoundType;
        }
        soundName = this.dingPrefixForRunningActivityType(activityTypeString, soundType);
        if (soundType != FitnessConsts.SoundType.SoundTypeBip.ordinal()) {
            if (soundType == FitnessConsts.SoundType.SoundTypeVoicePlusBip.ordinal()) {
                soundName = soundName + "_";
            }
            if (activityTypeString.equals("Run")) {
                soundName = soundName + "Run";
            }
            else if (activityTypeString.equals("FastRun")) {
                soundName = soundName + "SlightlyFaster";
            }
            else if (activityTypeString.equals("Walk")) {
                soundName = soundName + "Walk";
            }
            else if (activityTypeString.equals("Cooldown")) {
                soundName = soundName + "Cooldown";
            }
            else if (activityTypeString.equals("Warmup")) {
                soundName = soundName + "Warmup";
            }
            else if (activityTypeString.equals("Halfway")) {
                soundName = soundName + "Halfway";
            }
            else if (activityTypeString.equals("finished")) {
                if (this.shouldPlayFinishedProgramSoundForWorkout(currentWorkout)) {
                    soundName = "CompleteRunProgram";
                }
                else {
                    int randNum = new Random().nextInt(3);
                    soundName = "Done" + randNum;
                }
            }
        }
        return soundName;
    }

    /**
     * Voice coaching takes no prefix whatever the activity; the remaining checks apply only to bip
     * and voice-plus-bip, and "HalfWayDing" is used only for bip-only.
     */
    private String dingPrefixForRunningActivityType(String activityTypeString, int soundType) {
        String dingPrefix = "Ding";
        if (soundType == FitnessConsts.SoundType.SoundTypeVoice.ordinal()) {
            dingPrefix = "";
        }
        else if (activityTypeString.equals("Warmup") || activityTypeString.equals("Run") || activityTypeString.equals("FastRun")) {
            dingPrefix = "1" + dingPrefix;
        }
        else if (activityTypeString.equals("Halfway") && soundType == FitnessConsts.SoundType.SoundTypeBip.ordinal()) {
            dingPrefix = "HalfWay" + dingPrefix;
        }
        else {
            dingPrefix = "3" + dingPrefix;
        }
        return dingPrefix;
    }

    /**
     * Stops any clip still playing before replacing voicePlayer, and releases the old player when
     * a new clip replaces it.
     */
    private void playFileWithName(String soundName) {

        if(voicePlayer != null && voicePlayer.isPlaying()) {
            voicePlayer.stop();
        }

        // A non-positive id counts as not found: the old player, already stopped above, keeps its
        // reference, and only a log line is written.
        int resource = FitnessUtils.resourceIdForFileName(soundName);
        if( resource > 0 ) {
            if (voicePlayer != null) {
                voicePlayer.release();
            }
            voicePlayer = MediaPlayer.create(FitnessApplication.getContext(), resource );
            // STREAM_MUSIC matches the stream named in the focus request.
            voicePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            voicePlayer.setVolume(kVolumeLevel, kVolumeLevel);
            // Focus is requested right before start and released once the clip's duration has
            // passed, via setFocusLossDelay.
            requestAudioFocus();
            voicePlayer.start();
            setFocusLossDelay(voicePlayer);
        }
        else {
            Log.i(TAG, "BAD SOUND FILE ID");
        }
    }

    /**
     * Any positive delay waits a fixed kBipDelayTime of 600 ms; the value itself only
     * switches delay on or off.
     */
    private void playFileWithSoundName(final String soundName, double delay) {
        if (delay > 0) {
            if(delayHandler == null) {
                delayHandler = new Handler();
            }
            else {
                // Clearing pending callbacks means a newer delayed request replaces one still
                // waiting, so only the latest sound plays.
                delayHandler.removeCallbacksAndMessages(null);
            }

            delayHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    playFileWithName(soundName);
                }

            }, kBipDelayTime);
        }
        else {
            playFileWithName(soundName);
        }
    }

    private boolean shouldPlayFinishedProgramSoundForWorkout(WorkoutInfo workout) {
        return FitnessUtils.isLastInProgramForWorkout(workout);
    }

    // Request audio focus
    private int requestAudioFocus() {
        // AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK lets other audio lower its volume rather than stop.
        // The result is only logged, so playback starts even when focus is denied.
        int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            Log.i(TAG, "could not get audio focus.");
        }
        return result;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                mAudioManager.abandonAudioFocus(this);
                break;
        }
    }

    // Gives up audio focus once the player's clip duration has elapsed
    private void setFocusLossDelay(final MediaPlayer mp) {
        if (mp != null) {
            // Removing the previous runnable keeps only the latest clip's timer, so an earlier,
            // shorter clip cannot release focus while a later one is still playing.
            mHandler.removeCallbacksAndMessages(null);
            // getDuration is in milliseconds, the unit postDelayed expects.
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
                }

            }, mp.getDuration());
        }
    }

}
