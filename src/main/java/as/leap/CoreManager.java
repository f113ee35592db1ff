package as.leap;

/**
 * Hands the cached events to their uploaders: each listener registered here is told on every
 * flush, on the bus thread, one flush after another.
 */
public class CoreManager {

    private static final String TAG = CoreManager.class.getName();

    private final EventBus bus = new EventBus();

    CoreManager() {
    }

    /**
     * Listeners are kept under TAG, the same key that flush posts to.
     */
    public void register(EventListener listener) {
        bus.register(TAG, listener);
    }

    public void flush() {
        // Every listener under TAG is told. The event passed is null and carries nothing.
        bus.post(TAG, null);
    }
}
