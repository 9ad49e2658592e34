/*
 * Shows a stored Beacon in a dialog and lets the user change its saved power levels, QR texts and
 * push name, or ask to move or delete it. The caller must set the beacon field before the dialog
 * is created, because onCreate reads it and dismisses the dialog at once when it is null. Which
 * signal sections appear depends on beacon.type. The OK button writes the text fields back into
 * the same Beacon object. Move and Delete only notify the listener and close the dialog.
 */
package com.fenrovia.buildngo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrovia.engine.Beacon;

public class BeaconViewDialog extends Dialog {

    /**
     * Move fires at once. Delete fires only after the user confirms in a second dialog. Each
     * callback is followed by dismiss.
     */
    interface OnBeaconActionListener {
        void onMove();
        void onDelete();
    }

    //QR Code
    public TextView qrCodeText;
    public TextView storeQrCodeText;

    //Push name
    public EditText pushNameEdit;

    /**
     * Must be assigned before the dialog is shown. Edits made here change this object directly.
     */
    Beacon beacon = null;
    OnBeaconActionListener listener = null;

    /**
     * A null qrCode leaves the label's layout text unchanged.
     */
    private void showQrCode() {
        if (beacon.qrCode != null)  {
            qrCodeText.setText(beacon.qrCode);
        }

    }

    private void showStoreQrCode() {
        if (beacon.storeQrCode != null) {
            storeQrCodeText.setText(beacon.storeQrCode);
        }
    }

    private void showPushName() {
        if (beacon.pushName != null) {
            pushNameEdit.setText(beacon.pushName);
        }
    }

    /**
     * Also called again after a power edit, so the label shows the new powWifi.
     */
    private void showWifiInfo() {
        String info = "SSID: " + beacon.ssid + "\r\n";
        info += "MAC: " + beacon.macWifi + "\r\n";
        info += "Power: " + beacon.powWifi + " dBm";

        ((TextView)findViewById(R.id.textViewWiFiInfo)).setText(info);
        ((TextView)findViewById(R.id.textViewWiFiInfo)).setTextAppearance(getContext(), R.style.boldText);
    }

    private void showBtleInfo() {
        String info = "Name: " + beacon.nameBtle + "\r\n";
        info += "MAC: " + beacon.macBtle + "\r\n";
        info += "Power: " + beacon.powBtle + " dBm";

        ((TextView)findViewById(R.id.textViewBTLEInfo)).setText(info);
        ((TextView)findViewById(R.id.textViewBTLEInfo)).setTextAppearance(getContext(), R.style.boldText);

        // The iBeacon section is drawn only when an identity was stored. Otherwise that label
        // keeps its layout text.
        if ( beacon.identity != null ) {
            info = "";

            info += "(This is iBeacon !)\r\n";
            info += "Proximity UUID: " + beacon.identity.uuid + "\r\n";
            // Major and minor are stored as hex text. parseInt with radix 16 shows them in
            // decimal, so "00FF" is shown as 255.
            info += "Major: " + Integer.parseInt(beacon.identity.major, 16) + "\r\n";
            info += "Minor: " + Integer.parseInt(beacon.identity.minor, 16) + "\r\n";
            info += "1M Tx Power: " + beacon.identity.txPower + " dBm\r\n";

            Beacon.BeaconIdentity iden = new Beacon.BeaconIdentity(beacon.identity.prefix, beacon.identity.uuid, beacon.identity.major, beacon.identity.minor, beacon.identity.txPower);

            Beacon.ApEntry entry = new Beacon.ApEntry(iden);

            info += "or\r\n";
            info += "Major: " + Integer.toString(Integer.parseInt(entry.major, 16)) + "\r\n";
            info += "Minor: " + Integer.toString(Integer.parseInt(entry.minor, 16)) + "\r\n";
            info += "Battery(hopping): " + Integer.toString(entry.batteryLevel) + " %\r\n";

            Beacon.BeaconIdentity iden2 = new Beacon.BeaconIdentity(beacon.identity.prefix, beacon.identity.uuid, beacon.identity.major, beacon.identity.minor, beacon.identity.txPower);

            // Passes only the low three bits of txPower. For example, -59 & 0x7 = 5.
            Beacon.ApEntry entry2 = new Beacon.ApEntry(iden2, (byte)(beacon.identity.txPower & 0x7));

            info += "Battery(fixed): " + Integer.toString(entry2.batteryLevel) + " %\r\n";

            ((TextView)findViewById(R.id.textViewIBeaconInfo)).setText(info);
        }
    }

    public void setListener(OnBeaconActionListener listener) {
        this.listener = listener;
    }
    public BeaconViewDialog(Context context) {
        super(context);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.beaconview_dialog);

        // Without a beacon, every section and button below would dereference null, so the dialog
        // closes before any view is filled.
        if ( beacon == null ) {
            dismiss();
            return;
        }

        // types 1 and 3 carry Wi-Fi data
        if ( beacon.type == 3 || beacon.type == 1 ) {
            // A tap on the Wi-Fi summary opens a small editor for powWifi.
            showWifiInfo();
            ((TextView)findViewById(R.id.textViewWiFiInfo)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    final LinearLayout dialog = (LinearLayout) LinearLayout.inflate(getContext(), R.layout.beaconmodify_dialog, null);
                    builder.setView(dialog);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            try {
                                // Text that is not an integer, such as "abc", throws
                                // NumberFormatException. It is caught below, and powWifi keeps its
                                // old value.
                                int newPow = Integer.parseInt(((EditText)dialog.findViewById(R.id.editTextModifyPow)).getText().toString());
                                beacon.powWifi = newPow;
                                showWifiInfo();
                            } catch ( Exception e ) {
                                e.printStackTrace();
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, null);
                    // show() runs before the two fields are filled, but they are set right after,
                    // while the dialog is opening.
                    builder.setTitle(R.string.modify_power_level).show();
                    ((TextView)dialog.findViewById(R.id.textViewCurPow)).setText(Integer.toString(beacon.powWifi));
                    ((EditText)dialog.findViewById(R.id.editTextModifyPow)).setText(Integer.toString(beacon.powWifi));
                }
            });

        }
        // types 2 and 3 carry Bluetooth LE data
        if ( beacon.type == 3 || beacon.type == 2 ) {
            // The same edit flow as Wi-Fi, applied to powBtle.
            showBtleInfo();
            ((TextView)findViewById(R.id.textViewBTLEInfo)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    final LinearLayout dialog = (LinearLayout) LinearLayout.inflate(getContext(), R.layout.beaconmodify_dialog, null);
                    builder.setView(dialog);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            try {
                                int newPow = Integer.parseInt(((EditText) dialog.findViewById(R.id.editTextModifyPow)).getText().toString());
                                beacon.powBtle = newPow;
                                showBtleInfo();
                            } catch ( Exception e ) {
                                e.printStackTrace();
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.setTitle(R.string.modify_power_level).show();
                    ((TextView)dialog.findViewById(R.id.textViewCurPow)).setText(Integer.toString((int) beacon.powBtle));
                    ((EditText)dialog.findViewById(R.id.editTextModifyPow)).setText(Integer.toString((int) beacon.powBtle));
                }
            });
        }

        // Each of the three branches below leaves the beacon field equal to the current view text.
        // An empty push name is stored as "", not null.
        this.findViewById(R.id.buttonBeaconOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //qr code
                if (beacon.qrCode == null)
                    beacon.qrCode = qrCodeText.getText().toString();
                else
                if (!qrCodeText.getText().toString().equals(beacon.qrCode))
                    beacon.qrCode = qrCodeText.getText().toString();


                //store qr code
                if (beacon.storeQrCode == null)
                    beacon.storeQrCode = storeQrCodeText.getText().toString();
                else
                if (!storeQrCodeText.getText().toString().equals(beacon.storeQrCode))
                    beacon.storeQrCode = storeQrCodeText.getText().toString();

                //push name
                if (beacon.pushName == null)
                    beacon.pushName = pushNameEdit.getText().toString();
                else
                if (!pushNameEdit.getText().toString().equals(beacon.pushName))
                    beacon.pushName = pushNameEdit.getText().toString();

                dismiss();
            }
        });

        // The listener is told before the dialog closes.
        this.findViewById(R.id.buttonBeaconMove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( listener != null ) listener.onMove();
                dismiss();
            }
        });

        // The first tap only opens a confirmation. Answering No closes it without calling the
        // listener.
        this.findViewById(R.id.buttonBeaconDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getContext()).setTitle(R.string.warning)
                        .setMessage(R.string.beacon_delete)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if ( listener != null ) listener.onDelete();
                                dismiss();
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
            }
        });

        //QR Code
        qrCodeText = (TextView) findViewById(R.id.textViewQRcodeView);
        // These views are found after the signal sections are drawn. The show* calls below must
        // stay after this lookup.
        storeQrCodeText = (TextView) findViewById(R.id.textViewStoreQRcodeView);
        pushNameEdit = (EditText) findViewById(R.id.editTextPushNameView);

        pushNameEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pushNameEdit.setFocusable(true);
                pushNameEdit.setFocusableInTouchMode(true);
                pushNameEdit.requestFocus();

            }
        });

        // Fills the fields from the beacon only where a value is stored, so null fields keep the
        // layout's default text.
        showStoreQrCode();
        showQrCode();
        showPushName();
    }
}
