/*
 * Receives each posted event twice: onEvent on an EventBus worker thread, then onUIEvent on the
 * main thread.
 */
package as.leap;

public interface EventListener<T> {
    void onEvent(T evt);

    void onUIEvent(T evt);
}
