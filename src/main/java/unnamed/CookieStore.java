package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Stores and retrieves cookies.
 *
 */
public final class CookieStore {

    /**
     * The cookie file name.
     */
    private static final String COOKIES_FILE = "/var/cache/cookies.txt";

    /**
     * A <code>Hashtable</code> of <code>Vector</code>s of cookies, indexed by domain.
     */
    private static final Hashtable cookies = new Hashtable();

    /**
     * The total number of cookies.
     */
    private static int cookieCount = 0;

    /*
     * Load existing cookies at startup.
     */
    static {
        // A missing file is the normal first-run case. Other errors are logged, and the cookies
        // loaded before the failure are kept.
        try {
            load();
        } catch (FileNotFoundException e) {
            // no saved cookies yet
        } catch (Exception e) {
            Log.error("Could not reload cookies", e);
        }
    }

    private CookieStore() { }

    /**
     * Adds a cookie to the cookie store.
     *
     * @param reqUri          the URI originating the cookie.
     * @param cookie  the cookie to add.
     */
    public static void addCookie(final Uri reqUri, final Cookie cookie) {

        // The domain and path checks below reject cookies the originating URI may not set.
        // Rejection throws, and nothing is stored.
        final String origDomain = reqUri.host;
        final String origPath = reqUri.path;

        // check that the originating domain is authorized to set this
        // cookie.

        if (cookie.domain == null) {

            // no domain set, keep the URI host as the domain

            cookie.domain = origDomain;

        } else {

            // A leading dot accepts any host ending in that suffix. For example, ".b.c" accepts
            // host "a.b.c" but not "b.c".
            if (cookie.domain.startsWith(".")) {

                // starts with '.', make sure the host domain matches.

                if (!origDomain.endsWith(cookie.domain)) {
                    throw new IllegalArgumentException(
                            "Unauthorized domain name ("
                            + cookie.domain + ")");
                }

            } else {

                // the domain has to match exactly.

                if (!origDomain.equals(cookie.domain)) {
                    throw new IllegalArgumentException(
                            "Unauthorized domain name ("
                            + cookie.domain + ")");
                }
            }
        }

        // check that the originating path is authorized to set this
        // cookie.

        final String origPath2 = origPath.length() == 0 ? "/" : origPath;
        // An empty request path counts as "/".
        if (cookie.path == null) {

            // no path set, keep the URI path as the cookie path.

            final int lastSepIndex = origPath2.lastIndexOf('/');
            // The default path is the request path up to its last slash. For example, "/a/b/page"
            // gives "/a/b/", while "/page" or a path with no slash gives "/".
            cookie.path = lastSepIndex > 0
                          ? origPath2.substring(0, lastSepIndex + 1)
                          : "/";

        } else {

            // An explicit path must be a prefix of the request path.
            if (!origPath2.startsWith(cookie.path)) {
                throw new IllegalArgumentException(
                        "Unauthorized path (" + cookie.path + ")");
            }
        }

        // Cookies are keyed by the domain string as stored, leading dot included, which is the
        // form getCookies looks up.
        Vector domainCookies = (Vector) cookies.get(cookie.domain);
        if (domainCookies == null) {

            // first cookie from this domain. Create a vector, and put it
            // in the main table.

            domainCookies = new Vector(1, 1);
            cookies.put(cookie.domain, domainCookies);
        }

        int sameCookieIndex = -1;
        int i = 0;
        for (Enumeration e = domainCookies.elements(); e.hasMoreElements(); i++) {
            final Cookie cookie2 = (Cookie) e.nextElement();
            // Names match ignoring case, paths match exactly. A replacement does not change
            // cookieCount.
            if (cookie.name.equalsIgnoreCase(cookie2.name)
                    && cookie.path.equals(cookie2.path)) {

                // found a cookie with the same name and path

                sameCookieIndex = i;
                break;
            }
        }
        if (sameCookieIndex != -1) {

            // replace the old cookie

            domainCookies.setElementAt(cookie, sameCookieIndex);

        } else {

            // not found: add the cookie

            domainCookies.addElement(cookie);
            ++CookieStore.cookieCount;
        }

        // Every add rewrites the whole file. A failed save is logged, and the in-memory store
        // keeps the cookie.
        try {
            save();
        } catch (Exception e) {
            Log.error("Could not save cookies", e);
        }
    }

    /**
     * Returns a list of cookies to send to a server. The list is reconstructed,
     * so it can be safely modified.
     *
     * @param uri the URI to search cookies for.
     *
     * @return a list of cookies for the given URI, or <code>null</code> if
     * there are none.
     */
    public static Cookie[] getCookies(final Uri uri) {

        // A cookie with expires 0 never expires here. One with expires at or before this instant
        // is skipped.
        final long time = System.currentTimeMillis();

        // get the domain and path URI components

        final String domain = uri.host;
        final String path;
        final String uriPath = uri.path;
        path = uriPath.length() == 0 ? "/" : uriPath;

        // walk through the URI's domain, looking up each parent domain
        // and finally the whole host name

        final ObjectList cookieList = new ObjectList();
        // Looks up each parent suffix, then the full host. For "a.b.c" the lookups are ".b.c" then
        // "a.b.c". The bare top-level suffix ".c" is never used, and a cookie stored as ".a.b.c"
        // is not sent to "a.b.c" itself. A host with no dot is looked up whole; an empty host
        // yields nothing.
        int subDomainIndex = domain.indexOf('.') != -1 ? domain.lastIndexOf('.') : domain.length();
        while (subDomainIndex > 0) {

            subDomainIndex = domain.lastIndexOf('.', subDomainIndex - 1);
            if (subDomainIndex == -1) {
                subDomainIndex = 0;
            }
            final String subDomain = domain.substring(subDomainIndex);
            final Vector domainCookies = (Vector) cookies.get(subDomain);
            if (domainCookies != null) {
                for (Enumeration e = domainCookies.elements(); e.hasMoreElements();) {
                    // Secure cookies go only over https, and a cookie path must prefix the request
                    // path.
                    final Cookie cookie = (Cookie) e.nextElement();

                    // filter out cookies

                    if (cookie.secure
                            && !uri.scheme.equals("https")) {

                        // the cookie is secure and the URI uses a regular
                        // connection, don't add the cookie.

                    } else if (!path.startsWith(cookie.path)) {

                        // the cookie path does not match the passed path, don't
                        // add the cookie.

                    } else if (cookie.expires != 0
                            && cookie.expires <= time) {

                        // the cookie has expired, don't add the cookie.

                    } else {

                        // add the cookie

                        cookieList.addElement(cookie);
                    }
                }
            }
        }

        // An empty result returns null rather than an empty array.
        if (cookieList.items.size() == 0) {
            return null;
        } else {
            final Cookie[] result = new Cookie[cookieList.items.size()];
            return (Cookie[]) cookieList.toArray(result);
        }
    }

    /**
     * Reload the cookies from the cookie cache.
     *
     * @throws IOException if an I/O error occurs.
     */
    private static void load() throws IOException {

        final long now = System.currentTimeMillis();

        final LineReader reader =
                FileManager.openReader(COOKIES_FILE, "ISO-8859-1");
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                final Cookie cookie = new Cookie(line);
                // Only cookies still valid at load time are kept. A saved cookie always has a
                // non-zero expiry.
                if (cookie.expires > now) {

                    // add cookie to the collection

                    Vector domainCookies = (Vector) cookies.get(cookie.domain);
                    if (domainCookies == null) {

                        // first cookie from this domain. Create a vector, and put it
                        // in the main table.

                        domainCookies = new Vector(1, 1);
                        cookies.put(cookie.domain, domainCookies);
                    }

                    domainCookies.addElement(cookie);
                    cookieCount++;
                }
            }
        } finally {
            reader.close();
        }
    }

    /**
     * Save cookies that have an expiry date and haven't expired.
     *
     * @throws IOException if an I/O error occurs.
     */
    private static synchronized void save() throws IOException {
        final long time = System.currentTimeMillis();

        final CrlfWriter writer =
                FileManager.openWriter(COOKIES_FILE, "ISO-8859-1");
        try {
            for (Enumeration e1 = cookies.elements(); e1.hasMoreElements();) {
                final Vector cookies = (Vector) e1.nextElement();
                for (Enumeration e2 = cookies.elements(); e2.hasMoreElements();) {
                    final Cookie cookie = (Cookie) e2.nextElement();
                    // Cookies with expires 0 live only in memory and are never written.
                    if (cookie.expires != 0
                            && cookie.expires > time) {
                        writer.write(cookie.toString());
                        writer.newLine();
                    }
                }
            }
        } finally {
            // Flush and close run even if a write fails, so the file is always closed.
            writer.flush();
            writer.close();
        }
    }
}
