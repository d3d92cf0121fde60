// Stand-in for Google Play services (common): a client that connects at once and reports onConnected on the main looper;
// disconnect ends what was started through it.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {

        private final Context context;
        private ConnectionCallbacks callbacks;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Object api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        /**
         * The listener is discarded, so failures are never reported; the real client calls it when
         * connecting fails.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks);
        }
    }

    private final Context context;
    private final ConnectionCallbacks callbacks;
    private boolean connected = false;
    private final List<Runnable> alDesconectar = new ArrayList<>();

    private GoogleApiClient(Context context, ConnectionCallbacks callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
        connected = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callbacks.onConnected(null);
            }
        });
    }

    public void disconnect() {
        connected = false;
        for (Runnable r : alDesconectar) r.run();
        alDesconectar.clear();
    }

    /** Stand-in only: what disconnect must undo (the location updates requested through this client). */
    public void alDesconectar(Runnable r) {
        alDesconectar.add(r);
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Always false, as connect marks the client connected at once; the real client reports
     * connecting until it is connected.
     */
    public boolean isConnecting() {
        return false;
    }

}
