package as.leap.external.social.common;

/**
 * The kinds of auth data a user can carry; get() is the key of each in the user's authData.
 */
public enum AuthType {
    ANONYMOUS("anonymous"),
    FACEBOOK("facebook"),
    TWITTER("twitter"),
    GOOGLE("google"),
    INSTAGRAM("instagram");

    /**
     * Changing a value changes the authData key that is read and written.
     */
    private final String type;

    AuthType(String type) {
        this.type = type;
    }

    public String get() {
        return type;
    }
}
