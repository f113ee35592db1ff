/*
 * Describes one operation on the private file server and starts the matching task. The operations
 * are upload, download, folder creation, metadata lookup, delete, move, copy, share, batch delete,
 * batch copy or move, and usage statistics. Each constructor stores only the fields its operation
 * uses and runs validate at once, so argument errors throw at construction. getBaseUrl points
 * every URL at the private file server, and getRequestUrl and getRequestMethod map the operation
 * to a path and a verb. getRequestBody fills a JSON body only for the batch operations, and submit
 * picks the task, which feeds the reply to parse.
 */
package unnamed;

import android.net.Uri;
import android.text.TextUtils;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.LCPrivateFile;
import as.leap.LeapCloud;
import as.leap.ProgressCallback;
import as.leap.exception.LCException;
import as.leap.exception.LCExceptionHandler;
import com.android.volley.Request;
import as.leap.utils.LCUtils;
import as.leap.utils.Validator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrivateFileCommand extends Command {

    /**
     * The target of single-file operations; move and copy use srcFile and targetFile, and batch
     * operations use the lists.
     */
    private LCPrivateFile file;

    private List<LCPrivateFile> files;

    private LCPrivateFile srcFile;

    private LCPrivateFile targetFile;

    private String localPath;

    private String savePath;

    private ProgressCallback progressCallback;

    /**
     * Sent as the overwrite query flag for upload, move and copy.
     */
    private boolean overwrite;

    private int chunkSize;

    /**
     * Requests a listing of a folder's entries during metadata lookup; getRequestUrl clears it for
     * anything that is not a directory.
     */
    private boolean listOnly;

    /**
     * Page size and offset for metadata lookup. The three-argument constructor uses 200 and 0, and
     * validate caps limit at 2000.
     */
    private int limit;

    private int skip;

    /**
     * Selects the encrypted upload and decrypting download tasks in submit, so it must be set
     * before submit to take effect.
     */
    private boolean resumable;

    /**
     * Paired by index for batch copy and move; validate requires both lists to have the same size.
     */
    private List<LCPrivateFile> srcs;
    private List<LCPrivateFile> targets;

    public PrivateFileCommand(Operation action,
                              LCPrivateFile file,
                              int chunkSize,
                              boolean overwrite,
                              ProgressCallback progressCallback) {
        super(action);
        this.file = file;
        this.chunkSize = chunkSize;
        this.progressCallback = progressCallback;
        this.overwrite = overwrite;
        validate();
    }

    public PrivateFileCommand(Operation action,
                              LCPrivateFile file,
                              ProgressCallback progressCallback,
                              String savePath) {
        super(action);
        this.file = file;
        this.progressCallback = progressCallback;
        this.savePath = savePath;
        validate();
    }

    public PrivateFileCommand(Operation action,
                              LCPrivateFile file,
                              String localPath,
                              ProgressCallback progressCallback) {
        super(action);
        this.file = file;
        this.progressCallback = progressCallback;
        this.localPath = localPath;
        validate();
    }

    public PrivateFileCommand(Operation action, LCPrivateFile file) {
        super(action);
        this.file = file;
        validate();
    }

    public PrivateFileCommand(Operation action,
                              LCPrivateFile privateFile,
                              boolean listOnly) {
        this(action,privateFile,listOnly,200,0);
    }

    public PrivateFileCommand(Operation action,
                              LCPrivateFile privateFile,
                              boolean listOnly,
                              int limit,
                              int skip) {
        super(action);
        this.file = privateFile;
        this.listOnly = listOnly;
        this.limit = limit;
        this.skip = skip;
        validate();
    }

    public PrivateFileCommand(Operation action,
                              LCPrivateFile src,
                              LCPrivateFile target,
                              boolean overwrite) {
        super(action);
        this.srcFile = src;
        this.targetFile = target;
        this.overwrite = overwrite;
        validate();
    }

    public PrivateFileCommand(Operation action,List<LCPrivateFile> files){
        super(action);
        this.files=files;
        validate();
    }

    public PrivateFileCommand(Operation action,List<LCPrivateFile> src,List<LCPrivateFile> target){
        super(action);
        this.srcs=src;
        this.targets=target;
        validate();
    }

    /**
     * Get statistics json data
     */
    public PrivateFileCommand(){
        super(Operation.STATISTICS);
        validate();
    }

    public void setResumable(boolean resumable){
        this.resumable = resumable;
    }

    @Override
    public String getBaseUrl() {
        return LeapCloud.getPrivateFileServerUrl();
    }

    @Override
    public String getRequestUrl() {
        String endPoint = getBaseUrl() + "privateFiles/";

        if (this.isUpload()) {
            // Uri.encode escapes the whole remote path as one segment, slashes included; for
            // example, a b/c becomes a%20b%2Fc.
            String fileName= Uri.encode(file.getRemotePathWithoutSlash());
            String locale = file.getEncoding();
            String overwrite = this.overwrite ? "true" : "false";
            endPoint += "fileop/" + fileName + "?locale=" + locale
                    + "&overwrite=" + overwrite ;

        } else if(this.isDownload()){

            endPoint += "fileop/"+ Uri.encode(file.getRemotePathWithoutSlash());

        } else if (this.isCreateFolder()) {
            String locale = file.getEncoding();
            endPoint += "createFolder/" + Uri.encode(file.getRemotePathWithSlash()) + "?locale=" + locale;
        } else if (this.isFindFiles()) {
            // This overwrites the field itself, so any later call also sends list=false.
            if(file.getType()!=LCPrivateFile.TYPE_DIRECTORY) listOnly=false;
            String locale = file.getEncoding();
            // An empty remote path asks for the root metadata, with no path segment.
            if (TextUtils.isEmpty(file.getRemotePath())) {
                endPoint += "metaData?locale=" + locale + "&list=" + listOnly;
            } else {
                String remotePath = Uri.encode(file.getRemotePathWithoutSlash());
                endPoint += "metaData/" + remotePath + "?locale=" + locale + "&list=" + listOnly;
            }
            // With the defaults this appends &limit=200&skip=0.
            endPoint+="&limit="+limit+"&skip="+skip;
        }else if( this.isDelete()){
            endPoint+="fileop/"+Uri.encode(file.getRemotePathWithoutSlash());
        }else if(this.isMove()){
            String locale = srcFile.getEncoding();
            String overwrite=this.overwrite?"true":"false";
            // Move and copy pass both paths, in slash form, as query parameters instead of in the
            // path.
            endPoint+="move?locale="+locale+"&overwrite="+overwrite+"&from_path="+ Uri.encode(srcFile.getRemotePathWithSlash())+"&to_path="+ Uri.encode(targetFile.getRemotePathWithSlash());
        }else if(this.isCopy()){
            String locale = srcFile.getEncoding();
            String overwrite=this.overwrite?"true":"false";
            endPoint+="copy?locale="+locale+"&overwrite="+overwrite+"&from_path="+Uri.encode(srcFile.getRemotePathWithSlash())+"&to_path="+Uri.encode(targetFile.getRemotePathWithSlash());
        }else if(this.isShare()){
            String locale = file.getEncoding();
            endPoint+="share/"+Uri.encode(file.getRemotePathWithoutSlash())+"?locale="+locale;
        }else if(this.isBatchDelete()){
            endPoint+="batchdel";
        }else if(this.isStatistics()){
            endPoint+="statistics";
        }else if(isBatchCopy()){
            endPoint+="batchCopy";
        }else if(isBatchMove()){
            endPoint+="batchMove";
        }

        return endPoint;
    }

    @Override
    public int getRequestMethod() {
        if (isUpload()) {
            return Request.Method.PUT;
        }else if(isCreateFolder() || isMove() || isShare() || isCopy() || isBatchDelete() || isStatistics() || isBatchCopy()||isBatchMove()){
            return Request.Method.POST;
        } else if ( isDelete()) {
            return Request.Method.DELETE;
        }
        // Download and metadata lookup fall through to GET.
        return Request.Method.GET;
    }

    void validate() {
        // Statistics, download and any operation without a branch are not checked.
        if (this.isDelete()) {
            Validator.assertNotNull(file, "file");
            Validator.assertNotNull(file.getRemotePath(), "remotePath");
        }else if (this.isUpload()) {
            Validator.assertNotNull(file, "file");
            Validator.assertNotNull(file.getLocalPath(), "localPath");
            Validator.assertNotNull(file.getRemotePath(), "remotePath");
        } else if (this.isCreateFolder()) {
            Validator.assertNotNull(file, "file");
            Validator.assertNotNull(file.getRemotePath(), "remotePath");
            // Only a type 1 (directory) entry passes.
            Validator.assertFalse(file.getType() != LCPrivateFile.TYPE_DIRECTORY, "Argument is not a directory.");
        } else if (this.isFindFiles()) {
            Validator.assertNotNull(file, "file");
            Validator.assertNotLargerThan(limit, 2000, "limit");
        } else if (this.isMove() || this.isCopy()) {
            Validator.assertNotNull(srcFile, "src");
            Validator.assertNotNull(srcFile.getRemotePath(), "remotePath");
            Validator.assertNotNull(targetFile, "target");
            Validator.assertNotNull(targetFile.getRemotePath(), "remotePath");
        } else if(this.isShare()){
            Validator.assertNotNull(file, "file");
            Validator.assertNotNull(file.getRemotePath(), "remotePath");
        } else if(this.isBatchDelete()){
            Validator.assertNotNull(files,"Files");
            // Entries already marked deleted are dropped into a new list, which leaves the
            // caller's list unchanged. The 50-entry cap applies after this filtering; for example,
            // 60 files with 15 deleted pass as 45.
            List<LCPrivateFile> tmpFiles=new ArrayList<>();
            for(LCPrivateFile f:files){
                if(!f.isDeleted()) tmpFiles.add(f);
            }
            files=tmpFiles;
            checkBatchFiles();
        }else if(isBatchMove()||isBatchCopy()){
            Validator.assertNotNull(srcs,"srcs");
            Validator.assertNotNull(targets,"targets");

            // The sizes must match because the body pairs srcs.get(i) with targets.get(i).
            if(srcs.size()!=targets.size()) throw new IllegalArgumentException("size of srcs must be equal to size of targets");
        }
    }

    private void checkBatchFiles(){
        Validator.assertNotNull(files,"Files");
        // More than 50 throws; exactly 50 passes.
        if(files.size()>50) throw LCExceptionHandler.batchOverflow();
    }

    @Override
    public String getRequestBody() {
        if(isBatchDelete()){
            JSONObject jsonObject=new JSONObject();
            // The body is {"paths":[...]}, with each path in slash form.
            JSONArray paths=new JSONArray();
            try {
                for(LCPrivateFile f:files){
                    paths.put(f.getRemotePathWithSlash());
                }
                jsonObject.put("paths",paths);
            } catch (JSONException e) {
                throw LCExceptionHandler.encodeJsonError("paths",e);
            }
            return LCUtils.getString(jsonObject);
        }else if(isBatchCopy()||isBatchMove()){
            JSONObject jsonObject=new JSONObject();
            JSONArray paths=new JSONArray();
            JSONObject singleFile;
            String fromFile,toFile;
            // Each index becomes one entry with a from path and a to path, both in slash form.
            for(int i=0,size=srcs.size();i<size;i++){
                singleFile=new JSONObject();
                try {
                    fromFile=srcs.get(i).getRemotePathWithSlash();
                    singleFile.put("from",fromFile);
                } catch (JSONException e) {
                    throw LCExceptionHandler.encodeJsonError("srcs",e);
                }
                try {
                    toFile=targets.get(i).getRemotePathWithSlash();
                    singleFile.put("to",toFile);
                } catch (JSONException e) {
                    throw LCExceptionHandler.encodeJsonError("targets",e);
                }
                paths.put(singleFile);
            }
            try {
                jsonObject.put("paths", paths);
            } catch (JSONException e) {
                throw LCExceptionHandler.encodeJsonError("paths",e);
            }
            return LCUtils.getString(jsonObject);
        }
        // Every non-batch operation carries its arguments in the URL and sends no body.
        return null;
    }

    @Override
    public void parse(JSONObject jsonObject) throws LCException {
        this.error = Validator.validate(jsonObject);

        if (this.error == null) result = jsonObject;
        checkResponse(result, error);
    }

    @Override
    public void submit(final LCCallback callback) {
        if (this.isUpload()) {
            // A file with no unsaved changes completes at once with a null result and a null
            // error, and no request is made.
            if (!file.isDirty()) {
                if(callback!=null) callback.internalDone(null,null);
                return;
            }
            if(resumable){
                new EncryptedUploadTask(file, chunkSize, this, callback, progressCallback).execute();
            }else{
                new UploadPrivateFileTask(file, chunkSize, this, callback, progressCallback).execute();
            }

        } else if (this.isDownload()) {
            if(resumable){
                new DecryptingFileDownloadTask(this,file,localPath,savePath,callback,progressCallback).execute();
            }else{
                new FileDownloadTask(this,file,localPath,savePath,callback,progressCallback).execute();
            }

        }else if (this.isCreateFolder()) {
            new CreateFolderCommand(file, this, callback).execute();
        }else if(this.isFindFiles()){
            new FetchPrivateFileTask(file,this,callback).execute();
        }else if(this.isDelete()){
            new DeleteFileCommand(file,this,callback).execute();
        } else if(this.isMove()) {
            new CopyPrivateFileTask(srcFile,targetFile,this,callback).execute();
        } else if(this.isCopy()) {
            new CopyFileCommand(srcFile,targetFile,this,callback).execute();
        } else if(this.isShare()) {
            new FileInfoCommand(file,this,callback).execute();
        } else if(this.isBatchDelete()) {
            new BatchDeleteCommand(files,this,callback).execute();
        } else if(this.isStatistics()) {
            new FileInfoTask(this,callback).execute();
        } else if(this.isBatchCopy() || this.isBatchMove()) {
            new BatchFileOpCommand(srcs,targets,this,callback).execute();
        }
    }

}
