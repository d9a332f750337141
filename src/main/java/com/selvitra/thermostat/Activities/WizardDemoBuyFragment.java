/*
 * Shows the wizard's choice between trying a demo and buying a thermostat, under the app logo.
 * Neither button navigates by itself. Each forwards the choice to a matching method on the hosting
 * NoDeviceActivity, which decides what comes next.
 */
package com.selvitra.thermostat.Activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selvitra.thermostat.R;

public class WizardDemoBuyFragment extends Fragment {
    TextView demo;
    TextView buyNow;

    public WizardDemoBuyFragment() {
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
                R.layout.fragment_wizard_demo_buy, container, false);

        ImageView logo = v.findViewById(R.id.logo);
        logo.setImageResource(R.drawable.logo_xilon_white_v);

        demo = v.findViewById(R.id.demo);
        buyNow = v.findViewById(R.id.buy_now);

        // Demo and buy now are plain TextViews used as buttons. The NoDeviceActivity cast ties
        // this fragment to that host, and it throws ClassCastException under any other.
        demo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NoDeviceActivity)getActivity()).demo();
            }
        });

        // Follows the same pattern as demo: the click only calls buyNow() on the host.
        buyNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NoDeviceActivity)getActivity()).buyNow();
            }
        });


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
}
