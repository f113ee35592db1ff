package unnamed;

import android.text.TextUtils;

import as.leap.Command;
import as.leap.LCCallback;
import as.leap.LCObject;
import as.leap.exception.LCException;
import as.leap.exception.LCExceptionHandler;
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
   * Set for single-object commands; objects is set for batch commands, and the other stays null.
   */
  private T target;

  private List<T> objects;

  public ObjectCommand(a command, T target) {
    super(command);
    this.target = target;
    af();
  }

  public ObjectCommand(a command, List<T> objects) {
    super(command);
    this.objects = objects;
    af();
  }

  @Override
  String b() {
    String path = e();
    if (n()) {
      // Example: class "Note" with id "abc" gives "classes/Note/abc"; with no id it ends at
      // "classes/Note".
      path += "classes/" + target.getClassName();
      if (!TextUtils.isEmpty(target.getObjectId())) {
        path += "/" + target.getObjectId();
      }
    } else if (B()) {
      path += "batch";
    }
    return path;
  }

  @Override
  int c() {
    // Batch goes first, so a batch command never reads target, which is null for it.
    if (B()) {
      return 1;
    }
    if (r()) {
      return 0;
    }
    if (p() || q()) {
      return 3;
    }
    // An o() command on an object with no id yet returns 1 instead of 2.
    if (o() && TextUtils.isEmpty(target.getObjectId())) {
      return 1;
    }
    return 2;
  }

  void af() {
    // q() commands skip all target checks, as do batch commands, which validate each list item
    // instead.
    if (!B() && !q()) {
      checkTarget();
      checkTargetClassName();

      if (r() || p()) {
        checkTargetObjectId();
      }

      if (o()) {
        target.x();
      }

    }
    else if (B()) {
      // At most 50 objects per batch; more throws before any item is checked.
      checkBatchSize();

      // D() batches need an object id on every item; other batches call x() on each item.
      if (D()) {
        for (LCObject object : objects) {
          checkNotNull(object);
          requireClassName(object);
          requireObjectId(object);
        }
      } else {
        for (LCObject object : objects) {
          checkNotNull(object);
          requireClassName(object);
          object.x();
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
    if (objects.size() > 50) throw LCExceptionHandler.batchOverflow();
  }

  String a() {
    // Codes 0 and 3 carry no request body.
    if (c() == 0 || c() == 3) {
      return null;
    }
    if (C()) {
      e = new ArrayList<>();
      for (LCObject object : objects) {
        Map<String, Object> newObj = object.y();
        e.add(newObj);
      }
      return LCUtils.getString(LCObject.a(objects, e, AssociationEncoder.getInstance()));
    } else if (D()) {
      return LCUtils.getString(LCObject.a(objects));
    } else {
      return LCUtils.getString(target.a(a(target), AssociationEncoder.getInstance()));
    }
  }

  void a(JSONObject resultJSON) throws LCException {
    if (!B()) {
      c = Validator.validate(resultJSON);
      // A response with "number" 0 and no other error is turned into an update or delete failure.
      if (resultJSON.has("number") && 0 == resultJSON.optInt("number")
          && null == c) {
        //a zero number is treated as a failure
        if (o()) {
          c = LCExceptionHandler.updateFailed();
        } else if (p()) {
          c = LCExceptionHandler.deleteFailed();
        }
      }

      if(c==null) {
        d = resultJSON;
      }
    }

    a(d, c);
  }

  public void submit(LCCallback callback) {

    // The o() path uses UpdateObjectCommand only when a(target, callback) is true; otherwise it
    // falls through to the later branches.
    if (o() && a(target, callback)) {
      //if true, this task is updateTask
      UpdateObjectCommand task = new UpdateObjectCommand(target, this, callback);
      task.execute();
    } else if (r()) {
      ObjectSaveTask task = new ObjectSaveTask(target,this, callback);
      task.execute();
    } else if (p()) {
      // z() is called on the target before the delete task is built.
      target.z();
      DeleteObjectTask task = new DeleteObjectTask(target,this, callback);
      task.execute();
    } else if (C()) {
      BatchCreateTask task = new BatchCreateTask(objects,this, callback);
      task.execute();
    } else if (D()) {
      BatchSaveTask task = new BatchSaveTask(objects, this,callback);
      task.execute();
    }
  }

}
