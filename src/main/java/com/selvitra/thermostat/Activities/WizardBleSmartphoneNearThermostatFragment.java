/*
 * Shows the wizard step asking the user to bring the phone close to the thermostat, with a
 * matching picture and next and back buttons that delegate to the hosting NoDeviceActivity. The
 * two directions differ. Going back first broadcasts a request to stop the BLE scan and then steps
 * back, while going forward sends nothing and leaves any scan running.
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
import com.selvitra.thermostat.misc.BroadcastMessage;

public class WizardBleSmartphoneNearThermostatFragment extends Fragment {
    TextView nextButton;
    TextView backButton;
    public WizardBleSmartphoneNearThermostatFragment() {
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
                R.layout.fragment_wizard_ble_smartphone_near_thermostat, container, false);

        ImageView logo = v.findViewById(R.id.logo);
        logo.setImageResource(R.drawable.ic_avvicina);

        nextButton = v.findViewById(R.id.next);
        backButton = v.findViewById(R.id.back);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NoDeviceActivity)getActivity()).next();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message is built on the application context and sent before back() is
                // called, so the stop request goes out before the wizard leaves this page.
                BroadcastMessage msg = new BroadcastMessage(getActivity().getApplicationContext());
                msg.setAction("com.selvitra.thermostat.broadcast.message.action.to.ble");
                // The action and the extra-state key and value are matched as exact strings by
                // whatever receives the broadcast, so change them only together with the receiving
                // side.
                msg.addExtra("com.selvitra.thermostat.broadcast.message.action.app.extra_state",
                        "com.selvitra.thermostat.broadcast.message.to.action.ble.scan.stop");
                msg.send();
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
