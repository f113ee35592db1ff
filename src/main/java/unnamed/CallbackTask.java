/*
 * Base for network tasks. Subclasses send a Command through the shared RequestManager using one of
 * the request helpers, then hand the parsed result or error to an LCCallback through deliver or
 * fail. Each helper pairs the caller's success listener with an error listener that turns a
 * VolleyError into an LCException via fail. Results are passed to command.callback as a Runnable
 * rather than invoked directly whenever a command is given. saveObject is a pre-step: when an
 * object's ACL still names an unresolved user, it saves the current user first and only then calls
 * the onDone hook.
 */
package unnamed;

import as.leap.Command;
import as.leap.ITask;
import as.leap.LCCallback;
import as.leap.LCObject;
import as.leap.LCUser;
import as.leap.exception.LCException;
import as.leap.exception.LCExceptionHandler;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Abstract network task.
 */
public abstract class CallbackTask implements ITask {
    /**
     * The time this {@link ITask} was created in milliseconds.
     */
    long startTime;

    CallbackTask() {
        startTime = System.currentTimeMillis();
    }

    /**
     * Does nothing by default; download tasks that hold a live connection override it.
     */
    public void cancel() {}

    /**
     * Deliver result or exception to callback object.
     */
    <T> void deliver(final LCCallback<T> callback, final T result, final LCException e, Command command) {
        // A null callback drops the result silently, and no error is raised.
        if (callback == null) {
            return;
        }
        // With no command, the callback runs on the calling thread; otherwise it is wrapped in a
        // Runnable and handed to command.callback.
        if (command == null) {
            callback.internalDone(result, e);
        } else {
            command.callback(new Runnable() {
                @Override
                public void run() {
                    callback.internalDone(result, e);
                }
            });
        }
    }

    /**
     * Auxiliary method, handling VolleyError.
     */
    void fail(final Command command, final LCCallback callback, final VolleyError error) {
        // Unlike deliver, this dereferences command with no null check, so callers must pass a
        // non-null command. The delivered result is always null, and the error is the VolleyError
        // converted by LCExceptionHandler.
        if(callback == null)
            return;
        command.callback(new Runnable() {
            @Override
            public void run() {
                callback.internalDone(null,
                        LCExceptionHandler.volleyError(error));
            }
        });
    }

    /**
     * Get default error response listener.
     */
    protected Response.ErrorListener errorListener(final Command command, final LCCallback callback) {
        // All the request helpers below share this listener, so every failed request reaches the
        // callback through fail with the same command.
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                fail(command, callback, error);
            }
        };
    }

    /**
     * Send JsonArray request.
     */
    protected void requestArray(final Command command, final Response.Listener<JSONArray> listener,
                                final LCCallback callback) {
        getClient().sendJsonArray(
            command,
            listener, errorListener(command, callback));
    }

    /**
     * Send JsonObject request.
     */
    protected void requestObject(final Command command, final Response.Listener<JSONObject> listener,
                                 final LCCallback callback) {
        getClient().sendJsonObject(command, listener, errorListener(command, callback));
    }

    protected void requestString(final Command command, final Response.Listener<String> listener,
                                 final LCCallback callback) {
        getClient().sendString(command, listener, errorListener(command, callback));
    }

    /**
     * Unlike the other helpers, this one takes a caller-built error listener. saveObject and
     * QueryTask use it because their failures must do more than notify the callback.
     */
    protected void request(final Command command, final Response.Listener<JSONObject> listener,
                           final Response.ErrorListener errorListener) {
        getClient().sendJsonObject(command, listener, errorListener);
    }

    protected void requestVoid(final Command command, final Response.Listener<Void> listener,
                               final LCCallback callback) {
        getClient().sendVoid(command, listener, errorListener(command, callback));
    }

    /**
     * Overridable; by default every request goes to the RequestManager singleton.
     */
    protected RequestManager getClient() {
        return RequestManager.getInstance();
    }

    protected void saveObject(LCObject object, final LCCallback callback) {
        // Only an object carrying an ACL with an unresolved user triggers the extra save. Any
        // other object, including null, goes straight to onDone.
        if (object != null && object.has("ACL")) {
            if (object.getACL(false) != null
                    && object.getACL(false).hasUnresolvedUser()) {
                final LCUser user = LCUser.getCurrentUser();
                // The save command targets the current user, which may be null; the null checks
                // below guard only the setError calls.
                final UserCommand command = new UserCommand(Command.Operation.SAVE, user);
                request(command, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        try {
                            // Parsing throws LCException on an error payload. That skips
                            // handleSaveResult and onDone, records the error on the user and
                            // delivers it instead.
                            command.parse(json);
                            user.handleSaveResult(command.getResult(), command.getFirstResult());
                            onDone();
                        } catch (LCException e) {
                            if (user != null) {
                                user.setError(e);
                            }
                            deliver(callback, null, e, command);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (user != null) {
                            user.setError(LCExceptionHandler.volleyError(error));
                        }
                        fail(command, callback, error);
                    }
                });
                // Returning here defers onDone until the user-save response arrives; on any
                // failure, onDone is never called.
                return;
            }
        }
        onDone();
    }

    /**
     * Hook for subclasses, called once saveObject has finished without error.
     */
    protected void onDone() {

    }
}
