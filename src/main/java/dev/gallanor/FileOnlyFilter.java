/*
 * A FileFilter that accepts only files, so Device.keep's pruning skips subdirectories.
 */
package dev.gallanor;

import java.io.File;
import java.io.FileFilter;

public final class FileOnlyFilter implements FileFilter {
    @Override
    public final boolean accept(File child) {
        return child.isFile();
    }
}
