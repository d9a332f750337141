/*
 * Shows the first wizard question, whether the user already has a thermostat, above a swipeable
 * intro pager. Yes calls next() and no calls noThermostat() on the hosting NoDeviceActivity. An
 * inner adapter fills the pager by inflating intro layouts on demand and uses each inflated view
 * as its own page key.
 */
package com.selvitra.thermostat.Activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.selvitra.thermostat.R;

public class WizardNoDeviceFragment extends Fragment {
    ViewPager pager;
    TextView yesButton;
    TextView noButton;

    public WizardNoDeviceFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(
                R.layout.fragment_wizard_no_device, container, false);

        ImageView logo = v.findViewById(R.id.logo);
        logo.setImageResource(R.drawable.logo_xilon_white_v);

        yesButton = v.findViewById(R.id.yes_thermostat);
        noButton = v.findViewById(R.id.no_thermostat);

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NoDeviceActivity)getActivity()).next();
            }
        });

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NoDeviceActivity)getActivity()).noThermostat();
            }
        });

        pager = v.findViewById(R.id.pager);
        WizardNoDeviceFragment.MyPagerAdapter adapter = new WizardNoDeviceFragment.MyPagerAdapter();
        pager.setAdapter(adapter);

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private class MyPagerAdapter extends PagerAdapter {

        /**
         * With NumberOfPages at 1 the pager only asks for position 0, so only the default branch
         * runs. Raising it to 3 makes the intro_screen_2 and intro_screen_3 cases reachable, and
         * title then needs one entry per page.
         */
        int NumberOfPages =1;
        String title[] = {"1"};

        // Inflates and adds the intro page for the given position
        public Object instantiateItem(ViewGroup collection, int position) {
            View view;
            LayoutInflater inflater = LayoutInflater.from(getActivity().getApplicationContext());
            // Positions 1 and 2 pick their own screens; every other position, including 0, falls
            // back to intro_screen_1.
            switch (position) {

                case 1:
                    // Inflating with a null parent drops the root's layout parameters, so addView
                    // below attaches the page with the pager's default ones.
                    view = inflater.inflate(R.layout.intro_screen_2, null);
                    break;

                case 2:
                    view = inflater.inflate(R.layout.intro_screen_3, null);
                    break;

                default:
                    view = inflater.inflate(R.layout.intro_screen_1, null);
                    break;
            }

            collection.addView(view);
            return view;
        }

        // This defines the size of the pager
        public int getCount() {
            return NumberOfPages;
        }

        // Used to destroy the item in specified position.
        public void destroyItem(ViewGroup collection, int position, Object view) {
            // The cast requires each intro layout's root to be a LinearLayout; any other root type
            // throws ClassCastException when the page is destroyed.
            collection.removeView((LinearLayout) view);
        }

        // This define the value of the page title
        public CharSequence getPageTitle(int position) {
            // This indexes title directly, so a position at or beyond its length throws. With one
            // page, only position 0 is asked for.
            return title[position];
        }

        // This return true if our current view(UI page) is associated with object
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the view itself as the key, so plain identity tells whether
            // a view belongs to a page.
            return arg0 == arg1;
        }

    }
}
