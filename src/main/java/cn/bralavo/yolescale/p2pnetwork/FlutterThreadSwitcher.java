package cn.bralavo.yolescale.p2pnetwork;

import java.lang.ref.WeakReference;

import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorJobImpl;
import kotlinx.coroutines.internal.MainDispatcherLoader;
import kotlinx.coroutines.scheduling.DefaultScheduler;

import okhttp3.Cookie$Companion;

public abstract class FlutterThreadSwitcher {
    static {
        // Combines a supervisor job with the main dispatcher
        SupervisorJobImpl job = new SupervisorJobImpl();
        DefaultScheduler scheduler = Dispatchers.Default;
        Cookie$Companion.plus(job, MainDispatcherLoader.dispatcher);
    }

    /**
     * Weak, so holding the activity here does not keep it alive. get() may return null once it is
     * collected.
     */
    public static WeakReference weakActivity;
}
