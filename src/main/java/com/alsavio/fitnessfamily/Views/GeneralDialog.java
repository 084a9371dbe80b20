/*
 * Builds a reusable alert with a title, a message, a main button and a text button at the bottom.
 * Setters return the dialog so calls can be chained before show. The main button calls its
 * listener and then dismisses. The bottom text and the frame around it share one listener that
 * calls the bottom listener and then dismisses, and hideCancelButton detaches both and hides the
 * text.
 */
package com.alsavio.fitnessfamily.Views;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alsavio.fitnessfamily.Helpers.Highlighter;
import com.alsavio.fitnessfamily.R;

public class GeneralDialog extends BaseDialog {

    private TextView
            tvTitle,
            tvMessage,
            bOk;
    private DialogInterface.OnClickListener mOnClickListener;


    private TextView tvCancel;
    private DialogInterface.OnClickListener bottomButtonClickListener;

    public GeneralDialog(Activity activity) {
        super(activity, R.style.Theme_Dialog_WithAnimation);
        setContentView(R.layout.dialog_general);

        // set general params
        tvTitle = (TextView) findViewById(R.id.tv_custom_dialog_title);
        tvMessage = (TextView) findViewById(R.id.tv_custom_dialog_message);
        tvCancel = (TextView) findViewById(R.id.tv_custom_dialog_cancel);
        bOk = (TextView) findViewById(R.id.b_custom_dialog_ok);

        // The listener field is declared below, but field initialisers run before the constructor
        // body, so it is already set here.
        tvCancel.setOnClickListener(DEFAULT_CANCEL_CLICK_LISTENER);
        ((FrameLayout)tvCancel.getParent()).setOnClickListener(DEFAULT_CANCEL_CLICK_LISTENER);

        new Highlighter(tvCancel, (View) (tvCancel.getParent()));

        bOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons pass 0 as the which argument, so a shared listener cannot tell them
                // apart by it; with no listener set the button only dismisses.
                if (mOnClickListener != null)
                    mOnClickListener.onClick(GeneralDialog.this, 0);
                dismiss();
            }
        });

        tryToSetMinimumWidth();

        LollipopAndAboveRippleView.on(bOk).create();
    }
    private View.OnClickListener DEFAULT_CANCEL_CLICK_LISTENER = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (bottomButtonClickListener != null)
                bottomButtonClickListener.onClick(GeneralDialog.this, 0);

            dismiss();
        }
    };
    public GeneralDialog setTitleCustom(CharSequence title) {
        tvTitle.setText(title);
        return this;
    }

    public GeneralDialog setTitleCustom(int titleId) {
        // Resource-ID overloads resolve the string through the context and delegate to the text
        // version.
        return setTitleCustom(getContext().getString(titleId));
    }

    public GeneralDialog setMessage(String message) {
        tvMessage.setText(message);
        return this;
    }

    public GeneralDialog setMessage(int messageId) {
        return setMessage(getContext().getString(messageId));
    }

    public GeneralDialog setOnClickListener(int buttonTextId, DialogInterface.OnClickListener onClickListener) {
        return setOnClickListener(getContext().getString(buttonTextId), onClickListener);
    }

    /**
     * Replaces the main button's text and listener; passing a null listener leaves the button only
     * dismissing.
     */
    public GeneralDialog setOnClickListener(String buttonText, DialogInterface.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
        bOk.setText(buttonText);
        return this;
    }

    public GeneralDialog hideCancelButton() {
        // Both listeners are cleared because the parent frame also caught taps; only the text is
        // hidden, the frame stays in place.
        tvCancel.setOnClickListener(null);
        ((FrameLayout)tvCancel.getParent()).setOnClickListener(null);
        tvCancel.setVisibility(View.GONE);
        return this;
    }

    public GeneralDialog setBottomButtonClickListener(DialogInterface.OnClickListener listener, String name) {

        bottomButtonClickListener = listener;
        tvCancel.setText(name);
        // ORs the underline flag into the existing paint flags so any other flags are kept.
        tvCancel.setPaintFlags(tvCancel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        return this;
    }
}
