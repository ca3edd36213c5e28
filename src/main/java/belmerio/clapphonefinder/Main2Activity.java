/*
 * Shows a splash layout for about three seconds on a background thread, then finishes and opens
 * MainActivity.
 */
package belmerio.clapphonefinder;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class Main2Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        Thread splashThread = new Thread() {
            @Override
            public void run() {
                try {
                    int waited = 0;
                    // Thirty sleeps of 100 ms, 3000 ms in all.
                    while (waited < 3000) {
                        sleep(100);
                        waited += 100;
                    }
                } catch (InterruptedException e) {
                    // do nothing
                } finally {
                    // Placed in finally, so an interrupt ends the wait early but still moves on to
                    // MainActivity.
                    finish();
                    Intent i = new Intent(Main2Activity.this, MainActivity.class);
                    startActivity(i);
                }
            }
        };
        splashThread.start();
    }
}
