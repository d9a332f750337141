/*
 * Runs the location-permission flow that this activity's subclasses inherit, and then checks that
 * a location provider is switched on. onStart picks the permission for the OS level and either
 * finds it already held or asks for it, sometimes through a rationale dialog first.
 * onRequestPermissionsResult handles the answer. A denial sets a flag that onResume turns into a
 * dialog pointing to the app's settings. A grant and the service connection each set a flag, and
 * whichever of the two comes second calls findBleDeviceStop. Every path that gets a result ends in
 * locationStatusCheck.
 */
package com.selvitra.thermostat.Activities.BaseActivities;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.selvitra.thermostat.R;

public class BasePermissionsActivity extends BaseLifeCycleActivity {

    /**
     * Request codes that tie a permission request to its answer in onRequestPermissionsResult.
     * PermissionRationalDialog also stores them in its arguments.
     */
    public static final int REQ_CODE_PERMISSION_ACCESS_COARSE_LOCATION = 1;
    public static final int REQ_CODE_PERMISSION_ACCESS_FINE_LOCATION = 2;

    /**
     * Set when a permission is denied and cleared in onResume. This puts off the settings dialog
     * until the activity is resumed, instead of showing it from inside the permission callback.
     */
    private boolean showImplorePermissionDialog = false;
    private int imploreReqCodePermission = 0;

    /**
     * The next two flags are set by onServiceConnected and onPermissionsGranted. Each callback
     * checks the other's flag, so findBleDeviceStop runs whichever order they arrive in.
     */
    boolean serviceConnected = false;
    boolean permissionsGranted = false;

    public boolean skipPermissions = false;
    public boolean toCheckPermissions = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = "BasePermissionsActivity";
    }

    @Override
    protected void onStart() {
        super.onStart();
        // skipPermissions turns off both checks. With toCheckPermissions false, only the
        // location-provider check runs.
        if (!skipPermissions) {
            if (toCheckPermissions) {
                checkPermissions();
            } else {
                locationStatusCheck();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared before the dialog is shown, so a later resume does not show a second
        // copy.
        if (showImplorePermissionDialog) {
            showImplorePermissionDialog = false;
            new ImplorePermissionDialog().show(getSupportFragmentManager(), getString(R.string.enable_location_message));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        boolean granted = false;
        String permission = "";

        // Only the two location request codes are handled. Any other code returns at once, without
        // logging or a location check.
        switch (requestCode) {
            case REQ_CODE_PERMISSION_ACCESS_COARSE_LOCATION:
                permission = "ACCESS_COARSE_LOCATION";
                // An empty grantResults array, which the platform gives when a request is
                // cancelled, counts as a denial here.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                }
                break;
            case REQ_CODE_PERMISSION_ACCESS_FINE_LOCATION:
                permission = "ACCESS_FINE_LOCATION";
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    granted = true;
                }
                break;
            default:
                return;
        }
        if (granted) {
            Log.i(TAG, "onRequestPermissionsResult() - " + permission + " GRANTED");
            onPermissionsGranted();
        } else {
            Log.e(TAG, "onRequestPermissionsResult() - " + permission +" DENIED");
            // shouldShowRequestPermissionRationale(String) will return false if the user has
            // previously denied the permission and has checked the "never ask again" checkbox.
            showImplorePermissionDialog = true;
            imploreReqCodePermission = requestCode;
        }
        // Runs after both a grant and a denial, so a missing location provider is reported either
        // way.
        locationStatusCheck();
    }

    /**
     * Reached after a fresh grant in onRequestPermissionsResult, and from checkPermission when the
     * permission is already held.
     */
    protected void onPermissionsGranted() {
        // If the service connected first, this grant is the second event and triggers the stop
        // call. If the service has not connected yet, onServiceConnected makes the call later.
        if (serviceConnected) {
            servicesManager.findBleDeviceStop();
        }
        permissionsGranted = true;
    }

    protected void onPermissionsDenied() {
    }

    @Override
    protected void onServiceConnected() {
        // Mirror of onPermissionsGranted: the call is made here only if permission was granted
        // before the service connected.
        if (permissionsGranted) {
            servicesManager.findBleDeviceStop();
        }
        serviceConnected = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * AlertDialog that sends the user to the app settings in order to grant the location permission
     */
    public static class ImplorePermissionDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Not cancelable, so the user has to press one of the two buttons. Cancel finishes the
            // host activity, so the screen does not stay open without location permission.
            setCancelable(false);
            builder.setMessage(getString(R.string.enable_location_message))
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int sumthin) {
                            Intent i = new Intent();
                            // Opens this package's details page in system settings, built from the
                            // host's package name, where the user can grant the permission by
                            // hand.
                            i.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            i.setData(Uri.parse("package:"+getActivity().getPackageName()));
                            getActivity().startActivityForResult(i,REQUEST_APP_SETTINGS);
                        }
                    })
                    .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int sumthin) {
                            getActivity().finish();
                        }
                    });
            return builder.create();
        }
    }

    /**
     * Request code for the app-settings screen. onActivityResult here only hands the result to
     * super.
     */
    private static final int REQUEST_APP_SETTINGS = 168;

    /**
     * Permission rational Dialog
     */
    public static class PermissionRationalDialog extends DialogFragment {

        static final int TYPE_COARSE_LOCATION = 0;
        static final int TYPE_FINE_LOCATION = 1;

        /**
         * @param type TYPE_COARSE_LOCATION or TYPE_FINE_LOCATION
         */
        static PermissionRationalDialog newInstance(int type) {
            PermissionRationalDialog permissionRationalDialog = new PermissionRationalDialog();
            Bundle bundle = new Bundle();
            if (type == TYPE_FINE_LOCATION) {
                bundle.putString("permission", Manifest.permission.ACCESS_FINE_LOCATION);
                bundle.putInt("req_code", REQ_CODE_PERMISSION_ACCESS_FINE_LOCATION);
            } else {
                bundle.putString("permission", Manifest.permission.ACCESS_COARSE_LOCATION);
                bundle.putInt("req_code", REQ_CODE_PERMISSION_ACCESS_COARSE_LOCATION);
            }
            permissionRationalDialog.setArguments(bundle);
            return permissionRationalDialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final String permission = getArguments().getString("permission");
            final int requestCode = getArguments().getInt("req_code");
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            setCancelable(false);
            builder.setMessage("Message")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int sumthin) {
                            // Asks for the permission again once the rationale has been read. The
                            // answer reaches the host's onRequestPermissionsResult with the stored
                            // request code.
                            ActivityCompat.requestPermissions(getActivity(), new String[]{permission}, requestCode);
                        }
                    })
                    .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dlg, int sumthin) {
                            getActivity().finish();
                        }
                    });
            return builder.create();
        }
    }

    protected void checkPermissions() {
        // Below Android 9 (API 28) coarse location is requested; from API 28 on, fine location is
        // requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        } else {
            checkPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    public void locationStatusCheck() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The dialog appears only when both the network and the GPS providers are off. One enabled
        // provider is enough to skip it.
        if (!manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && !manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            buildAlertMessageNoLocation();
    }

    private void buildAlertMessageNoLocation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialogTemperatureTime);

        builder.setMessage(getString(R.string.enable_location_message))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        // Opens the system location-source settings. Cancel only dismisses the
                        // dialog and leaves the activity running.
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.cancel();
                            }
                        });
        final AlertDialog alert = builder.create();

        // The colours are set in the show listener because AlertDialog creates its buttons only
        // when the dialog is shown.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setTextColor(0xff2086cb);
                Button negativeButton = alert.getButton(AlertDialog.BUTTON_NEGATIVE);
                negativeButton.setTextColor(0xff404040);

            }
        });
        // An exception while showing, such as the activity's window being gone, is printed and not
        // rethrown.
        try {
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The method check the status of the location permission and request it if it's needed
     *
     * @param permission the location permission to check
     */
    private void checkPermission(String permission) {
        // The FINE case falls through into the default break, which changes nothing.
        // ACCESS_FINE_LOCATION maps to code 2, and every other permission keeps code 1.
        int requestCode = REQ_CODE_PERMISSION_ACCESS_COARSE_LOCATION;
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
                requestCode = REQ_CODE_PERMISSION_ACCESS_FINE_LOCATION;
            default:
                break;
        }
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The rationale path returns before asking. The request is made only after the user
            // presses Ok in PermissionRationalDialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                switch (permission) {
                    case Manifest.permission.ACCESS_FINE_LOCATION:
                        PermissionRationalDialog.newInstance(PermissionRationalDialog.TYPE_FINE_LOCATION).show(getSupportFragmentManager(), "permissionRationalDialog");
                        break;
                    default:
                        PermissionRationalDialog.newInstance(PermissionRationalDialog.TYPE_COARSE_LOCATION).show(getSupportFragmentManager(), "permissionRationalDialog");
                        break;
                }
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        requestCode);
                // requestCode is an app-defined int constant. The callback method gets the
                // result of the request.
            }
        } else {
            // Already held: the same two steps as a fresh grant in onRequestPermissionsResult, so
            // both paths leave the same state.
            onPermissionsGranted();
            locationStatusCheck();
        }
    }

}
