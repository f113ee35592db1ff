/*
 * Gives file operations on a path resolved against one storage location: the app's assets, the SD
 * card, the app's files or cache directory, or an absolute path. Reads and writes open a fresh
 * stream through getInputStream or getOutputStream and hand it to FileUtils. When base64Type is
 * not -1, content is kept Base64-encoded, so an append decodes the old content, joins the new
 * content and rewrites the whole file. Assets count as always present, and getOutputStream and
 * delete throw for them. ConcurrentFileHandle forwards to a wrapped handle under a read-write lock
 * and takes two locks for copy, move and rename.
 */
package as.leap.utils;

import android.content.Context;
import android.util.Base64;

import as.leap.LCLog;
import as.leap.LeapCloud;
import as.leap.exception.LCException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;
import org.json.JSONObject;

public class FileHandle extends SourceHandle {


    private  static final String TAG=FileHandle.class.getName();
    /**
     * The resolved path that every operation uses. On success, moveTo, moveDirectoryTo and
     * renameTo point it at the target's file, while location stays unchanged.
     */
    private File file;
    /**
     * Chooses how streams open. ASSETS reads through the asset manager, counts as present, and
     * makes getOutputStream and delete throw. The other four locations use the file directly.
     */
    private FileHandles.StorageLocation location;
    /**
     * -1 stores content raw. Any other value is passed as the flags of android.util.Base64, and
     * the string, byte and JSON methods then encode and decode whole files. CSV reading and
     * writing ignore it.
     */
    private int base64Type=-1;

    /**
     * Read once when the class initializes. FILES and CACHE paths and asset reads go through it,
     * so the application context must be available by then.
     */
    private static final Context appContext= LeapCloud.getApplicationContext();

    /**
     * Leaves file unset. ConcurrentFileHandle calls this constructor and then copies the wrapped
     * handle's file in.
     */
    protected FileHandle(FileHandles.StorageLocation location){
        this.location=location;
    }


    /**
     * Resolves path against the location. For example, files("a/b.txt") gives the app files
     * directory joined with a/b.txt. SDCARD throws a RuntimeException when FileUtils finds no SD
     * card directory, and ASSETS and ABSOLUTE keep the path as given.
     */
    FileHandle(String path, FileHandles.StorageLocation location){

        this.location=location;
        resetBase64Type();

        if(location==FileHandles.StorageLocation.SDCARD){

            File sdCardDir=FileUtils.getSDCardDir();
            if(sdCardDir==null){

                throw new RuntimeException( "cannot found any sd card for using");
            }
            file=new File(sdCardDir,path);

        }else if(location==FileHandles.StorageLocation.FILES){


            file=new File(appContext.getFilesDir(),path);

        }else if(location==FileHandles.StorageLocation.CACHE){

            file=new File(appContext.getCacheDir(),path);

        }else {

            file=new File(path);
        }
    }



    /**
     * Keeps file as given; location then decides only how the file is opened and whether it may be
     * written, not where it lies.
     */
    FileHandle(File file, FileHandles.StorageLocation location){


        this.file=file;
        this.location=location;
        resetBase64Type();

    }



    //-------------------------- common utils --------------------------

    public void setBase64Type(int base64Type) {
        // Takes effect on the next read or write; content already on disk is not re-encoded.
        this.base64Type = base64Type;
    }

    public void resetBase64Type(){

        this.base64Type=-1;
    }

    public boolean isFile(){

        return file.isFile();
    }

    public boolean isDirectory(){

        return file.isDirectory();
    }


    public boolean exist(){
        // ASSETS has no File to test, so it always counts as present. A missing asset therefore
        // surfaces as an IOException when opened, not as the null that the read methods give for
        // other missing files.
        return location==FileHandles.StorageLocation.ASSETS || file.exists();
    }

    public boolean notExist(){

        return !exist();
    }


    public File getFile() {
        return file;
    }

    //-------------------------- common utils --------------------------


    //-------------------------- directory utils --------------------------

    public File[] listFiles(){

        return file.listFiles();
    }

    public FileHandle[] listHandles(){

        // File.listFiles gives null when file is not a directory or cannot be listed, and that
        // null is passed on to the caller.
        File[] files= listFiles();
        if(files!=null){

            int len=files.length;
            FileHandle[] ret=new FileHandle[len];
            for(int i=0;i<len;++i){

                // Children become plain ABSOLUTE handles with base64Type -1, whatever this
                // handle's location and Base64 setting are.
                ret[i]=FileHandles.absolute(files[i]);
            }

            return ret;
        }

        return null;
    }


    //-------------------------- directory utils --------------------------



    //-------------------------- io opt --------------------------
    public InputStream getInputStream() throws IOException {

        switch (location){

            case ASSETS:
                // The asset name is the canonical path with its first slash removed.
                return appContext.getAssets().open(file.getCanonicalPath().replaceFirst("/",""));
            case SDCARD:
            case FILES:
            case ABSOLUTE:
            case CACHE:
                return new FileInputStream(file);
        }

        return null;
    }

    public OutputStream getOutputStream() throws IOException {

        return getOutputStream( false);
    }
    public OutputStream getOutputStream(boolean append) throws IOException {
        switch (location){

            case ASSETS:
                throw new RuntimeException("no permission for writing");
            case SDCARD:
            case FILES:
            case ABSOLUTE:
             case CACHE:
                return FileUtils.getOutputStream(file,append);
        }

        return null;
    }
    //--------------------- delete -----------------------

    public boolean delete(){

        switch (location){

            case ASSETS:
                throw new RuntimeException("no permission for deleting");
            case SDCARD:
            case FILES:
            case ABSOLUTE:
             case CACHE:
                return FileUtils.deleteFile(file);
        }

        return false;
    }

    public void deleteDirectory(){

        // Unlike delete, this does not check location.
        FileUtils.recursiveDelete(file);
    }

    public void deleteChildren(){

        FileUtils.deleteChildren(file);
    }


    //--------------------- write data -----------------------

    public void writeString(String str) throws IOException{

        writeString(str,false);
    }

    public boolean tryWriteString(String str){

        // Only IOException is caught and logged; a RuntimeException, such as the one thrown when
        // writing to an asset, still propagates.
        try {
            writeString(str);
            return true;
        } catch (IOException e) {

            LCLog.e(TAG,e);
        }

        return false;
    }


    public void writeString(String str,boolean append) throws IOException{


        if(base64Type==-1){

            // Raw mode lets the stream itself do the appending.
            FileUtils.writeString(getOutputStream(append),str);
            return;
        }

        // Encoded mode reads and decodes the old content first. For example, a file holding the
        // Base64 of "ab" with "cd" appended is rewritten as the Base64 of "abcd". The text becomes
        // bytes in the platform default charset, which readString also uses.
        str= Base64.encodeToString(appended(str.getBytes(),append),base64Type);

        // Opened only after appended has read the old content; opening it earlier would truncate
        // the file and lose that content.
        FileUtils.writeString(getOutputStream(false),str);

    }



    public boolean tryWriteString(String str,boolean append){

        try {
            writeString(str,append);
            return true;
        } catch (IOException e) {

            LCLog.e(TAG,e);
        }

        return false;
    }


    public  void writeBytes(byte[] bytes) throws IOException {

        writeBytes(bytes,false);
    }

    public boolean tryWriteBytes(byte[] bytes){


        try {
            writeBytes(bytes);
            return true;
        } catch (IOException e) {

            LCLog.e(TAG,e);
        }
        return false;
    }




    public  void writeBytes(byte[] bytes,boolean append) throws IOException {

        if(base64Type==-1){

            FileUtils.writeBytes(getOutputStream(append),bytes);
            return;
        }

        // The whole buffer, after the file's content when appending, is encoded as one Base64 block.
        bytes=Base64.encode(appended(bytes,append),base64Type);

        // Opened without append because the encoded buffer already holds any old content.
        FileUtils.writeBytes(getOutputStream(false),bytes);
    }


    public boolean tryWriteBytes(byte[] bytes,boolean append){


        try {
            writeBytes(bytes,append);
            return true;
        } catch (IOException e) {

            LCLog.e(TAG,e);
        }
        return false;
    }


    public void writeJSONObject(JSONObject jsonObject) throws IOException {


        writeJSONObject(jsonObject,false);
    }

    public boolean tryWriteJSONObject(JSONObject jsonObject){

        try {
            writeJSONObject(jsonObject);
            return true;
        } catch (IOException e) {

            LCLog.e(TAG,e);
        }

        return false;
    }

    public void writeJSONObject(JSONObject jsonObject,boolean append) throws IOException {



        if(base64Type==-1){
            FileUtils.writeJSONObject(getOutputStream(append),jsonObject);
            return;
        }

        // The JSON text is encoded the same way as writeString's text, using the platform default
        // charset.
        String str= Base64.encodeToString(appended(jsonObject.toString().getBytes(),append),base64Type);

        FileUtils.writeString(getOutputStream(false),str);

    }

    public boolean tryWriteJSONObject(JSONObject jsonObject,boolean append){

        try {
            writeJSONObject(jsonObject, append);
            return true;
        } catch (IOException e) {

            LCLog.e(TAG,e);
        }

        return false;
    }


    /**
     * With append, gives the decoded content the file already holds followed by bytes, so that the
     * file is rewritten as one Base64 block: blocks encoded apart and appended do not decode as one.
     */
    private byte[] appended(byte[] bytes,boolean append) throws IOException {

        // Without append, or for a missing file, the same array is returned unchanged.
        if(!append || notExist()){

            return bytes;
        }
        // The whole old file is read into memory and decoded with the current base64Type, so it
        // must hold Base64 written with compatible flags.
        byte[] old=Base64.decode(FileUtils.readBytes(getInputStream()),base64Type);
        byte[] ret=new byte[old.length+bytes.length];
        System.arraycopy(old,0,ret,0,old.length);
        System.arraycopy(bytes,0,ret,old.length,bytes.length);
        return ret;
    }


    //--------------------- move ,copy ,rename-----------------------

    public boolean moveTo(FileHandle to){



        // Returns false here, where copyTo would throw for an existing target.
        if(to.exist()){

            return false;
        }

        boolean ret=copyTo(to);
        if(ret){

            // The source is removed only after a successful copy, and the handle then refers to
            // the target's file.
            delete();
            file=to.file;
        }
        return ret;
    }

    public boolean moveDirectoryTo(FileHandle to){


        if(to.exist()){

            return false;
        }

        boolean ret=copyDirectoryTo(to);
        if(ret){

            deleteDirectory();
            file=to.file;
        }
        return ret;
    }


    public boolean copyTo(FileHandle other){

        // An existing target throws a RuntimeException instead of returning false.
        if(other.exist()){

            throw new RuntimeException("file already exist");
        }
        InputStream is=null;
        try {
            is=getInputStream();
            FileUtils.copyTo(is,other.getOutputStream());
            return true;
        } catch (IOException e) {

            LCLog.e(TAG,e);
            // Closes the input when the output could not be opened; a second close does nothing.
            if(is!=null) try { is.close(); } catch (IOException ignore) { }
        }

        return false;
    }

    public boolean copyDirectoryTo(FileHandle toDir){



        // Only an existing directory is copied; anything else returns false without touching the
        // target.
        if(isDirectory() && exist()){


            // The result of mkDirs is not used; it is false when the target directory already
            // exists.
            toDir.mkDirs();
            boolean ret=true;
            for(FileHandle fileHandle:listHandles()){

                // Each child's target is toDir joined with the child's name, so copying a/x.txt
                // into b makes b/x.txt. Subdirectories recurse.
                FileHandle to=FileHandles.absolute(toDir,fileHandle.file.getName());
                if(fileHandle.isDirectory()){
                    ret&=fileHandle.copyDirectoryTo(to);
                }else{

                    ret&=fileHandle.copyTo(to);
                }

            }

            // True only when every child was copied; a failed child does not stop the others.
            return ret;
        }

        return false;


    }

    /**
     * Same as copyTo, except that the bytes go through FileUtils.copyLargeTo.
     */
    public boolean copyLargeTo(FileHandle other){

        if(other.exist()){

            throw new RuntimeException("file already exist");
        }
        InputStream is=null;
        try {
            is=getInputStream();
            FileUtils.copyLargeTo(is,other.getOutputStream());
            return true;
        } catch (IOException e) {

            LCLog.e(TAG,e);
            if(is!=null) try { is.close(); } catch (IOException ignore) { }
        }

        return false;
    }


    public boolean renameTo(FileHandle dest){

        // File.renameTo reports failure as false. The handle rebinds only on success and keeps its
        // location.
        boolean ret= file.renameTo(dest.getFile());
        if(ret){

            file=dest.file;
        }

        return ret;
    }

    //--------------------- move ,copy ,rename-----------------------



    //--------------------- csv -----------------------
    public List<String[]> readCSV(String delimiter){


        // Returns null both for a missing file and after a logged IOException. The file is parsed
        // as plain text, without Base64.
        if(notExist()){

            return null;
        }

        try {
            return FileUtils.readCSV(getInputStream(),delimiter);
        } catch (IOException e) {

            LCLog.e(TAG,e);
        }

        return null;
    }

    public boolean writeCSV(String[] data,String delimiter,boolean append){

        // A single row is wrapped in a one-element list.
        List<String[]> temp=new ArrayList<String[]>();
        temp.add(data);

        return writeCSV(temp,delimiter,append);
    }

    public boolean writeCSV(List<String[]> data,String delimiter){

        return writeCSV(data,delimiter,false);
    }

    /**
     * Returns false and logs only on IOException, as the tryWrite* methods do.
     */
    public boolean writeCSV(List<String[]> data,String delimiter,boolean append){

        try {
            // Writes plain text with no Base64 and appends through the stream when asked.
            FileUtils.writeCSV(getOutputStream(append),data,delimiter);
            return true;
        } catch (IOException e) {

            LCLog.e(TAG,e);
        }

        return false;
    }


    //--------------------- csv -----------------------


    //--------------------- read data -----------------------

    @Override
    public String readString() throws  LCException, IOException {

        // Null means a missing file, which for ASSETS never happens.
        if(notExist()){

            return null;
        }


        if(base64Type==-1){

            return FileUtils.readString(getInputStream());
        }

        // Encoded mode reads the whole file as text, decodes it and builds the string in the
        // platform default charset, matching writeString.
        byte[] bytes=Base64.decode(FileUtils.readString(getInputStream()),base64Type);


        return new String(bytes);
    }

    @Override
    public String tryReadString(){


        // Gives null for a missing file and for a logged failure alike.
        try {
            return readString();
        } catch (IOException e) {
            LCLog.e(TAG,e);
        } catch (LCException e) {

            LCLog.e(TAG,e);
        }

        return null;
    }

    public String readString(Charset charset)  throws LCException, IOException {

        if(notExist()){

            return null;
        }

        // readBytes already decodes Base64, so charset applies to the decoded bytes.
        byte[] data=readBytes();

        try {
            // The charset is looked up by its display name; a name the platform rejects becomes an
            // unchecked RuntimeException.
            return new String(data,charset.displayName());
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }


    }

    public String tryReadString(Charset charset){


        try {
            return readString(charset);
        } catch (LCException e) {

            LCLog.e(TAG,e);
        } catch (IOException e) {
            LCLog.e(TAG,e);
        }

        return null;
    }


    @Override
    public byte[] readBytes() throws  LCException, IOException {

        if(notExist()){

            return null;
        }


        if(base64Type==-1){

            return  FileUtils.readBytes(getInputStream());
        }

        return Base64.decode(FileUtils.readBytes(getInputStream()), base64Type);
    }


    @Override
    public byte[] tryReadBytes() {


        try {
            return readBytes();
        } catch ( LCException e) {
            LCLog.e(TAG,e);
        } catch (IOException e) {
            LCLog.e(TAG,e);
        }
        return null;
    }

    public JSONObject readJSONObject() throws IOException, LCException, JSONException {

        if(notExist()){

            return null;
        }


        if(base64Type==-1){

            return FileUtils.readJSONObject(getInputStream());
        }


        // Encoded mode decodes through readString and then parses the text; invalid JSON throws
        // JSONException.
        String msg=readString();

        return new JSONObject(msg);

    }

    public JSONObject tryReadJSONObject(){

        try {
            return readJSONObject();
        } catch (IOException e) {
            LCLog.e(TAG,e);
        } catch (LCException e) {
            LCLog.e(TAG,e);
        } catch (JSONException e) {
            LCLog.e(TAG,e);
        }
        return null;
    }
    //--------------------- read data -----------------------






    public boolean mkDirs(){


        // Returns false for a path that already exists, and so always for ASSETS. Otherwise,
        // missing parent directories are created too.
        if(exist()){
            return false;
        }
        return file.mkdirs();
    }

    public boolean createNewFile(){

        try {
            // False when the file already exists or after a logged IOException; parent directories
            // are not created.
            return file.createNewFile();
        } catch (IOException e) {

            LCLog.e(TAG, e);
        }

        return false;
    }



    /**
     * Wraps another handle and forwards the operations it overrides under a read-write lock. Reads
     * take the read lock, writes and deletes take the write lock, and copies, moves and renames
     * lock both handles through lockBoth. The inherited tryRead*, tryWrite* and single-row
     * writeCSV methods call these overrides, so they are locked as well. Methods that are not
     * overridden, such as getInputStream, getOutputStream, exist and mkDirs, run unlocked on this
     * wrapper's own location and file.
     */
    public static class ConcurrentFileHandle extends FileHandle{


        private FileHandle delegate;
        /**
         * Belongs to this wrapper only: two wrappers around the same file hold different locks and
         * do not exclude each other.
         */
        private ReentrantReadWriteLock lock;

        ConcurrentFileHandle(FileHandle fileHandle){
            super(fileHandle.location);

            this.delegate=fileHandle;
            this.lock=new ReentrantReadWriteLock();
            // Mirrors the delegate's file, because inherited methods such as exist, getFile and
            // getOutputStream, when called on this wrapper, use its own fields.
            super.file=fileHandle.getFile();
        }

        /**
         * Takes the two locks of a copy, move or rename under one monitor, so that two threads
         * working on the same two handles in opposite directions cannot each hold one lock and wait
         * for the other. A single lock needs no monitor: its holder waits for nothing else.
         */
        private static void lockBoth(Lock first,Lock second){

            synchronized (ConcurrentFileHandle.class){
                first.lock();
                second.lock();
            }
        }

        @Override
        public void writeString(String str) throws IOException {
            // Held across the whole delegate call, including any read of old content that an
            // encoded append makes.
            lock.writeLock().lock();
            try {
                delegate.writeString(str);
            }finally {

                lock.writeLock().unlock();
            }
        }

        @Override
        public void writeString(String str, boolean append) throws IOException {
            lock.writeLock().lock();
            try {

                delegate.writeString(str,append);
            }finally {

                lock.writeLock().unlock();
            }
        }

        @Override
        public void writeBytes(byte[] bytes) throws IOException {
            lock.writeLock().lock();
            try {
                delegate.writeBytes(bytes);
            }finally {

                lock.writeLock().unlock();
            }
        }

        @Override
        public void writeBytes(byte[] bytes, boolean append) throws IOException {
            lock.writeLock().lock();
            try {
                delegate.writeBytes(bytes, append);
            }finally {

                lock.writeLock().unlock();
            }
        }


        @Override
        public boolean writeCSV(List<String[]> data, String delimiter) {
            lock.writeLock().lock();
            try {
                return delegate.writeCSV(data, delimiter);
            }finally {

                lock.writeLock().unlock();
            }
        }

        @Override
        public boolean writeCSV(List<String[]> data, String delimiter, boolean append) {
            lock.writeLock().lock();
            try {
                return delegate.writeCSV(data, delimiter, append);
            }finally {

                lock.writeLock().unlock();
            }
        }

        @Override
        public void writeJSONObject(JSONObject jsonObject) throws IOException {
            lock.writeLock().lock();
            try {
                delegate.writeJSONObject(jsonObject);
            }finally {

                lock.writeLock().unlock();
            }
        }

        @Override
        public void writeJSONObject(JSONObject jsonObject, boolean append) throws IOException {
            lock.writeLock().lock();
            try {
                delegate.writeJSONObject(jsonObject, append);
            }finally {

                lock.writeLock().unlock();
            }
        }


        @Override
        public String readString() throws LCException, IOException {

            // Several readers may hold the read lock at once; a writer waits until all of them
            // have released it.
            lock.readLock().lock();
            try {
                return delegate.readString();
            }finally {
                lock.readLock().unlock();
            }
        }

        @Override
        public String readString(Charset charset) throws LCException, IOException {

            lock.readLock().lock();
            try {
                return delegate.readString(charset);
            }finally {
                lock.readLock().unlock();
            }
        }

        @Override
        public byte[] readBytes() throws LCException, IOException {
            lock.readLock().lock();
            try {
                return delegate.readBytes();
            }finally {
                lock.readLock().unlock();
            }
        }



        @Override
        public List<String[]> readCSV(String delimiter) {
            lock.readLock().lock();
            try {
                return delegate.readCSV(delimiter);
            }finally {
                lock.readLock().unlock();
            }
        }

        @Override
        public JSONObject readJSONObject() throws LCException, JSONException, IOException {
            lock.readLock().lock();
            try {
                return delegate.readJSONObject();
            }finally {
                lock.readLock().unlock();
            }
        }



        @Override
        public boolean renameTo(FileHandle dest) {

            // The target must be a wrapper too, so that its lock can be taken. Both locks are taken
            // by lockBoth and released in reverse order.
            if(!(dest instanceof ConcurrentFileHandle)){

                throw new IllegalArgumentException("the target handle must be synchronized");
            }
            ConcurrentFileHandle other=(ConcurrentFileHandle)dest;
            lockBoth(lock.writeLock(),other.lock.writeLock());
            try {

                // The delegate renames onto other's file, which it gets through other's inherited
                // getFile.
                boolean ret=delegate.renameTo(other);
                // The unlocked methods act on this wrapper's own file, so it follows the delegate's.
                super.file=delegate.getFile();
                return ret;
            }finally {

                other.lock.writeLock().unlock();
                lock.writeLock().unlock();
            }
        }

        @Override
        public boolean copyTo(FileHandle toFile) {


            if(!(toFile instanceof ConcurrentFileHandle)){

                throw new IllegalArgumentException("the target handle must be synchronized");
            }
            ConcurrentFileHandle other=(ConcurrentFileHandle)toFile;
            // The source read lock lets other readers continue during the copy. The target write
            // lock keeps out its readers and writers. A handle copied onto itself takes its write
            // lock twice, since a read lock cannot be upgraded.
            Lock source=other==this?lock.writeLock():lock.readLock();
            lockBoth(source,other.lock.writeLock());
            try {

                // Inside, the delegate calls other's inherited exist and getOutputStream, which
                // now run while other's write lock is held.
                return delegate.copyTo(other);
            }finally {

                other.lock.writeLock().unlock();
                source.unlock();

            }

        }

        @Override
        public boolean copyLargeTo(FileHandle toFile) {

            if(!(toFile instanceof ConcurrentFileHandle)){

                throw new IllegalArgumentException("the target handle must be synchronized");
            }
            ConcurrentFileHandle other=(ConcurrentFileHandle)toFile;
            Lock source=other==this?lock.writeLock():lock.readLock();
            lockBoth(source,other.lock.writeLock());
            try {

                return delegate.copyLargeTo(other);
            }finally {

                other.lock.writeLock().unlock();
                source.unlock();
            }
        }

        @Override
        public boolean copyDirectoryTo(FileHandle toDir) {
            if(!(toDir instanceof ConcurrentFileHandle)){

                throw new IllegalArgumentException("the target handle must be synchronized");
            }
            ConcurrentFileHandle other=(ConcurrentFileHandle)toDir;
            Lock source=other==this?lock.writeLock():lock.readLock();
            lockBoth(source,other.lock.writeLock());
            try {

                // Only the top-level pair is locked; the child handles created during the copy are
                // plain and take no locks.
                return delegate.copyDirectoryTo(other);
            }finally {

                other.lock.writeLock().unlock();
                source.unlock();

            }
        }

        @Override
        public boolean moveDirectoryTo(FileHandle toDir) {
            if(!(toDir instanceof ConcurrentFileHandle)){

                throw new IllegalArgumentException("the target handle must be synchronized");
            }
            ConcurrentFileHandle other=(ConcurrentFileHandle)toDir;
            // Both write locks are taken, since the source directory is deleted after copying.
            lockBoth(lock.writeLock(),other.lock.writeLock());
            try {

                boolean ret=delegate.moveDirectoryTo(other);
                super.file=delegate.getFile();
                return ret;
            }finally {

                other.lock.writeLock().unlock();
                lock.writeLock().unlock();
            }
        }

        @Override
        public boolean moveTo(FileHandle toFile) {

            if(!(toFile instanceof ConcurrentFileHandle)){

                throw new IllegalArgumentException("the target handle must be synchronized");
            }
            ConcurrentFileHandle other=(ConcurrentFileHandle)toFile;

            // The source takes its write lock rather than the read lock because the move deletes
            // it.
            lockBoth(lock.writeLock(),other.lock.writeLock());
            try {

                boolean ret=delegate.moveTo(other);
                super.file=delegate.getFile();
                return ret;
            }finally {

                other.lock.writeLock().unlock();
                lock.writeLock().unlock();
            }
        }

        @Override
        public boolean delete() {
            lock.writeLock().lock();
            try {
                return delegate.delete();
            }finally {
                lock.writeLock().unlock();
            }
        }

        @Override
        public void deleteDirectory() {
            // Locks only this wrapper; other wrappers on files inside the directory are not
            // locked.
            lock.writeLock().lock();
            try {
                 delegate.deleteDirectory();
            }finally {
                lock.writeLock().unlock();
            }
        }

        @Override
        public void deleteChildren() {
            lock.writeLock().lock();
            try {
                 delegate.deleteChildren();
            }finally {
                lock.writeLock().unlock();
            }
        }

        @Override
        public File[] listFiles() {
            lock.readLock().lock();
            try {
                 // Returns the plain File array from the delegate, including its null case.
                 return delegate.listFiles();
            }finally {
                lock.readLock().unlock();
            }
        }

        @Override
        public FileHandle[] listHandles() {
            lock.readLock().lock();
            try {
                 // The returned handles are plain FileHandles without locking.
                 return delegate.listHandles();
            }finally {
                lock.readLock().unlock();
            }
        }
    }
}
