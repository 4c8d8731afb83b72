/*
 * Keeps a map from a purchase key to its PaymentSession in memory and mirrors it with Gson to a
 * JSON file in the app's private storage. initialize must run first: it sets the application
 * context that load and every save use, and replaces the constructor's empty map with the file
 * contents when the file can be read. add and remove change the map and then rewrite the whole
 * file, while get only reads the map. A purchase is keyed by its provider receipt Id when that is
 * non-empty, otherwise by its product identifier, and lookups try the keys in that same order.
 */
package com.soldelin.core.frontend.payment.storage;

import android.app.Activity;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.soldelin.core.frontend.payment.data.PaymentSession;
import com.soldelin.core.frontend.payment.data.PendingPurchase;
import com.soldelin.core.frontend.payment.log.Logger;
import com.soldelin.core.frontend.payment.log.LoggerTag;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class SessionStorage implements ISessionStorage
{
    /**
     * Keys are receipt Ids or product identifiers; load replaces the whole map object.
     */
    private Map<String, PaymentSession> sessions;
    /**
     * Null until initialize runs; a save before then fails on it and only logs an error.
     */
    private Context context;

    /**
     * A bare file name resolved inside the app's private files directory, not a path.
     */
    private final static String FILE_PATH = "ig_payment_sessions.json";

    private static final Gson gson = new Gson();
    
    public SessionStorage()
    {
        this.sessions = new HashMap<>();
    }
    
    @Override
    public void initialize(Activity activity)
    {
        // Holds the application context instead of the activity, so the storage keeps no reference
        // to the activity itself.
        this.context = activity.getApplicationContext();
        
        this.load();
    }

    /**
     * Returns null both for an invalid purchase and for a valid one with no stored session; either
     * case logs a warning.
     */
    @Override
    public PaymentSession get(PendingPurchase pendingPurchase)
    {
        PaymentSession session = this.getSession(pendingPurchase);

        if (session != null)
        {
            Logger.verbose(LoggerTag.SessionStorage, "get session restored: " + session.toString());
            return session;
        }

        Logger.warning(LoggerTag.SessionStorage, "get session not found.");
        return null;
    }
    
    @Override
    public void add(PendingPurchase pendingPurchase)
    {
        // The first validity check only logs; the branches below decide whether anything is
        // stored. The receipt Id wins, so a purchase with both keys is stored under the receipt Id
        // only. Adding again with the same key replaces the earlier session.
        Logger.verbose(LoggerTag.SessionStorage, "add session for purchase: " + pendingPurchase);

        if (!this.isValid(pendingPurchase))
        {
            Logger.warning(LoggerTag.SessionStorage, "invalid purchase to be saved");
        }

        if (this.hasValidProviderReceipt(pendingPurchase))
        {
            this.sessions.put(pendingPurchase.ProviderReceipt.Id, pendingPurchase.Session);
        }
        else if (this.hasValidProductIdentifier(pendingPurchase))
        {
            this.sessions.put(pendingPurchase.getProductIdentifier(), pendingPurchase.Session);
        }
        else
        {
            Logger.warning(LoggerTag.SessionStorage, "invalid purchase to be saved");
            return;
        }

        // Reached only when an entry was stored; the early return above skips the file write.
        save();
    }

    /**
     * Tries both keys, not only the one add would choose, so an entry stored under either is
     * cleared. The file is rewritten even when nothing was removed or the purchase is invalid.
     */
    @Override
    public void remove(PendingPurchase pendingPurchase)
    {
        Logger.verbose(LoggerTag.SessionStorage, "remove session for purchase: " + pendingPurchase);

        if (!this.isValid(pendingPurchase))
        {
            Logger.warning(LoggerTag.SessionStorage, "invalid purchase to be removed");
        }

        if (this.hasValidProviderReceipt(pendingPurchase))
        {
            this.sessions.remove(pendingPurchase.ProviderReceipt.Id);
        }

        if (this.hasValidProductIdentifier(pendingPurchase))
        {
            this.sessions.remove(pendingPurchase.getProductIdentifier());
        }

        save();
    }

    /**
     * MODE_PRIVATE replaces the previous contents with the full current map. Any exception is only
     * logged, and the in-memory map keeps its change, so memory and file can differ until a later
     * save succeeds.
     */
    private void save()
    {
        try
        {
            FileOutputStream fos = this.context.openFileOutput(FILE_PATH, Context.MODE_PRIVATE);

            Writer writer = new OutputStreamWriter(fos);
            gson.toJson(this.sessions, writer);
            writer.close();

            Logger.verbose(LoggerTag.SessionStorage, "file saved");
        }
        catch (Exception e)
        {
            Logger.error(LoggerTag.SessionStorage,"save could not save session file: " + e.getLocalizedMessage());
        }
    }

    private void load()
    {
        // On first start the file does not exist. The exception is caught, and the empty map
        // from the constructor stays in place. The file is closed on every path.
        try (FileInputStream fis = this.context.openFileInput(FILE_PATH))
        {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fis));

            // The TypeToken keeps the generic key and value types, so Gson builds PaymentSession
            // values instead of plain maps.
            Type type = new TypeToken<Map<String, PaymentSession>>() {}.getType();
            this.sessions = gson.fromJson(bufferedReader, type);
            // An empty file, e.g. after an interrupted save, parses to null.
            if (this.sessions == null)
            {
                this.sessions = new HashMap<>();
            }
        }
        catch (Exception e)
        {
            Logger.warning(LoggerTag.SessionStorage,"load could not load session file: " + e.getLocalizedMessage());
        }
    }

    /**
     * True when at least one of the two keys is usable; a null purchase gives false.
     */
    private boolean isValid(PendingPurchase pendingPurchase)
    {
        if (pendingPurchase == null)
        {
            return false;
        }

        return this.hasValidProductIdentifier(pendingPurchase) || this.hasValidProviderReceipt(pendingPurchase);
    }

    private boolean hasValidProductIdentifier(PendingPurchase pendingPurchase)
    {
        if (pendingPurchase == null)
        {
            return false;
        }

        String productIdentifier = pendingPurchase.getProductIdentifier();
        // An empty identifier counts as missing, so add never stores under "".
        return (productIdentifier != null) && (!productIdentifier.isEmpty());
    }

    private boolean hasValidProviderReceipt(PendingPurchase pendingPurchase)
    {
        return (
                (pendingPurchase != null) &&
                (pendingPurchase.ProviderReceipt != null) &&
                (pendingPurchase.ProviderReceipt.Id != null) &&
                (!pendingPurchase.ProviderReceipt.Id.isEmpty())
               );
    }

    /**
     * Returns the session under the receipt Id, else the one under the product identifier, else
     * null. Example: add stores a purchase with receipt "R1" and product "p" under "R1" only; a
     * later purchase with receipt "R1" finds it at the first lookup, but one with only product "p"
     * does not.
     */
    private PaymentSession getSession(PendingPurchase pendingPurchase)
    {
        PaymentSession session = null;

        if (!this.isValid(pendingPurchase))
        {
            return session;
        }

        // a purchase may be valid through its product identifier alone, without a receipt
        String key = (pendingPurchase.ProviderReceipt != null) ? pendingPurchase.ProviderReceipt.Id : null;
        // Without a receipt the key is null, and add never stores a null key, so the product
        // identifier lookup below decides.
        if (this.sessions.containsKey(key))
        {
            session = this.sessions.get(key);
            return session;
        }

        key = pendingPurchase.getProductIdentifier();
        if (this.sessions.containsKey(key))
        {
            session = this.sessions.get(key);
            return session;
        }

        return session;
    }
}
