package as.leap;

import android.util.Log;

import as.leap.utils.FileHandle;
import as.leap.utils.FileHandles;

/**
 * This is the handler related to the user uncaughted exception. Creating it installs it as the default
 * UncaughtExceptionHandler. When enabled, the stack trace of the exception is written to a crash log
 * file on the sdcard and the process is killed.
 * 
 */
public class LCCrashHandler implements Thread.UncaughtExceptionHandler {

  private static final String tag = LCCrashHandler.class.getName();
  
  private final Thread.UncaughtExceptionHandler defaultHandler;

  /**
   * The filehandle of the crash log.
   */
  private static FileHandle crashLogFile;

  /**
   * Disabled by default.
   */
  private boolean enabled;

  public LCCrashHandler() {
    // The previous default handler is captured before installing this one, so the disabled path
    // can delegate to it. A second instance would chain to the first.
    defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(this);
  }

  public void enableCrashHandler(boolean enabled) {
    this.enabled = enabled;
  }

  private boolean isDisabled() {
    return !enabled;
  }

  @Override
  public void uncaughtException(Thread thread, Throwable exce) {
    if (isDisabled()) {
      if (defaultHandler != null) {
        LCLog.w(tag, "Use default UncaughtExceptionHandler because the LCCrashHandler is disabled.");
        defaultHandler.uncaughtException(thread, exce);
      } else {
        LCLog.w(tag, "No UncaughtExceptionHandler exists. ");
      }
      return;
    }

    // When enabled, the previous handler is never called and this handler ends the process itself.
    writeCrashLog(thread, exce);
  }
  
  private void writeCrashLog(Thread thread, Throwable exce) {
    // Each entry starts with the crash time in epoch milliseconds, followed by the full stack
    // trace.
    getCrashLogFile().tryWriteString(
        "crash created at " + System.currentTimeMillis() + '\n' + Log.getStackTraceString(exce), true);
    LCLog.e(tag, exce);
    // The log is written before the process is killed. System.exit(10) only runs if killProcess
    // returns.
    android.os.Process.killProcess(android.os.Process.myPid());
    System.exit(10);
  }

  private static FileHandle getCrashLogFile() {
    // Without a preset file, the log goes to an sdcard file named after the application package.
    if (crashLogFile == null)
      return FileHandles.sdcard("LC_CrashLog_" + LeapCloud.getApplicationContext().getPackageName());
    else
      return crashLogFile;
  }
}
