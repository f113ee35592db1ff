/*
 * Performs one HTTP request per call against a fixed URL and delivers the response body to output
 * streams, a string or a byte array, reporting percentage progress as the data moves.
 * Configuration sits in fields set by the constructors and by chainable setters, and
 * openConnection reads them on every call, so setters must run before the request method. The read
 * and transfer methods go through execute, which opens the connection, turns an error status into
 * a thrown server error, and hands the body and its Content-Length to a ResponseHandler. execute
 * then closes the stream and disconnects. upload works without execute: it writes the request body
 * itself, then reads either the response body or the error body.
 */
package as.leap.utils;

import as.leap.LCLog;
import as.leap.exception.LCException;
import as.leap.exception.LCExceptionHandler;
import as.leap.exception.LCServerException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HttpHandle extends SourceHandle {

  private static final String TAG = HttpHandle.class.getName();

  /**
   * headers may be null, in which case appendHeader creates a map on first use. The caller's map
   * is stored as it is, so later appendHeader calls add to that same map.
   */
  public HttpHandle(String path, String method, int connectTimeoutMs, int readTimeoutMs,
      Map<String, String> headers) {
    this.path = path;
    this.method = method;
    this.connectTimeoutMs = connectTimeoutMs;
    this.readTimeoutMs = readTimeoutMs;
    this.headers = headers;
  }

  public HttpHandle(String path, String method) {
    // Both timeouts default to 15000 ms, that is, 15 seconds.
    this(path, method, 15000, 15000, null);
  }

  public HttpHandle(String path) {
    this(path, METHOD_GET, 15000, 15000, null);
  }

  /**
   * Returns whatever the handler returns. A SocketTimeoutException is turned into
   * LCExceptionHandler's timeout error, whether it comes from connecting, from reading the status
   * or from inside the handler. Other I/O errors, and the server error from getResponseStream,
   * pass through unchanged. Every handler here closes the stream itself, so the close in finally
   * is a second one and its error is ignored.
   */
  private Object execute(ResponseHandler handler) throws LCException, IOException {
    HttpURLConnection conn = null;
    InputStream is = null;
    try {
      conn = openConnection();
      is = getResponseStream(conn);
      // With no Content-Length header the length is 0, and only the closing 100% is reported.
      return handler.process(conn.getHeaderFieldInt("Content-Length", 0), is);
    } catch (SocketTimeoutException e) {
      throw LCExceptionHandler.timeoutError();
    } catch (IOException e) {
      throw e;
    } finally {
      if (is != null) try {
        is.close();
      } catch (IOException ignore) {
      }
      if (null != conn) conn.disconnect();
    }
  }

  /**
   * getOutputStream requires output to be enabled, which openConnection does only for POST and
   * PUT. The total used for percentages is is.available(), which for a FileInputStream is the
   * count of bytes remaining. An error status is thrown as a server error; otherwise the response
   * body bytes are returned.
   */
  public byte[] upload(final InputStream is, final ProgressCallback progress)
      throws LCException, IOException {
    HttpURLConnection conn = null;
    InputStream responseStream = null;
    try {
      conn = openConnection();
      final OutputStream os = conn.getOutputStream();

      // Upload
      ResponseHandler uploadHandler = new ResponseHandler() {
        @Override
        public Object process(int contentLength, InputStream is) throws LCException, IOException {
          byte[] bytes = new byte[bufferSize];
          boolean progressed = true;
          try {
            int count;
            int current = 0;
            while ((count = is.read(bytes)) > 0) {
              os.write(bytes, 0, count);
              current += count;
              // Example: with 10000 bytes available and 4098 sent so far, 409800 / 10000 gives 40.
              int percentage = (int) (((float) current * 100) / contentLength);
              if (!notifyProgress(progress, percentage)) {
                progressed = false;
                break;
              }
            }
            // 100 is sent only when the loop ran to the end. A cancel from the callback suppresses
            // it, and the method still goes on to read the response.
            if (progressed) notifyProgress(progress, 100);
          } finally {
            // Closing the request body stream finishes the upload before the status is read.
            if (os != null) try {
              os.close();
            } catch (IOException ignore) {

            }
            if (is != null) try {
              is.close();
            } catch (IOException ignore) {

            }
          }
          return null;
        }
      };
      // The handler is called directly, not through execute, because the body has to be written
      // before any response exists.
      uploadHandler.process(is.available(), is);

      // Response: reading the status gets it, so an error status has its error stream
      conn.getResponseCode();
      responseStream = conn.getErrorStream();
      boolean fromErrorStream = true;
      if (responseStream == null) {
        responseStream = conn.getInputStream();
        fromErrorStream = false;
      }
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // copyTo closes responseStream itself, so the close in finally is a second call.
      FileUtils.copyTo(responseStream, baos);
      // The error body is decoded with the default charset. The second getResponseCode call
      // returns the status that was already read.
      if (fromErrorStream) {
        LCServerException e =
            LCExceptionHandler.apiError(new String(baos.toByteArray()));
        e.setHttpStatusCode(conn.getResponseCode());
        throw e;
      }
      return baos.toByteArray();
    } catch (SocketTimeoutException e) {
      throw LCExceptionHandler.timeoutError();
    } catch (IOException e) {
      throw e;
    } finally {
      if (responseStream != null) responseStream.close();
      if (null != conn) conn.disconnect();
    }
  }

  /**
   * os is closed at the end even when the callback cancels partway, so the caller is left with a
   * closed but possibly partial output.
   */
  public void transferTo(final OutputStream os, final ProgressCallback progress)
      throws LCException, IOException {
    execute(new ResponseHandler() {
      @Override
      public Object process(int contentLength, InputStream is)
          throws LCException, IOException {
        byte[] bytes = new byte[bufferSize];
        boolean progressed = true;
        try {
          int count;
          int current = 0;
          while ((count = is.read(bytes)) > 0) {
            os.write(bytes, 0, count);
            current += count;
            // With no Content-Length, the percentage stays 0 until the final 100. With a length of
            // 2000 and 1000 bytes read, it is 50.
            int percentage = contentLength > 0 ? (int) (((float) current * 100) / contentLength) : 0;
            if (!notifyProgress(progress, percentage)) {
              progressed = false;
              break;
            }
          }
          if (progressed) notifyProgress(progress, 100);
        } finally {
          if (os != null) try {
            os.close();
          } catch (IOException ignore) {

          }
          if (is != null) try {
            is.close();
          } catch (IOException ignore) {

          }
        }
        return null;
      }
    });
  }

  /**
   * Each chunk goes to every stream in list order before the next read, so all outputs receive the
   * same bytes. If any write fails, the copy stops and finally still closes every stream, ignoring
   * close errors.
   */
  public void transferTo(final List<OutputStream> osList,
      final ProgressCallback progress) throws LCException, IOException {
    execute(new ResponseHandler() {
      @Override
      public Object process(int contentLength, InputStream is)
          throws LCException, IOException {
        byte[] bytes = new byte[bufferSize];
        boolean progressed = true;
        try {
          int count;
          int current = 0;
          while ((count = is.read(bytes)) > 0) {
            for (OutputStream os : osList) {
              os.write(bytes, 0, count);
            }
            current += count;
            int percentage = contentLength > 0 ? (int) (((float) current * 100) / contentLength) : 0;
            if (!notifyProgress(progress, percentage)) {
              progressed = false;
              break;
            }
          }
          if (progressed) notifyProgress(progress, 100);
        } finally {
          for (OutputStream os : osList) {
            if (os != null) try {
              os.close();
            } catch (IOException ignore) {

            }
          }
          if (is != null) try {
            is.close();
          } catch (IOException ignore) {

          }
        }
        return null;
      }
    });
  }

  @Override
  public String readString() throws LCException, IOException {
    return readString(null);
  }

  public String readString(final ProgressCallback progress)
      throws LCException, IOException {
    // A one-element array holds the handler's result, which execute passes back unchanged.
    Object[] result = new Object[1];
    result[0] = execute(new ResponseHandler() {
      @Override
      public Object process(int contentLength, InputStream is) throws LCException, IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] bytes = new byte[bufferSize];
        boolean progressed = true;
        try {
          int count;
          int current = 0;
          while ((count = is.read(bytes)) > 0) {
            // Decoded with the default charset once all is read, so a multi-byte character split
            // across reads stays whole.
            baos.write(bytes, 0, count);
            current += count;
            int percentage = contentLength > 0 ? (int) (((float) current * 100) / contentLength) : 0;
            if (!notifyProgress(progress, percentage)) {
              progressed = false;
              break;
            }
          }
          if (progressed) notifyProgress(progress, 100);
        } finally {
          if (is != null) try {
            is.close();
          } catch (IOException ignore) {

          }
        }
        return baos.toString();
      }
    });
    return null == result[0] ? null : (String) result[0];
  }

  public byte[] readBytes(final ProgressCallback progress)
      throws LCException, IOException {
    Object result = execute(new ResponseHandler() {
      @Override
      public Object process(int contentLength, InputStream is)
          throws LCException, IOException {
        byte[] bytes = new byte[bufferSize];
        boolean progressed = true;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
          int count;
          int current = 0;
          while ((count = is.read(bytes)) > 0) {
            baos.write(bytes, 0, count);
            current += count;
            int percentage = contentLength > 0 ? (int) (((float) current * 100) / contentLength) : 0;
            if (!notifyProgress(progress, percentage)) {
              progressed = false;
              break;
            }
          }
          if (progressed) notifyProgress(progress, 100);
        } finally {
          if (is != null) try {
            is.close();
          } catch (IOException ignore) {

          }
        }
        return baos.toByteArray();
      }
    });
    return null == result ? null : (byte[]) result;
  }

  @Override
  public byte[] readBytes() throws LCException, IOException {
    return readBytes(null);
  }

  /**
   * Both checked exception types are logged and turned into null. This includes server errors and
   * timeouts.
   */
  @Override
  public byte[] tryReadBytes() {
    try {
      return readBytes();
    } catch (LCException e) {
      LCLog.e(TAG, e);
    } catch (IOException e) {
      LCLog.e(TAG, e);
    }
    return null;
  }

  @Override
  public String tryReadString() {
    try {
      return readString();
    } catch (LCException e) {
      LCLog.e(TAG, e);
    } catch (IOException e) {
      LCLog.e(TAG, e);
    }
    return null;
  }

  /**
   * Only configures the connection; nothing is sent until the status or a stream is asked for.
   */
  private HttpURLConnection openConnection() throws IOException {
    URL url = new URL(path);
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.setConnectTimeout(connectTimeoutMs);
    conn.setReadTimeout(readTimeoutMs);

    // The method is upper-cased with the English locale, so "post" matches while locale-specific
    // casing cannot change it. setRequestMethod still receives the method exactly as stored.
    if (METHOD_POST.equals(method.toUpperCase(Locale.ENGLISH))
        || METHOD_PUT.equals(method.toUpperCase(Locale.ENGLISH))) {
      conn.setDoOutput(true);
    }
    conn.setRequestMethod(method);
    if (headers != null) {
      for (Map.Entry<String, String> entry : headers.entrySet()) {
        conn.setRequestProperty(entry.getKey(), entry.getValue());
      }
    }
    return conn;
  }

  private InputStream getResponseStream(HttpURLConnection conn)
      throws IOException, LCException {
    // Reading the status sends the request; a non-null error stream then means an error status.
    // The body is read in full and thrown as a server error with the status code attached, so
    // handlers only ever see a successful response.
    conn.getResponseCode();
    InputStream errorStream = conn.getErrorStream();
    if (errorStream != null) {
      int size = -1;
      byte[] bytes = new byte[1024];
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      while ((size = errorStream.read(bytes)) > 0) {
        baos.write(bytes, 0, size);
      }
      LCServerException exception = LCExceptionHandler.apiError(baos.toString());
      exception.setHttpStatusCode(conn.getResponseCode());
      throw exception;
    }
    return conn.getInputStream();
  }

  /**
   * openConnection reads these fields afresh for each request, so changing one affects only later
   * calls.
   */
  private String path;
  private String method;
  private int connectTimeoutMs;
  private int readTimeoutMs;
  private Map<String, String> headers;
  /**
   * Length of the chunk array each handler allocates per call. It sets how often progress is
   * reported.
   */
  private int bufferSize = 4098;

  /**
   * Replaces the whole map, dropping any headers added earlier through appendHeader or
   * contentType.
   */
  public HttpHandle headers(Map<String, String> headers) {
    this.headers = headers;
    return this;
  }

  /**
   * Overwrites an existing value under the same name. Names are matched exactly, so names that
   * differ only in case become separate entries.
   */
  public HttpHandle appendHeader(String name, String value) {
    if (headers == null) headers = new HashMap<String, String>();
    headers.put(name, value);
    return this;
  }

  public HttpHandle contentType(String mime) {
    appendHeader("Content-Type", mime);
    return this;
  }

  /**
   * Returns the live map, so changes made through it show up in the next request.
   */
  public Map<String, String> getHeaders() {
    return headers;
  }

  public String getPath() {
    return path;
  }

  public String getMethod() {
    return method;
  }

  public HttpHandle connectTimeout(int connectTimeoutMs) {
    this.connectTimeoutMs = connectTimeoutMs;
    return this;
  }

  public HttpHandle readTimeout(int readTimeoutMs) {
    this.readTimeoutMs = readTimeoutMs;
    return this;
  }

  public HttpHandle method(String method) {
    this.method = method;
    return this;
  }

  /**
   * Used as an array length, so it must not be negative.
   */
  public HttpHandle bufferSize(int bufferSize) {
    this.bufferSize = bufferSize;
    return this;
  }

  public static final String METHOD_GET = "GET";
  public static final String METHOD_POST = "POST";
  public static final String METHOD_PUT = "PUT";
  public static final String METHOD_DELETE = "DELETE";

  /**
   * contentLength is the Content-Length header, or 0 when that header is absent. Every
   * implementation in this class closes the stream it is given.
   */
  public interface ResponseHandler {
    public Object process(int contentLength, InputStream is) throws LCException, IOException;
  }

}
