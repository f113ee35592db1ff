package as.leap;

import as.leap.exception.LCExceptionHandler;
import as.leap.utils.FileHandle;
import as.leap.utils.FileHandles;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.JsonDecoder;
import unnamed.ValueEncoder;
import unnamed.AssociationEncoder;

/**
 * A LCCloudConfig is the representation of the configurations in the cloud on the client. 
 * LCCloudConfig objects are retrieved by LCCloudConfigManager class, and its value can be get by 
 * getter method like: cloudConfig.getString("keyString", "defaultValue"). And there is another way 
 * to get LCCloudConfig is calling the LCCloudConfig.getCurrentCloudConfig(), which return the 
 * current in-memory LCCloudConfig object
 */
public class LCCloudConfig {

  /**
   * Values keyed by parameter name, in decoded form. The typed getters pick them out with
   * instanceof, and JSONObject.NULL counts as "no value". Both constructors keep the given map as
   * is, and applyChanges writes into it in place.
   */
  private final Map<String, Object> values;

  /*
   * In-memory version of the current config.
   */
  private static LCCloudConfig currentConfig;

  /**
   * Constructs a LCCloudConfig with a JSONArray parameter returned from cloud.
   * 
   * 
   * @param jsonArray 
   *          JSONArray made up of parameters in the cloud config.
   */
  public LCCloudConfig(JSONArray jsonArray) {

    // Entries are collected in a local map and assigned once at the end, so a JSONException
    // partway through throws before any config exists. A repeated name keeps its later entry.
    Map<String, Object> valuesTmp = new ConcurrentHashMap<String, Object>();
    for (int i = 0; i < jsonArray.length(); ++i) {
      try {
        // Each element must be an object with both "name" and "defaultValue". If either is
        // missing, the JSONException is rethrown as the SDK's parse error.
        JSONObject object = jsonArray.getJSONObject(i);
        String name = object.getString("name");
        Object value = object.get("defaultValue");

        valuesTmp.put(name, convertValue(value));
      } catch (JSONException e) {
        throw LCExceptionHandler.parseJsonError(e);
      }
    }
    values = valuesTmp;
  }

  /**
   * Uses the caller's map without copying, so later changes to either side show in both.
   */
  LCCloudConfig(Map<String, Object> values) {
    this.values = values;
  }

  /**
   * The decoded type decides which typed getter can return the value. A value left in any other
   * type makes those getters return the default.
   */
  private Object convertValue(Object value) {
    return JsonDecoder.getInstance().decode(value);
  }

  /**
   * Return a string representation of the config. 
   * Be aware that this string value is not the same as the JSON string of the config.
   * 
   * @return a string representation of the config.
   */
  @Override
  public String toString() {
    return "LCCloudConfig[" + this.values.toString() + "]";
  }

  /**
   * Accesses the {@code Object} value associated with the given key. Returns default value if no such key exists.
   * 
   * @param key 
   *          The key string that is associated with the object in the LCCloudConfig.
   * 
   * @param defaultValue 
   *          The object value that would return if there isn't any object for the key.
   * 
   * @return The {@code Object} value that is associated with the key, or the default value if no such key exists.
   */
  public Object get(String key, Object defaultValue) {
    // Unlike the typed getters, this returns whatever is stored, of any type, and only
    // JSONObject.NULL is replaced by the default.
    if (!this.values.containsKey(key)) {
      return defaultValue;
    } else {
      if (this.values.get(key) == JSONObject.NULL) {
        return defaultValue;
      } else {
        return this.values.get(key);
      }
    }
  }

  /**
   * Accesses a {@code Date} value associated with the given key. Returns default value if no such key exists.
   * 
   * @param key
   *          The key string that is associated with the Date.
   * @param defaultValue
   *         The object value that you would like to return if there isn't the object for the key.
   * 
   * @return The {@code Date} value from the config, or the default value if no such key exists.
   */
  public Date getDate(String key, Date defaultValue) {
    if (!this.values.containsKey(key)) {
      return defaultValue;
    } else {
      Object value = this.values.get(key);
      if ((value == null) || (value == JSONObject.NULL)) {
        return defaultValue;
      } else {
        // A value of another type gives the default rather than throwing. For example, a String
        // stored under the key yields defaultValue here.
        return value instanceof Date ? (Date) value : defaultValue;
      }
    }
  }

  /**
   * Accesses a {@code String} value associated with the given key. Returns default value if no such key exists.
   * 
   * @param key
   *          The key string that is associated with the String object.
   * @param defaultValue
   *          The string that you would like to return if there isn't the object for the key.
   * 
   * @return The {@code String} value from the config, or the default value if no such key exists.
   */
  public String getString(String key, String defaultValue) {
    if (!this.values.containsKey(key)) {
      return defaultValue;
    } else {
      Object value = this.values.get(key);
      if ((value == null) || (value == JSONObject.NULL)) {
        return defaultValue;
      } else {
        return value instanceof String ? (String) value : defaultValue;
      }
    }
  }

  /**
   * Accesses a {@code Boolean} value associated with the given key. Returns default value if no such key exists.
   * 
   * @param key
   *          The key string that is associated with boolean.
   * @param defaultValue
   *          The {@code Boolean} value that you would like to return if there isn't the object for the key.
   * 
   * @return The {@code Boolean} value from the config, or the default value if no such key exists.
   */
  public boolean getBoolean(String key, boolean defaultValue) {
    if (!this.values.containsKey(key)) {
      return defaultValue;
    } else {
      Object value = this.values.get(key);
      if ((value == null) || (value == JSONObject.NULL)) {
        return defaultValue;
      } else {
        return value instanceof Boolean ? ((Boolean) value).booleanValue() : defaultValue;
      }
    }
  }

  /**
   * Accesses a {@code Number} value associated with the given key. Returns default value if no such key exists.
   * 
   * @param key
   *          The key string that is associated with the number.
   * 
   * @param defaultValue
   *          The {@code Number} value that you would like to return if there isn't the object for the key.
   * 
   * @return The {@code Number} value from the config, or the default value if no such key exists.
   */
  public Number getNumber(String key, Number defaultValue) {
    if (!this.values.containsKey(key)) {
      return defaultValue;
    } else {
      Object value = this.values.get(key);
      if ((value == null) || (value == JSONObject.NULL)) {
        return defaultValue;
      } else {
        return value instanceof Number ? (Number) value : defaultValue;
      }
    }
  }

  /**
   * Accesses an {@code int} value associated with the given key. Returns default value if no such key exists.
   * 
   * @param key
   *          The key string that is associated with the integer.
   * @param defaultValue
   *          The {@code Integer} value that you would like to return if there isn't the object for the key.
   * 
   * @return The {@code int} value from the config, or the default value if no such key exists.
   */
  public int getInt(String key, int defaultValue) {
    // Any Number is narrowed with intValue. A stored 3.9 gives 3, and the long 4294967297 wraps to
    // 1.
    Number number = getNumber(key, null);
    return number != null ? number.intValue() : defaultValue;
  }

  /**
   * Accesses an {@code long} value associated with the given key. Returns default value if no such key exists.
   * 
   * @param key
   *          The key string that is associated with the long number.
   * @param defaultValue
   *          The {@code Long} value that you would like to return if there isn't the object for the key.
   * 
   * @return The {@code long} value from the config, or the default value if no such key exists.
   */
  public long getLong(String key, long defaultValue) {
    // Fractions are truncated, so a stored 2.5 gives 2.
    Number number = getNumber(key, null);
    return number != null ? number.longValue() : defaultValue;
  }

  /**
   * Accesses an {@code double} value associated with the given key. Returns default value if no such key exists.
   * 
   * @param key
   *          The key string that is associated with the double object.
   * @param defaultValue
   *          The {@code Double} value that you would like to return if there isn't the object for the key.
   * 
   * @return The {@code double} value from the config, or the default value if no such key exists.
   */
  public double getDouble(String key, double defaultValue) {
    // Longs above 2^53 may lose precision in the conversion.
    Number number = getNumber(key, null);
    return number != null ? number.doubleValue() : defaultValue;
  }

  /**
   * Accesses a {@code LCFile} value associated with the given key. Returns default value if no such key exists.
   * 
   * @param key
   *          The key string that is associated with the LCFile.
   * @param defaultValue
   *          The {@code LCFile} value that you would like to return if there isn't the object for the key.
   * 
   * @return The {@code LCFile} value from the config, or the default value if no such key exists.
   */
  public LCFile getLCFile(String key, LCFile defaultValue) {
	  
	  if (!this.values.containsKey(key)) {
		  return defaultValue;
	  } else {
		  Object value = this.values.get(key);
		  if ((value == null) || (value == JSONObject.NULL)) {
			  return defaultValue;
		  } else {
			  return value instanceof LCFile ? (LCFile) value : defaultValue;
		  }
	  }
  }

  /**
   * Accesses a {@code LCGeoPoint} value associated with the given key. Returns default value if no such key exists.
   * 
   * @param key
   *          The key string that is associated with the LCGeoPoint.
   * @param defaultValue
   *          The {@code LCGeoPoint} value that you would like to return if there isn't the object for the key.
   * 
   * @return The {@code LCGeoPoint} value from the config, or the default value if no such key exists.
   */
  public LCGeoPoint getLCGeoPoint(String key, LCGeoPoint defaultValue) {
    if (!this.values.containsKey(key)) {
      return defaultValue;
    } else {
      Object value = this.values.get(key);
      if ((value == null) || (value == JSONObject.NULL)) {
        return defaultValue;
      } else {
        return value instanceof LCGeoPoint ? (LCGeoPoint) value : defaultValue;
      }
    }
  }

  /**
   * Accesses a {@code List<T>} value associated with the given key. Returns default value if no such key exists.
   * 
   * @param key
   *          The key string that is associated with the List object.
   * @param defaultValue
   *          The {@code List<T>} value that you would like to return if there isn't the object for the key.
   * 
   * @return The {@code List<T>} value from the config, or the default value if no such key exists.
   */
  public <T> List<T> getList(String key, List<T> defaultValue) {
    if (!this.values.containsKey(key)) {
      return defaultValue;
    } else {
      Object value = this.values.get(key);
      if ((value == null) || (value == JSONObject.NULL)) {
        return defaultValue;
      } else {
        // The cast is unchecked, so elements are not checked against T. A wrong T only shows as a
        // ClassCastException when an element is read.
        return value instanceof List<?> ? (List<T>) value : defaultValue;
      }
    }
  }

  /**
   * Accesses a {@code JSONArray} value associated with the given key. Returns default value if no such key exists.
   * 
   * @param key
   *          The key string that is associated with the JSONArray.
   * @param defaultValue
   *          The {@code JSONArray} value that you would like to return if there isn't the object for the key.
   * 
   * @return The {@code JSONArray} value from the config, or the default value if no such key exists.
   */
  public JSONArray getJSONArray(String key, JSONArray defaultValue) {
    List<?> list = getList(key, null);
    if (list == null) {
      return defaultValue;
    } else {
      // The list is encoded back into JSON form. An encoder result of null is returned as null,
      // not replaced by defaultValue.
      Object result = ValueEncoder.encode(list, AssociationEncoder.getInstance());
      return (result == null || result instanceof JSONArray) ? (JSONArray) result : defaultValue;
    }
  }

  /**
   * Accesses a {@code Map<String, V>} value associated with the given key. Returns default value if no such key exists.
   * 
   * @param key
   *          The key string that is associated with the map.
   * @param defaultValue
   *          The {@code Map<String, V>} value that you would like to return if there isn't the object for the key.
   * 
   * @return The {@code Map<String, V>} value from the config, or the default value if no such key exists.
   */
  public <V> Map<String, V> getMap(String key, Map<String, V> defaultValue) {
    if (!this.values.containsKey(key)) {
      return defaultValue;
    } else {
      Object value = this.values.get(key);
      if ((value == null) || (value == JSONObject.NULL)) {
        return defaultValue;
      } else {
        // The cast is unchecked: neither the keys nor the values are checked against the requested
        // types.
        return value instanceof Map<?, ?> ? (Map<String, V>) value : defaultValue;
      }
    }
  }

  /**
   * Accesses a {@code JSONObject} value associated with the given key. Returns default value if no such key exists.
   * 
   * @param key
   *          The key string that is associated with the JSONObject.
   * @param defaultValue
   *          The {@code JSONObject} value that you would like to return if there isn't the object for the key.
   * 
   * @return The {@code JSONObject} value from the config, or the default value if no such key exists.
   */
  public JSONObject getJSONObject(String key, JSONObject defaultValue) {
    Map<String, Object> map = getMap(key, null);
    if (map == null) {
      return defaultValue;
    } else {
      Object result = ValueEncoder.encode(map, AssociationEncoder.getInstance());
      return (result == null || result instanceof JSONObject) ? (JSONObject) result : defaultValue;
    }
  }

  /**
   * Writes the config to the "currentConfig" file and makes it the current in-memory config.
   */
  public static synchronized JSONObject saveCurrentConfig(LCCloudConfig config) {
    // Writes {"params": {...}} to "currentConfig" in the data directory, which is the layout
    // loadSavedConfig reads back. The in-memory config is replaced whatever the write returns.
    FileHandle file = LeapCloud.getDataDir();
    JSONObject json = new JSONObject();
    // This cast assumes the value map always encodes to a JSONObject.
    JSONObject params = (JSONObject) ValueEncoder.encode(config.values, AssociationEncoder.getInstance());
    try {
      json.put("params", params);
    } catch (JSONException e) {
      throw LCExceptionHandler.parseJsonError(e);
    }
    FileHandles.absolute(file, "currentConfig").tryWriteJSONObject(json);
    currentConfig = config;
    return json;
  }

  /**
   * Only the file is deleted. The in-memory config stays until resetCurrentConfig is called.
   */
  static synchronized void clearSavedConfig() {
    FileHandle file = LeapCloud.getDataDir();
    FileHandles.absolute(file, "currentConfig").delete();
  }
  
  static synchronized void resetCurrentConfig() {
    currentConfig = null;
  }
  
  /**
   * A missing or unreadable file, or one with no "params" object, yields null. The caller then
   * falls back to an empty config.
   */
  private static synchronized LCCloudConfig loadSavedConfig() {
    FileHandle file = LeapCloud.getDataDir();
    JSONObject json = FileHandles.absolute(file, "currentConfig").tryReadJSONObject();
    if (json == null) {
      return null;
    } else {
      JSONObject params = json.optJSONObject("params");
      if (params == null) {
        return null;
      }
      // The decoded map becomes the config's backing map as is.
      Map<String, Object> paramMap = (Map<String, Object>) JsonDecoder.getInstance().decode(params);
      return new LCCloudConfig(paramMap);
    }
  }

  /**
   * Copies the values of {@code changedKeys} from {@code newConfig} into {@code oldConfig} and returns
   * the keys whose values changed, mapped to their new values ({@code null} for removed keys).
   */
  public static synchronized Map<String, Object> applyChanges(LCCloudConfig oldConfig, LCCloudConfig newConfig, 
		  Collection<String> changedKeys) {
    // A null oldConfig returns null rather than an empty map, so callers must check for both. All
    // static methods lock the class, so saving, loading and applying never interleave.
    Map<String, Object> changes = new HashMap<String, Object>();
    if (oldConfig == null) {
      return null;
    }
    for (String key : changedKeys) {
      if (newConfig.values.containsKey(key)) {
        Object oldValue = oldConfig.values.get(key);
        Object newValue = newConfig.values.get(key);
        // Values are compared with equals, so a new value with the same content is not reported as
        // a change.
        if (!newValue.equals(oldValue)) {
          changes.put(key, newValue);
          oldConfig.values.put(key, newValue);
        }
      } else {
        // A key in changedKeys that is absent from newConfig is always reported as removed with a
        // null value, even if oldConfig never had it.
        changes.put(key, null);
        oldConfig.values.remove(key);
      }
    }
    return changes;
  }

  /**
   * The first call loads the saved file. If there is none, an empty config is cached, and the file
   * is not read again until resetCurrentConfig.
   */
  public static synchronized LCCloudConfig getCurrentCloudConfig() {
    if (currentConfig != null) {
      return currentConfig;
    }
    currentConfig = loadSavedConfig();
    if (currentConfig == null) {
      currentConfig = new LCCloudConfig(new ConcurrentHashMap<String, Object>());
    }
    return currentConfig;
  }
}
