package com.velledex.web.net;

import com.velledex.utilities.exceptions.NotFoundException;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Produces a key for the cache by replacing the URL path with its hash code
 * plus the file extension, keeping any query and ref information.
 */
public class CacheKey
{
    private final String key;

    public CacheKey(String string) throws MalformedURLException
    {
        final URL url = new URL(string);
        final StringBuilder file = new StringBuilder("/");
        final String path = url.getPath();
        // An empty path or "/" stays "/" with no hash.
        if (path.length() > 1)
        {
            file.append(path.hashCode());
            try
            {
                file.append(getFileExtension(url.getPath()));
            } catch (NotFoundException e)
            {
                // No file extension
            }
        }
        if (url.getQuery() != null)
        {
            file.append('?');
            file.append(url.getQuery());
        }
        if (url.getRef() != null)
        {
            file.append('#');
            file.append(url.getRef());
        }
        // Resolving against the original URL keeps its scheme, host and port.
        this.key = new URL(url, file.toString()).toString();
    }
    
    private String getFileExtension(String path) throws NotFoundException
    {
        // A trailing slash means there is no file name.
        if (path.charAt(path.length() - 1) == '/')
        {
            throw new NotFoundException("No file extension in path: " + path);
        }
        // Look for last segment of path, grab basename and extension
        int pindex = path.lastIndexOf('/');
        if (pindex != -1)
        {
            // The segment keeps its leading slash, so dots in directory names are never taken as
            // the extension.
            String filename = path.substring(pindex);
            int findex = filename.lastIndexOf('.');
            if (findex != -1)
            {
                return filename.substring(findex);
            }
        }
        throw new NotFoundException("No file extension in path: " + path);
    }

    @Override
    public String toString()
    {
        return key;
    }
}
