package as.leap;

import as.leap.exception.LCExceptionHandler;
import as.leap.exception.LCException;
import as.leap.utils.FileHandles;
import as.leap.utils.LCUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.JsonDecoder;
import unnamed.LiteralValue;
import unnamed.ObjectEncoder;
import unnamed.ObjectTraverser;
import unnamed.ObjectValue;
import unnamed.PointerEncoder;
import unnamed.ValueEncoder;

/**
 * An object of a class on the LC backend. Its values are the data the server last sent, with the
 * operations set since then (put, delete) laid over them. A save moves the pending operations into
 * the in-flight list; the server's answer folds them into the server data, an error puts them back.
 */
public class LCObject {

    /**
     * The subclasses that a class name picks in create(String).
     */
    private static final List<Class<? extends LCObject>> SUBCLASSES = Arrays.<Class<? extends LCObject>>asList(
            LCUser.class, LCPassport.class, LCInstallation.class, LCRole.class);

    /**
     * Guards all instance state. className is set only by the constructors.
     */
    private final Object mutex = new Object();

    private String className;
    private String objectId;

    /**
     * Decoded values as the server last sent them. A JSON null removes the key.
     */
    private final Map<String, Object> serverData = new HashMap<String, Object>();

    /**
     * Operations not sent yet.
     */
    private Map<String, ObjectValue> operations = new HashMap<String, ObjectValue>();

    /**
     * Operations of the saves in flight, oldest first.
     */
    private final LinkedList<Map<String, ObjectValue>> savingOperations = new LinkedList<Map<String, ObjectValue>>();

    /**
     * Forces a save even when no operation is pending. A successful save clears it.
     */
    private boolean dirty;
    /**
     * Starts false only through createWithoutData. Complete data from the server sets it again.
     */
    private boolean dataAvailable;

    /**
     * For subclasses: the class name comes from their {@link LCClassName}.
     */
    protected LCObject() {
        // A subclass without LCClassName gets a null class name.
        this.className = getClassName(getClass());
        this.dataAvailable = true;
    }

    public LCObject(String className) {
        this.className = className;
        this.dataAvailable = true;
    }

    /**
     * Creates a new instance of the given subclass through its no-argument constructor.
     */
    public static <T extends LCObject> T create(Class<T> subclass) {
        try {
            // Any failure, including a missing no-argument constructor or one that cannot be
            // reached, surfaces as IllegalArgumentException.
            return subclass.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to create an instance of " + subclass.getName(), e);
        }
    }

    /**
     * A class name of LCUser, LCPassport, LCInstallation or LCRole gives that subclass, any other
     * a plain LCObject.
     */
    public static LCObject create(String className) {
        for (Class<? extends LCObject> subclass : SUBCLASSES) {
            // For example, "_Installation" gives an LCInstallation.
            if (LCUtils.equals(getClassName(subclass), className)) {
                return create(subclass);
            }
        }
        return new LCObject(className);
    }

    /**
     * An object that only points at a stored one: it has no data until fetched.
     */
    public static LCObject createWithoutData(String className, String objectId) {
        LCObject object = create(className);
        object.setObjectId(objectId);
        // Until fetched, get returns only what was put locally.
        object.setDataAvailable(false);
        return object;
    }

    /**
     * The class name given by the class's {@link LCClassName}, or null.
     */
    public static String getClassName(Class<? extends LCObject> subclass) {
        LCClassName name = subclass.getAnnotation(LCClassName.class);
        return name == null ? null : name.value();
    }

    /**
     * Creates an object of the class and merges the server JSON into it.
     */
    public static LCObject fromJson(JSONObject json, String className, boolean completeData) {
        LCObject object = create(className);
        // With completeData true the JSON replaces all server data. With false it is laid over the
        // data.
        object.mergeFromServer(json, JsonDecoder.getInstance(), completeData);
        return object;
    }

    /**
     * Walks root (an object, or a list or map holding objects) and every value under it, and adds
     * the dirty files and the objects that need saving, root included. Objects reached later come
     * first, so children mostly precede the objects holding them.
     */
    public static void collectDirtyChildren(Object root, final List<LCObject> dirtyObjects,
                                            final List<LCFile> dirtyFiles) {
        new ObjectTraverser() {
            @Override
            protected boolean accept(Object object) {
                if (object instanceof LCFile) {
                    if (((LCFile) object).isDirty()) {
                        dirtyFiles.add((LCFile) object);
                    }
                } else if (object instanceof LCObject) {
                    if (((LCObject) object).isDirty()) {
                        dirtyObjects.add((LCObject) object);
                    }
                }
                return true;
            }
        }.setIncludeLCObjects(true).setCheckFilter(true).traverse(root);
        // If the walk reaches A and then B, which A holds, the list ends as [B, A], so B is saved
        // before the object pointing at it.
        Collections.reverse(dirtyObjects);
    }

    /**
     * Body of a batch save: one request per object, POST for a new object and PUT otherwise,
     * carrying operations.get(i) of objects.get(i).
     */
    public static JSONObject encodeBatchSave(List<? extends LCObject> objects,
                                             List<Map<String, ObjectValue>> operations,
                                             ObjectEncoder objectEncoder) {
        JSONArray requests = new JSONArray();
        // objects and operations must match in length and order. A shorter operations list throws
        // IndexOutOfBoundsException.
        for (int i = 0; i < objects.size(); i++) {
            LCObject object = objects.get(i);
            JSONObject request = new JSONObject();
            try {
                // A new object is POSTed to "classes/GameScore". A stored one is PUT to
                // "classes/GameScore/<objectId>".
                request.put("method", object.getObjectId() == null ? "POST" : "PUT");
                request.put("path", object.getPath());
                request.put("body", object.encodeForRequest(operations.get(i), objectEncoder));
            } catch (JSONException e) {
                throw LCExceptionHandler.encodeJsonError("requests", e);
            }
            requests.put(request);
        }
        return batchBody(requests);
    }

    /**
     * Body of a batch delete: one DELETE request per object.
     */
    public static JSONObject encodeBatchDelete(List<? extends LCObject> objects) {
        JSONArray requests = new JSONArray();
        for (LCObject object : objects) {
            JSONObject request = new JSONObject();
            try {
                request.put("method", "DELETE");
                request.put("path", object.getPath());
            } catch (JSONException e) {
                throw LCExceptionHandler.encodeJsonError("requests", e);
            }
            requests.put(request);
        }
        return batchBody(requests);
    }

    private static JSONObject batchBody(JSONArray requests) {
        JSONObject body = new JSONObject();
        try {
            body.put("requests", requests);
        } catch (JSONException e) {
            throw LCExceptionHandler.encodeJsonError("requests", e);
        }
        return body;
    }

    /**
     * "classes/<className>", then "/<objectId>" once the object is stored.
     */
    private String getPath() {
        String path = "classes/" + getClassName();
        if (getObjectId() != null) {
            path += "/" + getObjectId();
        }
        return path;
    }

    /**
     * Reads the object written by saveToDisk, or null when there is none.
     */
    static LCObject loadFromDisk(String fileName) {
        JSONObject json = FileHandles.absolute(LeapCloud.getDataDir(), fileName).tryReadJSONObject();
        if (json == null) {
            return null;
        }
        // The class name in the file picks the subclass, so a saved installation comes back as
        // LCInstallation.
        LCObject object = create(json.optString("className"));
        object.loadFromJson(json);
        return object;
    }

    /**
     * Writes the object's stored state to a file in the data directory.
     */
    void saveToDisk(String fileName) {
        // Only the stored state is written. Pending and in-flight operations are not kept on disk.
        FileHandles.absolute(LeapCloud.getDataDir(), fileName)
                .tryWriteJSONObject(encodeForSave(PointerEncoder.getDefaultInstance()));
    }

    /**
     * The stored state: class name, object id and the server data, in the server's JSON form.
     */
    JSONObject encodeForSave(ObjectEncoder objectEncoder) {
        JSONObject json = new JSONObject();
        // Under the mutex, so id and data come from one consistent moment.
        synchronized (mutex) {
            try {
                json.put("className", className);
                if (objectId != null) {
                    json.put("objectId", objectId);
                }
                for (Map.Entry<String, Object> entry : serverData.entrySet()) {
                    json.put(entry.getKey(), ValueEncoder.encode(entry.getValue(), objectEncoder));
                }
            } catch (JSONException e) {
                throw LCExceptionHandler.encodeJsonError(className, e);
            }
        }
        return json;
    }

    public String getClassName() {
        return className;
    }

    public String getObjectId() {
        synchronized (mutex) {
            return objectId;
        }
    }

    void setObjectId(String objectId) {
        synchronized (mutex) {
            this.objectId = objectId;
        }
    }

    /**
     * True while the object has no objectId, that is before it was first saved.
     */
    public boolean isTransient() {
        return getObjectId() == null;
    }

    /**
     * The value with every pending and in-flight operation applied, or null.
     */
    public Object get(String key) {
        synchronized (mutex) {
            // Layers in order: server value, each save in flight oldest first, then the pending
            // operation. With server 1, in-flight put 2 and pending put 3 this gives 3; a pending
            // delete would give null.
            Object value = serverData.get(key);
            for (Map<String, ObjectValue> saving : savingOperations) {
                value = apply(saving.get(key), value, key);
            }
            return apply(operations.get(key), value, key);
        }
    }

    private Object apply(ObjectValue operation, Object value, String key) {
        return operation == null ? value : operation.evaluate(value, this, key);
    }

    public String getString(String key) {
        Object value = get(key);
        return value instanceof String ? (String) value : null;
    }

    public boolean has(String key) {
        return get(key) != null;
    }

    /**
     * The keys that have a value.
     */
    public Set<String> keySet() {
        // Candidates from every layer. Keys whose layered value is null, as after a delete, are
        // dropped below.
        Set<String> keys = new HashSet<String>();
        synchronized (mutex) {
            keys.addAll(serverData.keySet());
            for (Map<String, ObjectValue> saving : savingOperations) {
                keys.addAll(saving.keySet());
            }
            keys.addAll(operations.keySet());
        }
        for (Iterator<String> it = keys.iterator(); it.hasNext(); ) {
            if (!has(it.next())) {
                it.remove();
            }
        }
        // A snapshot: later changes to the object do not show in it.
        return Collections.unmodifiableSet(keys);
    }

    public void put(String key, Object value) {
        queue(key, new LiteralValue(value));
    }

    /**
     * Removes the key, on the server too once saved.
     */
    public void delete(String key) {
        queue(key, new DeleteValue());
    }

    private void queue(String key, ObjectValue operation) {
        synchronized (mutex) {
            // A new operation merges with the pending one on the same key. A delete discards what
            // came before.
            operations.put(key, operation.merge(operations.get(key)));
        }
    }

    /**
     * The ACL kept under "ACL", or null. mayCopy is the callers' form only: the ACL is built anew
     * from the kept value on each call.
     */
    @SuppressWarnings("unchecked")
    public LCACL getACL(boolean mayCopy) {
        Object acl = get("ACL");
        // A value under "ACL" that is not a Map gives null.
        return acl instanceof Map ? new LCACL((Map<String, Object>) acl) : null;
    }

    public boolean isDataAvailable() {
        synchronized (mutex) {
            return dataAvailable;
        }
    }

    void setDataAvailable(boolean dataAvailable) {
        synchronized (mutex) {
            this.dataAvailable = dataAvailable;
        }
    }

    /**
     * Takes the object id and server data of other, a fetched copy of this object.
     */
    void mergeFrom(LCObject other) {
        // Merging into itself changes nothing.
        if (other == this) {
            return;
        }
        Map<String, Object> data;
        String id;
        // The two locks are taken one after the other, never nested, so two objects merging from
        // each other cannot deadlock.
        synchronized (other.mutex) {
            data = new HashMap<String, Object>(other.serverData);
            id = other.objectId;
        }
        synchronized (mutex) {
            // Pending and in-flight operations stay and still lie over the new data.
            objectId = id;
            serverData.clear();
            serverData.putAll(data);
        }
    }

    /**
     * Whether a save has something to send. includeNew also counts an object not yet stored.
     */
    boolean needsSave(boolean includeNew) {
        synchronized (mutex) {
            // A new object with nothing put needs a save only when includeNew is true.
            return dirty || !operations.isEmpty() || (includeNew && objectId == null);
        }
    }

    public boolean isDirty() {
        return needsSave(true);
    }

    public void setDirty(boolean dirty) {
        synchronized (mutex) {
            this.dirty = dirty;
        }
    }

    /**
     * Whether the object can go into a batch now: its pending values point at no object that is
     * still unsaved (such a pointer cannot be encoded until that object has an id).
     */
    public boolean isBatchable() {
        List<Object> values = new ArrayList<Object>();
        synchronized (mutex) {
            // Only the pending operations are checked, that is, the ones the next save would send.
            for (ObjectValue operation : operations.values()) {
                values.add(operation.getValue());
            }
        }
        // An array, so the anonymous traverser can set it.
        final boolean[] batchable = {true};
        new ObjectTraverser() {
            @Override
            protected boolean accept(Object object) {
                // An unsaved object at any depth the traversal reaches blocks the batch.
                if (object instanceof LCObject && ((LCObject) object).isTransient()) {
                    batchable[0] = false;
                }
                return true;
            }
        }.traverse(values);
        return batchable[0];
    }

    /**
     * Hook run before the pending operations are taken for a save.
     */
    void beforeSave() {
    }

    /**
     * Moves the pending operations into the in-flight list and returns them.
     */
    public Map<String, ObjectValue> startSave() {
        synchronized (mutex) {
            // The map itself is handed out and kept in the list. handleSaveResult finds it by
            // identity, so callers must pass back this same map.
            Map<String, ObjectValue> saving = operations;
            savingOperations.addLast(saving);
            // Puts made after this point go into a fresh map and are not part of this save.
            operations = new HashMap<String, ObjectValue>();
            return saving;
        }
    }

    /**
     * The operations of the latest save in flight; when none is (a sign-up sends its values
     * without a save), the pending ones.
     */
    public Map<String, ObjectValue> getValueMap() {
        synchronized (mutex) {
            // The latest save is the last one added.
            return savingOperations.isEmpty()
                    ? operations : savingOperations.getLast();
        }
    }

    /**
     * Checks made when a save command is built. Subclasses throw to refuse the save.
     */
    public void validateSave() {
    }

    /**
     * Checks made before a delete is sent. Subclasses throw to refuse the delete.
     */
    public void validateDelete() {
    }

    /**
     * Checks made right before a save request is sent.
     */
    public void validate() throws LCException {
    }

    /**
     * The request body for a save: each operation in its wire form, for the keys a request may
     * write.
     */
    public JSONObject encodeForRequest(Map<String, ObjectValue> operations, ObjectEncoder objectEncoder) {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, ObjectValue> entry : operations.entrySet()) {
            String key = entry.getKey();
            // The base class writes every key. Subclasses may leave some keys out of requests.
            if (!isWritableKey(key)) {
                continue;
            }
            try {
                json.put(key, entry.getValue().encode(objectEncoder));
            } catch (JSONException e) {
                throw LCExceptionHandler.encodeJsonError(key, e);
            }
        }
        return json;
    }

    /**
     * Whether the key is sent in save requests.
     */
    boolean isWritableKey(String key) {
        return true;
    }

    /**
     * Whether the class takes writes from any session; users answer no.
     */
    boolean allowsUnsafeWrite() {
        return true;
    }

    /**
     * A save succeeded: its operations become server data, then the server's answer (objectId,
     * createdAt, updatedAt) is merged.
     */
    public void handleSaveResult(JSONObject result, Map<String, ObjectValue> operations) {
        synchronized (mutex) {
            if (operations != null) {
                // Removed by identity, not equality, so two saves with equal maps stay apart.
                for (Iterator<Map<String, ObjectValue>> it = savingOperations.iterator(); it.hasNext(); ) {
                    if (it.next() == operations) {
                        it.remove();
                        break;
                    }
                }
                // The map may be the pending one itself when values were sent without startSave.
                // It is replaced so they are not sent again.
                if (operations == this.operations) {
                    this.operations = new HashMap<String, ObjectValue>();
                }
                for (Map.Entry<String, ObjectValue> entry : operations.entrySet()) {
                    String key = entry.getKey();
                    // Applied to the server value alone. A null result, as from a delete, removes
                    // the key.
                    Object value = entry.getValue().evaluate(serverData.get(key), this, key);
                    if (value == null) {
                        serverData.remove(key);
                    } else {
                        serverData.put(key, value);
                    }
                }
            }
            // Cleared even when operations is null.
            dirty = false;
        }
        // Runs after the lock is released, since mergeFromServer takes it again. Keys missing from
        // the answer stay.
        if (result != null) {
            mergeFromServer(result, JsonDecoder.getInstance(), false);
        }
    }

    /**
     * The oldest save in flight failed: its operations go back under the pending ones, to be sent
     * with the next save.
     */
    public void setError(LCException e) {
        synchronized (mutex) {
            // Saves of one object must end in the order they started. This takes the oldest map in
            // flight.
            Map<String, ObjectValue> failed = savingOperations.pollFirst();
            // No save is in flight, so there is nothing to restore.
            if (failed == null) {
                return;
            }
            for (Map.Entry<String, ObjectValue> entry : failed.entrySet()) {
                ObjectValue newer = operations.get(entry.getKey());
                // A newer pending operation is merged over the failed one. A pending delete over a
                // failed put stays a delete.
                operations.put(entry.getKey(), newer == null ? entry.getValue() : newer.merge(entry.getValue()));
            }
        }
    }

    /**
     * Takes a complete copy of the object from the server.
     */
    public void loadFromJson(JSONObject json) {
        mergeFromServer(json, JsonDecoder.getInstance(), true);
    }

    /**
     * Merges server JSON: objectId, and every other key decoded into the server data. Complete
     * data replaces the server data and makes the object's data available.
     */
    void mergeFromServer(JSONObject json, JsonDecoder decoder, boolean completeData) {
        synchronized (mutex) {
            if (completeData) {
                // Keys the complete answer lacks are dropped.
                serverData.clear();
                dataAvailable = true;
            }
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // The class is fixed at creation. The JSON value is ignored.
                if ("className".equals(key)) {
                    continue;
                }
                if ("objectId".equals(key)) {
                    objectId = json.optString(key, null);
                    continue;
                }
                Object value = decoder.decode(json.opt(key));
                // JSONObject.NULL is checked as well, so a JSON null removes the key instead of
                // being stored.
                if (value == null || value == JSONObject.NULL) {
                    serverData.remove(key);
                } else {
                    serverData.put(key, value);
                }
            }
        }
    }

    /**
     * The wire form of a delete.
     */
    private static class DeleteValue implements ObjectValue {

        @Override
        public Object encode(ObjectEncoder encoder) throws JSONException {
            // Sent as {"__op":"Delete"}.
            return new JSONObject().put("__op", "Delete");
        }

        @Override
        public ObjectValue merge(ObjectValue previous) {
            // Discards any earlier operation on the key, so a put followed by a delete sends only
            // the delete.
            return this;
        }

        @Override
        public Object evaluate(Object oldValue, LCObject object, String key) {
            // A deleted key reads as null, so has is false and keySet drops it.
            return null;
        }

        @Override
        public Object getValue() {
            return null;
        }
    }
}
