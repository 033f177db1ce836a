/*
 * Rebuilds a cached HttpResponse from two files. openResponse parses the primary file into a
 * response, readFrom streams the secondary file into that response's body, and requireResponse
 * chains the two, turning a missing response into NotFoundException. The secondary file and the
 * validated flag can change after construction; complete is fixed when the entry is built.
 */
package app.cache2;

import com.velledex.utilities.exceptions.NotFoundException;
import com.velledex.utilities.logging.MoboLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.slf4j.Logger;

import app.headers.HttpResponse;

public class CacheEntry implements CacheStorage {
    public static final Logger LOG = MoboLogger.INSTANCE.getLogger(CacheEntry.class.getName());

    public final File primaryFile;
    public File secondaryFile;
    public boolean validated;
    public final boolean complete;

    public CacheEntry(File primaryFile, File secondaryFile, boolean complete) {
        this.validated = false;
        this.primaryFile = primaryFile;
        this.secondaryFile = secondaryFile;
        this.complete = complete;
    }

    /**
     * A null handle or a null secondary file returns the handle untouched. A missing body file is
     * ignored silently and other read errors are only logged, so the handle comes back either way
     * and callers cannot tell that the body was skipped. The stream is closed in finally on every
     * path.
     */
    public final HttpResponse readFrom(HttpResponse handle) {
        if (handle != null && secondaryFile != null) {
            BufferedInputStream in = null;
            try {
                in = new BufferedInputStream(new FileInputStream(secondaryFile));
                handle.readBody(in);
            } catch (FileNotFoundException e) {
                // ignore
            } catch (IOException e) {
                LOG.warn("Error reading from cache", e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        LOG.warn("Error closing stream", e);
                    }
                }
            }
        }
        return handle;
    }

    public String getDirectory() {
        // Takes the primary file's parent, so a null primary file throws NullPointerException.
        return primaryFile.getParent();
    }

    public File getSecondaryFile() {
        return secondaryFile;
    }

    public File getPrimaryFile() {
        return primaryFile;
    }

    /**
     * Returns null when there is no primary file, when the file is missing (silently), or on any
     * other failure (logged).
     */
    public final HttpResponse openResponse() {
        if (primaryFile != null) {
            try {
                return new HttpResponse(primaryFile);
            } catch (FileNotFoundException e) {
                // ignore
            } catch (Exception e) {
                LOG.warn("Error reading from cache", e);
            }
        }
        return null;
    }

    /**
     * Throws only when openResponse gave null; a body that failed to load still yields the
     * response.
     */
    public HttpResponse requireResponse() throws NotFoundException {
        HttpResponse response = readFrom(openResponse());
        if (response == null) {
            throw new NotFoundException("No cached response");
        }
        return response;
    }

    public boolean isComplete() {
        return complete;
    }

    public boolean isValidated() {
        return validated;
    }

    public void setSecondaryFile(File secondaryFile) {
        this.secondaryFile = secondaryFile;
    }

    public void setValidated(boolean validated) {
        this.validated = validated;
    }
}
