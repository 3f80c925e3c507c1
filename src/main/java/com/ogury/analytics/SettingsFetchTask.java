package com.ogury.analytics;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFetchTask extends ExecutableTask<Void, Void, RemoteSettings> {

    /**
     * Environment
     * "prod" reads the payload as plain JSON, any other value decodes it with the key first
     */
    public static final String environment = AppEnvironment.PRODUCTION;

    public Context context;
    public byte[] payload;
    public String key;
    public Callback listener;
    public boolean success;
    public Exception error;

    public SettingsFetchTask(Context context, byte[] payload, String key, Callback listener) {
        this.context = context;
        this.payload = payload;
        this.key = key;
        this.listener = listener;
        this.success = true;
    }

    public final RemoteSettings parseSettings(byte[] body) throws PayloadException, JSONException {
        /**
         * JSON Decoding
         *
         * outside of prod the payload is decoded with a salt derived from the key.
         * keys that are required and missing, or contain invalid content will throw Exceptions.
         */
        JSONObject json;

        //Environment Configuration
        if (AppEnvironment.PRODUCTION.equals(environment)) {
            // In prod the payload bytes are read directly as JSON text, so the key field is not
            // used on this path.
            json = new JSONObject(new String(body));
        } else {
            // Outside prod the body is run through the encoder, salted with a digest of the key,
            // before JSON parsing; a missing or wrong key shows up here as a parse exception.
            json = new JSONObject(new String(
                    new ByteEncoder()
                            .setMode(2)
                            .setFlags(0)
                            .setSalt(new HashChain().addAlgorithm(1).digest(key).getBytes())
                            .encode(body)));
        }

        //Parse payload
        PayloadJsonBuilder builder = new PayloadJsonBuilder(context);
        return builder.parse(json);
    }

    @Override
    public RemoteSettings compute(Void... params) {
        try {
            // Any exception, including JSONException and PayloadException, is caught so the
            // background step returns null and the outcome is carried in success and error.
            return parseSettings(payload);
        } catch (Exception e) {
            success = false;
            error = e;
            return null;
        }
    }

    @Override
    public void onResult(RemoteSettings settings) {
        // The listener is cast to StoreFetchCallback, so any other Callback implementation fails
        // here with a ClassCastException.
        if (listener != null) {
            StoreFetchCallback callback = (StoreFetchCallback) listener;
            if (success) {
                // Stored settings are replaced only on success; on failure the previously stored
                // settings are kept.
                callback.store.settings = settings;
            } else {
                ErrorReporter.report(error, 1);
            }

            //Notify the store listener with the current settings
            SettingsStore store = callback.store;
            // The store listener is notified on both paths, so after a failure it receives the
            // older settings, or null if none were stored.
            RemoteSettings current = store.settings;
            SettingsStore.Listener storeListener = store.listener;
            if (storeListener != null) {
                storeListener.onSettingsLoaded(current);
            }
        }
    }

    /**
     * Execution callback.
     */
    public static interface Callback {
    }

}
