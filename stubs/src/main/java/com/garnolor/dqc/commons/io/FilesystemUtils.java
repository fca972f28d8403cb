// Stands in for the maker's commons library, which cannot be had: file name helpers.
package com.garnolor.dqc.commons.io;

import java.io.File;

/**
 * File name helpers.
 */
public class FilesystemUtils {

    /**
     * The file of the given name inside the folder; a null folder gives the name alone.
     */
    public static File combineFileNames(File folder, String name) {
        return new File(folder, name);
    }
}
