package com.alsavio.fitnessfamily.Views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.alsavio.fitnessfamily.Managers.AppearanceManager;

public class NumberSwitcher extends LinearLayout implements ViewSwitcher.ViewFactory {

    public NumberSwitcher(Context context) {
        super(context);
    }

    public NumberSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberSwitcher(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void switchNumber(String currentString, boolean animated) {
		
		int childCount = getChildCount();

        // if the string is currently longer then childCount, add new switchers
        if (currentString.length() > getChildCount()) {
            for (int i=childCount; i < currentString.length(); i++) {
                addSwitcher();
            }
        // if the string is currently shorter then childCount, remove switchers
        } else if (currentString.length() < getChildCount()) {
            for (int i=childCount-1; i >= currentString.length(); i--) {
                removeSwitcher(i);
            }
        }

        for (int i = 0; i < getChildCount(); i++) {
            TextSwitcher switcher = (TextSwitcher)getChildAt(i);
            // currentString.charAt(i) returns the character of currentString at position i, the Integer.parseInt turns
            // the char into an int
            int numToShow = 0;
            if(currentString.length() > i) {
                numToShow = Integer.parseInt( Character.toString(currentString.charAt(i)) );
            }
            // retrieve the currently shown digit at position 'i'; if the TextView is still empty
            // the shown number is taken as 0
            TextView currentlyShownTextView = (TextView)switcher.getCurrentView();
            int numToHide = 0;
            if(currentlyShownTextView.getText().toString().length() > 0) {
                numToHide = Integer.parseInt(currentlyShownTextView.getText().toString());
            }

            // we then decide if and how to animate the number switch, only a
            // directional up or down roll is provided
            if(numToHide > numToShow) {
                // new number is LOWER than old number
                animateLetter(switcher, String.valueOf(numToShow), true, animated);
            } else if(numToHide < numToShow) {
                // new number is HIGHER than old number
                animateLetter(switcher, String.valueOf(numToShow), false, animated);
            } else {
                // if the number is not HIGHER and not LOWER it has to be the same
                // just set the text
                animateLetter(switcher, String.valueOf(numToShow), false, false);
            }
        }
    }

    private void animateLetter(TextSwitcher switcher, String letter, boolean fromBottom, boolean animated) {

        TranslateAnimation trans;
		int duration = animated ? 1000 : 0;

        // old letter
        trans = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, fromBottom ? 0.5f : -0.5f);
        trans.setDuration(duration);
		Animation alpha = new AlphaAnimation(1.0f, 0.0f);
		alpha.setDuration(duration);
		AnimationSet outAnimationSet = new AnimationSet(true);
		outAnimationSet.addAnimation(trans);
		outAnimationSet.addAnimation(alpha);

        // new letter
        trans = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, fromBottom ? -0.5f : 0.5f, Animation.RELATIVE_TO_SELF, 0.0f);
        trans.setDuration(duration);
		alpha = new AlphaAnimation(0.0f, 1.0f);
		alpha.setDuration(duration);
		AnimationSet inAnimationSet = new AnimationSet(true);
		inAnimationSet.addAnimation(trans);
		inAnimationSet.addAnimation(alpha);

		inAnimationSet.setStartOffset(animated ? 800 : 0);
		outAnimationSet.setStartOffset(animated ? 800 : 0);
		
		switcher.setInAnimation(inAnimationSet);
		switcher.setOutAnimation(outAnimationSet);
		switcher.setText(letter);
    }

    @Override
    public View makeView() {
        TextView textView = new TextView(getContext());
        textView.setTextColor(Color.BLACK);
        textView.setTypeface(AppearanceManager.sharedInstance().getTypefaceForFontType(AppearanceManager.FontsType.FontTypeSemiBold));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        return textView;
    }

    private void addSwitcher() {

        TextSwitcher switcher = new TextSwitcher(getContext());
        addView(switcher);
        switcher.setFactory(this);
    }

    private void removeSwitcher(int position) {

        removeViewAt(position);
    }
}
