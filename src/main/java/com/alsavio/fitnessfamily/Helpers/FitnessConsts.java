/*
 * Holds app-wide constants: enums for coach gender, level and sound type, build flags, key
 * strings, app bundle names and activity type names. Most fields are compile-time constants, but
 * kBundleIDSuffix, kIsFree and the strings built from kBundleIDSuffix are computed once, when the
 * class is first initialized. They therefore depend on FitnessUtils and DataManager state at that
 * moment and never change afterwards.
 */
package com.alsavio.fitnessfamily.Helpers;

import com.alsavio.fitnessfamily.Managers.DataManager;

public class FitnessConsts {
	public enum CoachGenderType {
		CoachGenderTypeFemale,
		CoachGenderTypeMale
	}
	/**
	 * Each level carries a numeric value from getValue: levels 1 to 3 map to themselves and
	 * LevelTypeAll maps to 4, so each value is its ordinal plus one.
	 */
	public enum LevelType {
		LevelType1(1),
		LevelType2(2),
		LevelType3(3),
		LevelTypeAll(4);

		private final int value;
		LevelType(int value) {
			this.value = value;
		}
		public int getValue() { return value; }
	}
	/**
	 * These booleans are compile-time constants, so Java inlines them into every class that reads
	 * them; changing one needs those classes recompiled, and branches on them are fixed at build
	 * time.
	 */
	public static final boolean kAppIsStrength  = false;
	public static final boolean kAppIsGreat = false;
	public static final boolean kAppIsRun = true;
	public static final String kExtraWorkoutId =  "extraKeyWorkoutActivity";
    public static final String kAppIDPrefix = "com.alsavio.fitnessfamily.";
    public static final String kUserPreferencesHeight = "user.preferences.height";
    public static final String kUserPreferencesWeight = "user.preferences.weight";
    public static final String kUserPreferencesBirthdate = "user.preferences.birthdate";
    public static final String kUserPreferencesGender = "user.preferences.gender";
	public static final String kUserPreferencesShouldUseMetricForHeight = "user.preferences.ShouldUseMetricForHeight";
	public static final String kUserPreferencesShouldUseMetricForWeight = "user.preferences.ShouldUseMetricForWeight";
	public static final boolean kIsRun = true;
	public static final String kCurrentActiveWorkoutPauseDateKey = "CurrentActiveWorkoutPauseDateKey";
	public static final String kAdjustedActiveWorkoutStartDate = "AdjustedActiveWorkoutStartDate";
    public static final String FEEDBACK_EMAIL_ADDRESS = "feedback@company.example";
    public static final String KEY_USER_ENTER_MORE_APPS = "user_already_enter_more_apps";
    public static final String kWorkoutStartDate = "key_for_workout_start_time_in_milliseconds";
    public static final String kSupportEmail = "support@company.example";
	public static final String kUserLoginCurrentRunCounter = "UserLoginCurrentRunCounter";
	public static final String kConfigurationDownloadURL = "ConfigurationDownloadURL";
	public static final String kAppBundle_PullupsPro = "PullupsPro";
	public static final String kAppBundle_PushupsLite = "PushupsLite";
	public static final String kAppBundle_PushupsPro = "PushupsPro";
	public static final String kAppBundle_10KForever = "10KForever";
	public static final String kAppBundle_SitupsLite = "SitupsLite";
	public static final String kAppBundle_SitupsPro = "SitupsPro";
	public static final String kAppBundle_SquatsPro = "SquatsPro";
	public static final String kAppBundle_RunC210K = "RunC210K";
	public static final String kAppBundle_RunC25KFree = "RunC25K-Free";
	public static final String kAppBundle_RunC25K = "RunC25K";
	public static final String kAppBundle_Run21K = "Run21K";
	public static final String kAppBundle_5KForever = "5KForever";
	/**
	 * Set by calling FitnessUtils.getBundleId during static initialization. It must stay declared
	 * above RAW_FOLDER_PATH and the kNumberOf keys, because static fields are initialized in
	 * textual order and those later fields would otherwise see null.
	 */
	public static final String kBundleIDSuffix = FitnessUtils.getBundleId();
	public static final boolean kIsCompact = true;
	public static final String kUserLoginAction_Skipped = "Skipped";
	public static final String kUserDisableSilentModeAlert = "UserDisableSilentModeAlert";
	/**
	 * Evaluated once, at class initialization, from whatever plan DataManager holds then: false
	 * when currentWorkoutPlan is null, otherwise that plan's isFree. Later plan changes are not
	 * reflected, and initializing this class calls DataManager.sharedInstance.
	 */
	public static final boolean kIsFree = (DataManager.sharedInstance().currentWorkoutPlan != null && DataManager.sharedInstance().currentWorkoutPlan.isFree);
	public static final String ActivityTypeFastRun =  "FastRun";
	public static final String ActivityTypeReverseLegLifts =  "Reverse_Leg_Lifts";
	public static final String ActivityTypeSquat = "Squat";
	public static final String ActivityTypePullUp = "Pullup";
	public static final String ActivityTypePushup =  "Pushup";
	public static final String ActivityTypeSitUp = "SitUp";
	public static final String ActivityTypeWarmup = "Warmup";
	public static final String ActivityTypeRun = "Run";
	public static final String ActivityTypeCooldown =  "Cooldown";
	public static final String ActivityTypeRest = "Rest";
	public static final String ActivityTypeFinished =  "finished";
	public static final String ActivityTypeHalfway =  "Halfway";
	public static final String ActivityTypeStretch =  "Stretching";
	public static final String ActivityTypeWalk =  "Walk";
	public static final String  ActivityTypeButtRaises = "Butt_Raises";
	public static final String  ActivityTypeGreatCrunch = "Great_Crunch";
	public static final String  ActivityTypeGreatLunges = "Lunges";
	public static final String  ActivityTypeGreatOblique = "Great_Oblique";
	public static final String  ActivityTypeGreatReverseCrunch = "Great_Reverse_Crunch";
	public static final String  ActivityTypeGreatSquat = "Squats";
	public static final String  ActivityTypeGreatSideLegLifts = "Side_Leg_Lifts";
	public static final String  ActivityTypeRegularSitUp = "RegularSitUp";
	public static final String  ActivityTypeRegularSquat = "RegularSquat";
	public static final String  ActivityTypeKneePushups =  "KneePushups";
	public static final String  ActivityTypeCounterPushups = "CounterPushups";
	public static final String  ActivityTypeRegularPullUp = "RegularPullUp";
	public static final String  ActivityTypeFullBodyPushups = "FullBodyPushups";
	public static final String  ActivityTypeWalkAndStretch = "Walk+Streatch";
	public static final String  ActivityTypeReverseKicks = "Reverse_Kicks";
	/**
	 * Raw resource URI prefix for the package com.alsavio.fitnessfamily plus kBundleIDSuffix; it
	 * ends with a slash so a resource name can be appended.
	 */
	public static final String  RAW_FOLDER_PATH = "android.resource://com.alsavio.fitnessfamily." + kBundleIDSuffix + "/raw/";
	/**
	 * Suffixing these key strings with kBundleIDSuffix gives each bundle its own distinct key
	 * string.
	 */
	public static final String  kNumberOfSkips = "NumberOfSkips_" + FitnessConsts.kBundleIDSuffix;
	public static final String  kNumberOfAppLaunches = "NumberOfAppLaunches_" + FitnessConsts.kBundleIDSuffix;
	public static final String  kNumberOfTimesLoginScreenWasShown = "NumberOfTimesLoginScreenWasShown_" + FitnessConsts.kBundleIDSuffix;
	public static enum SoundType {
		SoundTypeVoice, SoundTypeBip, SoundTypeVoicePlusBip, SoundTypeNone
	}
}
