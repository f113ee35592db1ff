/*
 * Creates source handles: an HttpHandle from a URL string, or an absolute FileHandle from a path.
 */
package as.leap.utils;

import java.io.File;

public class Source {
    private Source() {
    }

    public static HttpHandle fromURL(String url) {
        return new HttpHandle(url);
    }

    public static FileHandle fromPath(String path) {
        return FileHandles.absolute(new File(path));
    }

}
