/*
 * Activity that shows the test_bluetooth layout on creation; the adapter, text field, flag and
 * request-code fields are declared but never set in this class.
 */
package com.dravolio.dbs3;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

public class TestBluetooth extends AppCompatActivity {

    BluetoothAdapter bluetooth;

    EditText et1;
    boolean bluetoothEnabled = false;

    private static final int ENABLE_BLUETOOTH = 1;
    private static final int DISCOVERY_REQUEST = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_bluetooth);
    }

    /**
     * Public and taking a View, so it can be named as an android:onClick handler in the layout;
     * its body is empty.
     */
    public void onClick(View v) {




    }
}
