// Stand-in for the AIR runtime's FREContext (the AIR runtime is a host program no registry
// serves); see README. Status events go to whatever listener the host set, from any thread.
package com.adobe.fre;

import android.app.Activity;

import air.com.adobe.appentry.AppEntry;

import java.util.Map;

public abstract class FREContext {

    /** How the host receives the status events of a context. */
    public interface StatusEventListener {
        void onStatusEvent(String code, String level);
    }

    private volatile StatusEventListener statusEventListener;

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    /** The running AIR activity. */
    public Activity getActivity() {
        return AppEntry.getRunningActivity();
    }

    public void setStatusEventListener(StatusEventListener listener) {
        statusEventListener = listener;
    }

    public void dispatchStatusEventAsync(String code, String level) {
        StatusEventListener listener = statusEventListener;
        if (listener != null) {
            listener.onStatusEvent(code, level);
        }
    }
}
