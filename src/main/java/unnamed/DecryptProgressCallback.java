package unnamed;

import as.leap.LCCryptor;

/**
 * Relays decryption progress for a DecryptingFileDownloadTask to that task's progress callback on
 * the UI thread. Once the task is cancelled, it answers false instead.
 */
class DecryptProgressCallback extends LCCryptor.CryptorProgressCallback {
    final DecryptingFileDownloadTask task;
    DecryptProgressCallback(DecryptingFileDownloadTask task) {
        this.task = task;

    }
    @Override
    public boolean onProgress(final int progress) {
        // A cancelled task gets no more progress posts.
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
