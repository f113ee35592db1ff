/*
 * No-op EventListener base, so a subclass overrides only the callback it needs.
 */
package as.leap;

public class EventAdapter<T> implements EventListener<T> {
    @Override
    public void onEvent(T evt) {
    }

    @Override
    public void onUIEvent(T evt) {
    }
}
