package com.velledex.cacheengine;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;

import app.files.io.DirectoryReader;
import app.files.io.DirectoryReaderFactory;

/**
 * The platform's directory reader factory: opens directories through the native
 * {@link AndroidDirectoryReader}, which reports each entry's modification time.
 */
public class ProxyConfigSource implements DirectoryReaderFactory {

    @Inject
    public ProxyConfigSource() {
    }

    /**
     * @param maxTime handed to the reader as its time limit; null for none
     * @throws java.io.FileNotFoundException when the directory cannot be read
     */
    @Override
    public DirectoryReader openReader(File directory, Long maxTime) throws IOException {
        return new AndroidDirectoryReader(directory, maxTime);
    }
}
