package app.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.velledex.utilities.exceptions.NotFoundException;

/** The map file that points a cache entry at the data file holding its body. */
public class CacheMapFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void referenceIsWrittenAndReadBack() throws Exception {
        String dir = new File(tmp.getRoot(), "acct1").getPath();
        CacheMapFile map = new CacheMapFile("key1", dir);
        map.writeReference("page[1].html");

        assertEquals("page[1].html", new CacheMapFile("key1", dir).readReference());
        assertEquals(new File(dir, "key1.responsemapfile"), map.getMapFile());
    }

    @Test
    public void newReferenceDeletesTheOldDataFile() throws Exception {
        File dir = tmp.newFolder("acct2");
        File oldBody = new File(dir, "old.bin");
        Files.write(oldBody.toPath(), new byte[] {1, 2, 3});
        CacheMapFile map = new CacheMapFile("key2", dir.getPath());
        map.writeReference("old.bin");

        map.writeReference("new.bin");

        assertFalse(oldBody.exists());
        assertEquals("new.bin", map.readReference());
    }

    @Test
    public void sameReferenceKeepsTheDataFile() throws Exception {
        File dir = tmp.newFolder("acct3");
        File body = new File(dir, "Body.bin");
        Files.write(body.toPath(), new byte[] {1});
        CacheMapFile map = new CacheMapFile("key3", dir.getPath());
        map.writeReference("Body.bin");
        map.writeReference("body.bin");   // matched without case
        assertTrue(body.exists());
    }

    @Test
    public void missingMapFileIsNotFound() {
        try {
            new CacheMapFile("none", tmp.getRoot().getPath()).readReference();
            fail("no NotFoundException");
        } catch (NotFoundException expected) {
            // no entry was mapped under this key
        }
        try {
            new CacheMapFile("x", null).getMapFile();
            fail("no NotFoundException");
        } catch (NotFoundException expected) {
            // no cache directory
        }
    }
}
