package as.leap;

/**
 * What goes into the on-disk caches of events (unnamed.FileCache).
 */
public interface ILCCache {

    /**
     * One cached record: its type (which the file name carries), the version of its format, an
     * optional key added to the file name, and the data written to the file as it is.
     */
    class Entry {
        public String type;
        public String version;
        public String key;
        public String mData;

        /**
         * Comes with no key and no data. The caller sets mData before writing.
         */
        public static Entry createEntry(String type, String version) {
            return createEntry(type, version, null, null);
        }

        /**
         * Any argument may be null. The values are kept as given.
         */
        public static Entry createEntry(String type, String version, String key, String data) {
            Entry entry = new Entry();
            entry.type = type;
            entry.version = version;
            entry.key = key;
            entry.mData = data;
            return entry;
        }
    }
}
