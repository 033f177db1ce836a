package com.velledex.apache.commons;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Whole-file writes and deletes.
 */
public abstract class FileOps
{
    /**
     * Writes {@code data} as the whole content of {@code file}, creating its parent directories;
     * an existing file is replaced.
     */
    public static void writeBytes(File file, byte[] data) throws IOException
    {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory())
        {
            throw new IOException("Directory '" + parent + "' could not be created");
        }
        try (OutputStream out = new FileOutputStream(file, false))
        {
            out.write(data);
        }
    }

    /**
     * Deletes a file, or a directory with everything in it. Never throws.
     *
     * @return true when nothing is left at the path
     */
    public static boolean deleteFile(File file)
    {
        if (file == null)
        {
            return false;
        }
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null)
        {
            for (File child : children)
            {
                deleteFile(child);
            }
        }
        try
        {
            return file.delete() || !file.exists();
        }
        catch (SecurityException e)
        {
            return false;
        }
    }
}
