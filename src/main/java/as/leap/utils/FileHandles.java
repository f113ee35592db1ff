/*
 * Creates FileHandle objects for each storage location, resolving relative paths as the FileHandle
 * constructors do, and wraps handles for locked use. absolute(dir, path) joins a child path onto a
 * handle's file and always gives an ABSOLUTE handle.
 */
package as.leap.utils;

import java.io.File;

public final class FileHandles {

    private  static final String TAG=FileHandles.class.getName();
    public enum StorageLocation{

        ASSETS,
        SDCARD,
        FILES,
        ABSOLUTE,
        CACHE
    }

    private FileHandles(){}


    public static FileHandle assets(String path){

        return new FileHandle(path,StorageLocation.ASSETS);
    }

    public static FileHandle sdcard(String path){

        return new FileHandle(path,StorageLocation.SDCARD);
    }

    public static FileHandle files(String path){

        return new FileHandle(path,StorageLocation.FILES);
    }

    public static FileHandle absolute(File file){

        return new FileHandle(file,StorageLocation.ABSOLUTE);
    }



    public static FileHandle absolute(FileHandle dir,String path){


        return new FileHandle(new File(dir.getFile(),path),StorageLocation.ABSOLUTE);
    }



    public static FileHandle cache(String path){

        return new FileHandle(path, StorageLocation.CACHE);
    }

    public static FileHandle synchronizedHandle(FileHandle handle){

        // A handle that is already wrapped is returned as is. Any other handle gets a new wrapper
        // with its own lock, so callers must share the returned wrapper to exclude each other.
        if(handle instanceof FileHandle.ConcurrentFileHandle){

            return handle;
        }else{
            return new FileHandle.ConcurrentFileHandle(handle);
        }
    }



}
