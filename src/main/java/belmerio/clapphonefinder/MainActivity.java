/*
 * Shows the app's menu and wires its two buttons in onCreate. The start button compares every
 * entry of PERMISSIONS against the granted state. When all are granted it starts
 * SystemOverlayService and finishes; otherwise it asks for the whole array under
 * Constants.REQUESTED_PERMISSIONS. onRequestPermissionsResult comes back through that same check,
 * so listening starts only once every permission is really granted. The settings button opens
 * SettingsActivity.
 */
package belmerio.clapphonefinder;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * The menu: starts listening (SystemOverlayService) or opens the settings.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * One array serves both the request and the check, so the two cannot disagree; the order of
     * entries is also the order in which they are requested.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private Button mStartB, mSettingsB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mStartB = (Button) findViewById(R.id.start_B);
        mSettingsB = (Button) findViewById(R.id.settings_B);
        // The handlers are attached only after both findViewById calls, because each one
        // dereferences its button field.
        handleStartB();
        handleSettingsB();
    }

    /*
    Start listening, asking for the permissions first when any is missing.
     */
    private void handleStartB() {
        mStartB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (arePermissionsGranted()) {
                    startListening();
                } else {
                    ActivityCompat.requestPermissions(MainActivity.this, PERMISSIONS,
                            Constants.REQUESTED_PERMISSIONS);
                }
            }
        });
    }

    /*
    Open the settings.
     */
    private void handleSettingsB() {
        mSettingsB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });
    }

    /*
    Check whether every permission the listening needs is granted.
     */
    private boolean arePermissionsGranted() {
        for (String permission : PERMISSIONS) {
            // Returns at the first permission that is not granted; with one permission denied, the
            // next tap requests all three again.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /*
    Start SystemOverlayService and leave the menu.
     */
    private void startListening() {
        startService(new Intent(MainActivity.this, SystemOverlayService.class));
        finish();
    }

    /*
    Start listening once all the requested permissions are granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Uses the real grant state rather than grantResults, so a partial or denied grant leaves
        // the menu open and does nothing.
        if (requestCode == Constants.REQUESTED_PERMISSIONS && arePermissionsGranted()) {
            startListening();
        }
    }
}
