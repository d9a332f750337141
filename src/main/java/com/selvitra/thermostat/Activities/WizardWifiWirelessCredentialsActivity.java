/*
 * Collects the Wi-Fi password for the network the phone is currently on, then hands the SSID and
 * password to WizardWifiStartPairingActivity. The SSID comes from servicesManager in
 * onServiceConnected and is updated by onNetworkConnectionChanged. While no SSID is known, a
 * non-cancelable dialog covers the screen until a network returns or the user backs out to
 * WizardWifiDetectActivity. The noWifiDialogShowed flag is shared by showNoWifiDialog and
 * hideNoWifiDialog so that repeated network callbacks never stack dialogs. passwordToggle switches
 * the field between masked and plain text using passwordIsVisible.
 */
package com.selvitra.thermostat.Activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.selvitra.thermostat.Activities.BaseActivities.BaseNavigationActivity;
import com.selvitra.thermostat.R;

public class WizardWifiWirelessCredentialsActivity extends BaseNavigationActivity {

    TextView acceptButton;
    TextView declineButton;

    /**
     * Holds the last reported SSID; it is not cleared when the connection drops, so accepting
     * still sends the previous network name.
     */
    String currentSsid = "";
    TextView ssidText;
    AlertDialog noWifiDialog;
    /**
     * Guard shared by showNoWifiDialog and hideNoWifiDialog: a second show is skipped, and a hide
     * with no dialog on screen never touches the noWifiDialog field.
     */
    boolean noWifiDialogShowed = false;

    /**
     * Describes what the field currently shows; passwordToggle reads it, applies the opposite
     * input type, then flips it.
     */
    boolean passwordIsVisible = false;
    EditText passwordText;
    ImageView passwordToggleImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the setting is already in place while the base
        // activity's onCreate runs.
        drawerMenuDisabled();
        super.onCreate(savedInstanceState);

        this.TAG = "WizardWifiWirelessCredentialsActivity";
        this.setContentLayout(R.layout.activity_wizard_wifi_wireless_credentials);

        this.setTitle(this.getString(R.string.wifi_pairing));
        this.hideNavigationIcon();
        this.toolbar.setBackgroundColor(0xCC000000);

        this.acceptButton = (TextView) this.findViewById(R.id.accept_button);
        this.declineButton = (TextView) this.findViewById(R.id.cancel_button);
        this.passwordText = (EditText) this.findViewById(R.id.password_text);
        this.passwordText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        this.ssidText = (TextView) this.findViewById(R.id.ssid_text);
        this.passwordToggleImage = (ImageView) this.findViewById(R.id.toggle_password);

        this.passwordToggleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordToggle();
            }
        });

        this.declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        this.acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validatePassword();
            }
        });

        // Toggling twice applies the initial hidden-password state
        this.passwordToggle();
        this.passwordToggle();
    }

    @Override
    public void onServiceConnected() {
        Log.e(TAG, "onServiceConnected()");

        // A null SSID is treated as having no Wi-Fi; the label then shows the no-connection text
        // and the blocking dialog opens.
        String currentSSID = servicesManager.getCurrentSSID();
        if (currentSSID != null) {
            this.currentSsid = currentSSID;
            this.hideNoWifiDialog();
            this.ssidText.setText(currentSSID);
        } else {
            this.ssidText.setText(this.getString(R.string.no_wifi_connection));
            this.showNoWifiDialog();
        }
    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent(this, WizardWifiDetectActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Returns to WizardWifiDetectActivity with no animation through the base class's
        // backPressed.
        this.backPressed(i);
    }

    @Override
    public void onNetworkConnectionChanged(boolean connected, String ssid) {
        // Requires both a connected state and a non-null SSID; a connection reported without an
        // SSID is handled like a disconnect.
        if (connected && ssid != null) {
            this.currentSsid = ssid;
            this.ssidText.setText(ssid);
            this.hideNoWifiDialog();

        } else {
            this.ssidText.setText(this.getString(R.string.no_wifi_connection));
            this.showNoWifiDialog();
        }
    }

    /**
     * Example from a false flag: the eye-off icon and the visible-password type are applied, and
     * the flag becomes true; the next call reverses this.
     */
    private void passwordToggle() {

        if (this.passwordIsVisible) {
            this.passwordToggleImage.setImageDrawable(this.getDrawable(R.drawable.ic_visibility_black_24dp));
            this.passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            this.passwordText.setImeOptions(EditorInfo.IME_ACTION_DONE);

        } else {
            this.passwordToggleImage.setImageDrawable(this.getDrawable(R.drawable.ic_visibility_off_black_24dp));
            this.passwordText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            this.passwordText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }

        // Puts the caret back at the end of the typed text after the input type changes.
        this.passwordText.setSelection(this.passwordText.getText().length());
        this.passwordIsVisible = !this.passwordIsVisible;
    }

    private void validatePassword() {

        // The text is passed on exactly as typed, with no length or content check.
        String password = this.passwordText.getText().toString();

        Intent i = new Intent(getApplicationContext(), WizardWifiStartPairingActivity.class);
        i.putExtra("ssid", this.currentSsid);
        i.putExtra("password", password);

        this.startActivity(i);
        this.overridePendingTransition(0, 0);
        // Finishing removes this screen from the back stack, so leaving the pairing screen does
        // not return here.
        this.finish();
    }

    private void showNoWifiDialog() {

        if (this.noWifiDialogShowed) return;
        this.noWifiDialogShowed = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialogTemperatureTime);
        builder.setTitle(getString(R.string.no_wifi_connection));

        TextView textView = new TextView(this);
        textView.setText(getString(R.string.connect_phone_to_wifi));
        textView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorText));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // Converts 20dp to pixels for the current screen density; it is used as left and right
        // padding.
        int dimension = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getApplicationContext().getResources().getDisplayMetrics());
        textView.setPadding(dimension, 0, dimension, 0);

        builder.setView(textView);

        builder.setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel leaves the step the same way as the back key, returning to the detect
                // screen.
                onBackPressed();
            }
        });

        this.noWifiDialog = builder.create();

        this.noWifiDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                // The dialog buttons only exist once the dialog is shown, so the color is set in
                // the show listener.
                noWifiDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(0xFF404040);
            }
        });

        // With both flags off, the back key and outside taps cannot close the dialog; only Cancel
        // or hideNoWifiDialog closes it.
        this.noWifiDialog.setCancelable(false);
        this.noWifiDialog.setCanceledOnTouchOutside(false);

        this.noWifiDialog.show();
    }

    private void hideNoWifiDialog() {
        if (!this.noWifiDialogShowed) return;
        this.noWifiDialogShowed = false;
        this.noWifiDialog.dismiss();
    }
}
