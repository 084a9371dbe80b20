package com.alsavio.fitnessfamily.ActivitiesAndFragments;

import android.support.v4.app.Fragment;
import android.view.View;

import com.alsavio.fitnessfamily.Helpers.FitnessUtils;

/**
 * Base of the screens shown in MainActivity's container.
 */
public class BaseFragment extends Fragment {

    protected View findView(View rootView, int id) {
        return FitnessUtils.findView(rootView, id);
    }
}
