/*
 * Progress listener for encrypted uploads: it returns false once its task is cancelled. Otherwise
 * it posts each progress value to the task's progress callback on the UI handler and returns true.
 */
package unnamed;

import as.leap.LCCryptor;

class EncryptedUploadProgressCallback extends LCCryptor.CryptorProgressCallback {

    final EncryptedUploadTask task;

    EncryptedUploadProgressCallback(EncryptedUploadTask task) {
        this.task = task;
    }

    @Override
    public boolean onProgress(final int progress) {
        // Cancellation is checked before posting, so no progress is reported once cancel has been
        // seen.
        if (task.isCancelled()) {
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
