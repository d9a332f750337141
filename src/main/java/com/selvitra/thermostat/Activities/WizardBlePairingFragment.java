/*
 * Shows one step of the device setup wizard: a fixed picture with next and back buttons, both of
 * which hand navigation to the hosting NoDeviceActivity rather than changing pages here.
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

public class WizardBlePairingFragment extends Fragment {
    TextView nextButton;
    TextView backButton;

    public WizardBlePairingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(
                R.layout.fragment_wizard_ble_pairing, container, false);

        ImageView logo = v.findViewById(R.id.logo);
        logo.setImageResource(R.drawable.ic_premi);

        // Both buttons are TextViews taken from the inflated layout; these ids must exist there,
        // or the listener calls below fail.
        nextButton = v.findViewById(R.id.next);
        backButton = v.findViewById(R.id.back);

        // The cast means this fragment only works inside NoDeviceActivity; under any other host
        // the first click throws ClassCastException.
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
        super.onDetach();
    }
}
