/*
 * Checks on a Robolectric device that the app's package is the build's application id, that its
 * launcher intent points at AIRAppEntry, and that this activity survives a full setup.
 */
package air.com.soldelin.grepolis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AIRAppEntryTest {

    @Test
    public void androidLaunchesAIRAppEntryAsTheAppsLauncherActivity() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(BuildConfig.APPLICATION_ID, app.getPackageName());

        // The launcher intent is resolved from the manifest, so this fails if another activity
        // holds the launcher category.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        assertEquals(AIRAppEntry.class.getName(), launch.getComponent().getClassName());

        AIRAppEntry activity = Robolectric.buildActivity(AIRAppEntry.class, launch).setup().get();
        // setup() drives the activity through create, start and resume; if it had called finish()
        // during those steps, this would be true.
        assertFalse(activity.isFinishing());
    }
}
