/*
 * Builds the settings screen as a list of rows computed from shared app settings, and writes the
 * user's choices back to them. The fragment creates a SettingsScrollerAdapter, whose
 * getSettingsCellsData turns the DataManager's current AppSettings and workout plan into an
 * ordered list of SettingsCellData. getView renders each entry as a spacer, a titled row, a single
 * button or a segmented radio group. Changing a segment updates AppSettings, saves it and calls
 * notifyDataSetChanged, which rebuilds the whole list so that dependent rows pick up new enabled
 * states. Taps on whole rows are routed by the fragment, which compares the row's visible title
 * with the adapter's title constants.
 */
package com.alsavio.fitnessfamily.ActivitiesAndFragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alsavio.fitnessfamily.DataModel.AppSettings;
import com.alsavio.fitnessfamily.DataModel.LevelData;
import com.alsavio.fitnessfamily.DataModel.SettingsCellData;
import com.alsavio.fitnessfamily.Helpers.FitnessApplication;
import com.alsavio.fitnessfamily.Helpers.FitnessConsts;
import com.alsavio.fitnessfamily.Helpers.FitnessUtils;
import com.alsavio.fitnessfamily.Managers.AppearanceManager;
import com.alsavio.fitnessfamily.Managers.DataManager;
import com.alsavio.fitnessfamily.Managers.SoundManager;
import com.alsavio.fitnessfamily.R;
import com.alsavio.fitnessfamily.Views.BoldTextView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Hosts the settings list. It assumes the hosting activity is a MainActivity, because onResume
 * casts to it without a check.
 */
public class SettingsFragment extends Fragment {
    /**
     * Created in onCreateView and still null until then, which is why onResume checks it before
     * refreshing.
     */
    private SettingsScrollerAdapter mAdapter;

    @Override
    public void onResume() {
        super.onResume();

        getActivity().setTitle(R.string.title_settings);
        // Settings can change while this screen is hidden, for example after a level is picked in
        // LevelsSelectionActivity. Calling the adapter's own notifyDataSetChanged rebuilds the
        // rows from current settings instead of redrawing stale ones.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        // Keeps the side menu in step with the last level stored in settings each time the screen
        // comes back.
        MainActivity activity = (MainActivity) getActivity();
        activity.refreshSideMenu(DataManager.sharedInstance().appSettings.lastLevelID);
    }

    /**
     * Cached child views of one recycled row, stored as the row view's tag. getView fills it, and
     * the item click listener reads upperTitle from it to tell which row was tapped.
     */
    public static class ViewHolder {
        ImageView leftImage;
        RadioGroup segment;
        TextView subtitle;
        TextView upperTitle;
        BoldTextView button;
        View divider;
        View labelsContainerView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings, container, false);
        // The background colour comes from the shared AppearanceManager rather than the layout.
        v.setBackgroundColor(AppearanceManager.sharedInstance().getColorForBlurSettings());


        ListView settingsListView = FitnessUtils.findView(v, R.id.lv_settingsListView);
        // Removes the ListView's own divider lines, because each row draws its own separator view,
        // which getView shows or hides per cell.
        settingsListView.setDivider(null);
        mAdapter = new SettingsScrollerAdapter(getActivity());
        settingsListView.setAdapter(mAdapter);

        // Whole-row taps are told apart only by the text shown in the row's upperTitle, compared
        // case-insensitively with the adapter constants. Spacer rows and rows with subtitles never
        // match, so tapping them does nothing.
        settingsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The contact row opens an email composer. The subject carries the app name from
                // DataManager, and the body carries device details from FitnessUtils.
                if (((ViewHolder) view.getTag()).upperTitle.getText().toString().equalsIgnoreCase(SettingsScrollerAdapter.kQnCTitle)) {

                    String subject = "Question/comment on " + DataManager.sharedInstance().getFitnessClubAppInfoForThisApp().appName + " (Android)";

                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    // A SENDTO intent with a bare mailto: URI limits the chooser to email apps.
                    // The recipient is passed through EXTRA_EMAIL.
                    emailIntent.setData(Uri.parse("mailto:"));
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@workout-coach.example"});
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, FitnessUtils.getDeviceInfoForEmail());

                    // The intent is started only if some installed activity can handle it. On a
                    // device with no email app the tap is ignored instead of throwing
                    // ActivityNotFoundException.
                    if (emailIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                        getActivity().startActivity(emailIntent);
                    }

                    return;
                }

                if (((ViewHolder) view.getTag()).upperTitle.getText().toString().equalsIgnoreCase(SettingsScrollerAdapter.kRateTitle)) {
                    // Hands off to DataManager with this app's bundle suffix and the tracking
                    // label for this entry point.
                    DataManager.sharedInstance().openGooglePlayOrAmazonForApp(getActivity(), FitnessConsts.kBundleIDSuffix, "settings_rate_us");

                    return;
                }

                // Same target as the single button inside the level row, so tapping anywhere on
                // that row also opens level selection.
                if (((ViewHolder) view.getTag()).upperTitle.getText().toString().equalsIgnoreCase(SettingsScrollerAdapter.kCurrentLevelTitle)) {
                    Intent levelsIntent = new Intent(FitnessApplication.getContext(), LevelsSelectionActivity.class);
                    getActivity().startActivity(levelsIntent);
                    return;
                }
            }
        });

        return v;
    }

    /**
     * Adapter for the settings rows. Its title constants serve both as the text shown and as the
     * keys that decide how a row is drawn and what a tap or selection changes. Renaming one
     * changes behaviour, not just the label.
     */
    private static class
    SettingsScrollerAdapter extends BaseAdapter {
        /**
         * These three are public because the fragment's click listener compares row text against
         * them.
         */
        public static final String kQnCTitle = "QUESTIONS AND COMMENTS";
        public static final String kRateTitle = "RATE THE APP";
        public static final String kCurrentLevelTitle = "SELECT LEVEL";

        /**
         * Used as cell titles or subtitles and compared back in the checked-change listener to
         * find which setting a segment controls.
         */
        private final String kCoachingVoiceTitle = "COACH VOICE";
        private final String kCoachingInstructionsTitle = "INSTRUCTIONS";
        private final String kCoachingHalfWay = "HALFWAY POINT";
        private final String kCoachingMotivationCalls = "MOTIVATE ME";
        private final String kCoachingMotivationCallsDescription = "Coach will motivate you\n2-3 times per session";
        private final String kSoundsTitle = "SOUNDS";
        private final String kReminderTitle = "REMINDER";

        /**
         * This is the activity passed in by the fragment. styleButtonWithSettingsCellData starts
         * activities from it directly.
         */
        private Context mContext;
        /**
         * Rebuilt wholesale by getSettingsCellsData whenever notifyDataSetChanged runs, so every
         * refresh reflects the current shared settings.
         */
        private ArrayList<SettingsCellData> mList;

        public SettingsScrollerAdapter(Context ctx) {
            super();
            this.mContext = ctx;
            mList = getSettingsCellsData();
        }

        /**
         * Regenerates the rows before notifying the list. This is the path taken both from
         * onResume and after every segment change. Calling only super would redraw the old rows.
         */
        public void notifyDataSetChanged() {
            mList = getSettingsCellsData();
            super.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public SettingsCellData getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Always 0. Rows are identified by position and title, never by id.
            return 0;
        }


        /**
         * Builds the rows top to bottom: spacer, sounds, instructions, coach voice, halfway, an
         * optional motivation row, spacer, then a level row and spacer for multi-level plans,
         * contact, and rate-us when history exists. For example, with sound on, a multi-level
         * plan, no motivation row and some history, this yields 10 rows indexed 0 to 9.
         */
        public ArrayList<SettingsCellData> getSettingsCellsData() {
            ArrayList<SettingsCellData> settingsCellsData = new ArrayList<>();

            DataManager dataManager = DataManager.sharedInstance();
            AppSettings settings = dataManager.appSettings;

            // Sound being off disables every coaching row below it. The rows stay visible but are
            // dimmed and cannot be clicked.
            Boolean isSoundEnabled = settings.isSoundEnabled;
            // A stored coaching sound type of SoundTypeBip is treated as beep-only here. That
            // disables the voice-gender and motivation rows, since they only matter when a voice
            // speaks.
            Boolean isBeepOnly = (settings.coachingSoundType.intValue() == FitnessConsts.SoundType.SoundTypeBip.ordinal());
            // The level row appears only when the current plan has more than one level.
            Boolean hasMultipleLevels = (dataManager.currentWorkoutPlan.levelsArray.size() > 1);
            // Nothing in this method sets this to true, so the reminder rows below are never
            // added.
            Boolean gotReminderCell = false;

            /// empty cell on top
            SettingsCellData cell0Data = new SettingsCellData();
            cell0Data.enabled = true;
            settingsCellsData.add(cell0Data);

            /// sounds cell
            SettingsCellData cell1Data = new SettingsCellData();
            cell1Data.title = kSoundsTitle;
            cell1Data.buttonsArray = Arrays.asList("ON", "OFF");
            cell1Data.enabled = true;
            // Segment 0 is ON and 1 is OFF, so the stored boolean maps to an index. The same
            // convention holds for the halfway and motivation rows.
            cell1Data.selectedButton = isSoundEnabled ? 0 : 1;
            cell1Data.isDarkBackground = true;
            settingsCellsData.add(cell1Data);

            /// ding voice/both cell
            SettingsCellData cell2Data = new SettingsCellData();
            cell2Data.subTitle = kCoachingInstructionsTitle;
            cell2Data.buttonsArray = Arrays.asList("BEEP", "VOICE", "BOTH");
            cell2Data.enabled = isSoundEnabled;
            // The segment index comes from the stored sound type through
            // getDingVoiceBothSelectedIndex, and the checked-change listener maps an index back to
            // a type.
            cell2Data.selectedButton = getDingVoiceBothSelectedIndex();
            settingsCellsData.add(cell2Data);

            /// female/male cell
            SettingsCellData cell3Data = new SettingsCellData();
            cell3Data.subTitle = kCoachingVoiceTitle;
            cell3Data.buttonsArray = Arrays.asList("FEMALE", "MALE");
            cell3Data.enabled = isSoundEnabled && !isBeepOnly;
            // The stored gender value is used directly as the segment index: 0 is FEMALE and 1 is
            // MALE, matching the ordinals the listener stores.
            cell3Data.selectedButton = settings.coachGenderType;
            cell3Data.isDividerHidden = false;
            settingsCellsData.add(cell3Data);

            /// halfway point cell
            SettingsCellData cell31Data = new SettingsCellData();
            cell31Data.subTitle = kCoachingHalfWay;
            cell31Data.buttonsArray = Arrays.asList("ON", "OFF");
            cell31Data.enabled = isSoundEnabled;
            cell31Data.isDividerHidden = false;//allow divider
            cell31Data.selectedButton = !settings.isHalfwaySoundEnabled ? 1 : 0;
            settingsCellsData.add(cell31Data);

            /// motivation cell
            if (FitnessConsts.kBundleIDSuffix.equalsIgnoreCase("RunC25K") || FitnessConsts.kBundleIDSuffix.equalsIgnoreCase("RunC210K") || FitnessConsts.kBundleIDSuffix.equalsIgnoreCase("RunC25K-Free")) {
                SettingsCellData cell32Data = new SettingsCellData();
                cell32Data.subTitle = kCoachingMotivationCalls;
                // The description makes getView show a second text line under the subtitle.
                cell32Data.titleDescription = kCoachingMotivationCallsDescription;
                cell32Data.buttonsArray = Arrays.asList("ON", "OFF");
                cell32Data.enabled = isSoundEnabled && !isBeepOnly;
                cell32Data.isDividerHidden = true;
                cell32Data.selectedButton = !settings.isMotivationalSoundsEnabled ? 1 : 0;
                settingsCellsData.add(cell32Data);
            }
            /// empty cell
            SettingsCellData cell4Data = new SettingsCellData();
            cell4Data.enabled = true;
            settingsCellsData.add(cell4Data);

            /// levels selection cell for multi-level plans
            if (hasMultipleLevels) {
                SettingsCellData cell5Data = new SettingsCellData();
                cell5Data.title = kCurrentLevelTitle;
                // A one-element button list makes getView draw a single text button, labelled with
                // the upper-cased name of the current level.
                cell5Data.buttonsArray = Arrays.asList(getCurrentLevelName());
                cell5Data.enabled = true;
                cell5Data.isDarkBackground = true;
                settingsCellsData.add(cell5Data);

                /// empty cell
                SettingsCellData cell6Data = new SettingsCellData();
                cell6Data.enabled = true;
                settingsCellsData.add(cell6Data);
            }
            if (gotReminderCell) {
                /// reminders cell
                SettingsCellData cell7Data = new SettingsCellData();
                cell7Data.title = kReminderTitle;
                cell7Data.buttonsArray = Arrays.asList(getCurrentReminderDate());
                cell7Data.enabled = settings.isRemindersEnabled;
                cell7Data.isDarkBackground = true;
                settingsCellsData.add(cell7Data);

                /// empty cell
                SettingsCellData cell8Data = new SettingsCellData();
                cell8Data.enabled = true;
                settingsCellsData.add(cell8Data);
            }
            /// contact cell
            SettingsCellData cell9Data = new SettingsCellData();
            cell9Data.title = kQnCTitle;
            // A null button list means getView draws only the title and icon. Taps are handled by
            // the fragment's row click listener.
            cell9Data.buttonsArray = null;
            cell9Data.enabled = true;
            cell9Data.isDividerHidden = true;
            settingsCellsData.add(cell9Data);

            /// rate us cell

            if (displayRateUs()) {
                SettingsCellData cell10Data = new SettingsCellData();
                cell10Data.title = kRateTitle;
                cell10Data.buttonsArray = null;
                cell10Data.isDividerHidden = true;
                cell10Data.enabled = true;
                settingsCellsData.add(cell10Data);
            }

            // Numbers the rows in their final order, after the conditional rows have been included
            // or left out.
            int inx = 0;
            for (SettingsCellData cellData : settingsCellsData) {
                cellData.index = inx;
                inx++;
            }

            return settingsCellsData;
        }

        /**
         * Returns true as soon as this bundle's history array has any entries.
         */
        public boolean displayRateUs() {
            boolean displayRating = DataManager.sharedInstance().getHistoryArrayThisBundle(true).size() > 0;
            return displayRating;
        }

        public int getDingVoiceBothSelectedIndex() {
            int index = 0;

            AppSettings settings = DataManager.sharedInstance().appSettings;
            // The stored integer is used as an ordinal into SoundType. Beep, voice and both map to
            // segments 0, 1 and 2; any other type leaves index 0.
            FitnessConsts.SoundType coachingSoundType = FitnessConsts.SoundType.values()[settings.coachingSoundType.intValue()];
            switch (coachingSoundType) {
                case SoundTypeBip:
                    index = 0;
                    break;
                case SoundTypeVoice:
                    index = 1;
                    break;
                case SoundTypeVoicePlusBip:
                    index = 2;
                    break;
                default:
                    break;
            }

            return index;
        }

        /**
         * Finds the current level in the plan's level list by id and returns its difficulty name
         * in upper case. Returns null when no current level id is stored or no level has it.
         */
        public String getCurrentLevelName() {
            DataManager dataManager = DataManager.sharedInstance();

            Number currentLevelID = dataManager.appSettings.currentLevelID;

            LevelData currentLevel = null;
            String currentLevelTitle = null;
            if (currentLevelID != null) {
                // A stored id of -1 is looked up as level 0.
                if (currentLevelID.intValue() == -1) {
                    currentLevelID = 0;
                }

                // Linear search. Levels with a null id are skipped, and the first matching id
                // wins.
                for (LevelData levelData : dataManager.currentWorkoutPlan.levelsArray) {
                    if (levelData.levelID != null && levelData.levelID.intValue() == currentLevelID.intValue()) {
                        currentLevel = levelData;
                        break;
                    }
                }
                if (currentLevel != null)
                    currentLevelTitle = currentLevel.levelDifficultyName.toUpperCase();
            }

            return currentLevelTitle;
        }

        public String getCurrentReminderDate() {
            // Always returns this fixed label, regardless of any stored reminder time.
            return "SET REMINDER";
        }

        /**
         * Rows are recycled, so every view state is reset to a default first and then switched on
         * according to the cell data. Without the reset, a recycled row could keep the segment or
         * button of a different setting.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // The layout is inflated and its child views looked up only for new rows. Recycled
            // rows reuse the ViewHolder stored in their tag.
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = LayoutInflater.from(mContext).inflate(R.layout.row_settings_table, parent, false);

                holder.segment = FitnessUtils.findView(convertView, R.id.rg_segment);
                holder.button = FitnessUtils.findView(convertView, R.id.tv_singleButton);
                holder.divider = FitnessUtils.findView(convertView, R.id.v_separator);
                holder.labelsContainerView = FitnessUtils.findView(convertView, R.id.v_labelsContainerView);
                holder.upperTitle = FitnessUtils.findView(convertView, R.id.tv_upper_title);
                holder.subtitle = FitnessUtils.findView(convertView, R.id.tv_description);
                Typeface face = Typeface.createFromAsset(mContext.getAssets(), "titillium-regular.otf");
                holder.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                holder.subtitle.setTypeface(face);
                holder.leftImage = FitnessUtils.findView(convertView, R.id.im_leftIcon);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.segment.setVisibility(View.GONE);
            holder.divider.setVisibility(View.VISIBLE);

            holder.button.setVisibility(View.GONE);
            holder.upperTitle.setVisibility(View.GONE);
            holder.subtitle.setVisibility(View.GONE);
            holder.upperTitle.setPadding(0, 0, 0, 0);
            // The default row background is black at alpha 0x1A (26 of 255, about 10 percent).
            // Spacer, contact, rate and dark rows override it below.
            convertView.setBackgroundColor(Color.parseColor("#1A000000"));
            // The subtitle is written first, and title rows overwrite it below. Spacer rows
            // therefore end with empty upper text, which the fragment's click listener never
            // matches.
            holder.upperTitle.setText(getItem(position).subTitle);
            holder.leftImage.setVisibility(View.GONE);
            SettingsCellData cellData = getItem(position);

            // Title rows come in two styles. Contact and rate-us use an 18dp regular font with a
            // left icon and a full-width label container. Any other title uses 19dp bold.
            if (FitnessUtils.isValidStringAndHasValue(cellData.title)) {
                if (cellData.title.equalsIgnoreCase(kQnCTitle)) {
                    holder.upperTitle.setVisibility(View.VISIBLE);

                    Typeface face = Typeface.createFromAsset(mContext.getAssets(), "titillium-regular.otf");
                    holder.upperTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                    holder.upperTitle.setTypeface(face);

                    holder.upperTitle.setText(cellData.title);
                    holder.upperTitle.setPadding(0, 0, 0, FitnessUtils.dpToPix(4));
                    // Contact and rate-us rows get a transparent background, unlike the tinted
                    // setting rows.
                    convertView.setBackgroundColor(Color.TRANSPARENT);

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                    layoutParams.setMargins(0, 0, 0, 0);
                    holder.labelsContainerView.setLayoutParams(layoutParams);

                    holder.leftImage.setVisibility(View.VISIBLE);
                    holder.leftImage.setImageResource(R.drawable.settings_support_btn);
                } else if (cellData.title.equalsIgnoreCase(kRateTitle)) {
                    holder.upperTitle.setVisibility(View.VISIBLE);

                    Typeface face = Typeface.createFromAsset(mContext.getAssets(), "titillium-regular.otf");
                    holder.upperTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                    holder.upperTitle.setTypeface(face);

                    holder.upperTitle.setText(cellData.title);
                    holder.upperTitle.setPadding(0, 0, 0, FitnessUtils.dpToPix(4));
                    convertView.setBackgroundColor(Color.TRANSPARENT);

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                    layoutParams.setMargins(0, 0, 0, 0);
                    holder.labelsContainerView.setLayoutParams(layoutParams);

                    holder.leftImage.setVisibility(View.VISIBLE);
                    holder.leftImage.setImageResource(R.drawable.settings_rate_btn);
                } else {
                    holder.upperTitle.setVisibility(View.VISIBLE);

                    Typeface face = Typeface.createFromAsset(mContext.getAssets(), "titillium-bold.otf");
                    holder.upperTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
                    holder.upperTitle.setTypeface(face);

                    holder.upperTitle.setText(cellData.title);

                }
            } else if (FitnessUtils.isValidStringAndHasValue(cellData.subTitle)) {
                holder.upperTitle.setVisibility(View.VISIBLE);
                Typeface face = Typeface.createFromAsset(mContext.getAssets(), "titillium-regular.otf");
                holder.upperTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                holder.upperTitle.setTypeface(face);
                holder.upperTitle.setText(cellData.subTitle);
            } else if (cellData.title == null && cellData.subTitle == null) {
                holder.divider.setVisibility(View.GONE);
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }
            // One label gives a plain button, as in the level row. Two or more give a segmented
            // radio group. A null or empty list shows neither.
            if (cellData.buttonsArray != null && cellData.buttonsArray.size() > 0) {
                if (cellData.buttonsArray.size() == 1) {
                    holder.button.setVisibility(View.VISIBLE);

                    styleButtonWithSettingsCellData(holder.button, cellData);
                } else {
                    holder.segment.setVisibility(View.VISIBLE);
                    styleSegmentedControl(holder.segment, cellData, mContext);
                }
            }
            if (cellData.isDarkBackground) {
                // Dark rows are black at alpha 51 of 255, about 20 percent. Their divider is
                // hidden but still takes up space.
                convertView.setBackgroundColor(Color.argb(51, 0, 0, 0));
                holder.divider.setVisibility(View.INVISIBLE);
            }
            if (cellData.isDividerHidden) {
                holder.divider.setVisibility(View.INVISIBLE);
            }
            // The upper title is shown again with the subtitle, so a description row always shows
            // both lines.
            if (FitnessUtils.isValidStringAndHasValue(cellData.titleDescription)) {
                holder.subtitle.setVisibility(View.VISIBLE);
                holder.subtitle.setText(cellData.titleDescription);
                holder.upperTitle.setVisibility(View.VISIBLE);
                holder.upperTitle.setText(cellData.subTitle);
            }
            // Disabled segments are dimmed to half opacity. The radio buttons themselves are
            // disabled in styleSegmentedControl.
            if (!cellData.enabled) {
                holder.segment.setAlpha(0.5f);
            } else {
                holder.segment.setAlpha(1.0f);
            }

            float cellHeight;

            // Heights are in dp scaled by the system density: 13 for spacers, 44 for contact and
            // rate-us, 69 otherwise. At density 2.0 that is 26, 88 and 138 pixels.
            if (cellData.title == null && cellData.subTitle == null) {
                cellHeight = 13 * Resources.getSystem().getDisplayMetrics().density;
            } else if (cellData.title != null && (cellData.title.equalsIgnoreCase(kQnCTitle) || cellData.title.equalsIgnoreCase(kRateTitle))) {
                cellHeight = 44 * Resources.getSystem().getDisplayMetrics().density;
            } else {
                cellHeight = 69 * Resources.getSystem().getDisplayMetrics().density;
            }

            // Writes the height into the existing layout params, which the inflate call with
            // parent set to the list provides.
            convertView.getLayoutParams().height = (int) cellHeight;
            return convertView;
        }

        /**
         * Labels the single button with the first entry of the cell's button list. Its click opens
         * level selection only when the cell is the level row.
         */
        public void styleButtonWithSettingsCellData(TextView button, final SettingsCellData cellData) {
            String buttonTitle = cellData.buttonsArray.get(0);
            button.setText(buttonTitle);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DataManager dataManager = DataManager.sharedInstance();
                    AppSettings appSettings = dataManager.appSettings;
                    // A subtitle wins over a title when a cell has both, the same rule the segment
                    // listener uses.
                    String tappedCellTitle = null;
                    if (FitnessUtils.isValidStringAndHasValue(cellData.title)) {
                        tappedCellTitle = cellData.title;
                    }
                    if (FitnessUtils.isValidStringAndHasValue(cellData.subTitle)) {
                        tappedCellTitle = cellData.subTitle;
                    }
                    if (tappedCellTitle.equalsIgnoreCase(kCurrentLevelTitle)) {
                        Intent levelsIntent = new Intent(mContext, LevelsSelectionActivity.class);
                        mContext.startActivity(levelsIntent);
                        return;
                    }

                }
            });

            // Disabled buttons ignore clicks and are drawn at half opacity.
            button.setEnabled(cellData.enabled);
            if (button.isEnabled()) {
                button.setAlpha(1.0f);
            } else {
                button.setAlpha(0.5f);
            }
        }

        /**
         * Rebuilds the group's radio buttons from the cell's labels on every bind, then installs a
         * listener that writes the chosen index into AppSettings.
         */
        public void styleSegmentedControl(RadioGroup radioGroup, final SettingsCellData cellData, Context context) {
            radioGroup.setVisibility(View.VISIBLE);
            radioGroup.setBackgroundColor(Color.argb(0, 0, 0, 0));
            radioGroup.setOrientation(RadioGroup.HORIZONTAL);
            // A recycled row may still hold another setting's buttons, so all of them are removed
            // before new ones are added.
            radioGroup.removeAllViews();
            // The listener is detached while buttons are rebuilt and pre-checked. Otherwise
            // setChecked would fire it, saving settings and playing a sample sound on every
            // redraw.
            radioGroup.setOnCheckedChangeListener(null);
            Integer inx = 0;

            for (String buttonTitle : cellData.buttonsArray) {
                RadioButton r_button = new RadioButton(context);
                r_button.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
                r_button.setPadding((int) (10 * Resources.getSystem().getDisplayMetrics().density), (int) (4 * Resources.getSystem().getDisplayMetrics().density), 0, 0);
                r_button.setText(buttonTitle);
                Typeface face = Typeface.createFromAsset(context.getAssets(), "titillium-regular.otf");
                r_button.setTypeface(face);
                r_button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                r_button.setEnabled(cellData.enabled);
                r_button.setTextColor(Color.rgb(255, 255, 255));
                r_button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.rb_settings, 0, 0);
                r_button.setCompoundDrawablePadding((int) (2 * Resources.getSystem().getDisplayMetrics().density));
                r_button.setButtonDrawable(android.R.color.transparent);
                // the tag holds the button's position, read back when the selection changes
                r_button.setTag(inx);
                radioGroup.addView(r_button);
                r_button.setWidth((int) (54 * Resources.getSystem().getDisplayMetrics().density));
                // Only the button whose position equals the stored selection starts checked. The
                // others start unchecked.
                if (inx == cellData.selectedButton) {
                    r_button.setChecked(true);
                }
                inx++;
            }

            // Reads the tapped button's position from its tag and applies it to whichever setting
            // this cell's title names. It then saves settings through DataManager and rebuilds the
            // list.
            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    final Integer index = (Integer) group.findViewById(checkedId).getTag();

                    DataManager dataManager = DataManager.sharedInstance();
                    AppSettings settings = dataManager.appSettings;

                    String tappedCellTitle = null;
                    if (FitnessUtils.isValidStringAndHasValue(cellData.title)) {
                        tappedCellTitle = cellData.title;
                    }
                    if (FitnessUtils.isValidStringAndHasValue(cellData.subTitle)) {
                        tappedCellTitle = cellData.subTitle;
                    }
                    if (tappedCellTitle.equalsIgnoreCase(kSoundsTitle)) {
                        // Index 0 means ON. A sample is played only when sound is switched on,
                        // since with sound off nothing would be heard.
                        Boolean enableSound = index == 0 ? true : false;
                        settings.isSoundEnabled = enableSound;
                        if (enableSound) {
                            SoundManager.sharedInstance().playSample();
                        }
                        dataManager.saveSettingsToArchive();
                    } else if (tappedCellTitle.equalsIgnoreCase(kCoachingInstructionsTitle)) {
                        FitnessConsts.SoundType soundType = null;
                        // Maps the segment positions back to sound types, mirroring
                        // getDingVoiceBothSelectedIndex, and stores the enum ordinal.
                        if (index == 0) {
                            soundType = FitnessConsts.SoundType.SoundTypeBip;
                        } else if (index == 1) {
                            soundType = FitnessConsts.SoundType.SoundTypeVoice;
                        } else if (index == 2) {
                            soundType = FitnessConsts.SoundType.SoundTypeVoicePlusBip;
                        }
                        settings.coachingSoundType = soundType.ordinal();
                        dataManager.saveSettingsToArchive();
                        SoundManager.sharedInstance().playSample();
                    } else if (tappedCellTitle.equalsIgnoreCase(kCoachingVoiceTitle)) {
                        FitnessConsts.CoachGenderType coachGenderType = null;
                        if (index == 0) {
                            coachGenderType = FitnessConsts.CoachGenderType.CoachGenderTypeFemale;
                        } else if (index == 1) {
                            coachGenderType = FitnessConsts.CoachGenderType.CoachGenderTypeMale;
                        }

                        // Stores the gender ordinal, which getSettingsCellsData later reads back
                        // directly as the segment index.
                        settings.coachGenderType = coachGenderType.ordinal();
                        dataManager.saveSettingsToArchive();
                        SoundManager.sharedInstance().playSample();
                    } else if (tappedCellTitle.equalsIgnoreCase(kCoachingHalfWay)) {
                        boolean isHalfwaySoundEnabled = false;
                        if (index == 0) {
                            isHalfwaySoundEnabled = true;
                            // Turning the halfway cue on plays that cue once as a preview. Turning
                            // it off plays nothing.
                            SoundManager.sharedInstance().playSoundWithWorkout(null, SoundManager.SoundManagerStandaloneSoundType.SoundManagerStandaloneSoundTypeHalfway);
                        }
                        settings.isHalfwaySoundEnabled = isHalfwaySoundEnabled;
                        dataManager.saveSettingsToArchive();
                    } else if (tappedCellTitle.equalsIgnoreCase(kCoachingMotivationCalls)) {

                        boolean isMotivationalSoundsEnabled = false;
                        if (index == 0) {
                            isMotivationalSoundsEnabled = true;
                            SoundManager.sharedInstance().playMotivationalSoundSample();
                        }
                        settings.isMotivationalSoundsEnabled = isMotivationalSoundsEnabled;
                        dataManager.saveSettingsToArchive();

                    } else if (tappedCellTitle.equalsIgnoreCase(kReminderTitle)) {
                        boolean reminderEnabled = false;
                        if (index == 0) {
                            reminderEnabled = true;
                        }
                        settings.isRemindersEnabled = reminderEnabled;
                        dataManager.saveSettingsToArchive();
                    }
                    // Rebuilds every row so that dependent rows update at once. For example,
                    // choosing BEEP disables the voice and motivation rows, and turning sound off
                    // dims all coaching rows.
                    notifyDataSetChanged();
                }
            });
        }
    }
}
