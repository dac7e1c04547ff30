/*
 * Checks which addresses get the domain suffix: a name with no dot does, while an IPv4 address and
 * a dotted domain are used as given. The suffixed URL is matched by a pattern, so the suffix
 * itself is not spelled out.
 */
package cn.fentelin.udownload.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class URLConcatUtilTest {

    @Test
    public void onlyABareDeviceNameGetsTheDomainSuffix() {
        assertTrue(URLConcatUtil.isHostDomain("nas"));
        // The pattern accepts any lower-case dotted suffix after "nas.", followed by ":80".
        assertTrue(URLConcatUtil.concatBaseURL("nas", 80, "admin").matches("http://admin@nas\\.[a-z.]+:80"));
        assertFalse(URLConcatUtil.isHostDomain("127.0.0.1"));
        assertEquals("http://admin@127.0.0.1:8080", URLConcatUtil.concatBaseURL("127.0.0.1", 8080, "admin"));
        assertFalse(URLConcatUtil.isHostDomain("nas.example.com"));
        assertEquals("http://root@nas.example.com:5000", URLConcatUtil.concatBaseURL("nas.example.com", 5000, "root"));
    }
}
