/*
 * Shows the current user's gender, age, weight and height as a four-row list and lets each row be
 * edited through a dialog. init reads the fullProfile attribute, inflates the layout, adds header
 * and footer rows only for a full profile, and builds the adapter; setup must then be called to
 * pick the units and attach the adapter, or the list stays empty. Tapping a row's value opens a
 * dialog whose result is written into the current user's health data, saved, and shown again
 * through setRowText. While a dialog is open the row and its value view are marked activated, and
 * dismissing clears the mark.
 */
package com.alsavio.fitnessfamily.Views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alsavio.fitnessfamily.Helpers.FitnessUtils;
import com.alsavio.fitnessfamily.Managers.AppearanceManager;
import com.alsavio.fitnessfamily.Managers.usermanager.UserManager;
import com.alsavio.fitnessfamily.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class ProfileSelectionView extends FrameLayout {

    private ListView listView;
    private View headerView;
    private View footerView;
    /**
     * Called with the new weight after a weight is saved, and only when fullProfile is false.
     */
    private OnWeightSetListener weightListener;
    private Calendar mCalendar;
    /**
     * Read once in init, so a later login or logout is not seen; it picks the unit source in setup
     * and decides whether tapping a row first needs a network connection.
     */
    private boolean isLoggedIn;
    /**
     * Taken from the first styleable attribute, false by default and always false with the
     * single-argument constructor; it controls the header and footer rows and the weight callback.
     */
    private boolean fullProfile;

    /**
     * Today's date at init, given to the date picker constructor; updateDate replaces it before
     * the picker is shown.
     */
    int mYear, mMonth, mDay;

    /**
     * Row titles; their order must match the ROW_SET_ constants, because positions index both this
     * list and the switches below.
     */
    private ArrayList<String> runnerFields = new ArrayList<>();
    private ProfileAdapter mAdapter;

    /**
     * Adapter positions of the four rows; setRowText, getExistingValues and the click handler all
     * switch on them, and weight and height also pass them to PickerDialog.
     */
    private static final int ROW_SET_GENDER = 0;
    private static final int ROW_SET_AGE = 1;
    private static final int ROW_SET_WEIGHT = 2;
    private static final int ROW_SET_HEIGHT = 3;

    // Date preselected in the birth date picker when no usable birth date is stored
    private static final long DEFAULT_DATE = 315576000000L;

    /**
     * Starting unit for each PickerDialog, updated to the unit chosen in the picker; the row text
     * reads the unit flags from the health data instead, so these fields only seed the pickers.
     */
    private boolean shouldUseMetricForHeight;
    private boolean shouldUseMetricForWeight;

    public ProfileSelectionView(Context context) {
        super(context);
        init(null);
    }

    public ProfileSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ProfileSelectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public void setOnWeightSetListener(OnWeightSetListener listener) {
        weightListener = listener;
    }

    public ListView getListView() {
        return listView;
    }

    public View getHeaderView() {
        return headerView;
    }

    public View getFooterView() {
        return footerView;
    }

    /**
     * Only sets the adapter flag without refreshing the list; rows built afterwards get no text or
     * click listener, so new rows stay blank and recycled rows keep whatever they last showed.
     */
    public void setLoggedOut() {
        mAdapter.setLoggedOut();
    }

    private void init(AttributeSet attributeSet) {
        if (attributeSet != null) {
            final TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet, R.styleable.ProfileSelectionView);
            fullProfile = typedArray.getBoolean(0, false);
            typedArray.recycle();
        }

        View view = inflate(getContext(), R.layout.profile_selector_view, this);

        // listView is still null at this point, so both views are inflated with no parent.
        headerView = LayoutInflater.from(getContext()).inflate(R.layout.profile_list_header, listView, false);
        footerView = LayoutInflater.from(getContext()).inflate(R.layout.profile_list_footer, listView, false);

        // Snapshot of the login state used by setup and by every row click.
        isLoggedIn = UserManager.sharedInstance().getCurrentUser().isAvailable();

        mCalendar = Calendar.getInstance();
        mYear = mCalendar.get(Calendar.YEAR);
        mMonth = mCalendar.get(Calendar.MONTH);
        mDay = mCalendar.get(Calendar.DAY_OF_MONTH);

        runnerFields.add("Gender");
        runnerFields.add("Age");
        runnerFields.add("Weight");
        runnerFields.add("Height");

        listView = FitnessUtils.findView(view, R.id.profile_listView);
        // Header and footer are added as non-selectable rows here, before setup attaches the
        // adapter.
        if (fullProfile) {
            listView.addHeaderView(headerView, null, false);
            listView.addFooterView(footerView, null, false);
        }

        // The adapter shares the runnerFields list itself and is attached only in setup.
        mAdapter = new ProfileAdapter(getContext(), runnerFields);
    }

    /**
     * Logged in, units come from the user's stored preferences; logged out, both units come from
     * the device country.
     */
    public void setup() {
        if (isLoggedIn) {
            initHealthDataUnits();
        } else {
            shouldUseMetricForHeight = isDeviceLocaleMetric();
            shouldUseMetricForWeight = isDeviceLocaleMetric();
        }

        listView.setAdapter(mAdapter);
    }

    private void initHealthDataUnits() {
        shouldUseMetricForHeight = UserManager.sharedInstance().getCurrentUser().healthData().isShouldUseMetricForHeight();
        shouldUseMetricForWeight = UserManager.sharedInstance().getCurrentUser().healthData().isShouldUseMetricForWeight();
    }

    /**
     * Builds the value text for one row from the current user's health data; any other position
     * yields an empty builder. Gender "m" or "f" becomes a label and anything else "SET". Age
     * shows "SET" when no birth date is stored or the computed age is 0, so a birth date less than
     * a year ago also reads "SET". Weight is stored in kilograms and height in centimetres; in
     * imperial they are converted, height split into feet and inches, for example "5 ft 9 in". A
     * stored 0 shows "SET".
     */
    private StringBuilder setRowText(boolean loggedIn, int position) {
        StringBuilder stringBuilder = new StringBuilder();
        switch (position) {
            case ROW_SET_GENDER:
                String gender = UserManager.sharedInstance().getCurrentUser().healthData().getGender();
                if (gender.equals("m")) {
                    gender = "Male";
                } else if (gender.equals("f")) {
                    gender = "Female";
                } else {
                    gender = "SET";
                }
                stringBuilder.append(gender);
                break;
            case ROW_SET_AGE:
                if (UserManager.sharedInstance().getCurrentUser().healthData().getBirthdate() != 0) {
                    if (displayAgeByDateOfBirth(UserManager.sharedInstance().getCurrentUser().healthData().getBirthdate()).equals("0")) {
                        stringBuilder.append("SET");
                    } else {
                        stringBuilder.append(displayAgeByDateOfBirth(UserManager.sharedInstance().getCurrentUser().healthData().getBirthdate()));
                    }
                } else {
                    stringBuilder.append("SET");
                }
                break;
            case ROW_SET_WEIGHT:
                if (UserManager.sharedInstance().getCurrentUser().healthData().getWeight() == 0) {
                    stringBuilder.append("SET");
                } else {
                    if (UserManager.sharedInstance().getCurrentUser().healthData().isShouldUseMetricForWeight()) {
                        stringBuilder.append(UserManager.sharedInstance().getCurrentUser().healthData().getWeight()).append(" kg");
                    } else {
                        stringBuilder.append(FitnessUtils.calculateKgToLbs(UserManager.sharedInstance().getCurrentUser().healthData().getWeight(), true)).append(" lbs");
                    }
                }
                break;
            case ROW_SET_HEIGHT:
                if (UserManager.sharedInstance().getCurrentUser().healthData().getHeight() == 0) {
                    stringBuilder.append("SET");
                } else {
                    if (UserManager.sharedInstance().getCurrentUser().healthData().isShouldUseMetricForHeight()) {
                        stringBuilder.append(UserManager.sharedInstance().getCurrentUser().healthData().getHeight()).append(" cm");
                    } else {
                        int[] feet = FitnessUtils.calculateCmToFoot(UserManager.sharedInstance().getCurrentUser().healthData().getHeight());
                        stringBuilder.append(String.valueOf(feet[0])).append(" ft").append(" ").append(String.valueOf(feet[1])).append(" in");
                    }
                }
                break;
        }
        return stringBuilder;
    }


    /**
     * Saves the whole current user; each edit calls it right after changing the health data.
     */
    private void saveData() {
        UserManager.sharedInstance().getCurrentUser().save();
    }

    /**
     * Whole years between the birth date and now: the year difference, less one when this year's
     * birthday has not come yet. For example a year difference of 30 with today's month before the
     * birth month gives 29, as does the same month with an earlier day. A future date gives a
     * negative age, which is clamped to 0.
     */
    private String displayAgeByDateOfBirth(long dateOfBirth) {
        Calendar dob = Calendar.getInstance();
        dob.setTimeInMillis(dateOfBirth);
        Calendar today = Calendar.getInstance();
        int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
        if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH)) {
            age--;
        } else if (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH)) {
            age--;
        }
        if (age < 0) {
            age = 0;
        }
        return String.valueOf(age);
    }

    /**
     * Wraps a millisecond time in a Calendar so the date picker can read its year, month and day.
     */
    private Calendar getDateForDatePicker(long dateOfBirth) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dateOfBirth);
        return calendar;
    }

    /**
     * Starting value for the weight or height picker: the stored kilograms or centimetres, or 0
     * when nothing is stored or the position is neither of those rows.
     */
    private double getExistingValues(int position) {
        double value = 0;
        switch (position) {
            case ROW_SET_WEIGHT:
                if (UserManager.sharedInstance().getCurrentUser().healthData().getWeight() != 0) {
                    value = UserManager.sharedInstance().getCurrentUser().healthData().getWeight();
                }
                break;
            case ROW_SET_HEIGHT:
                if (UserManager.sharedInstance().getCurrentUser().healthData().getHeight() != 0) {
                    value = UserManager.sharedInstance().getCurrentUser().healthData().getHeight();
                }
                break;
        }
        return value;
    }

    /**
     * Only the country codes US and GB count as non-metric; every other country, an empty code
     * included, is metric.
     */
    private boolean isDeviceLocaleMetric() {
        boolean isMetric = true;
        Locale locale = Locale.getDefault();
        String countryCode = locale.getCountry();
        if ("US".equals(countryCode)) {
            isMetric = false;
        } else if ("GB".equals(countryCode)) {
            isMetric = false;
        }
        return isMetric;
    }

    /**
     * Feeds the four profile rows to the list and reads and writes the outer view's unit flags,
     * login snapshot and the current user's health data.
     */
    private class ProfileAdapter extends BaseAdapter {

        private Context mContext;
        private ArrayList<String> arrayList;
        private boolean isLoggedOut = false;

        private ProfileAdapter(Context context, ArrayList<String> arrayList) {
            this.mContext = context;
            this.arrayList = arrayList;
        }

        private void setLoggedOut() {
            isLoggedOut = true;
        }

        @Override
        public int getCount() {
            return arrayList.size();
        }

        /**
         * Returns the position itself rather than the row title.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Uses a ViewHolder kept in the view's tag; the ripple on the value view is set up only
         * when a row is first inflated, so recycled rows keep theirs.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.profile_list_row, parent, false);
                holder.tvTitle = FitnessUtils.findView(convertView, R.id.profile_row_title_tv);
                holder.tvSet = FitnessUtils.findView(convertView, R.id.profile_row_set_tv);
                LollipopAndAboveRippleView.on(holder.tvSet)
                        .setColor(Color.parseColor("#3d000000"))
                        .create();
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Title, value and click listener are set again on every call, so a recycled view is
            // rebound to its new position.
            if (!isLoggedOut) {

                final String title = arrayList.get(position);
                holder.tvTitle.setText(title);
                holder.tvSet.setText(setRowText(isLoggedIn, position));

                final View finalConvertView = convertView;
                final View.OnClickListener clickListener = new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Marks the row and its value view as selected while a dialog is open;
                        // every dialog below clears both marks in its dismiss listener.
                        finalConvertView.setActivated(true);
                        holder.tvSet.setActivated(true);
                        // A network connection is checked only when logged in; logged out, the
                        // dialogs open without it.
                        if (isLoggedIn && !FitnessUtils.isNetworkAvailable()) {
                            // The context must be an Activity here and for both PickerDialogs, or
                            // the cast throws.
                            FitnessUtils.showNoInternetAlert((Activity) getContext());
                            // No edit dialog opens, so nothing would clear the marks later.
                            finalConvertView.setActivated(false);
                            holder.tvSet.setActivated(false);
                        } else {
                            switch (position) {
                                case ROW_SET_GENDER:
                                    // Index 0 saves "m" and index 1 saves "f"; the value text is
                                    // refreshed after any choice.
                                    String[] values = {"Male", "Female"};
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                    builder.setItems(values, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int pos) {
                                            switch (pos) {

                                                case 0:
                                                    UserManager.sharedInstance().getCurrentUser().healthData().setGender("m");
                                                    saveData();
                                                    break;
                                                case 1:
                                                    UserManager.sharedInstance().getCurrentUser().healthData().setGender("f");
                                                    saveData();
                                                    break;
                                                default:
                                                    break;
                                            }
                                            holder.tvSet.setText(setRowText(isLoggedIn, position));
                                        }
                                    });
                                    AlertDialog genderDialog = builder.create();
                                    genderDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialogInterface) {
                                            finalConvertView.setActivated(false);
                                            holder.tvSet.setActivated(false);
                                        }
                                    });
                                    genderDialog.show();
                                    break;
                                case ROW_SET_AGE:
                                    Calendar.getInstance();
                                    // The date passed here is replaced by updateDate further down,
                                    // before the dialog is shown.
                                    MyDatePickerDialog datePickerDialog = new MyDatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                                        @Override
                                        public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                                            // cal starts from the current moment, so only year,
                                            // month and day come from the picker and the time of
                                            // day is the time the date was set.
                                            Calendar cal = Calendar.getInstance();
                                            cal.set(Calendar.YEAR, year);
                                            cal.set(Calendar.MONTH, month);
                                            cal.set(Calendar.DAY_OF_MONTH, day);
                                            UserManager.sharedInstance().getCurrentUser().healthData().setBirthdate(cal.getTimeInMillis());
                                            saveData();
                                            // Cleared here as well as on dismiss, so the marks go
                                            // away as soon as a date is set.
                                            finalConvertView.setActivated(false);
                                            holder.tvSet.setActivated(false);
                                            holder.tvSet.setText(displayAgeByDateOfBirth(cal.getTimeInMillis()));
                                        }
                                    }, mYear, mMonth, mDay);
                                    // Dates after the present moment cannot be picked, so a saved
                                    // birth date is never in the future.
                                    datePickerDialog.setMaxDate(System.currentTimeMillis());
                                    datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialogInterface) {
                                            holder.tvSet.setActivated(false);
                                            finalConvertView.setActivated(false);
                                        }
                                    });

                                    // Preselects the stored birth date only when it gives an age
                                    // of at least 1; with no birth date stored, or one under a
                                    // year ago, DEFAULT_DATE is preselected instead.
                                    Calendar myCalendar;
                                    if (UserManager.sharedInstance().getCurrentUser().healthData().getBirthdate() != 0) {
                                        if (displayAgeByDateOfBirth(UserManager.sharedInstance().getCurrentUser().healthData().getBirthdate()).equals("0")) {
                                            myCalendar = getDateForDatePicker(DEFAULT_DATE);
                                        } else {
                                            myCalendar = getDateForDatePicker(UserManager.sharedInstance().getCurrentUser().healthData().getBirthdate());
                                        }
                                    } else {
                                        myCalendar = getDateForDatePicker(DEFAULT_DATE);
                                    }

                                    datePickerDialog.updateDate(myCalendar.get(Calendar.YEAR),
                                            myCalendar.get(Calendar.MONTH),
                                            myCalendar.get(Calendar.DAY_OF_MONTH));

                                    // Custom title in the app's regular typeface, centred, 18sp,
                                    // with 6dp of padding above and below.
                                    TextView dpTitle = new TextView(getContext());
                                    dpTitle.setTypeface(AppearanceManager.sharedInstance().getTypefaceForFontType(AppearanceManager.FontsType.FontTypeRegular));
                                    dpTitle.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                                    dpTitle.setPadding(0, FitnessUtils.dpToPix(6), 0, FitnessUtils.dpToPix(6));
                                    dpTitle.setTextSize(18);
                                    dpTitle.setText("Select Birth Date");
                                    datePickerDialog.setCustomTitle(dpTitle);

                                    datePickerDialog.show();
                                    break;
                                case ROW_SET_WEIGHT:
                                    // Opens with the stored kilograms, or 0 when none is stored,
                                    // in the unit last chosen or loaded in setup.
                                    double currentWeight = getExistingValues(ROW_SET_WEIGHT);
                                    PickerDialog wDialog = new PickerDialog((Activity) getContext(), ROW_SET_WEIGHT, shouldUseMetricForWeight, currentWeight);
                                    wDialog.setOnSetValueListener(new PickerDialog.OnPickerSetValueListener() {
                                        @Override
                                        public void notifyCallback(int left, int right, boolean metricValue, double forParse) {
                                            // forParse is saved as the weight and metricValue as
                                            // the unit preference, so setRowText shows the new
                                            // value in the chosen unit.
                                            UserManager.sharedInstance().getCurrentUser().healthData().setWeight(forParse);
                                            UserManager.sharedInstance().getCurrentUser().healthData().setShouldUseMetricForWeight(metricValue);
                                            saveData();
                                            holder.tvSet.setText(setRowText(isLoggedIn, position));
                                            // Remembered so the next weight picker opens in the
                                            // same unit.
                                            shouldUseMetricForWeight = metricValue;

                                            // Only a view that is not a full profile reports the
                                            // new weight to the listener.
                                            if (!fullProfile) {
                                                weightListener.onSet(forParse);
                                            }
                                        }
                                    });
                                    wDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialogInterface) {
                                            holder.tvSet.setActivated(false);
                                            finalConvertView.setActivated(false);
                                        }
                                    });
                                    wDialog.show();
                                    break;
                                case ROW_SET_HEIGHT:
                                    // Same flow as weight, with centimetres stored and no listener
                                    // to notify.
                                    double currentHeight = getExistingValues(ROW_SET_HEIGHT);
                                    PickerDialog hDialog = new PickerDialog((Activity) getContext(), ROW_SET_HEIGHT, shouldUseMetricForHeight, currentHeight);
                                    hDialog.setOnSetValueListener(new PickerDialog.OnPickerSetValueListener() {
                                        @Override
                                        public void notifyCallback(int left, int right, boolean metricValue, double forParse) {
                                            UserManager.sharedInstance().getCurrentUser().healthData().setHeight(forParse);
                                            UserManager.sharedInstance().getCurrentUser().healthData().setShouldUseMetricForHeight(metricValue);
                                            saveData();
                                            holder.tvSet.setText(setRowText(isLoggedIn, position));
                                            // Remembered so the next height picker opens in the
                                            // same unit.
                                            shouldUseMetricForHeight = metricValue;
                                        }
                                    });
                                    hDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialogInterface) {
                                            holder.tvSet.setActivated(false);
                                            finalConvertView.setActivated(false);
                                        }
                                    });
                                    hDialog.show();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                };
                holder.tvSet.setOnClickListener(clickListener);
            }
            return convertView;
        }

        /**
         * Kept in each row view's tag so the title and value views are looked up only once.
         */
        public class ViewHolder {
            TextView tvTitle, tvSet;
        }
    }

    /**
     * Receives the weight exactly as saved, after saveData has run.
     */
    public interface OnWeightSetListener {
        void onSet(double weight);
    }
}
