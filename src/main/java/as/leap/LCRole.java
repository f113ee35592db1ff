package as.leap;

/**
 * A role, kept in the "_Role" class.
 */
@LCClassName("_Role")
public class LCRole extends LCObject {

    /**
     * Nothing is added to LCObject beyond the "_Role" class name from the annotation.
     */
    public LCRole() {
    }
}
