/*
 * Follows the menu's start path end to end. The first tap, with nothing granted, must request the
 * three permissions in order under REQUESTED_PERMISSIONS and start no service. After the shadow
 * application grants them, the result callback must start SystemOverlayService and finish the
 * menu. The settings button is then checked to open SettingsActivity.
 */
package belmerio.clapphonefinder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/** The menu asks for the permissions, then starts listening; it opens the settings. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startAsksForPermissionsThenListensAndSettingsOpens() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu.findViewById(R.id.start_B).performClick();
        PermissionsRequest request = shadowOf(menu).getLastRequestedPermission();
        assertEquals(Constants.REQUESTED_PERMISSIONS, request.requestCode);
        String[] permissions = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(permissions, request.requestedPermissions);
        assertEquals(null, shadowOf(app).getNextStartedService());

        // The activity re-checks the real grant state rather than grantResults, so the shadow
        // application must grant the permissions before the callback runs.
        shadowOf(app).grantPermissions(permissions);
        int granted = PackageManager.PERMISSION_GRANTED;
        menu.onRequestPermissionsResult(request.requestCode, permissions, new int[]{granted, granted, granted});
        assertEquals(SystemOverlayService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(menu.isFinishing());

        // finish() only marks the menu as finishing here and does not destroy it, so its settings
        // button still responds.
        menu.findViewById(R.id.settings_B).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }
}
