/*
 * Cache that stores nothing: get always returns null, so every lookup misses and goes to the
 * network, and put, invalidate, remove, clear and initialize have no effect.
 */
package as.leap.external.volley.toolbox;

import com.android.volley.Cache;

public class NoCache implements Cache {

    @Override
    public void clear() {
        //do nothing
    }

    @Override
    public Entry get(String key) {
        return null;
    }

    @Override
    public void put(String key, Entry entry) {
        //do nothing
    }

    @Override
    public void invalidate(String key, boolean fullExpire) {
        //do nothing
    }

    @Override
    public void remove(String key) {
        //do nothing
    }

    @Override
    public void initialize() {
        //do nothing
    }
}
