/*
 * Progress listener for plain file uploads. When its task is cancelled, it unregisters the task's
 * tag from LCFileManager and returns false; otherwise it posts the progress value to the task's
 * progress callback on the UI handler and returns true.
 */
package unnamed;

import as.leap.LCFileManager;
import as.leap.utils.SourceHandle;

class UploadFileProgressCallback extends SourceHandle.ProgressCallback {

    final UploadFileTask task;

    UploadFileProgressCallback(UploadFileTask task) {
        this.task = task;
    }

    @Override
    public boolean onProgress(final int progress) {
        // Checked before posting, so no progress is reported after cancellation has been seen.
        if (task.isCancelled()) {
            LCFileManager.unregisterTask(task.tag);
            return false;
        }
        if (task.progressCallback != null) {
            ThreadDispatcher.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    task.progressCallback.internalDone(progress, null);
                }
            });
        }
        return true;
    }

}
