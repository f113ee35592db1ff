/*
 * Wraps a value as a cache key whose equality and hash come from an MD5 of its JSON encoding, so
 * keys built from values that encode alike match.
 */
package unnamed;

import as.leap.LCLog;
import as.leap.utils.Md5;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 对象缓存要求hash code相同
 */
public class CacheKey{
    private JSONObject json = new JSONObject();
    private String hash;
    public CacheKey(Object value) throws JSONException {
        this.json.put("object",ValueEncoder.encode(value, PointerEncoder.getDefaultInstance()));
        hash = Md5.encode(this.json.toString());
    }
    @Override
    public boolean equals(Object o) {
        // Any argument that is not a CacheKey, null included, falls back to Object identity and so
        // compares unequal.
        if (o == null || !(o instanceof CacheKey)) {
            return super.equals(o);
        }
        CacheKey cacheKey = (CacheKey) o;
        return hash.equals(cacheKey.hash);
    }
    @Override
    public int hashCode() {
        return hash != null ? hash.hashCode() : 0;
    }
    public Object getObject(){
        try {
           return json.get("object");
        } catch (JSONException e) {
            LCLog.e("cannot encode the cache");
        }
        return null;
    }
}
