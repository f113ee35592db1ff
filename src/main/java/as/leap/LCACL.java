package as.leap;

import java.util.Map;

/**
 * The access list kept under an object's "ACL" key: user ids (or "*") mapped to their rights.
 */
public class LCACL {

    private final Map<String, Object> permissions;

    /**
     * Keeps the given map itself, not a copy.
     */
    LCACL(Map<String, Object> permissions) {
        this.permissions = permissions;
    }

    /**
     * Whether the list names the current user while that user is not saved yet, so the user has
     * to be saved before the object.
     */
    public boolean hasUnresolvedUser() {
        LCUser user = LCUser.getCurrentUser();
        // Only a user that already has an objectId can be named in the list. Such a user counts
        // only while unsaved.
        return user != null && !user.isSaved() && user.getObjectId() != null
                && permissions.containsKey(user.getObjectId());
    }
}
