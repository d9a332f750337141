/*
 * Lets the user pick which thermostat version to set up, Wi-Fi or BLE, and hands the choice to the
 * hosting NoDeviceActivity as wifiWizard() or bleWizard().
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

import com.selvitra.thermostat.R;

public class WizardSelectVersionFragment extends Fragment {
    TextView wifiButton;
    TextView bleButton;
    LinearLayout wifiLayoutButton;
    LinearLayout bleLayoutButton;

    public WizardSelectVersionFragment() {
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
                R.layout.fragment_wizard_select_version, container, false);

        ImageView logo = v.findViewById(R.id.logo);
        logo.setImageResource(R.drawable.ic_thermo_icon);

        // The two text views are looked up but get no listeners; taps are taken by the surrounding
        // layouts below.
        bleButton = v.findViewById(R.id.ble);
        wifiButton = v.findViewById(R.id.wifi);

        wifiLayoutButton = v.findViewById(R.id.wifi_layout_button);
        bleLayoutButton = v.findViewById(R.id.ble_layout_button);


        // Listening on the LinearLayout containers makes the whole option area react to a tap, not
        // only its label. The cast ties this fragment to NoDeviceActivity as its host.
        bleLayoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NoDeviceActivity)getActivity()).bleWizard();
            }
        });

        // Wi-Fi follows the same pattern as BLE and calls wifiWizard() on the host.
        wifiLayoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NoDeviceActivity)getActivity()).wifiWizard();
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
