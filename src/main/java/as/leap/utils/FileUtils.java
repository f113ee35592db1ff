/*
 * Static helpers move whole payloads between Java streams and strings, byte arrays, JSON objects
 * and delimited text rows, and also delete files and check external storage. Every read or write
 * helper closes the stream it is given once it is done, so callers pass a freshly opened stream
 * and do not reuse it. The one exception is the input of copyTo and copyLargeTo, where a
 * ZipInputStream is left open so its next entry can still be read. Each tryX method calls its X
 * partner and, on failure, logs through LCLog and returns null or nothing instead of throwing.
 * copyLargeTo uses a channel transfer when both ends are file streams and otherwise falls back to
 * copyTo.
 */
package as.leap.utils;

import android.os.Environment;
import android.text.TextUtils;

import as.leap.LCLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUtils {

  private static final String TAG = FileUtils.class.getName();

  /**
   * Try to close the output stream <code>os</code> after written.
   * */
  public static void tryWriteString(OutputStream os, String content) {
    try {
      writeString(os, content);
    } catch (IOException e) {
      LCLog.e(TAG, e);
    }
  }

  /**
   * Encodes with the platform default charset. The stream is closed in finally even when the write
   * fails, and a failing close is only logged, so the exception thrown is the one from the write.
   */
  public static void writeString(OutputStream os, String content) throws IOException {
    try {
      os.write(content.getBytes());
    } finally {
      if (os != null) try {
        os.close();
      } catch (IOException e) {
        LCLog.e(TAG, e);
      }
    }
  }

  /**
   * JSONObject.toString gives the compact form with no indentation, which readJSONObject parses
   * back.
   */
  public static void tryWriteJSONObject(OutputStream os, JSONObject json) {
    try {
      writeString(os, json.toString());
    } catch (IOException e) {
      LCLog.e(TAG, e);
    }
  }

  public static void writeJSONObject(OutputStream os, JSONObject json) throws IOException {
    writeString(os, json.toString());
  }

  public static void tryWriteBytes(OutputStream os, byte[] bytes) {
    try {
      writeBytes(os, bytes);
    } catch (IOException e) {
      LCLog.e(TAG, e);
    }
  }

  /**
   * Close the output stream <code>os</code> after written.
   * */
  public static void writeBytes(OutputStream os, byte[] bytes) throws IOException {
    try {
      os.write(bytes);
    } finally {
      if (os != null) try {
        os.close();
      } catch (IOException e) {
        LCLog.e(TAG, e);
      }
    }
  }

  public static void tryWriteCSV(OutputStream os, List<String[]> rows, String delimiter) {
    try {
      writeCSV(os, rows, delimiter);
    } catch (IOException e) {
      LCLog.e(TAG, e);
    }
  }

  /**
   * Fields are written as given, with no quoting or escaping, and each row ends with one \n.
   * Example: rows {"a","b"} and {"c"} with "," give "a,b\nc\n". A field that contains the
   * delimiter would be split into two fields by readCSV.
   */
  public static void writeCSV(OutputStream os, List<String[]> rows, String delimiter)
      throws IOException {
    OutputStreamWriter osw = new OutputStreamWriter(os);
    BufferedWriter bw = new BufferedWriter(osw);
    try {
      for (String[] row : rows) {
        for (int i = 0, len = row.length; i < len; i++) {
          bw.write(row[i]);
          if (i != len - 1) {
            bw.write(delimiter);
          }
        }
        bw.write("\n");
      }
    } finally {
      // The BufferedWriter is closed first so its buffered text is flushed into the chain. Closing
      // it also closes osw and os, so the two later closes act on streams that are already closed.
      try {
        bw.close();
      } catch (IOException e) {
        LCLog.e(TAG, e);
      }
      try {
        osw.close();
      } catch (IOException e) {
        LCLog.e(TAG, e);
      }
      try {
        os.close();
      } catch (IOException e) {
        LCLog.e(TAG, e);
      }
    }
  }

  public static boolean deleteFile(File file) {
    // Returns false both when the path is absent and when the delete fails. A directory is deleted
    // only once it is empty.
    return file.exists() && file.delete();
  }

  /**
   * Children are deleted depth first, so each directory is already empty by the time deleteFile
   * reaches it. A missing path does nothing.
   */
  public static void recursiveDelete(File file) {
    if (file.isDirectory() && file.exists()) {
      for (File sub : file.listFiles()) {
        recursiveDelete(sub);
      }
    }
    deleteFile(file);
  }

  /**
   * Empties dir but keeps dir itself. A plain file or a missing path is left untouched.
   */
  public static void deleteChildren(File dir) {
    if (dir.isDirectory() && dir.exists()) {
      for (File sub : dir.listFiles()) {
        recursiveDelete(sub);
      }
    }
  }

  public static void deleteFiles(List<File> files) {
    for (File file : files) {
      recursiveDelete(file);
    }
  }

  /**
   * With append true, writes go to the end of an existing file. With false, the file is truncated
   * when it is opened.
   */
  public static OutputStream getOutputStream(File file, boolean append)
      throws FileNotFoundException {
    return new FileOutputStream(file, append);
  }

  /**
   * A null return always means failure, because readString returns an empty string for an empty
   * stream.
   */
  public static String tryReadString(InputStream is) {
    try {
      return readString(is);
    } catch (IOException e) {
      LCLog.e(TAG, e);
    }
    return null;
  }

  /**
   * Close the input stream <code>is</code> after copied.
   * */
  public static String readString(InputStream is) throws IOException {
    // The bytes are gathered and decoded once at the end, so a multi-byte character split across
    // two 4098-byte reads stays whole.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    byte[] bytes = new byte[4098];
    try {
      int count;
      while ((count = is.read(bytes)) > 0) {
        baos.write(bytes, 0, count);
      }
    } finally {
      if (is != null) try {
        is.close();
      } catch (IOException e) {
        LCLog.e(TAG, e);
      }
    }
    // Decoded with the platform default charset, as writeString encodes.
    return baos.toString();
  }

  public static List<String[]> tryReadCSV(InputStream is, String delimiter) {
    try {
      return readCSV(is, delimiter);
    } catch (IOException e) {
      LCLog.e(TAG, e);
    }
    return null;
  }

  /**
   * BufferedReader.readLine strips \n, \r\n or \r, so a blank line arrives as an empty string and
   * the isEmpty check skips it.
   */
  public static List<String[]> readCSV(InputStream is, String delimiter) throws IOException {
    List<String[]> rows = new ArrayList<String[]>();
    InputStreamReader isr = new InputStreamReader(is);
    BufferedReader br = new BufferedReader(isr, 4098);
    try {
      String row;
      while (null != (row = br.readLine())) {
        if (!TextUtils.isEmpty(row) && !"\n".equals(row)) {
          // The delimiter is a regular expression for String.split, so "|" or "." has to be
          // escaped by the caller. The -1 limit keeps trailing empty fields. Example: "a,," split
          // on "," gives {"a","",""}.
          rows.add(row.split(delimiter, -1));
        }
      }
    } finally {
      try {
        is.close();
      } catch (IOException e) {
        LCLog.e(TAG, e);
      }
      try {
        isr.close();
      } catch (IOException e) {
        LCLog.e(TAG, e);
      }
      try {
        br.close();
      } catch (IOException e) {
        LCLog.e(TAG, e);
      }
    }
    return rows;
  }

  /**
   * Catches any Exception, so malformed JSON (a JSONException) also yields null, as an I/O failure
   * does.
   */
  public static JSONObject tryReadJSONObject(InputStream is) {
    try {
      return readJSONObject(is);
    } catch (Exception e) {
      LCLog.e(TAG, e);
    }
    return null;
  }

  public static JSONObject readJSONObject(InputStream is) throws IOException, JSONException {
    String result = readString(is);
    // An empty body yields null rather than a parse error. Whitespace-only text still reaches the
    // parser and fails there.
    if (TextUtils.isEmpty(result)) return null;
    return new JSONObject(result);
  }

  public static byte[] tryReadBytes(InputStream is) {
    try {
      return readBytes(is);
    } catch (IOException e) {
      LCLog.e(TAG, e);
    }
    return null;
  }

  /**
   * Close the input stream <code>is</code> after copied.
   * */
  public static byte[] readBytes(InputStream is) throws IOException {
    // Same loop as readString, but returns the raw bytes with no decoding.
    byte[] bytes = new byte[4098];
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      int count;
      while ((count = is.read(bytes)) > 0) {
        baos.write(bytes, 0, count);
      }
    } finally {
      if (is != null) try {
        is.close();
      } catch (IOException e) {
        LCLog.e(TAG, e);
      }
    }
    return baos.toByteArray();
  }

  public static void tryCopyTo(InputStream is, OutputStream os) {
    try {
      copyTo(is, os);
    } catch (IOException e) {
      LCLog.e(TAG, e);
    }
  }

  /**
   * Close the output stream <code>os</code> after copied. The close of <code>is</code> depends on
   * <code>is instanceof ZipInputStream<code>
   * */
  public static void copyTo(InputStream is, OutputStream os) throws IOException {
    // The input is left open for a ZipInputStream so the caller can move on to the next entry
    // after copying the current one. The output is always closed, so each entry needs its own
    // output stream.
    byte[] bytes = new byte[4098];
    try {
      int count;
      while ((count = is.read(bytes)) > 0) {
        os.write(bytes, 0, count);
      }
    } finally {
      if (os != null) try {
        os.close();
      } catch (IOException e) {
        LCLog.e(TAG, e);
      }
      try {
        if (is != null && !(is instanceof ZipInputStream)) is.close();
      } catch (IOException e) {
        LCLog.e(TAG, e);
      }
    }
  }

  public static void tryCopyLargeTo(InputStream is, OutputStream os) {
    try {
      copyLargeTo(is, os);
    } catch (IOException e) {
      LCLog.e(TAG, e);
    }
  }

  /**
   * Close the output stream <code>os</code> after copied. The close of <code>is</code> depends on
   * <code>is instanceof ZipInputStream<code>
   * */
  public static void copyLargeTo(InputStream is, OutputStream os) throws IOException {
    // The channel path is taken only when both ends are file streams. Any other input, including a
    // ZipInputStream, goes through copyTo.
    if (is instanceof FileInputStream && os instanceof FileOutputStream) {
      FileInputStream in = (FileInputStream) is;
      FileOutputStream out = (FileOutputStream) os;
      FileChannel inChannel = in.getChannel();
      FileChannel outChannel = out.getChannel();
      try {
        // The transfer writes at the output channel's position (the end of the file for an
        // append stream) and copies at most the input size, counted from the channel's start; one
        // call may move fewer bytes than asked, and the count is not checked.
        outChannel.transferFrom(inChannel, outChannel.position(), inChannel.size());
      } finally {
        try {
          outChannel.close();
        } catch (IOException e) {
          LCLog.e(TAG, e);
        }
        if (inChannel != null) try {
          inChannel.close();
        } catch (IOException e) {
          LCLog.e(TAG, e);
        }
        // Unlike copyTo, this path closes both streams, including the input, once the transfer
        // ends.
        try {
          os.close();
        } catch (IOException e) {
          LCLog.e(TAG, e);
        }
        try {
          is.close();
        } catch (IOException e) {
          LCLog.e(TAG, e);
        }
      }
    } else {
      copyTo(is, os);
    }
  }

  public static InputStream getInputStream(File file) throws FileNotFoundException {
    return new FileInputStream(file);
  }

  /**
   * Returns null unless external storage is mounted read-write; a MEDIA_MOUNTED_READ_ONLY state
   * also gives null.
   */
  public static File getSDCardDir() {
    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
      return Environment.getExternalStorageDirectory();
    }
    return null;
  }

  /**
   * Uses the same check, so a read-only mount counts as not enabled.
   */
  public static boolean isSDCardEnabled() {
    return null != getSDCardDir();
  }

}
