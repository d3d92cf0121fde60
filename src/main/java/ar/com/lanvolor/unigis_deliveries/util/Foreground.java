package ar.com.lanvolor.unigis_deliveries.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks whether any activity of the app is resumed and tells the listeners when the app comes to
 * the foreground (first activity resumed) or goes to the background (last one paused).
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    private static Foreground instance;
    private Application application;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private int resumed = 0;

    /**
     * Registers the tracker with the application the first time it is called for it.
     */
    public static synchronized Foreground get(Application application) {
        if (instance == null || instance.application != application) {
            instance = new Foreground();
            instance.application = application;
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumed++;
        if (resumed == 1) {
            for (Listener l : listeners) l.onBecameForeground();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (resumed > 0) resumed--;
        if (resumed == 0) {
            for (Listener l : listeners) l.onBecameBackground();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
