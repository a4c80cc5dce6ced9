/*
 * Shows the app name, version name and version code in one padded text view built in code. The two
 * version values come from MyApplication's static helpers.
 */
package in.melroro.onroute.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import in.melroro.onroute.base.MyApplication;

/**
 * About screen: the app's name and its version.
 */
public class welcome extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView lblAbout = new TextView(this);
        lblAbout.setPadding(32, 32, 32, 32);
        lblAbout.setTextSize(18);
        lblAbout.setText("OnRoute\nVersion : " + MyApplication.getVersionName(this)
                + "\nVersion Code : " + MyApplication.getVersionCode(this));
        setContentView(lblAbout);
    }
}
