package example;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.adobe.fre.FREArray;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import paymentbackend.PaymentSessionBackend;
import testsupport.AirHost;

/**
 * The AIR runtime's part, on the Robolectric device: launches the app's launcher activity, then
 * runs the input file (-Dexample.input) line by line:
 *   extension CLASS             instantiate the extension by name, initialize(), createContext("")
 *   call NAME [JSON args]       call a function of the context and print what it returns
 *   await CODE                  print status events until one with that code arrives
 *   broadcast ACTION {extras}   the device sends that sticky broadcast with int extras
 *   backend                     start the payment-backend stand-in and point the setting at it
 *   dispose                     dispose the context and the extension
 * Every status event is printed as it arrives.
 */
@RunWith(RobolectricTestRunner.class)
public class AirRuntimeExample {

    private final BlockingQueue<String[]> events = new LinkedBlockingQueue<>();
    /** Codes of the events printed since the last awaited one. */
    private final List<String> arrived = new ArrayList<>();

    @Test
    public void run() throws Exception {
        Application device = RuntimeEnvironment.getApplication();
        AirHost.installPlayStore();

        Intent launch = device.getPackageManager().getLaunchIntentForPackage(device.getPackageName());
        Class<? extends Activity> entry = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Robolectric.buildActivity(entry, launch).setup();
        System.out.println("launched " + entry.getName());

        FREExtension extension = null;
        FREContext context = null;
        Map<String, FREFunction> functions = null;
        PaymentSessionBackend backend = null;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("example.input")))) {
            String[] words = line.trim().split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            switch (words[0]) {
                case "extension":
                    extension = (FREExtension) Class.forName(rest).getDeclaredConstructor().newInstance();
                    extension.initialize();
                    context = extension.createContext("");
                    context.setStatusEventListener((code, level) -> events.add(new String[] {code, level}));
                    functions = context.getFunctions();
                    System.out.println("context " + context.getClass().getName() + " with functions " + functions.keySet());
                    break;
                case "call":
                    String[] call = rest.split("\\s+", 2);
                    JsonArray args = call.length > 1 ? JsonParser.parseString(call[1]).getAsJsonArray() : new JsonArray();
                    FREObject[] freArgs = new FREObject[args.size()];
                    for (int i = 0; i < freArgs.length; i++) {
                        freArgs[i] = toFREObject(args.get(i));
                    }
                    System.out.println("returned " + functions.get(call[0]).call(context, freArgs));
                    printEvents(null);
                    break;
                case "await":
                    printEvents(rest);
                    break;
                case "broadcast":
                    String[] broadcast = rest.split("\\s+", 2);
                    Intent intent = new Intent(broadcast[0]);
                    if (broadcast.length > 1) {
                        for (Map.Entry<String, JsonElement> extra : JsonParser.parseString(broadcast[1]).getAsJsonObject().entrySet()) {
                            intent.putExtra(extra.getKey(), extra.getValue().getAsInt());
                        }
                    }
                    device.sendStickyBroadcast(intent);
                    printEvents(null);
                    break;
                case "backend":
                    backend = AirHost.paymentBackend();
                    System.out.println("payment backend stand-in at " + backend.baseUrl());
                    break;
                case "dispose":
                    context.dispose();
                    extension.dispose();
                    break;
                default:
                    throw new IllegalArgumentException("unknown line: " + line);
            }
        }
        printEvents(null);
        if (backend != null) {
            backend.close();
        }
    }

    /**
     * Runs the device's main thread and prints the events that arrive: until one with the given
     * code has arrived since the last awaited one (failing after 30 s), or, with none given, those
     * already there.
     */
    private void printEvents(String awaitedCode) throws InterruptedException {
        if (awaitedCode != null && arrived.contains(awaitedCode)) {
            arrived.subList(0, arrived.indexOf(awaitedCode) + 1).clear();
            return;
        }
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            AirHost.idle();
            String[] event = events.poll(awaitedCode == null ? 0 : 20, TimeUnit.MILLISECONDS);
            if (event != null) {
                System.out.println("event " + event[0] + ": " + event[1]);
                if (event[0].equals(awaitedCode)) {
                    arrived.clear();
                    return;
                }
                arrived.add(event[0]);
            } else if (awaitedCode == null) {
                return;
            } else if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no " + awaitedCode + " event within 30 s");
            }
        }
    }

    private static FREObject toFREObject(JsonElement value) throws Exception {
        if (value.isJsonNull()) {
            return null;
        }
        if (value.isJsonArray()) {
            FREArray array = FREArray.newArray("Object", value.getAsJsonArray().size(), true);
            for (int i = 0; i < array.getLength(); i++) {
                array.setObjectAt(i, toFREObject(value.getAsJsonArray().get(i)));
            }
            return array;
        }
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return FREObject.newObject(primitive.getAsBoolean());
        }
        if (primitive.isNumber()) {
            double number = primitive.getAsDouble();
            return number == (int) number ? FREObject.newObject((int) number) : FREObject.newObject(number);
        }
        return FREObject.newObject(primitive.getAsString());
    }
}
