/*
 * Delivers events by string tag. Listeners register under a tag; post runs each matching
 * listener's onEvent on the bus executor, then hands the same event and listener set to a
 * main-thread handler that calls onUIEvent. The no-argument constructor uses one worker thread, so
 * posts are handled in order; the pool constructor may handle them in parallel. The listener map
 * is shared by register and post, and the main-thread handler is shared by all buses.
 */
package as.leap;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EventBus {

    /**
     * Message code 1 carries a Pair of the event and its listener set; any other code throws
     * AssertionError.
     */
    private static final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Pair<Object, Set<EventListener>> pair = (Pair<Object, Set<EventListener>>) msg.obj;
                    for (EventListener listener : pair.second) {
                        listener.onUIEvent(pair.first);
                    }
                    break;
                default:
                    throw new AssertionError("unknown message");
            }
        }
    };

    /**
     * Maps each tag to its listener set; CopyOnWriteArraySet lets post iterate a set while
     * register adds to it.
     */
    private final Map<String, Set<EventListener>> listeners;
    private ExecutorService executor;

    public EventBus() {
        listeners = new ConcurrentHashMap<String, Set<EventListener>>();
        // One worker thread runs posted tasks in submission order.
        executor = Executors.newSingleThreadExecutor();
    }

    public EventBus(int nThreads) {
        listeners = new ConcurrentHashMap<String, Set<EventListener>>();
        // A pool of nThreads workers, so tasks from different posts may run at the same time and
        // finish out of order.
        executor = Executors.newFixedThreadPool(nThreads);
    }

    /**
     * A listener registered under two tags receives events posted to either one.
     */
    public void register(String tag, EventListener listener) {
        // Locks the map so concurrent registrations for the same tag do not lose a listener. The
        // set ignores a listener that is already registered.
        synchronized (listeners) {
            Set<EventListener> evtListeners;
            if (listeners.containsKey(tag)) {
                evtListeners = listeners.get(tag);
                evtListeners.add(listener);
            } else {
                evtListeners = new CopyOnWriteArraySet<EventListener>();
                evtListeners.add(listener);
            }
            listeners.put(tag, evtListeners);
        }
    }

    /**
     * Submits one task per registered tag, and each task checks whether its tag matches, so only
     * the matching set sees the event; a tag with no listeners reaches nobody. A listener added to
     * the set before the task runs is included.
     */
    public void post(final String tag, final Object evt) {
        for (final Map.Entry<String, Set<EventListener>> entry : listeners.entrySet()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (entry.getKey().equals(tag)) {
                        // Background Thread
                        for (EventListener listener : entry.getValue()) {
                            // onUIEvent is queued only after every onEvent call here has returned;
                            // an exception from onEvent ends the task before the UI message is
                            // sent.
                            listener.onEvent(evt);
                        }
                        // UI Thread
                        getUiHandler().obtainMessage(1, new Pair<Object, Set<EventListener>>(evt, entry.getValue())).sendToTarget();
                    }
                }
            });
        }
    }

    /**
     * The single main-looper handler that all buses use for onUIEvent.
     */
    public static Handler getUiHandler() {
        return uiHandler;
    }
}
