/*
 * Holds a static weak reference to an activity. At class initialisation it builds a supervisor job
 * and reads the default and main coroutine dispatchers.
 */
package cn.bralavo.yolescale.p2pnetwork;

import java.lang.ref.WeakReference;

import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

public abstract class FlutterThreadSwitcher {
    static {
        // Combines a supervisor job with the main dispatcher
        CompletableJob job = SupervisorKt.SupervisorJob(null);
        CoroutineDispatcher scheduler = Dispatchers.getDefault();
        job.plus(Dispatchers.getMain());
    }

    /**
     * A WeakReference lets its referent be collected, so readers must check get() for null.
     */
    public static WeakReference weakActivity;
}
