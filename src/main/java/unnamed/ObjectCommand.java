/*
 * Describes an object operation, either on one LCObject target or on a list for a batch save or
 * delete. It derives the URL, HTTP method and JSON body from the operation type. Both constructors
 * run validate, so a bad target or list fails before any request exists. submit picks the task
 * class by operation, and the batch-save body records each object's pending changes in results
 * while encoding.
 */
package unnamed;

import android.text.TextUtils;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.LCObject;
import as.leap.exception.LCException;
import as.leap.exception.LCExceptionHandler;
import com.android.volley.Request;
import as.leap.utils.LCUtils;
import as.leap.utils.Validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 *
 * Command for object operations.
 *
 */
public class ObjectCommand<T extends LCObject> extends Command {

  /**
   * Set only by the single-object constructor, while objects is set only by the list constructor,
   * so each path reads just one of them.
   */
  private T target;

  private List<T> objects;

  public ObjectCommand(Operation action, T target) {
    super(action);
    this.target = target;
    validate();
  }

  public ObjectCommand(Operation action, List<T> objects) {
    super(action);
    this.objects = objects;
    validate();
  }

  @Override
  public String getRequestUrl() {
    String path = getBaseUrl();
    // Example: a write on class Note with id a1 gives classes/Note/a1; without an id the path
    // stops at classes/Note. Commands that are neither writes nor batches get the base URL alone.
    if (isWrite()) {
      path += "classes/" + target.getClassName();
      if (!TextUtils.isEmpty(target.getObjectId())) {
        path += "/" + target.getObjectId();
      }
    } else if (isBatch()) {
      path += "batch";
    }
    return path;
  }

  @Override
  public int getRequestMethod() {
    // Checks run in this order, so a batch is POST whatever else it matches, and a fetch is GET
    // before delete or save are considered.
    if (isBatch()) {
      return Request.Method.POST;
    }
    if (isFetch()) {
      return Request.Method.GET;
    }
    if (isDelete() || isDeleteAll()) {
      return Request.Method.DELETE;
    }
    // A save of an object with no id yet returns POST instead of PUT.
    if (isSave() && TextUtils.isEmpty(target.getObjectId())) {
      return Request.Method.POST;
    }
    return Request.Method.PUT;
  }

  void validate() {
    // Delete-all commands skip all target checks, as do batch commands, which validate each list
    // item instead.
    if (!isBatch() && !isDeleteAll()) {
      checkTarget();
      checkTargetClassName();

      // Fetch and delete address an existing object, so they need an object id; a save instead
      // runs the target's validateSave().
      if (isFetch() || isDelete()) {
        checkTargetObjectId();
      }

      if (isSave()) {
        target.validateSave();
      }

    }
    else if (isBatch()) {
      checkBatchSize();

      // Batch deletes need an object id on every item; other batches call validateSave() on each
      // item.
      if (isBatchDelete()) {
        for (LCObject object : objects) {
          checkNotNull(object);
          requireClassName(object);
          requireObjectId(object);
        }
      } else {
        for (LCObject object : objects) {
          checkNotNull(object);
          requireClassName(object);
          object.validateSave();
        }
      }
    }
  }

  private void checkNotNull(LCObject object) {
    Validator.assertNotNull(object, "Object");
  }

  private void checkTarget() {
    checkNotNull(target);
  }

  private void requireClassName(LCObject object) {
    if (TextUtils.isEmpty(object.getClassName())) {
      throw LCExceptionHandler.missingClassName();
    }
  }

  private void checkTargetClassName() {
    requireClassName(target);
  }

  private void requireObjectId(LCObject object) {
    if (TextUtils.isEmpty(object.getObjectId())) {
      throw LCExceptionHandler.missingObjectId();
    }
  }

  private void checkTargetObjectId() {
    requireObjectId(target);
  }

  private void checkBatchSize() {
    Validator.assertNotNull(objects, "Objects");
    // At most 50 objects are allowed: 50 passes and 51 throws the batch-overflow error, and an
    // empty list passes.
    if (objects.size() > 50) throw LCExceptionHandler.batchOverflow();
  }

  @Override
  public String getRequestBody() {
    // GET and DELETE carry no request body.
    if (getRequestMethod() == Request.Method.GET || getRequestMethod() == Request.Method.DELETE) {
      return null;
    }
    if (isBatchSave()) {
      // startSave is called on each object in list order, and its map is stored at the same index
      // in results, which encodeBatchSave pairs with objects.
      results = new ArrayList<>();
      for (LCObject object : objects) {
        Map<String, ObjectValue> newObj = object.startSave();
        results.add(newObj);
      }
      return LCUtils.getString(LCObject.encodeBatchSave(objects, results, AssociationEncoder.getInstance()));
    } else if (isBatchDelete()) {
      return LCUtils.getString(LCObject.encodeBatchDelete(objects));
    } else {
      // A single save or update encodes the target with extractResultMap(target) and the
      // association encoder.
      return LCUtils.getString(target.encodeForRequest(extractResultMap(target), AssociationEncoder.getInstance()));
    }
  }

  @Override
  public void parse(JSONObject resultJSON) throws LCException {
    // Only single-object replies are inspected here; for batches, result and error are left as
    // they are when checkResponse runs.
    if (!isBatch()) {
      error = Validator.validate(resultJSON);
      // Example: a reply {"number":0} that the validator accepts turns a save into the
      // update-failed error and a delete into the delete-failed error. Other operations keep no
      // error.
      if (resultJSON.has("number") && 0 == resultJSON.optInt("number")
          && null == error) {
        //a zero number is treated as a failure
        if (isSave()) {
          error = LCExceptionHandler.updateFailed();
        } else if (isDelete()) {
          error = LCExceptionHandler.deleteFailed();
        }
      }

      if(error==null) {
        result = resultJSON;
      }
    }

    checkResponse(result, error);
  }

  public void submit(LCCallback callback) {

    // The save path uses UpdateObjectCommand only when prepareSave(target, callback) is true;
    // otherwise it falls through to the later branches.
    if (isSave() && prepareSave(target, callback)) {
      //if true, this task is updateTask
      UpdateObjectCommand task = new UpdateObjectCommand(target, this, callback);
      task.execute();
    } else if (isFetch()) {
      // A fetch runs through ObjectSaveTask with the target, this command and the callback.
      ObjectSaveTask task = new ObjectSaveTask(target,this, callback);
      task.execute();
    } else if (isDelete()) {
      // validateDelete() is called on the target before the delete task is built.
      target.validateDelete();
      ObjectMarkCommand task = new ObjectMarkCommand(target,this, callback);
      task.execute();
    } else if (isBatchSave()) {
      // Batch saves and batch deletes hand the whole list to their own task classes.
      BatchObjectSaveCommand task = new BatchObjectSaveCommand(objects,this, callback);
      task.execute();
    } else if (isBatchDelete()) {
      BatchObjectCommand<T> task = new BatchObjectCommand<T>(objects, this,callback);
      task.execute();
    }
  }

}
