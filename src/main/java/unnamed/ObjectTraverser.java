/*
 * Walks a graph of JSON objects, JSON arrays, maps, lists and, optionally, LCObjects depth-first.
 * An identity map makes sure each instance is entered once, so cycles end. Subclasses supply
 * accept, which acts as a filter: a value it rejects is neither marked visited nor descended into.
 * The two setters configure a traversal before traverse is called; checkFilter decides whether the
 * root itself is filtered, while nested values always are. Values of other types, such as strings
 * or numbers, may be passed to accept but are not descended into.
 */
package unnamed;

import as.leap.LCObject;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ObjectTraverser {

    protected abstract boolean accept(Object object);

    private boolean includeLCObjects;
    private boolean checkFilter;

    public ObjectTraverser setIncludeLCObjects(boolean includeLCObjects) {
        this.includeLCObjects = includeLCObjects;
        return this;
    }

    public ObjectTraverser setCheckFilter(boolean checkFilter) {
        this.checkFilter = checkFilter;
        return this;
    }

    public void traverse(Object object) {
        // Identity rather than equals, so two equal but distinct objects are both visited, while
        // one instance reached twice is visited once.
        IdentityHashMap<Object, Object> visited = new IdentityHashMap<Object, Object>();
        traverseValue(object, checkFilter, visited);
    }

    private void traverseValue(Object value, boolean needsFilter, IdentityHashMap<Object, Object> visited) {
        if (value == null || visited.containsKey(value)) {
            return;
        }

        // A rejected value is not put into visited, so it is tested again if another path reaches
        // it.
        if ((needsFilter && !accept(value))) {
            return;
        }
        // Cycle-proofing
        visited.put(value, value);

        if (value instanceof JSONObject) {
            JSONObject jo = (JSONObject) value;
            Iterator<String> keys = jo.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A key whose value cannot be fetched is printed and skipped; the remaining keys
                // are still walked.
                try {
                    Object nestedValue = jo.get(key);
                    traverseValue(nestedValue, true, visited);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            int len = array.length();
            for (int i = 0; i < len; i++) {
                try {
                    Object nestedValue = array.get(i);
                    traverseValue(nestedValue, true, visited);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } else if (value instanceof Map<?, ?>) {
            Map<?, ?> map = (Map<?, ?>) value;
            // Only map values are walked; keys are never passed to accept.
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Object nestedValue = entry.getValue();
                traverseValue(nestedValue, true, visited);
            }

        } else if (value instanceof List<?>) {
            List<?> list = (List<?>) value;
            for (Object nestedValue : list) {
                traverseValue(nestedValue, true, visited);
            }
        } else if (value instanceof LCObject) {
            // An excluded LCObject has still been passed to accept and marked visited; only its
            // fields are not walked.
            if (!includeLCObjects) {
                return;
            }
            LCObject lcObject = (LCObject) value;
            Set<String> keys = lcObject.keySet();
            for (String key : keys) {
                Object nestedValue = lcObject.get(key);
                traverseValue(nestedValue, true, visited);
            }
        }
    }
}
