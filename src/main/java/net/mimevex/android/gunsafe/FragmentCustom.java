/*
 * Base class for the pages in CustomActivity's view pager. It captures the context in onCreate for
 * subclasses. For each view it attaches a TabLayoutMediator that labels the host's tabs with the
 * pager adapter's fragment titles, then detaches it with the view. Subclasses supply their own
 * view and implement swapDataSet to take new data, and showEditNameDialog sends edits to the host
 * activity.
 */
package net.mimevex.android.gunsafe;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.List;
import java.util.Locale;

abstract class FragmentCustom extends Fragment {

    private static final String TAG = "GunSafe:: FragmentCustom";

    interface DetachListener {
        void fragmentDetach(FragmentCustom ft);
    }

    /**
     * Set in onCreate, so it is null before that call; subclasses read it in their own onCreate
     * after calling super.
     */
    protected Context mContext;
    private TabLayoutMediator mMediator;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, String.format(Locale.US, "onCreateView: %s", toString()));
        // With the default constructor the base Fragment builds no view here; subclasses inflate
        // their own layout.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, String.format(Locale.US, "onViewCreated: %s", toString()));

        // The host activity must contain view_pager and tabs. Each page's onViewCreated attaches a
        // fresh mediator, which relabels the tabs; onDestroyView detaches it.
        final ViewPager2 vwPager = getActivity().findViewById(R.id.view_pager);
        final TabLayout tabLayout = getActivity().findViewById(R.id.tabs);
        mMediator = new TabLayoutMediator(tabLayout, vwPager, (tab, position) -> {
            // Assumes the pager's adapter is CustomFragmentPagerAdapter; any other adapter fails
            // this cast.
            CustomActivity.CustomFragmentPagerAdapter vwAdapter = (CustomActivity.CustomFragmentPagerAdapter) vwPager.getAdapter();
            tab.setText(vwAdapter.getFragmentTitle(position));
        });
        mMediator.attach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the attach in onViewCreated, so subclasses must let both super calls run.
        mMediator.detach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Takes a replacement list of names and the list of names in use for this page.
     */
    abstract void swapDataSet(List<String> lstData, List<String> lstChkData);
    
    /**
     * Default does nothing; pages that need the adapter override it.
     */
    void setAdapterListener(CustomActivity.CustomFragmentPagerAdapter listener) {
        ;
    }
    
    /**
     * Casts the host to CustomActivity, so this works only inside that activity.
     */
    void showEditNameDialog(String title, String name, Boolean isHandgun, Boolean isRifle) {
        ((CustomActivity) getActivity()).showAddCustomDialog(title, name, isHandgun, isRifle);
    }
}
