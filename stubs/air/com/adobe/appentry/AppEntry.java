// Stand-in for the AIR runtime's launcher activity (the AIR runtime is a host program no registry
// serves); see README. It keeps the running activity for FREContext.getActivity().
package air.com.adobe.appentry;

import android.app.Activity;
import android.os.Bundle;

public class AppEntry extends Activity {

    private static volatile Activity runningActivity;

    public static Activity getRunningActivity() {
        return runningActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        runningActivity = this;
    }

    @Override
    protected void onDestroy() {
        if (runningActivity == this) {
            runningActivity = null;
        }
        super.onDestroy();
    }
}
