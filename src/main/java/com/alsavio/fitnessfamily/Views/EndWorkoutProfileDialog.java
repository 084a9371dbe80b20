/*
 * Wraps a ProfileSelectionView in a small untitled dialog with a transparent background, a dimmed
 * backdrop and a close button. Weights chosen in the view are forwarded to the
 * OnWeightChangedListener registered on the dialog.
 */
package com.alsavio.fitnessfamily.Views;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.alsavio.fitnessfamily.Helpers.FitnessUtils;
import com.alsavio.fitnessfamily.R;

public class EndWorkoutProfileDialog extends Dialog{

	ProfileSelectionView profileSelectionView;
	
	public EndWorkoutProfileDialog(Activity activity) {
		super(activity);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		
		View view = LayoutInflater.from(activity).inflate(R.layout.dialog_end_workout_profile, null);
		
		profileSelectionView = FitnessUtils.findView(view, R.id.dialog_end_wrokout_profile_view);
		// setup runs on the inflated view before it becomes the dialog's content.
		profileSelectionView.setup();

		ImageView close = FitnessUtils.findView(view, R.id.profile_pop_up_dialog_close);

		setContentView(view);

		
		WindowManager.LayoutParams params = this.getWindow().getAttributes();
	    params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
	    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
	    this.getWindow().setAttributes(params);
	    
	    // Darkens the screen behind the dialog by 70%, applied through FLAG_DIM_BEHIND.
	    params.dimAmount = 0.7f;
	    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	    
	   // Touching outside the dialog closes it, just as the close icon does.
	   setCanceledOnTouchOutside(true);


		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// mListener is called without a null check, so setOnWeightChangedListener must be called
		// before the user can set a weight.
		profileSelectionView.setOnWeightSetListener(new ProfileSelectionView.OnWeightSetListener() {
			@Override
			public void onSet(double weight) {
				mListener.valueChanged(weight);
			}
		});

        
	}
	
	private OnWeightChangedListener mListener;
	
	
	public interface OnWeightChangedListener {
		public void valueChanged(double newValue);
	}
	
	public void setOnWeightChangedListener(OnWeightChangedListener listener){
		mListener = listener;
	}
	
}
