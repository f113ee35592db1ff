package as.leap;

import as.leap.exception.LCException;
import as.leap.utils.Validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.FileCommand;
import unnamed.ObjectCommand;
import unnamed.ThreadDispatcher;

/**
 * LCDataManager provides functionality for LCObject and LCFile, such as
 * save/delete/fetch them to/from LC server
 */
public final class LCDataManager {

    /**
     * Static helpers only; never instantiated.
     */
    private LCDataManager() {
    }

    // no type-specific checks are performed yet
    private static void verifyObject(Object object){
        if(object instanceof LCRole){

        }else if (object instanceof AbstractUser) {

        } else if (object instanceof LCInstallation) {

        }
    }

    /**
     * Saves this object to the server, uploading any dirty LCFile objects
     * it points to first.
     *
     * @param object object to save.
     */
    public static void saveInBackground(LCObject object) {
        saveInBackground(object, null);
    }

    /**
     * Saves this object to the server, uploading any dirty LCFile objects
     * it points to first.
     *
     * @param object   object to save.
     * @param callback callback
     */
    public static void saveInBackground(LCObject object, final SaveCallback callback) {
        LCDataManager.verifyObject(object);
        saveTree(object, callback);
    }

    public static void save() {
        //currently, it is not used
    }

    /**
     * Saves the set of objects. If there are many unsaved objects, this
     * operation will be much more efficient than saving them one at a time by
     * calling save() on each of them.
     *
     * @see #saveAllInBackground(java.util.List, as.leap.SaveCallback)
     */
    public static <T extends LCObject> void saveAllInBackground(List<T> objects) {
        saveAllInBackground(objects, null);
    }

    /**
     * Saves the set of objects. If there are many unsaved objects, this
     * operation will be much more efficient than saving them one at a time by
     * calling save() on each of them.
     *
     * @param objects  the objects to save.
     * @param callback The callback to execute.
     */
    public static <T extends LCObject> void saveAllInBackground(List<T> objects, final SaveCallback callback) {
        saveTree(objects, callback);
    }

    /**
     * Saves the object (or list of objects) and every dirty child reachable from it. Dirty files
     * are uploaded one by one first, and the objects are saved only after the last upload
     * succeeds.
     */
    private static <T extends LCObject>
    void saveTree(final Object object, final SaveCallback callback) {
        final List<LCObject> dirtyObjects = new ArrayList<LCObject>();
        final List<LCFile> dirtyFiles = new ArrayList<LCFile>();
        LCObject.collectDirtyChildren(object, dirtyObjects, dirtyFiles);
        // Builds a plain SAVE command. saveBatches uses it only when exactly one object is left to
        // save.
        CommandFactory<T> factory = new CommandFactory<T>() {
            @Override
            public Command create(T obj) {
                return new ObjectCommand<T>(Command.Operation.SAVE, obj);
            }
        };

        // With no files to upload, go straight to saving objects. Otherwise the upload chain
        // starts at index 0 and ends by calling saveBatches.
        if (dirtyFiles.isEmpty()) {
            saveBatches(dirtyObjects, callback, factory);
        } else {
            uploadFileAt(factory, dirtyFiles, dirtyObjects, 0, callback);
        }
    }

    /**
     * Same flow as saveTree, but the caller supplies the factory for the single-object save
     * command.
     */
    static <T extends LCObject, M extends LCObject>
    void saveTreeWith(final T object, final SaveCallback callback, CommandFactory<M> factory) {
        final List<LCObject> dirtyObjects = new ArrayList<LCObject>();
        final List<LCFile> dirtyFiles = new ArrayList<LCFile>();
        LCObject.collectDirtyChildren(object, dirtyObjects, dirtyFiles);

        if (dirtyFiles.isEmpty()) {
            saveBatches(dirtyObjects, callback, factory);
        } else {
            uploadFileAt(factory, dirtyFiles, dirtyObjects, 0, callback);
        }
    }

    /**
     * Saves objects in rounds. Each round sends at most one BATCH_SAVE and then recurses on what
     * is left. The first error stops the chain, and the remaining objects are not saved.
     */
    private static <M extends LCObject>
    void saveBatches(final List<LCObject> objects, final SaveCallback callback, final CommandFactory<M> factory) {
        List<LCObject> bulk = new ArrayList<LCObject>();
        final List<LCObject> others = new ArrayList<LCObject>();
        // Up to 50 batchable objects join the batch, wherever they stand in the list, so a round
        // has one while batchable objects are left. With 60 batchable objects, 50 go in bulk and 10
        // wait for the next round.
        for (LCObject obj : objects) {
            if (obj.isBatchable() && bulk.size() < 50) {
                bulk.add(obj);
            } else {
                others.add(obj);
            }
        }

        final LCUser currentUser = LCUser.getCurrentUser();
        // The current user not yet on the server (an anonymous one) stays out of a batch with
        // others: it waits for a later round that saves it on its own.
        if (currentUser != null && currentUser.hasAuthenticatedFlag() && bulk.size() > 1 && bulk.contains(currentUser)) {
            bulk.remove(currentUser);
            others.add(currentUser);
        }

        // A lone object is saved with the factory's own command rather than a batch, and the user
        // callback is passed through as is.
        if (others.isEmpty() && bulk.size() == 1) {
            ((CommandFactory) factory).create(bulk.get(0)).submitAsync(callback);
        } else if (others.isEmpty() && bulk.isEmpty()) {
            if (null != callback) {
                ThreadDispatcher.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.internalDone(null, null);
                    }
                });
            }
        } else if (!bulk.isEmpty()) {
            ObjectCommand<LCObject> cmd = new ObjectCommand<LCObject>(Command.Operation.BATCH_SAVE, bulk);
            // The batch result is delivered on the background handler, so the next round starts
            // off the UI thread. Only the final user callback is posted to the UI thread.
            cmd.callbackOn(ThreadDispatcher.backgroundHandler);
            cmd.submitAsync(new LCCallback() {

                public void handleResult(LCObject object, final LCException e) {
                    if (e == null) {
                        // The next round starts only after this batch succeeds, so batches never
                        // run in parallel.
                        saveBatches(others, callback, factory);
                    } else {
                        if (null != callback) {
                            ThreadDispatcher.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.internalDone(null, e);
                                }
                            });
                        }
                    }
                }

                // Adapts the generic completion call to handleResult.
                @Override
                public void internalDone(Object obj, LCException e) {
                    handleResult((LCObject) obj, e);
                }
            });
        } else if (null != callback) {
            // No object left can be batched: each points at another new one, so none gets an id.
            ThreadDispatcher.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.internalDone(null, new LCException(-1, "cannot save new objects that point at each other"));
                }
            });
        }
    }

    /**
     * Loads this object with the newest data from the server in background
     * thread.
     */
    public static void fetchInBackground(LCObject object) {
        fetchInBackground(object, null);
    }

    /**
     * Loads this object with the newest data from the server in background
     * thread.
     *
     * @param object   object to fetch.
     * @param callback callback
     */
    public static <T extends LCObject> void
    fetchInBackground(LCObject object, final GetCallback<T> callback) {
        LCDataManager.verifyObject(object);
        new ObjectCommand<LCObject>(Command.Operation.FETCH, object).submitAsync(callback);
    }

    /**
     * Deletes this object on the server in background.
     */
    public static void deleteInBackground(LCObject object) {
        deleteInBackground(object, null);
    }

    /**
     * Deletes this object on the server in background.
     *
     * @param object   object to delete.
     * @param callback An optional callback to execute
     */
    public static void deleteInBackground(LCObject object, final DeleteCallback callback) {
        LCDataManager.verifyObject(object);
        new ObjectCommand<LCObject>(Command.Operation.DELETE, object).submitAsync(callback);
    }

    /**
     * Fetches all the LCObjects with the current data from the server in
     * background.
     *
     * @param objects The list of objects to fetch.
     */
    public static <T extends LCObject> void
    fetchAllInBackground(final List<T> objects, final FindCallback<T> callback) {
        // objects must not be null.
        Validator.assertNotNull(objects, "Objects", false);

        String className = null;
        List<String> objectIds = new ArrayList<String>();
        // Only objects without loaded data are fetched. They must all share one class because a
        // single query is issued, and objects with no objectId are skipped.
        for (LCObject obj : objects) {
            if (!obj.isDataAvailable()) {
                if (className != null && !className.equals(obj.getClassName())) {
                    throw new IllegalArgumentException("All objects should have the same class");
                }
                className = obj.getClassName();

                String objectId = obj.getObjectId();
                if (null != objectId) {
                    objectIds.add(objectId);
                }
            }
        }

        // Nothing to fetch: the callback runs at once on the caller's thread with the original
        // list, not via the UI handler.
        if (objectIds.isEmpty()) {
            if (callback != null) {
                callback.internalDone(objects, null);
            }
            return;
        }

        LCQuery<LCObject> query = LCQuery.getQuery(className);
        query.whereContainedIn("objectId", objectIds);

        LCQueryManager.findAllInBackground(query, new FindCallback<LCObject>() {

            @Override
            public void done(final List<LCObject> list, final LCException e) {
                if (e == null) {
                    Map<String, LCObject> resultMap = new HashMap<String, LCObject>();
                    for (LCObject obj : list) {
                        resultMap.put(obj.getObjectId(), obj);
                    }

                    for (LCObject obj : objects) {
                        if (!obj.isDataAvailable()) {
                            LCObject newObj = resultMap.get(obj.getObjectId());
                            if (newObj == null) {
                                final LCException notFound = new LCException(101, "Object id "
                                        + obj.getObjectId() + " does not exist");
                                if (null != callback) {
                                    ThreadDispatcher.uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.internalDone(null, notFound);
                                        }
                                    });
                                }
                                return;
                            }

                            obj.mergeFrom(newObj);
                            obj.setDataAvailable(true);
                        }
                    }

                    if (null != callback) {
                        ThreadDispatcher.uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.internalDone(objects, e);
                            }
                        });
                    }
                } else if (null != callback) {
                    ThreadDispatcher.uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.internalDone(null, e);
                        }
                    });
                }
            }
        });
    }

    /**
     * Deletes the list of objects on the server in background thread.
     *
     * @param objects objects to delete.
     */
    public static <T extends LCObject> void
    deleteAllInBackground(List<T> objects) {
        deleteAllInBackground(objects, null);
    }

    /**
     * Deletes the list of objects on the server in background thread.
     *
     * @param objects  objects to delete.
     * @param callback Callback for the delete operation.
     */
    public static <T extends LCObject> void
    deleteAllInBackground(List<T> objects, DeleteCallback callback) {
        // All objects go to the server in one BATCH_DELETE command.
        new ObjectCommand<T>(Command.Operation.BATCH_DELETE, objects).submitAsync(callback);
    }

    /**
     * Uploads files[index], then recurses with index + 1. After the last file it saves the
     * objects. index must be within the list, and callers only start this with a non-empty list at
     * 0.
     */
    private static void uploadFileAt(final CommandFactory factory, final List<LCFile> files,
                                     final List<LCObject> objects, final int index, final SaveCallback callback) {
        Command cmd = new FileCommand<LCFile>(Command.Operation.UPLOAD, files.get(index), 0, null);
        // The result arrives on the background handler, so the next upload or save is not started
        // from the UI thread.
        cmd.callbackOn(ThreadDispatcher.backgroundHandler);
        cmd.submitAsync(new SaveCallback() {

            @Override
            public void done(final LCException e) {
                if (e == null) {
                    if (index + 1 < files.size()) {
                        uploadFileAt(factory, files, objects, index + 1, callback);
                    } else {
                        saveBatches(objects, callback, factory);
                    }
                } else {
                    // The first failed upload ends the chain. The remaining files and all objects
                    // are left unsaved.
                    if (null != callback) {
                        ThreadDispatcher.uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.internalDone(null, e);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Creates the command that saves a single object.
     */
    public interface CommandFactory<T extends LCObject> {
        /**
         * Returns the command that saves obj on its own.
         */
        Command create(T obj);
    }
}
