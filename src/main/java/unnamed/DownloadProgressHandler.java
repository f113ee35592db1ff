/*
 * Forwards download progress to the owning task's ProgressCallback on the UI thread, does nothing
 * when no callback was given, and always returns true.
 */
package unnamed;

import as.leap.utils.SourceHandle;

class DownloadProgressHandler extends SourceHandle.ProgressCallback {

    final PublicFileDownloadTask owner;
    DownloadProgressHandler(PublicFileDownloadTask owner){
        this.owner=owner;
    }
    @Override
    public boolean onProgress(final int progress) {
        if(owner.progress!=null)
            ThreadDispatcher.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                owner.progress.internalDone(progress, null);
            }
        });
        return true;
    }
}
