/*
 * Shows the Wi-Fi wizard's frequency-not-supported layout, with a Wi-Fi picture and next and back
 * buttons that both delegate to the hosting NoDeviceActivity.
 */
package com.selvitra.thermostat.Activities;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selvitra.thermostat.R;

public class WizardWifiFrequencyNotSupported extends Fragment {
    TextView nextButton;
    TextView backButton;

    public WizardWifiFrequencyNotSupported() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View v = inflater.inflate(
                R.layout.fragment_wizard_wifi_frequency_not_supported, container, false);

        ImageView logo = v.findViewById(R.id.logo);
        logo.setImageResource(R.drawable.ic_connect_wifi);

        nextButton = v.findViewById(R.id.next);
        backButton = v.findViewById(R.id.back);

        // Both clicks cast the host to NoDeviceActivity, so this fragment throws
        // ClassCastException under any other activity.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NoDeviceActivity)getActivity()).next();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NoDeviceActivity)getActivity()).back();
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
        // Logs at error level with the tag "====" on every detach. This is the same message as the
        // Wi-Fi connect step, so the two cannot be told apart in logcat.
        Log.e("====", "ondetach");
        super.onDetach();
    }
}
