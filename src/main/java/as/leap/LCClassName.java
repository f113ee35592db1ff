package as.leap;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The backend class name of an LCObject subclass.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LCClassName {
    /**
     * Read at runtime by LCObject.getClassName. A subclass without it gets a null class name.
     */
    String value();
}
