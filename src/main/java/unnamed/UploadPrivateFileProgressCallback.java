/*
 * Progress listener for private file uploads. When its task is cancelled, it unregisters the
 * task's tag from LCPrivateFileManager and returns false; otherwise it posts the progress value to
 * the task's progress callback on the UI handler and returns true.
 */
package unnamed;

import as.leap.LCPrivateFileManager;
import as.leap.utils.SourceHandle;

class UploadPrivateFileProgressCallback extends SourceHandle.ProgressCallback {

    final UploadPrivateFileTask task;

    UploadPrivateFileProgressCallback(UploadPrivateFileTask task) {
        this.task = task;
    }

    @Override
    public boolean onProgress(final int progress) {
        // Checked before posting, so no progress is reported once cancellation has been seen.
        if (task.isCancelled()) {
            LCPrivateFileManager.unregisterTask(task.tag);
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
