package cn.fentelin.udownload.util;

/**
 * Builds the NAS's base URL from the login values.
 */
public class URLConcatUtil {

    /**
     * Appended to a bare device name; ActivityMain.logout shows the same suffix.
     */
    private static final String DOMAIN_SUFFIX = ".myunas.com";

    /**
     * True for a bare device name: an address with no dot, neither an IP address nor a full
     * domain name.
     */
    public static boolean isHostDomain(String address) {
        return !address.contains(".");
    }

    /**
     * Returns "http://user@host:port", with nothing after the port.
     */
    public static String concatBaseURL(String address, int port, String user) {
        String host = isHostDomain(address) ? address + DOMAIN_SUFFIX : address;
        return "http://" + user + "@" + host + ":" + port;
    }

}
