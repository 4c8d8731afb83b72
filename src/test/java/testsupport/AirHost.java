package testsupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.adobe.fre.FREArray;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.soldelin.core.frontend.payment.sessionapi.PaymentSessionApi;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import air.com.soldelin.grepolis.AIRAppEntry;
import paymentbackend.PaymentSessionBackend;

/**
 * The AIR runtime's part in tests: starts AIRAppEntry, creates the extension's context, calls its
 * functions by name and records its status events as "CODE: level".
 */
public final class AirHost {

    private static PaymentSessionBackend paymentBackend;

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
        return context.getFunctions().get(function).call(context, args);
    }

    /** Arguments as ActionScript passes them: String, Integer, Boolean, String[] (a Vector) or null. */
    public static FREObject[] args(Object... values) throws Exception {
        FREObject[] args = new FREObject[values.length];
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            if (value instanceof String[]) {
                FREArray array = FREArray.newArray("String", ((String[]) value).length, true);
                for (int j = 0; j < ((String[]) value).length; j++) {
                    array.setObjectAt(j, FREObject.newObject(((String[]) value)[j]));
                }
                args[i] = array;
            } else if (value instanceof Integer) {
                args[i] = FREObject.newObject((int) value);
            } else if (value instanceof Boolean) {
                args[i] = FREObject.newObject((boolean) value);
            } else if (value != null) {
                args[i] = FREObject.newObject((String) value);
            }
        }
        return args;
    }

    /** An event's level that is a JSON object, read strictly as ActionScript's JSON.parse reads it. */
    public static JsonObject json(String level) {
        JsonReader reader = new JsonReader(new StringReader(level));
        reader.setStrictness(Strictness.STRICT);
        return JsonParser.parseReader(reader).getAsJsonObject();
    }

    /**
     * The payment-backend stand-in, with the payment-session API pointed at it. It starts inside
     * the first test that asks, so that TLS is set up with Robolectric's security providers, and
     * serves until the test JVM ends.
     */
    public static PaymentSessionBackend paymentBackend() throws Exception {
        if (paymentBackend == null) {
            paymentBackend = PaymentSessionBackend.start();
        }
        System.setProperty(PaymentSessionApi.BASE_URL_SETTING, paymentBackend.baseUrl());
        return paymentBackend;
    }

    /** The status of a backend session once it is no longer "open", waiting up to 10 s for that. */
    public static String sessionStatusAfterOpen(int sessionId) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        String status = paymentBackend.session(sessionId).get("status").getAsString();
        while (status.equals("open") && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            status = paymentBackend.session(sessionId).get("status").getAsString();
        }
        return status;
    }

    /** The device gets the Play Store app, which the Google payment provider looks for. */
    public static void installPlayStore() {
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = "com.android.vending";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playStore);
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
