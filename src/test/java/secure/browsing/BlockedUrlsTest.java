package secure.browsing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BlockedUrlsTest {
    @Test
    public void stripUrlDropsSchemeAndQueryKeepsWww() {
        assertEquals("www.site.test/a/b", BlockedUrls.stripUrl("https://www.site.test/a/b?q=1&r=2"));
        assertEquals("site.test", BlockedUrls.stripUrl("site.test"));
    }
}
