/*
 * Tests the cookie cache through two helpers: put stores one reply's Set-Cookie values under a
 * URI, and get asks the cache for a request's headers and returns only the Cookie entry. All the
 * tests share the cache field, and each checks what comes back for a later request.
 */
package ptz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Uses the cookie cache as the HTTP client does: put with the reply's headers, get before a request.
 */
public class CookieCacheTest {
    private final static String URI = "http://localhost/cgi/com/ptzqueue.cgi?control=request";
    private final static String PTZ_URI = "http://localhost/cgi/com/ptz.cgi";
    /**
     * JUnit makes a new test object for each test method, so every test starts with an empty
     * cache.
     */
    private CookieCache cache = new CookieCache();

    private void put(String uri, String... setCookies) throws Exception {
        Map<String, List<String>> headers = new HashMap<String, List<String>>();

        headers.put("Set-Cookie", Arrays.asList(setCookies));
        cache.put(new URI(uri), headers);
    }

    private List<String> get(String uri) throws Exception {
        // For another host, the tests expect null here: the returned map has no Cookie entry at
        // all, not an empty list.
        return cache.get(new URI(uri), new HashMap<String, List<String>>()).get("Cookie");
    }

    @Test
    public void matchingCookiesComeBackInOneHeaderAndANewValueReplaces() throws Exception {
        put(URI, "a=1; path=/", "b=2; path=/cgi");
        // The same name set again by another page of the same host
        put(PTZ_URI, "a=3; path=/");
        // One joined string is expected: b=2, then a with its new value 3, separated by "; ", and
        // the earlier a=1 is not sent.
        assertEquals(Arrays.asList("b=2; a=3"), get(PTZ_URI));
    }

    @Test
    public void expiredCookiesOtherPathsAndOtherHostsAreNotSent() throws Exception {
        put(URI, "old=1; expires=Thu, 01-Jan-2004 00:00:00 GMT; path=/", "other=2; path=/view",
            "gone=3; expires=Thu, 01 Jan 2004 00:00:00 GMT; path=/", "id=4; path=/");
        // old and gone are past dates in two formats, hyphenated and spaced; other has path /view,
        // which is not a prefix of /cgi/com/ptz.cgi; only id=4 is left.
        assertEquals(Arrays.asList("id=4"), get(PTZ_URI));
        assertNull(get("http://otherhost/cgi/com/ptz.cgi"));
    }

    @Test
    public void flagAttributesAndMissingPathsKeepRequestsWorking() throws Exception {
        put(URI, "id=7; path=/; HttpOnly", "plain=8");
        // HttpOnly has no value, and plain has no path, but both cookies are still expected in the
        // header.
        assertEquals(Arrays.asList("id=7; plain=8"), get(PTZ_URI));
    }
}
