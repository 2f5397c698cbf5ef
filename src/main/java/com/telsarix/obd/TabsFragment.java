/*
 * Hosts four OBD pages in a ViewPager with tabs and keeps BaseObdFragment.activeMode equal to the
 * selected tab's position, resetting the shared ObdConnection on each switch. The starting tab
 * comes from a "tab-index" argument that holds a button id. When its view is destroyed, it resets
 * the connection again and removes the page fragments from the activity's fragment manager,
 * keeping any LandingFragment.
 */
package com.telsarix.obd;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import com.telsarix.obd.connection.ObdConnection;

public class TabsFragment extends Fragment implements TabLayout.OnTabSelectedListener {

    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_tab, container, false);

        // Initialize the pager adapter that sets up the pages for the ViewPager
        pagerAdapter = new TabPagerAdapter(getActivity().getSupportFragmentManager());
        // Initializing the ViewPager & set up the adapter
        viewPager = (ViewPager) rootView.findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);

        // Initializing the TabLayout
        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        // Attached first, so the tab that setupWithViewPager selects also sets the active mode.
        tabLayout.addOnTabSelectedListener(this);
        tabLayout.setupWithViewPager(viewPager);
        // Setting tab icons
        tabLayout.getTabAt(0).setIcon(R.drawable.bar);
        tabLayout.getTabAt(1).setIcon(R.drawable.fuel);
        tabLayout.getTabAt(2).setIcon(R.drawable.engine_white);
        tabLayout.getTabAt(3).setIcon(R.drawable.torque);
        // Maps the launching button's id to a page: performance 0, fuel 1, engine 2, DTC 3. No
        // arguments or an unknown id keep the DTC tab.
        int activeTab = 3;
        Bundle bundle = getArguments();
        if (bundle != null)
            switch (bundle.getInt("tab-index", 0)) {
                case R.id.fuel_btn:
                    activeTab = 1;
                    break;
                case R.id.prfrmnc_btn:
                    activeTab = 0;
                    break;
                case R.id.engine_btn:
                    activeTab = 2;
                    break;
                case R.id.dtc_btn:
                    activeTab = 3;
                    break;
            }
        // When this tab is not already selected, select() fires onTabSelected, which sets
        // activeMode and resets the connection.
        tabLayout.getTabAt(activeTab).select();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Resets the connection, then in one transaction removes every BaseObdFragment except
        // LandingFragment from the activity's manager.
        ObdConnection.getInstance().reset();
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        List<Fragment> fragmentList = fragmentManager.getFragments();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        for (Fragment fragment : fragmentList) {
            if (fragment instanceof BaseObdFragment && !(fragment instanceof LandingFragment))
                fragmentTransaction.remove(fragment);
        }
        fragmentTransaction.commit();
        super.onDestroyView();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The tab position doubles as the mode number in BaseObdFragment.activeMode, so tab order
        // and mode numbering must match.
        BaseObdFragment.activeMode = tab.getPosition();
        ObdConnection.getInstance().reset();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }


    public class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Positions 0 to 3 create new Performance, Fuel, Engine and DTC pages, in the order used
         * by the icons and getPageTitle.
         */
        @Override
        public Fragment getItem(int position) {
            BaseObdFragment observer = null;
            switch (position) {
                case 0:
                    observer = new PerformanceFragment();
                    break;
                case 1:
                    observer = new FuelFragment();
                    break;
                case 2:
                    observer = new EngineFragment();
                    break;
                case 3:
                    observer = new DtcFragment();
                    break;
            }
            return observer;
        }

        @Override
        public int getCount() {
            // Show 4 total pages.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Gen";
                case 1:
                    return "Fuel";
                case 2:
                    return "Engine";
                case 3:
                    return "DTC";
                case 4:
                    return "Gear";
            }
            return null;
        }

    }
}
