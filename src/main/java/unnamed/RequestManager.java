/*
 * Sends commands over a Volley request queue held by one shared instance, which init or initialize
 * must create before any send. Each send method logs the command, builds a typed request whose
 * URL, method, body and headers come from the command, applies the command's retry policy and
 * queues it. A non-negative command timeout makes the call synchronous: a RequestFuture stands in
 * for both Volley listeners, and the calling thread blocks, then passes the result to the listener
 * or routes the failure through deliverError. A negative timeout leaves delivery to Volley's own
 * callbacks.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;

import as.leap.Command;
import as.leap.LCLog;
import as.leap.TestUtils;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.RequestFuture;
import as.leap.utils.Volleys;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestManager {
    private static final String TAG = RequestManager.class.getName();

    /**
     * A queue of requests for services over the network.
     */
    private RequestQueue requestQueue;

    /**
     * A logger that we use record requests.
     */
    private RequestLogger logger = new RequestLogger();


    RequestManager() {
    }

    private static final RequestManager instance = new RequestManager();

    public static RequestManager getInstance() {
        return instance;
    }

    /**
     * Creates the RequestQueue for initiating network requests, if it does not exist yet.
     *
     * @param context              Android application context.
     */
    void init(Context context, Handler handler) {
        // Only the first call creates the queue; later calls keep it and ignore their context and
        // handler.
        if (null == requestQueue) {
            this.requestQueue = Volleys.newRequestQueue(context, handler);
        }
    }

    public static void initialize(Context context, Handler handler) {
        getInstance().init(context, handler);
    }

    /**
     * Volley's DefaultRetryPolicy starts with timeout milliseconds per attempt and allows
     * maxRetries extra attempts. After each attempt it grows the timeout by the default backoff
     * multiplier, so with 10000 ms and a multiplier of 1 the retry waits 20000 ms.
     */
    private void applyRetryPolicy(Request<?> request,int timeout, int maxRetries) {
        request.setRetryPolicy(new DefaultRetryPolicy(timeout,
                maxRetries,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    private void addToQueue(Request<?> request) {
        // In dummy-request test mode the request is dropped, so no Volley callback ever fires for
        // it.
        if (TestUtils.isDummyRequestEnabled()) {
            return;
        }
        requestQueue.add(request);
    }

    /**
     * Chooses delivery by command.getTimeout(). With 5000 the caller blocks up to 5000 ms and a
     * late reply becomes a TimeoutError; with 0 it blocks until the request finishes; with -1 it
     * returns at once and Volley calls the listeners. The result is true in every case, even on
     * failure.
     */
    public boolean sendJsonObject(final Command command,
                                  Response.Listener<JSONObject> listener,
                                  Response.ErrorListener errorListener) {
        logger.logRequest(command);

        RequestFuture<JSONObject> future = null;
        ObjectRequest request = null;
        if (command.getTimeout() >= 0) {
            future = RequestFuture.newFuture();
            request = createObjectRequest(command, future, future);
        } else {
            request = createObjectRequest(command, listener, errorListener);
        }

        // Set before addToQueue because the queue may start sending the request at once on its own
        // threads.
        applyRetryPolicy(request, command.getConnectTimeout(),command.getRetryCount());
        addToQueue(request);

        if (null != future) {
            if (command.getTimeout() == 0) {
                try {
                    // In blocking mode the listener runs on the calling thread rather than through
                    // Volley's delivery.
                    listener.onResponse(future.get());
                } catch (Exception e) {
                    // Catching Exception here also catches anything thrown by listener.onResponse
                    // itself, which is then reported to errorListener as a wrapped VolleyError.
                    deliverError(e, errorListener);
                }
            } else {
                try {
                    // With a limit, a runtime exception thrown by listener.onResponse is not
                    // caught and reaches the caller.
                    listener.onResponse(future.get(command.getTimeout(), TimeUnit.MILLISECONDS));
                } catch (ExecutionException e) {
                    deliverError(e, errorListener);
                } catch (InterruptedException e) {
                    deliverError(e, errorListener);
                } catch (TimeoutException e) {
                    deliverError(e, errorListener);
                }
            }
        }
        return true;
    }

    /**
     * Same flow as sendJsonObject but parses the body as a JSONArray. Here the unlimited wait
     * catches only ExecutionException and InterruptedException, so an exception from the listener
     * reaches the caller.
     */
    public boolean sendJsonArray(Command command,
                                 Response.Listener<JSONArray> listener,
                                 Response.ErrorListener errorListener) {
        logger.logRequest(command);

        RequestFuture<JSONArray> future = null;
        ArrayRequest request = null;
        if (command.getTimeout() >= 0) {
            future = RequestFuture.newFuture();
            request = createArrayRequest(command, future, future);
        } else {
            request = createArrayRequest(command, listener, errorListener);
        }

        applyRetryPolicy(request, command.getConnectTimeout(),command.getRetryCount());
        addToQueue(request);

        if (null != future) {
            if (command.getTimeout() == 0) {
                try {
                    listener.onResponse(future.get());
                } catch (ExecutionException e) {
                    deliverError(e, errorListener);
                } catch (InterruptedException e) {
                    deliverError(e, errorListener);
                }
            } else {
                try {
                    listener.onResponse(future.get(command.getTimeout(), TimeUnit.MILLISECONDS));
                } catch (ExecutionException e) {
                    deliverError(e, errorListener);
                } catch (InterruptedException e) {
                    deliverError(e, errorListener);
                } catch (TimeoutException e) {
                    deliverError(e, errorListener);
                }
            }
        }
        return true;
    }

    /**
     * Same flow as sendJsonObject, with the raw response text as the result; the unlimited wait
     * catches every Exception, as there.
     */
    public boolean sendString(Command command,
                              Response.Listener<String> listener,
                              Response.ErrorListener errorListener) {
        logger.logRequest(command);

        RequestFuture<String> future = null;
        Request<String> request = null;
        if (command.getTimeout() >= 0){
            future = RequestFuture.newFuture();
            request = createStringRequest(command, future, future);
        } else {
            request = createStringRequest(command, listener, errorListener);
        }

        applyRetryPolicy(request, command.getConnectTimeout(),command.getRetryCount());
        addToQueue(request);

        if (null != future) {
            if (command.getTimeout() == 0) {
                try {
                    listener.onResponse(future.get());
                } catch (Exception e) {
                    deliverError(e, errorListener);
                }
            } else {
                try {
                    listener.onResponse(future.get(command.getTimeout(), TimeUnit.MILLISECONDS));
                } catch (ExecutionException e) {
                    deliverError(e, errorListener);
                } catch (InterruptedException e) {
                    deliverError(e, errorListener);
                } catch (TimeoutException e) {
                    deliverError(e, errorListener);
                }
            }
        }
        return true;
    }

    /**
     * Same flow for commands that expect no body back. Success delivers null to the listener, and
     * the unlimited wait catches only the two checked exceptions.
     */
    public boolean sendVoid(Command command,
                            Response.Listener<Void> listener,
                            Response.ErrorListener errorListener) {
        logger.logRequest(command);

        RequestFuture<Void> future = null;
        Request<Void> request = null;
        if (command.getTimeout() >= 0) {
            future = RequestFuture.newFuture();
            request = createVoidRequest(command, future, future);
        } else {
            request = createVoidRequest(command, listener, errorListener);
        }
        applyRetryPolicy(request, command.getConnectTimeout(),command.getRetryCount());
        addToQueue(request);

        if (null != future) {
            if (command.getTimeout() == 0) {
                try {
                    listener.onResponse(future.get());
                } catch (ExecutionException e) {
                    deliverError(e, errorListener);
                } catch (InterruptedException e) {
                    deliverError(e, errorListener);
                }
            } else {
                try {
                    listener.onResponse(future.get(command.getTimeout(), TimeUnit.MILLISECONDS));
                } catch (ExecutionException e) {
                    deliverError(e, errorListener);
                } catch (InterruptedException e) {
                    deliverError(e, errorListener);
                } catch (TimeoutException e) {
                    deliverError(e, errorListener);
                }
            }
        }
        return true;
    }

    ArrayRequest createArrayRequest(Command command,
                                    Response.Listener<JSONArray> listener,
                                    Response.ErrorListener errorListener) {
        // The anonymous subclass lets the command add its headers to Volley's defaults first; test
        // headers are then added to the same map last.
        return new ArrayRequest(command,listener,errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = command.addHeaders(super.getHeaders());

                TestUtils.addTestHeaders(headers);

                return headers;
            }
        };
    }

    ObjectRequest createObjectRequest(Command command,
                                      Response.Listener<JSONObject> listener,
                                      Response.ErrorListener errorListener) {
        // Same header layering as the array request: command headers first, then test headers.
        return new ObjectRequest(command, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = command.addHeaders(super.getHeaders());

                TestUtils.addTestHeaders(headers);

                return headers;
            }
        };
    }

    Request<Void> createVoidRequest(Command command,
                                    Response.Listener<Void> listener,
                                    Response.ErrorListener errorListener) {
        // Built on the plain Request base class because there is nothing to parse. errorListener
        // goes to the base constructor, while listener is used only in deliverResponse.
        return new Request<Void>(command.getRequestMethod(), command.getRequestUrl(), errorListener) {
            @Override
            protected Response<Void> parseNetworkResponse(NetworkResponse networkResponse) {
                int statusCode = networkResponse.statusCode;
                // Only 204 No Content counts as success; a 200 carrying a body, for example, is
                // reported as a ParseError.
                if (statusCode == 204) {
                    return Response.success(null,
                                            HttpHeaderParser.parseCacheHeaders(networkResponse));
                }

                return Response.error(new ParseError(networkResponse));
            }

            @Override
            protected void deliverResponse(Void response) {
                listener.onResponse(response);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = command.addHeaders(super.getHeaders());

                TestUtils.addTestHeaders(headers);

                return headers;
            }
        };
    }

    Request<String> createStringRequest(Command command,
                                        Response.Listener<String> listener,
                                        Response.ErrorListener errorListener) {
        return new Request<String>(command.getRequestMethod(), command.getRequestUrl(),errorListener) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse networkResponse) {
                try{
                    // Decodes as UTF-8 whatever charset the response headers name; an empty body
                    // gives an empty string.
                    String parsed = new String(networkResponse.data,"UTF-8");
                    return Response.success(parsed,HttpHeaderParser.parseCacheHeaders(networkResponse));
                }catch (UnsupportedEncodingException e){
                    return Response.error(new ParseError(e));
                }
            }

            @Override
            protected void deliverResponse(String response) {
                listener.onResponse(response);
            }

            @Override
            public String getBodyContentType() {
                // Declares a JSON body even though the text is taken unchanged from the command.
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                String body = command.getRequestBody();
                try {
                    // A null command body yields a null array, which Volley treats as no body.
                    return body == null ? null : body.getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    return null;
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String,String> headers = command.addHeaders(super.getHeaders());

                TestUtils.addTestHeaders(headers);

                return headers;
            }
        };
    }

    /**
     * Inner (non-static) request type that parses the reply as one JSON object. The command's body
     * string is sent as JsonRequest's UTF-8 JSON body.
     */
    class ObjectRequest extends JsonRequest<JSONObject> {
        public ObjectRequest(int method,
                             String url,
                             String requestBody,
                             Response.Listener<JSONObject> listener,
                             Response.ErrorListener errorListener) {
            super(method, url, requestBody, listener, errorListener);

        }

        /**
         * Takes the method, URL and body from the command.
         */
        public ObjectRequest(Command command,
                             Response.Listener<JSONObject> listener,
                             Response.ErrorListener errorListener) {
            this(command.getRequestMethod(),command.getRequestUrl(),command.getRequestBody(),
                listener,errorListener);
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse networkResponse) {
            // A body that is empty or is not a JSON object, such as "[]", fails JSONObject parsing
            // and is returned as a ParseError rather than thrown.
            try {
                String responseStr = new String(networkResponse.data, "UTF-8");
                return Response.success(new JSONObject(responseStr),
                    HttpHeaderParser.parseCacheHeaders(networkResponse));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            } catch (JSONException e) {
                return Response.error(new ParseError(e));
            }
        }

    }

    /**
     * Array counterpart of ObjectRequest.
     */
    class ArrayRequest extends JsonRequest<JSONArray> {

        public ArrayRequest(int method,
                            String url,
                            String requestBody,
                            Response.Listener<JSONArray> listener,
                            Response.ErrorListener errorListener) {
            super(method, url, requestBody, listener, errorListener);
        }

        public ArrayRequest(Command command,
                            Response.Listener<JSONArray> listener,
                            Response.ErrorListener errorListener) {
            this(command.getRequestMethod(), command.getRequestUrl(), command.getRequestBody(),
                listener, errorListener);

        }

        @Override
        protected Response<JSONArray> parseNetworkResponse(NetworkResponse networkResponse) {
            // Any body that is not a JSON array, including an empty body or an object, becomes a
            // ParseError.
            try {
                String jsonString = new String(networkResponse.data, "UTF-8");
                return Response.success(new JSONArray(jsonString),
                    HttpHeaderParser.parseCacheHeaders(networkResponse));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            } catch (JSONException e) {
                return Response.error(new ParseError(e));
            }
        }
    }

    /**
     * Stateless helper that writes each command's URL and HTTP method to the SDK log before the
     * request is sent.
     */
    private static class RequestLogger {
        private RequestLogger() {
        }

        void logRequest(Command command) {
            String url = command.getRequestUrl();
            // query strings may carry credentials, so they are left out of the log
            int queryStart = url == null ? -1 : url.indexOf('?');
            // For "classes/x?k=v" only "classes/x" is logged; a null URL is logged as the text
            // null.
            if (queryStart >= 0) {
                url = url.substring(0, queryStart);
            }
            LCLog.logger.log(TAG, "[Url] " + url);
            LCLog.d(TAG, "[Method] " + methodName(command.getRequestMethod()));
        }

        /**
         * Maps the four Volley method constants to names; any other value, such as PATCH or HEAD,
         * is logged as "Unexpected Method".
         */
        String methodName(int method) {
            switch(method) {
                case Request.Method.DELETE:
                    return "DELETE";
                case Request.Method.POST:
                    return "POST";
                case Request.Method.PUT:
                    return "PUT";
                case Request.Method.GET:
                    return "GET";

            }
            return "Unexpected Method";
        }
    }

    /**
     * Unwraps the cause that RequestFuture puts inside an ExecutionException and turns each
     * failure into a VolleyError for errorListener. It checks in this order: a ServerError with
     * body data is rewrapped around its response; a ServerError without data, or any other
     * VolleyError cause, is passed on as is; a TimeoutException from the limited wait becomes a
     * TimeoutError; anything else, including InterruptedException, is wrapped in a VolleyError.
     * With a null errorListener the error is dropped.
     */
    private void deliverError(Exception e, Response.ErrorListener errorListener) {
        // ServerError is tested before VolleyError because it is a subclass and would otherwise
        // take the generic branch.
        if (e.getCause() instanceof ServerError) {
            ServerError serverError = (ServerError)e.getCause();
            if (serverError.networkResponse.data != null) {
                NetworkResponse data = serverError.networkResponse;
                if (errorListener != null) {
                    // The new VolleyError carries the same NetworkResponse, so listeners can still
                    // read the status code and body but lose the ServerError type.
                    errorListener.onErrorResponse(new VolleyError(data));
                }
            } else if (errorListener != null) {
                errorListener.onErrorResponse(serverError);
            }
        } else if (e.getCause() instanceof VolleyError) {
            if (errorListener != null) {
                errorListener.onErrorResponse((VolleyError) e.getCause());
            }
        } else if (e instanceof java.util.concurrent.TimeoutException) {
            if (errorListener != null) {
                errorListener.onErrorResponse(new TimeoutError());
            }
        } else if (errorListener != null) {
            errorListener.onErrorResponse(new VolleyError(e));
        }
    }

}
