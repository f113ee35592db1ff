package as.leap;

import java.util.Map;

import unnamed.CallFunctionCommand;

/**
 * The LCCloudManager provides methods to wrap around cloud functions.
 */
public final class LCCloudManager {

  private LCCloudManager() {}

  /**
   * Calls the remote cloud function {@code function} in background.
   *
   * @param function The name of the cloud function to be called.
   * @param params The parameters passing to the cloud function.
   * @param callback The callback when the cloud function is complete.
   */
  public static <T> void callFunctionInBackground(String function, Map<String, ?> params, FunctionCallback<T> callback) {
    // Returns at once. The result or error reaches callback when the command completes.
    new CallFunctionCommand(function, params).submitAsync(callback);
  }
}
