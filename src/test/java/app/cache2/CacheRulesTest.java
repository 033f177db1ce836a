package app.cache2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

import app.headers.HeaderUtil;
import app.headers.HttpResponse;
import com.velledex.utilities.exceptions.NotFoundException;

/** What may be stored: the request's cache flags and the response's Cache-Control. */
public class CacheRulesTest {

    private static HttpResponse response(String headers) {
        return new HttpResponse("HTTP/1.1 200 OK\r\n" + headers, HeaderUtil.CHARSET);
    }

    @Test
    public void privateNoCacheAndNoStoreAreNotStorable() {
        assertTrue(new CacheFlags(1).isNotStorable());   // private
        assertTrue(new CacheFlags(4).isNotStorable());   // no-cache
        assertTrue(new CacheFlags(8).isNotStorable());   // no-store
        assertTrue(new CacheFlags(5).isPrivate());
        assertTrue(new CacheFlags(5).isNoCache());
    }

    @Test
    public void publicAndImmutableStayStorable() {
        assertFalse(new CacheFlags(0).isNotStorable());
        assertFalse(new CacheFlags(2).isNotStorable());  // public
        CacheFlags immutable = new CacheFlags(16);
        assertTrue(immutable.isImmutable());
        assertFalse(immutable.isNotStorable());
        assertFalse(immutable.isNoCache());
    }

    @Test
    public void cacheControlDirectivesAreRead() {
        CacheControl cc = new CacheControl(response("Cache-Control: public, MAX-AGE=120, must-revalidate, s-maxage=30\r\n"));
        assertEquals("120", cc.maxAge);
        assertEquals("30", cc.sMaxAge);
        assertTrue(cc.mustRevalidate);
        assertFalse(cc.isNoCache());

        assertTrue(new CacheControl(response("Cache-Control: no-cache\r\n")).isNoCache());
    }

    @Test
    public void noCacheFieldListNamesTheHeadersToDrop() throws Exception {
        CacheControl cc = new CacheControl(response("Cache-Control: no-cache=\"Set-Cookie,X-Token\"\r\n"));
        assertEquals(Arrays.asList("Set-Cookie", "X-Token"), cc.getNoCacheFields());
        assertNull(cc.maxAge);
    }

    @Test
    public void noNoCacheFieldsIsNotFound() {
        CacheControl cc = new CacheControl(response("Cache-Control: max-age=5\r\n"));
        try {
            cc.getNoCacheFields();
            fail("no NotFoundException");
        } catch (NotFoundException expected) {
            // no field list in the response
        }
    }
}
