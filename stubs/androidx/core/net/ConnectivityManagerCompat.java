// Stand-in for androidx.core's ConnectivityManagerCompat (androidx is not served by Maven
// Central); see README. Only the member the project calls, handed on to the platform.
package androidx.core.net;

import android.net.ConnectivityManager;

public final class ConnectivityManagerCompat {

    private ConnectivityManagerCompat() {
    }

    public static boolean isActiveNetworkMetered(ConnectivityManager connectivityManager) {
        return connectivityManager.isActiveNetworkMetered();
    }
}
