package as.leap;

import as.leap.exception.LCException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.ConfigCommand;

/**
 * The cloud configs are global configurations which you can set within the application.
 * 
 * getInBackground(ConfigCallback) method would fetch the config from the cloud on the client and pass 
 * the LCCloudConfig, or the LCException of a failed request, to the ConfigCallback.
 * 
 * observeKeyInBackground(String forKey, ValueChangedCallback valueChangedCallback) helps you keep tracking the config key:
 * the callback is notified when refreshKeysInBackground finds a changed value for the key.
 */
public final class LCCloudConfigManager {

  private LCCloudConfigManager() {}

  /**
   * Gets the configurations from the cloud in the background and saves them as the current config on success.
   *
   * @param callback The callback you want to receive the latest configs, may be {@code null}.
   * @see LCCloudConfig LCCloudConfig
   */
  public static void getInBackground(final ConfigCallback callback) {
    // The config is saved before the user callback runs, so getCurrentCloudConfig inside the
    // callback already returns it. A failed fetch leaves the current config untouched.
    new ConfigCommand().submitAsync(new ConfigCallback() {
      @Override
      public void done(LCCloudConfig config, LCException e) {
        if (e == null) {
          LCCloudConfig.saveCurrentConfig(config);
        }
        if (callback != null) {
          callback.internalDone(config, e);
        }
      }
    });
  }

  /**
   * Gets the configurations from the cloud in the background without a callback.
   *
   * @see #getInBackground(ConfigCallback)
   */
  public static void getInBackground() {
    getInBackground(null);
  }

  /**
   * Holds the value-changed callbacks registered for each cloud config key.
   */
  public static class ValueObservers {
    /**
     * A key maps to a set only while it has at least one callback, so isEmpty means nothing is
     * being watched.
     */
    private Map<String, Set<ValueChangedCallback>> observersByKey = new ConcurrentHashMap<String, Set<ValueChangedCallback>>();

    private ValueObservers() {}

    /**
     * Adds an observer to the key in the config.
     *
     * @param key The cloud config key.
     * @param callback The callback when the value is changed.
     */
    public void addObserver(String key, ValueChangedCallback callback) {
      // Because each key holds a set, adding the same callback twice for a key keeps only one
      // entry.
      if (observersByKey.containsKey(key)) {
        observersByKey.get(key).add(callback);
      } else {
        Set<ValueChangedCallback> callbacks = new HashSet<ValueChangedCallback>();
        callbacks.add(callback);
        observersByKey.put(key, callbacks);
      }
    }

    /**
     * Removes all observers to the key in the config.
     *
     * @param key The cloud config key.
     */
    public void removeObservers(String key) {
      observersByKey.remove(key);
    }

    /**
     * Removes the observer to the key in the config.
     *
     * @param key The cloud config key.
     * @param callback The callback you want to remove.
     */
    public void removeObserver(String key, ValueChangedCallback callback) {
      if (observersByKey.containsKey(key)) {
        observersByKey.get(key).remove(callback);
        if (observersByKey.get(key).size() == 0) {
          removeObservers(key);
        }
      }
    }

    /**
     * Notifies all the observers of the key.
     *
     * @param key The cloud config key.
     * @param config The cloud config.
     */
    public void notifyObservers(String key, LCCloudConfig config) {
      if (observersByKey.containsKey(key)) {
        // Every callback for the key receives the whole config, not the changed value, and reads
        // the key from it.
        for (ValueChangedCallback callback : observersByKey.get(key)) {
          callback.internalDone(config, null);
        }
      }
    }

    /**
     * Tests whether there are any cloud config being watched.
     *
     * @return {@code true} if there is no value being watched;
     *         {@code false} otherwise.
     */
    public boolean isEmpty() {
      return observersByKey.isEmpty();
    }

    /**
     * Clears all observers.
     */
    public void clear() {
      observersByKey.clear();
    }

    /**
     * Gets all the keys being observed.
     *
     * @return An unmodifiable set of keys being observed.
     */
    public Set<String> getObservedKeys() {
      // This is a live read-only view of the observed keys, not a snapshot.
      return Collections.unmodifiableSet(observersByKey.keySet());
    }
  }

  private static final ValueObservers observers = new ValueObservers();

  /**
   * Adds the {@code callback} to the observers of the cloud config {@code key}.
   *
   * @param key The cloud config key.
   * @param callback The callback when the value is changed.
   */
  public static void observeKeyInBackground(String key, ValueChangedCallback callback) {
    observers.addObserver(key, callback);
  }

  /**
   * Removes the observed callback.
   *
   * @param key The cloud config key.
   * @param callback The callback you want to remove.
   */
  public static void removeObserver(String key, ValueChangedCallback callback) {
    observers.removeObserver(key, callback);
  }

  /**
   * Removes all observers of the cloud config key.
   *
   * @param key The cloud config key you want to remove.
   */
  public static void removeObservers(String key) {
    observers.removeObservers(key);
  }

  /**
   * Removes all observers.
   */
  public static void removeAllObservers() {
    observers.clear();
  }

  /**
   * Refreshes the values of all observed keys from the cloud in the background.
   */
  public static void refreshKeysInBackground() {
    // This is the live view from getObservedKeys, so later adds and removals show through in the
    // set that is passed on.
    Set<String> observedKeys = observers.getObservedKeys();
    if (observedKeys.isEmpty()) {
      return;
    }

    refreshKeysInBackground(observedKeys);
  }

  /**
   * Refreshes the configs from the cloud in the background.
   * Only the configs' keys in {@code keys} would be refreshed, and the observers of changed keys are notified.
   *
   * @param keys The keys you want to refresh.
   */
  public static void refreshKeysInBackground(final Collection<String> keys) {
    if (keys.isEmpty()) {
      return;
    }

    new ConfigCommand(keys).submitAsync(new ConfigCallback() {
      @Override
      public void done(LCCloudConfig config, LCException e) {
        if (e != null) {
          return;
        }

        // With no observers left, the fetched values are dropped and not cached.
        if (getObservers().isEmpty()) {
          return;
        }

        LCCloudConfig cachedConfig = LCCloudConfig.getCurrentCloudConfig();
        // Only keys whose value changed or disappeared are saved and notified. A refresh with no
        // changes writes nothing.
        Map<String, Object> changes = LCCloudConfig.applyChanges(cachedConfig, config, keys);
        if (changes == null || changes.isEmpty()) {
          return;
        }

        // The config is saved before notifying, so observers that read the current config see the
        // persisted values.
        LCCloudConfig.saveCurrentConfig(cachedConfig);

        for (Map.Entry<String, Object> change : changes.entrySet()) {
          getObservers().notifyObservers(change.getKey(), cachedConfig);
        }
      }
    });
  }

  public static ValueObservers getObservers() {
    return observers;
  }
}
