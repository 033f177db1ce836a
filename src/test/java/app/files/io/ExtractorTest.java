package app.files.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/** Unpacking the cache's gzip and zip downloads. */
public class ExtractorTest {

    private static final byte[] DATA = "line one\nline two\n".getBytes(StandardCharsets.UTF_8);

    @Test
    public void gzipIsUnpackedWithItsLength() throws Exception {
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(packed)) {
            gz.write(DATA);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long n = new GzipExtractor().extract(new ByteArrayInputStream(packed.toByteArray()), out);
        assertEquals(DATA.length, n);
        assertArrayEquals(DATA, out.toByteArray());
    }

    @Test
    public void zipGivesOnlyTheFirstEntry() throws Exception {
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(packed)) {
            zip.putNextEntry(new ZipEntry("first.csv"));
            zip.write(DATA);
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("second.csv"));
            zip.write("other".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long n = new ZipExtractor().extract(new ByteArrayInputStream(packed.toByteArray()), out);
        assertEquals(DATA.length, n);
        assertArrayEquals(DATA, out.toByteArray());
    }

    @Test
    public void emptyZipGivesNothing() throws Exception {
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        new ZipOutputStream(packed).close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(0, new ZipExtractor().extract(new ByteArrayInputStream(packed.toByteArray()), out));
    }

    @Test(expected = IOException.class)
    public void corruptGzipIsAnIoError() throws Exception {
        new GzipExtractor().extract(new ByteArrayInputStream(DATA), new ByteArrayOutputStream());
    }
}
