package testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import air.com.soldelin.grepolis.AIRAppEntry;

/**
 * The AIR runtime's part in tests: starts AIRAppEntry, creates the extension's context, calls its
 * functions by name and records its status events as "CODE: level".
 */
public final class AirHost {

    public final FREContext context;
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private int nextEvent;

    public AirHost(FREExtension extension) {
        Robolectric.buildActivity(AIRAppEntry.class).setup();
        extension.initialize();
        context = extension.createContext("");
        context.setStatusEventListener((code, level) -> events.add(code + ": " + level));
    }

    public FREObject call(String function, FREObject... args) {
        FREObject result = context.getFunctions().get(function).call(context, args);
        idle();
        return result;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until an event with the code comes after the last one awaited; its level. */
    public String await(String code) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            synchronized (events) {
                for (int i = nextEvent; i < events.size(); i++) {
                    if (events.get(i).startsWith(code + ": ")) {
                        nextEvent = i + 1;
                        return events.get(i).substring(code.length() + 2);
                    }
                }
            }
            Thread.sleep(10);
        }
        fail("no " + code + " event; events: " + events);
        return null;
    }

    /** The events with the code, in order. */
    public List<String> events(String code) {
        List<String> found = new ArrayList<>();
        synchronized (events) {
            for (String event : events) {
                if (event.startsWith(code + ": ")) {
                    found.add(event.substring(code.length() + 2));
                }
            }
        }
        return found;
    }
}
