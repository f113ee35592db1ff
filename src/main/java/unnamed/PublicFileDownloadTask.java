/*
 * Downloads a public LCFile's bytes, preferring a cached copy. The constructor registers the task
 * with LCFileManager and stamps the returned key on the file; the key is unregistered when the
 * cache answers or the download ends. On a cache miss, an AsyncTask fetches the URL in the
 * background and writes the bytes both to memory and to the file's local handle, while
 * DownloadProgressHandler posts progress to the UI thread. The outcome returns on the UI thread as
 * a tagged Pair: "e" with an exception or "result" with the bytes.
 */
package unnamed;

import android.os.AsyncTask;
import android.util.Pair;

import as.leap.LCCallback;
import as.leap.LCFile;
import as.leap.LCFileManager;
import as.leap.ProgressCallback;
import as.leap.exception.LCException;
import as.leap.exception.LCServerException;
import as.leap.utils.Source;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

class PublicFileDownloadTask extends CallbackTask {

    private LCFile file;
    private LCCallback<byte[]> callback;
    /**
     * This is package-visible so DownloadProgressHandler can reach it; it may be null, in which
     * case no progress is reported.
     */
    ProgressCallback progress;
    /**
     * This is set by cancel and checked only before the download starts and before the result is
     * delivered.
     */
    private boolean cancelled;
    private String requestKey;

    PublicFileDownloadTask(LCFile file, LCCallback<byte[]> callback,ProgressCallback progress) {
        this.file = file;
        this.callback = callback;
        this.progress = progress;

        requestKey=LCFileManager.registerTask(this);
        this.file.setTaskId(requestKey);
    }

    @Override
    public void execute() {
        // On a cache hit, the task is unregistered at once and the bytes are posted to the UI
        // handler, so the callback runs on the UI thread with no command.
        final byte[] cached=readCachedBytes();
        if(cached!=null){
            LCFileManager.unregisterTask(requestKey);
            ThreadDispatcher.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(callback,cached,null,null);
                }
            });
            return;
        }
        new DownloadTask(file.getUrl()).execute();
    }

    @Override
    public void cancel() {
        this.cancelled=true;
    }

    private boolean isCancelled(){
        return this.cancelled;
    }

    class DownloadTask extends AsyncTask<Void, Void, Pair<String,Object>> {

        private String url;
        public DownloadTask(String url){
            this.url=url;
        }

        protected Pair<String,Object> runDownload(Void... params) {
            return downloadUrl(url);
        }

        protected void onDownloadComplete(Pair<String,Object> result) {
            // A cancelled task delivers nothing. This check also covers the null Pair that
            // downloadUrl returns when it is cancelled before starting.
            if(PublicFileDownloadTask.this.isCancelled()) return;
            if("e".equals(result.first)){
                deliver(callback,null,(LCException)result.second,null);
            }else {
                file.setData((byte[])result.second);
                deliver(callback,(byte[])result.second,null,null);
            }
        }

        @Override
        protected void onPostExecute(Pair<String,Object> o) {
            onDownloadComplete(o);
        }

        @Override
        protected Pair<String,Object> doInBackground(Void... params) {
            return runDownload(params);
        }
    }

    /**
     * Empty arrays count as misses. The local handle is tried first, then the persistent one, and
     * null means the file must be downloaded.
     */
    private byte[] readCachedBytes(){
        byte[] localBytes=this.file.getLocalHandle().tryReadBytes();
        if(localBytes!=null && localBytes.length>0) return localBytes;
        byte[] persistentBytes=this.file.getPersistentHandle().tryReadBytes();
        if(persistentBytes!=null && persistentBytes.length>0) return persistentBytes;
        return null;
    }

    private Pair<String,Object> downloadUrl(String urlStr){
        if(isCancelled()) return null;
        ByteArrayOutputStream resultStream=new ByteArrayOutputStream();
        FileOutputStream fileWriter=null;
        try {
            if(!urlStr.startsWith("http:")&&!urlStr.startsWith("https:")){
                urlStr="http://"+urlStr;
            }
            File targetFile=file.getLocalHandle().getFile();
            // The same bytes stream to both outputs, so the download fills the local file as it
            // fills the in-memory result.
            fileWriter=new FileOutputStream(targetFile);
            Source.fromURL(urlStr).connectTimeout(15000).readTimeout(15000).
                    transferTo(Arrays.asList((OutputStream)resultStream,(OutputStream) fileWriter),
                            new DownloadProgressHandler(this));

        }
        catch (LCException lcException){
            // A failed download leaves no partial local copy to be read back as the file.
            file.getLocalHandle().getFile().delete();
            return new Pair("e",lcException);
        }
        catch (IOException ioException){
            file.getLocalHandle().getFile().delete();
            return new Pair("e",new LCServerException(ioException));
        } finally {
            // transferTo closes the file only once the server answered.
            if(fileWriter!=null) try { fileWriter.close(); } catch (IOException ignore) { }
            // Unregistering in finally frees the key whether the download succeeded, failed or
            // threw.
            LCFileManager.unregisterTask(requestKey);
        }
        return new Pair("result",resultStream.toByteArray());
    }

}
