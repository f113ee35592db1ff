package unnamed;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.LCFile;
import as.leap.LeapCloud;
import as.leap.ProgressCallback;
import as.leap.exception.LCException;
import com.android.volley.Request;
import as.leap.utils.Validator;

import java.util.Map;

import org.json.JSONObject;

/**
 * Deal with files related commands. such as: upload / download / delete.
 *
 * 文件相关的存取
 *
 */
public class FileCommand<T extends LCFile> extends Command {

  private T file;

  private String fileName;

  private int fileSize;

  private ProgressCallback progressCallback;

  public FileCommand(Operation action, T file, ProgressCallback progressCallback) {
    super(action);
    this.file = file;
    this.progressCallback = progressCallback;
    validate();
    // Callbacks for file commands are posted to ThreadDispatcher.uiHandler.
    callbackOn(ThreadDispatcher.uiHandler);
  }

  public FileCommand(Operation action, T file, int fileSize,ProgressCallback progressCallback) {
    super(action);
    this.file = file;
    this.fileSize = fileSize;
    this.progressCallback = progressCallback;
    validate();
    callbackOn(ThreadDispatcher.uiHandler);
  }

  @Override
  public String getBaseUrl() {

    // File commands use LeapCloud.getFileServerUrl() as the base path instead of the shared one.
    return LeapCloud.getFileServerUrl();
  }

  @Override
  public String getRequestUrl() {
    String path = getBaseUrl();
    if (isUpload()) {
      String filename = file.getName();
      if (TextUtils.isEmpty(filename)) {
        // A file with no name is uploaded under the current time in milliseconds.
        filename=System.currentTimeMillis()+"";

      }

      path += "files/"+filename;
    } else if (isDelete()) {
      path += "files/" + fileName;
    }

    return path;
  }

  @Override
  public Map<String, String> addHeaders(Map<String, String> data) {
    Map<String, String> headers = super.addHeaders(data);
    // A Content-Type is set for every command but a delete: the file's own type first, then one guessed
    // from the extension, else application/octet-stream.
    if (!isDelete()) {
      String mime = file.getMimeType();
      if (TextUtils.isEmpty(mime)) {
        //Extract mime type from file postfix
        if (file.getName() != null && file.getName().lastIndexOf(".") != -1) {
          // Example: "photo.tar.gz" gives extension "gz", the text after the last dot.
          String ext = file.getName().substring(file.getName().lastIndexOf(".") + 1);
          mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
      }
      if (mime == null) mime = "application/octet-stream";

      headers.put("Content-Type", mime);

    }
    return headers;
  }

  @Override
  public int getRequestMethod() {
    // Deletes use DELETE and all other file commands GET; getRequestBody() returns null, so no JSON
    // body is sent.
    if (isDelete()) {
      return Request.Method.DELETE;
    } else {
      return Request.Method.GET;
    }
  }

  void validate() {
    if (isDelete()) {
      // 删除: by the file's name
      fileName = file.getName();
      Validator.assertNotNull(fileName, "name");
    } else if (isUpload()) {
      // 创建
      Validator.assertNotNull(file, "file");
    }
  }

  @Override
  public String getRequestBody() {
    return null;
  }

  @Override
  public void parse(JSONObject resultJSON) throws LCException {
    error = Validator.validate(resultJSON);
    if (error == null) {
      result = resultJSON;
    }

    checkResponse(result, error);
  }

  public void submit(LCCallback callback) {
    if (isUpload()) {
      // An upload of a file with no changes completes at once with null result and error, and
      // sends no request.
      if (!file.isDirty()) {
        if (callback != null) {
          callback.internalDone(null,null);
        }
        return;
      }
      UploadFileTask task = new UploadFileTask(file, fileSize, this,callback, progressCallback);
      task.execute();
    } else if (isDownload()) {
      PublicFileDownloadTask task = new PublicFileDownloadTask(file, callback, progressCallback);
      task.execute();
    } else if (isDelete()) {
      DeleteCommand task = new DeleteCommand(this, callback);
      task.execute();
    }
  }
}
