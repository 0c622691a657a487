/*
 * Inflates the camera layout and records it in Common as the current screen, closing any open
 * popup. It then fills a ViewPager with the three tab pages and links the tab titles to the
 * TabLayout.
 */
package gps.toanthangtracking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * Camera screen of the vehicle in Common.VehID: three tabs for live video, recorded files and
 * pictures.
 */
public class CameraND10 extends Fragment {
    TabLayout tabLayout;
    ViewPager viewPager;

    public CameraND10() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The container's context goes into the shared Common.thisContext, which ShowSupportInfo
        // casts to an Activity and GetUrlDirections uses to read the directions key.
        Common.thisContext = container.getContext();
        return inflater.inflate(R.layout.fragment_camerand10, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The picture tab anchors its popup on Common.viewCurrent.
        Common.framelayout_current = "camerand10";
        Common.viewCurrent = getView();
        Common.DismissPopupWindow();

        viewPager = view.findViewById(R.id.viewpager_camerand10);
        // The child fragment manager makes the pages nested fragments of this screen, so they are
        // removed along with it.
        viewPager.setAdapter(new CameraPagerAdapter(getChildFragmentManager()));
        tabLayout = view.findViewById(R.id.tabs_camerand10);
        tabLayout.setupWithViewPager(viewPager);
    }

    private class CameraPagerAdapter extends FragmentPagerAdapter {
        /**
         * The order of these titles must match the positions in getItem, and getCount is this
         * array's length, so a new tab needs an entry in both places.
         */
        private final int[] titles = {R.string.camera_tab_live, R.string.camera_tab_playback, R.string.camera_tab_image};

        CameraPagerAdapter(FragmentManager fm) {
            // With this behaviour only the visible tab is resumed; the neighbouring pages the
            // pager keeps are created but stay started.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) return new CameraND10_Live();
            if (position == 1) return new CameraND10_PlayBack();
            // Position 2, and any other position, gives the picture page.
            return new CameraND10_Image();
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(titles[position]);
        }
    }
}
