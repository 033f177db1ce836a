package app.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Names compared and stored (SSIDs, websites, resource names) are normalized first. */
public class NameNormalizingTest {

    @Test
    public void ssidLosesAndroidsQuotesAndSpaces() {
        assertEquals("Home WiFi", TextUtils2.normalize(" \"Home WiFi\" "));
        assertEquals("", TextUtils2.normalize(null));
        assertEquals("\"", TextUtils2.normalize("\""));
    }

    @Test
    public void resourceNamesCompareInCompatibilityFormWithSingleSpaces() {
        assertEquals("a b", StringUtils2.compact("a \t b"));
        assertEquals("file a", StringUtils2.compact(StringUtils2.normalize("ﬁle  a")));
    }
}
