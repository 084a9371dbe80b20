package com.alsavio.fitnessfamily.ActivitiesAndFragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alsavio.fitnessfamily.R;

/**
 * The history screen: this app's history and the history of all family apps, as two tabs. A
 * deletion in the first refreshes the second.
 */
public class HistoryFragment extends BaseFragment implements View.OnClickListener {

    private static final String TAG_CURRENT_APP = "history_current_app";
    private static final String TAG_TOTAL_FITNESS = "history_total_fitness";

    private HistoryFragmentCurrentApp mCurrentAppFragment;
    private HistoryFragmentTotalFitness mTotalFitnessFragment;
    private TextView mCurrentAppTab;
    private TextView mTotalFitnessTab;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_history, container, false);
        mCurrentAppTab = (TextView) findView(v, R.id.tv_history_tab_current_app);
        mTotalFitnessTab = (TextView) findView(v, R.id.tv_history_tab_total_fitness);
        mCurrentAppTab.setOnClickListener(this);
        mTotalFitnessTab.setOnClickListener(this);

        FragmentManager fm = getChildFragmentManager();
        mCurrentAppFragment = (HistoryFragmentCurrentApp) fm.findFragmentByTag(TAG_CURRENT_APP);
        mTotalFitnessFragment = (HistoryFragmentTotalFitness) fm.findFragmentByTag(TAG_TOTAL_FITNESS);
        if (mCurrentAppFragment == null) {
            mCurrentAppFragment = HistoryFragmentCurrentApp.newInstance();
            mTotalFitnessFragment = HistoryFragmentTotalFitness.newInstance();
            fm.beginTransaction()
                    .add(R.id.history_tab_container, mCurrentAppFragment, TAG_CURRENT_APP)
                    .add(R.id.history_tab_container, mTotalFitnessFragment, TAG_TOTAL_FITNESS)
                    .hide(mTotalFitnessFragment)
                    .commit();
        }
        mCurrentAppFragment.setOnUpdateHistoryDataListener(new HistoryFragmentCurrentApp.OnUpdateHistoryDataListener() {
            @Override
            public void onUpdateData() {
                mTotalFitnessFragment.refreshData();
            }
        });
        // Back from a route map opened on either tab, that tab is shown and marked again.
        mCurrentAppTab.setSelected(!mCurrentAppFragment.isHidden());
        mTotalFitnessTab.setSelected(mCurrentAppFragment.isHidden());
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(getString(R.string.title_history));
    }

    @Override
    public void onClick(View v) {
        boolean showCurrentApp = v == mCurrentAppTab;
        mCurrentAppTab.setSelected(showCurrentApp);
        mTotalFitnessTab.setSelected(!showCurrentApp);
        getChildFragmentManager().beginTransaction()
                .show(showCurrentApp ? mCurrentAppFragment : mTotalFitnessFragment)
                .hide(showCurrentApp ? mTotalFitnessFragment : mCurrentAppFragment)
                .commit();
    }
}
