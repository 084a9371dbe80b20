/*
 * Shows a modal dialog with two NumberPickers and a metric/English radio pair, used to edit a
 * weight (position 2) or a height (position 3) and report the choice to a listener. The
 * constructor sets each picker's range from the position and unit, seeds it from the existing
 * value, and wires the radio buttons so a unit switch converts the numbers currently shown.
 * Conversions round to the nearest half unit, which the right picker shows as a whole-or-half
 * choice, except English height, where it shows inches. setOnSetValueListener must be called
 * before OK is pressed, because OK calls the listener directly and then dismisses.
 */
package com.alsavio.fitnessfamily.Views;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alsavio.fitnessfamily.Helpers.FitnessUtils;
import com.alsavio.fitnessfamily.Managers.AppearanceManager;
import com.alsavio.fitnessfamily.R;

/**
 * The left picker holds the whole number (kg, lbs, cm, or a foot index), and the right picker
 * holds the half flag (index 0 or 1) or, for English height, an inch index from 0 to 11.
 */
public class PickerDialog extends Dialog {

    /**
     * Receives the result on OK; it is not null-checked there, so it must be set first.
     */
    private OnPickerSetValueListener mListener;
    /**
     * Only 2 and 3 configure the pickers; any other value leaves them untouched, and OK just
     * dismisses.
     */
    private int mPosition;
    /**
     * Updated by the radio listeners and passed to setNumberPickerValue; the OK handler reads
     * radioEnglish.isChecked() instead.
     */
    private boolean isMetric;
    /**
     * Used as-is by the metric setups but sent through FitnessUtils kg-to-lbs or cm-to-foot
     * conversions by the English setups, so it is read as a metric value; 0 means keep the picker
     * defaults.
     */
    private double mExistingValue;
    /**
     * andHalf labels the two-entry right picker, and heightFoot and heightInch label the foot and
     * inch indices for English height.
     */
    private String[] andHalf, heightFoot, heightInch;

    TextView btnOk,btnCancel;
    NumberPicker npLeft, npRight;
    RadioGroup radioGroup;
    RadioButton radioMetric, radioEnglish;

    public PickerDialog(Activity activity, int position, boolean metric, double existingValue) {
        super(activity, R.style.Theme_Dialog_WithAnimation);
        andHalf = getContext().getResources().getStringArray(R.array.picker_and_half);
        heightFoot = getContext().getResources().getStringArray(R.array.picker_height_foot);
        heightInch = getContext().getResources().getStringArray(R.array.picker_height_inch);

        mPosition = position;
        isMetric = metric;
        mExistingValue = existingValue;

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        View v = LayoutInflater.from(activity).inflate(R.layout.profile_picker, null);
        npLeft = FitnessUtils.findView(v, R.id.picker_dialog_np_left);
        npRight = FitnessUtils.findView(v, R.id.picker_dialog_np_right);
        btnOk = FitnessUtils.findView(v, R.id.picker_dialog_btn_ok);
        btnCancel = FitnessUtils.findView(v, R.id.picker_dialog_btn_cancel);
        radioGroup = FitnessUtils.findView(v, R.id.picker_dialog_radio_group);
        radioMetric = FitnessUtils.findView(v, R.id.picker_dialog_radio_button_metric);
        radioEnglish = FitnessUtils.findView(v, R.id.picker_dialog_radio_button_english);

        //SET Appearance(fonts)
        radioMetric.setTypeface(AppearanceManager.sharedInstance().getTypefaceForFontType(AppearanceManager.FontsType.FontTypeRegular));
        radioEnglish.setTypeface(AppearanceManager.sharedInstance().getTypefaceForFontType(AppearanceManager.FontsType.FontTypeRegular));

        //SETUP radio button
        radioEnglish.setChecked(false);
        radioMetric.setChecked(false);
        // The initial check is set before any listener is attached, so it triggers no unit
        // conversion.
        if (isMetric) {
            radioMetric.setChecked(true);
        } else {
            radioEnglish.setChecked(true);
        }

        // Picks the quantity; each branch sets up the pickers and then attaches listeners that
        // convert the shown values when the unit flips.
        switch (mPosition){
            case 2:
                if (isMetric){
                    // Displayed labels are cleared before the range changes, so an old label array
                    // is not indexed against the new, wider range.
                    npLeft.setDisplayedValues(null);
                    npRight.setDisplayedValues(null);
                    setMetricWeight(mExistingValue, true);
                } else{
                    npLeft.setDisplayedValues(null);
                    npRight.setDisplayedValues(null);
                    setEnglishWeight(mExistingValue, true);
                }

                // On switching to metric, the shown lbs and half flag go to calculateLbsToKg; for
                // example, 150 with half gives 150.5 × 0.453592 × 2 = 136.53, which rounds to 137,
                // giving 68.5, shown as 68 and half. The unchecked button's listener also fires,
                // but with isChecked false it does nothing.
                radioMetric.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked){
                            isMetric = true;
                            setNumberPickerValue(npLeft, npRight,
                                    npLeft.getValue(),
                                    getValueByIndexForPoints(npRight.getValue()),
                                    mPosition,
                                    isMetric);
                        }
                    }
                });
                radioEnglish.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked){
                            isMetric = false;
                            setNumberPickerValue(npLeft, npRight,
                                    npLeft.getValue(),
                                    getValueByIndexForPoints(npRight.getValue()),
                                    mPosition,
                                    isMetric);
                        }
                    }
                });
                break;
            case 3:
                if (isMetric){
                    npLeft.setDisplayedValues(null);
                    npRight.setDisplayedValues(null);
                    setMetricHeight(mExistingValue, true);
                } else{
                    npLeft.setDisplayedValues(null);
                    npRight.setDisplayedValues(null);
                    setEnglishHeight(mExistingValue, true);
                }

                // Here the pickers still hold foot and inch indices, so they are mapped to real
                // feet and inches first; index 2 and index 4 mean 5 ft 4 in, giving 152.4 + 10.16
                // = 162.56 cm, which rounds to the half at 162.5.
                radioMetric.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked){
                            isMetric = true;
                            setNumberPickerValue(npLeft, npRight,
                                    getValueByIndexForFoot(npLeft.getValue()),
                                    getValueByIndexForInches(npRight.getValue()),
                                    mPosition,
                                    isMetric);
                        }
                    }
                });
                // Here the pickers hold cm and a half flag; 162 with half becomes 162.5 cm, which
                // is 64 inches, shown as foot index 2 and inch index 4.
                radioEnglish.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked){
                            isMetric = false;
                            setNumberPickerValue(npLeft, npRight,
                                    npLeft.getValue(),
                                    getValueByIndexForPoints(npRight.getValue()),
                                    mPosition,
                                    isMetric);
                        }
                    }
                });
                break;
            default:
                break;
        }

        setContentView(v);
        // Sizes the dialog to its content and dims the screen behind it at 0.7.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);
        params.dimAmount = 0.7f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Tapping outside does not close the dialog; the two buttons do.
        setCanceledOnTouchOutside(false);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Reads the pickers in the unit now shown and sends the whole value, the point (0/5 or
        // inches), the metric flag and a combined forParse value.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (mPosition){
                    case 2:
                        if (radioEnglish.isChecked()) {
                            int weight = npLeft.getValue();
                            int weightPoint = getValueByIndexForPoints(npRight.getValue());
                            // The lbs and the optional half are added before
                            // FitnessUtils.calculateLbsToKg, so 150 and half passes 150.5.
                            double forParse = FitnessUtils.calculateLbsToKg(weight+getValueByIndexForPointsForParse(weightPoint), false);

                            mListener.notifyCallback(weight, weightPoint, false, forParse);
                        }else {
                            int weight = npLeft.getValue();
                            int weightPoint = getValueByIndexForPoints(npRight.getValue());
                            // In metric, forParse is just the pickers combined: 70 and half gives
                            // 70.5.
                            double forParse = weight + getValueByIndexForPointsForParse(weightPoint);

                            mListener.notifyCallback(weight, weightPoint, true, forParse);
                        }
                        break;
                    case 3:
                        if (radioEnglish.isChecked()){
                            // The indices are turned back into real feet and inches before
                            // FitnessUtils.calculateFootToCm.
                            int height = getValueByIndexForFoot(npLeft.getValue());
                            int heightPoint = getValueByIndexForInches(npRight.getValue());
                            double forParse = FitnessUtils.calculateFootToCm(height, heightPoint, false);

                            mListener.notifyCallback(height, heightPoint, false, forParse);
                        } else {
                            int height = npLeft.getValue();
                            int heightPoint = getValueByIndexForPoints(npRight.getValue());
                            double forParse = height + getValueByIndexForPointsForParse(heightPoint);

                            mListener.notifyCallback(height, heightPoint, true, forParse);
                        }
                        break;
                    default:
                        break;
                }
                // Dismisses after every OK, whatever the position.
                dismiss();
            }
        });
    }

    public void setOnSetValueListener(OnPickerSetValueListener l){
        mListener = l;
    }

    /**
     * Resets the pickers' ranges for the target unit, then converts the old-unit values and sets
     * them. leftValue and rightValue are in the unit being left: kg or lbs with a 0/5 point, cm
     * with a 0/5 point, or feet and inches.
     */
    public void setNumberPickerValue(NumberPicker leftPicker, NumberPicker rightPicker, double leftValue, double rightValue, int position, boolean metric){
        int newLeftValue = 0;
        int newRightValue = 0;

        switch (position){
            case 2:
                if (metric){
                    // The range is reset before setValue, so the converted value lands in the new
                    // unit's range rather than the old one.
                    setMetricWeight(0, false);
                    // The integer cast keeps the whole part, and getFractional pulls the .5 back
                    // out as point 5, which maps to index 1.
                    newLeftValue = (int) calculateLbsToKg(leftValue, rightValue);
                    newRightValue = getIndexByValueForPoints(getFractional(calculateLbsToKg(leftValue, rightValue)));
                }else{
                    setEnglishWeight(0, false);
                    newLeftValue = (int) calculateKgToLbs(leftValue, rightValue);
                    newRightValue = getIndexByValueForPoints(getFractional(calculateKgToLbs(leftValue, rightValue)));
                }

                break;
            case 3:
                if (metric){
                    // Labels are cleared here because English height gives the left picker foot
                    // labels, which must not stay on the cm range.
                    npLeft.setDisplayedValues(null);
                    npRight.setDisplayedValues(null);

                    setMetricHeight(0, false);
                    newLeftValue = (int) calculateFootToCm(leftValue, rightValue);
                    newRightValue = getIndexByValueForPoints(getFractional(calculateFootToCm(leftValue, rightValue)));
                }else{
                    npLeft.setDisplayedValues(null);
                    npRight.setDisplayedValues(null);

                    setEnglishHeight(0, false);
                    // values[1] is inches 0–11, used directly as the inch index, while feet need
                    // mapping to an index.
                    int[] values = calculateCmToFoot(leftValue, rightValue);
                    newLeftValue = getIndexByValueForFoot(values[0]);
                    newRightValue = values[1];
                }
                break;
        }
        // Both pickers are set last, after the branch has reconfigured their ranges.
        leftPicker.setValue(newLeftValue);
        rightPicker.setValue(newRightValue);
    }

    /**
     * Returns lbs rounded to the nearest half: 70 kg with point 5 gives 70.5 × 2.20462 × 2 =
     * 310.85, which rounds to 311, giving 155.5. Any point other than 5 is treated as a whole
     * number.
     */
    public double calculateKgToLbs(double kg, double point){
        double lbs;

        if (point == 5){
            lbs = (double)Math.round((kg + 0.5) * 2.20462*2)/2;
        }else {
            lbs = (double)Math.round(kg * 2.20462*2)/2;
        }
        return lbs;
    }
    /**
     * Same half-rounding toward kg; 150 lbs with point 0 gives 136.08, which rounds to 136, giving
     * 68.0.
     */
    public double calculateLbsToKg(double lbs, double point){
        double kg;

        if (point == 5){
            kg = (double)Math.round((lbs + 0.5) * 0.453592*2)/2;
        }else {
            kg = (double)Math.round(lbs * 0.453592*2)/2;
        }

        return kg;
    }
    /**
     * Rounds to whole inches and splits by 12: 110 cm is 43.3, so 43 inches, which is 3 ft 7 in,
     * and 243 cm is 95.7, so 96 inches, which is 8 ft 0 in.
     */
    public int[] calculateCmToFoot(double cm, double point){
        int[] feetAndInches = new int[2];

        if (point == 5){
            cm += 0.5;
        }

        int totalInches = (int) Math.round(cm / 2.54);
        int feet = totalInches / 12;
        int inches = totalInches % 12;

        // Feet are capped at 8, the highest foot that getIndexByValueForFoot maps.
        if (feet > 8){
            feet = 8;
        }
        if (inches > 11){
            inches = 11;
        }

        feetAndInches[0] = feet;
        feetAndInches[1] = inches;
        return  feetAndInches;
    }
    /**
     * The result is rounded to the half cm and clamped to 110–243, the metric height picker's
     * range; 5 ft 4 in gives 162.5.
     */
    public double calculateFootToCm(double feet, double inches){
        double cm;

        cm = (double)Math.round((feet * 30.48 + inches * 2.54)*2)/2;
        if (cm > 243){
            cm = 243;
        }else if (cm < 110){
            cm = 110;
        }

        return cm;
    }

    /**
     * Returns 5 only when the tenths digit is exactly 5, and 0 otherwise, so 68.5 gives 5 and 68.3
     * gives 0. This fits the half-rounded values produced here, where the fraction is exactly .0
     * or .5.
     */
    public int getFractional(double value){
        double fractionalPart = (value % 1)*10;
        int point = 0;

        if (fractionalPart != 0 && fractionalPart == 5){
            point = 5;
        }else {
            point = 0;
        }

        return point;
    }
    /**
     * Sets a kg range of 20–181, a default of 90 and a half-flag right picker, then loads value
     * only on init with a nonzero value.
     */
    public void setMetricWeight(double value, boolean init){
        npLeft.setMinValue(20);
        npLeft.setMaxValue(181);
        npLeft.setValue(90);

        npRight.setMinValue(0);
        npRight.setMaxValue(1);
        npRight.setDisplayedValues(andHalf);

        if (init == true && value != 0) {
            npLeft.setValue((int) value);
            npRight.setValue(getIndexByValueForPoints(getFractional(value)));
        }
    }
    /**
     * Sets an lbs range of 44–400 with a default of 200; 400 lbs converts to 181.5 kg, which fits
     * the metric maximum of 181.
     */
    public void setEnglishWeight(double value, boolean init){
        npLeft.setMinValue(44);
        npLeft.setMaxValue(400);
        npLeft.setValue(200);

        npRight.setMinValue(0);
        npRight.setMaxValue(1);
        npRight.setDisplayedValues(andHalf);

        if (init == true && value != 0) {
            // The stored value is converted with FitnessUtils.calculateKgToLbs before being split
            // into the whole part and the half flag.
            npLeft.setValue((int)FitnessUtils.calculateKgToLbs(value, true));
            npRight.setValue(getIndexByValueForPoints(getFractional(FitnessUtils.calculateKgToLbs(value, true))));
        }
    }
    /**
     * Sets a cm range of 110–243 with a default of 160, the same bounds calculateFootToCm clamps
     * to.
     */
    public void setMetricHeight(double value, boolean init){
        npLeft.setMinValue(110);
        npLeft.setMaxValue(243);
        npLeft.setValue(160);

        npRight.setMinValue(0);
        npRight.setMaxValue(1);
        npRight.setDisplayedValues(andHalf);

        if (init == true && value != 0) {
            npLeft.setValue((int) value);
            npRight.setValue(getIndexByValueForPoints(getFractional(value)));
        }
    }
    /**
     * Both pickers become index pickers with foot and inch labels, so their values are indices and
     * not measurements.
     */
    public void setEnglishHeight(double value, boolean init){
        npLeft.setMinValue(0);
        npLeft.setMaxValue(heightFoot.length-1);
        npLeft.setDisplayedValues(heightFoot);
        // The defaults are index 2 and index 4, which getValueByIndexForFoot and
        // getValueByIndexForInches read as 5 ft 4 in.
        npLeft.setValue(2);

        npRight.setMinValue(0);
        npRight.setMaxValue(heightInch.length-1);
        npRight.setDisplayedValues(heightInch);
        npRight.setValue(4);

        if (init == true && value != 0) {
            // FitnessUtils.calculateCmToFoot gives feet and inches; feet go through the index map,
            // and inches are used as the index directly.
            int[] feetAndInches = FitnessUtils.calculateCmToFoot(value);
            npLeft.setValue(getIndexByValueForFoot(feetAndInches[0]));
            npRight.setValue(feetAndInches[1]);
        }
    }

    /**
     * Takes the points value, 0 or 5, and returns the fraction to add. Any other input gives 0.
     */
    public double getValueByIndexForPointsForParse(int point){
        double number = 0;

        switch (point){
            case 0:
                number = 0;
                break;
            case 5:
                number = 0.5;
                break;
        }
        return number;
    }
    /**
     * Maps the point value to the right picker's index (5 gives 1); anything other than 5 gives 0.
     */
    public int getIndexByValueForPoints(int value){
        int number = 0;

        switch (value){
            case 0:
                number = 0;
                break;
            case 5:
                number = 1;
                break;
        }
        return number;
    }
    /**
     * Inverse of getIndexByValueForPoints: index 1 gives 5, and anything else gives 0.
     */
    public int getValueByIndexForPoints(int index){
        int number = 0;

        switch (index){
            case 0:
                number = 0;
                break;
            case 1:
                number = 5;
                break;
        }
        return number;
    }

    /**
     * Maps feet 3–8 to indices 0–5; feet outside that give index 0.
     */
    public int getIndexByValueForFoot(int feet){
        int number = 0;

        switch (feet){
            case 3:
                number = 0;
                break;
            case 4:
                number = 1;
                break;
            case 5:
                number = 2;
                break;
            case 6:
                number = 3;
                break;
            case 7:
                number = 4;
                break;
            case 8:
                number = 5;
                break;
        }
        return number;
    }
    /**
     * Maps indices 0–5 to feet 3–8; other indices give 0.
     */
    public int getValueByIndexForFoot(int index){
        int number = 0;

        switch (index){
            case 0:
                number = 3;
                break;
            case 1:
                number = 4;
                break;
            case 2:
                number = 5;
                break;
            case 3:
                number = 6;
                break;
            case 4:
                number = 7;
                break;
            case 5:
                number = 8;
                break;
        }
        return number;
    }
    /**
     * Returns the index unchanged for 0–11 and 0 for anything else.
     */
    public int getValueByIndexForInches(int index){
        int number = 0;

        switch (index){
            case 0:
                number = 0;
                break;
            case 1:
                number = 1;
                break;
            case 2:
                number = 2;
                break;
            case 3:
                number = 3;
                break;
            case 4:
                number = 4;
                break;
            case 5:
                number = 5;
                break;
            case 6:
                number = 6;
                break;
            case 7:
                number = 7;
                break;
            case 8:
                number = 8;
                break;
            case 9:
                number = 9;
                break;
            case 10:
                number = 10;
                break;
            case 11:
                number = 11;
                break;
        }
        return number;
    }

    /**
     * Receives value as the left reading (kg, lbs, cm or feet), point as 0/5 or inches, the unit
     * flag, and forParse as the combined figure built in the OK handler.
     */
    public interface OnPickerSetValueListener {
        public void notifyCallback(int value, int point, boolean metric, double forParse);
    }
}
