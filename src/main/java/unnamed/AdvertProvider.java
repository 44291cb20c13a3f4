package unnamed;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public final class
AdvertProvider
    implements FileSystem
{
    /**
     * Base address of the ad server; when this property is absent, buildAdUrl fails for every ad
     * URL.
     */
    private static final String advertServerUrl
        = Platform.getProperty("ADVERT_SERVER_URL");
    /**
     * Prefix put before every ad id sent to the server; it is "1" when the property is unset.
     */
    private static final String packageId
        = Platform.getProperty("MR-Package-Id", "1");

    /**
     * Parsed manifests keyed by the full server request URL with "&log=0" removed, so logged and
     * unlogged requests share one entry; static, so every instance shares it.
     */
    private static final Hashtable adCache = new Hashtable();

    public
    AdvertProvider()
    {
        // Registers the codec for the streams that openInputStream produces for /advert/ paths.
        ImageCodecRegistry.register(new AdvertImage());
    }

    public final String
    getName()
    {
        return "advert";
    }

    public final boolean
    isRemote()
    {
        return true;
    }

    public final long
    getFreeSize()
    {
        return 0;
    }

    public final long
    getTotalSize()
    {
        return 0L;
    }

    public final boolean
    exists(String path)
    {
        return false;
    }

    public final boolean
    isDirectory(String path)
    {
        return false;
    }

    public final boolean
    deleteFile(String path)
    {
        throw new RuntimeException("Unsupported operation");
    }

    public final boolean
    removeDirectory(String path)
    {
        throw new RuntimeException("Unsupported operation");
    }

    public final void
    listFiles(String path,
             NameList data)
    {
        throw new RuntimeException("Unsupported operation");
    }

    /**
     * Only index 1 can fetch: it reloads unless a parser is cached and the HTTP cache still holds
     * a fresh entry for the URL. Higher indexes return whatever is cached, possibly null, which
     * callers turn into FileNotFoundException. Parser IOExceptions propagate as they are.
     */
    private static AdManifestParser
    getAdSource(String adUrl,
                int adIndex)
        throws EOFException
    {
        AdManifestParser adSource = (AdManifestParser) adCache.get(adUrl);
        if (adIndex == 1) {
            boolean reload = true;
            if (adSource != null
                && HttpCache.hasFreshEntry(new Uri(adUrl))) {
                reload = false;
            }
            if (reload) {
                try {
                    adSource = new AdManifestParser(adUrl);
                } catch (IOException ex) {
                    throw rethrowUnchecked(ex);
                }
                adCache.put(adUrl, adSource);
            }
        }
        return adSource;
    }

    private static String
    buildAdUrl(String url)
    {
        Uri uri = new Uri(url);

        String serverUrl = advertServerUrl;
        String adId;
        WidgetSuite suite;
        if (serverUrl == null) {
            // The throw only satisfies the compiler; rethrowUnchecked throws the IOException
            // itself.
            throw rethrowUnchecked(
                new IOException("Missing property 'ADVERT_SERVER_URL'")
            );
        }
        if ((adId = uri.path.substring(1)).length() == 0
            || !Character.isDigit(adId.charAt(0))) {
            if ((suite = WidgetRegistry.getInstance().getCurrentSuite())
                != null) {
                adId = suite.getAttribute("Widget-Id") + "-" + adId;
            }
        }
        adId = packageId + "-" + adId;
        url = serverUrl + "?ad=" + adId;
        if ((adId = uri.query) != null) {
            url = url + '&' + adId;
        }
        return url;
    }

    /**
     * No '#' gives index 1, "#3" gives 3, and a non-numeric fragment becomes
     * IllegalArgumentException.
     */
    private static int
    parseAdIndex(String advertUrl)
    {
        try {
            int adStart;

            if ((adStart = advertUrl.indexOf('#')) == -1) {
                return 1;
            }
            return Integer.parseInt(
                advertUrl.substring(adStart + 1)
            );
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException(
                "URL " + advertUrl + " is invalid"
            );
        }
    }

    /**
     * Image URLs take precedence: an index within imageUrls returns that image. Past them, a text
     * entry becomes a synthetic /advert/ path, which needs numeric w and h in the ad URL's query
     * or parseInt throws. Example: text "Sale" with w=120 and h=40 gives
     * /advert/Sale-120x40.advert.
     */
    private static String
    resolveAdvertUrl(String advertUrl)
        throws EOFException,
               FileNotFoundException
    {
        String url = buildAdUrl(advertUrl);
        int adIndex = parseAdIndex(advertUrl);

        String  adUrl;
        int logStart;
        // Logging is on unless "&log=0" is present; the marker is stripped so it reaches neither
        // the server nor the cache key.
        boolean doLog =
            (logStart = url.indexOf("&log=0")) == -1;
        if (logStart != -1) {
            url = TextUtils.replaceAll(url, "&log=0", "");
        }
        AdManifestParser adSource;
        if ((adSource = getAdSource(url, adIndex)) != null
            && (adIndex <= adSource.imageUrls.size()
                || adIndex <= adSource.texts.size())) {
            if (adIndex <= adSource.imageUrls.size()) {
                adUrl = (String)
                    adSource.imageUrls.elementAt(adIndex - 1);
            } else {
                String text = (String)adSource.texts.elementAt(
                    adIndex - 1
                );
                Properties p;
                int width, height;

                p = HttpUtil.parseQuery(
                    new Uri(advertUrl).query
                );
                width = Integer.parseInt(p.getProperty("w"));
                height = Integer.parseInt(p.getProperty("h"));

                adUrl = "/advert/" + HttpUtil.urlEncode(text)
                    + '-' + width + "x" + height + ".advert";
            }
            // The key index is clamped to the last key, so index 3 with two keys logs key 2 as
            // number 2.
            if (adSource.adKeys.size() > 0 && doLog) {
                int imageNumber =
                    Math.min(adIndex, adSource.adKeys.size());
                String adKey =
                    (String)adSource.adKeys.elementAt(imageNumber - 1);
                StatsLogger.logEvent(
                    "20", new String[] { adKey, imageNumber + "" }
                );
            }
            if (adUrl.startsWith("file:///")) {
                return adUrl.substring(7);
            }
            return adUrl;
        }

        throw new FileNotFoundException(advertUrl);
    }

    /**
     * Never fetches: the manifest must already be cached by an advert or adtext request for the
     * same server URL, or FileNotFoundException follows. The link index is clamped to the last
     * link.
     */
    private static String
    resolveAdLinkUrl(String advertUrl)
        throws FileNotFoundException
    {
        String url = buildAdUrl(advertUrl);
        int adIndex = parseAdIndex(advertUrl);

        String  adUrl;
        int logStart;
        boolean doLog =
            (logStart = url.indexOf("&log=0")) == -1;
        if (logStart != -1) {
            url = TextUtils.replaceAll(url, "&log=0", "");
        }
        AdManifestParser adSource;
        if ((adSource = (AdManifestParser)adCache.get(url)) != null
            && adSource.links.size() != 0) {
            adUrl = (String)adSource.links.elementAt(
                Math.min(adIndex, adSource.links.size()) - 1
            );
            if (adSource.adKeys.size() > 0 && adUrl.length() != 0 && doLog) {
                int imageNumber =
                    Math.min(adIndex, adSource.adKeys.size());
                String adKey =
                    (String)adSource.adKeys.elementAt(imageNumber - 1);
                StatsLogger.logEvent(
                    "21", new String[] { adKey, imageNumber + "" }
                );
            }

            // Local links carry the ad key as a query parameter: "/p" and "/p?" become
            // "/p?adkey=K", and "/p?a=1" becomes "/p?a=1&adkey=K".
            if (adSource.adKeys.size() > 0
                && adUrl.length() != 0
                && (adUrl.startsWith("/")
                    || adUrl.startsWith("file:///"))) {
                int imageNumber =
                    Math.min(adIndex, adSource.adKeys.size());
                String key =
                    (String)adSource.adKeys.elementAt(imageNumber - 1);
                key = "adkey=" + key;
                String linkDestination = adUrl;
                int l;

                if ((l = linkDestination.indexOf('?')) == -1) {
                    linkDestination = linkDestination + '?';
                } else {
                    if (l != linkDestination.length() - 1) {
                        linkDestination = linkDestination + '&';
                    }
                }

                adUrl = linkDestination + key;
            }
            if (adUrl.startsWith("file:///")) {
                return adUrl.substring(7);
            }
            return adUrl;
        }

        throw new FileNotFoundException(advertUrl);
    }

    public final InputStream
    openInputStream(String url)
        throws EOFException,
               UnsupportedEncodingException,
               FileNotFoundException
    {
        // ".advert" is 7 characters and "/advert/" is 8. For "/advert/Sale-120x40.advert", the
        // last 'x' before the suffix and the last '-' before that split out text "Sale", width 120
        // and height 40, so the text itself may contain '-' or 'x'.
        if (url.startsWith("/advert/") && url.endsWith(".advert")) {
            int l = url.lastIndexOf('x', url.length() - 7);
            int dash = url.lastIndexOf('-', l);
            String encodedText = url.substring(8, dash);
            return AdvertImage.encode(
                Integer.parseInt(url.substring(dash + 1, l)),
                Integer.parseInt(url.substring(l + 1, url.length() - 7)),
                HttpUtil.urlDecode(encodedText)
            );
        } else if (url.startsWith("advert:///")) {
            return FileManager.openInputStream(
                resolveAdvertUrl(url)
            );
        } else if (url.startsWith("adtext:///")) {
            // Returns the ad text as a double-quoted UTF-8 string with its quote characters
            // escaped; an index past the text list gives FileNotFoundException.
            String adUrl = buildAdUrl(url);
            int adIndex = parseAdIndex(url);

            AdManifestParser adSource;
            int logStart;
            boolean doLog =
                (logStart = adUrl.indexOf("&log=0")) == -1;
            if (logStart != -1) {
                adUrl = TextUtils.replaceAll(adUrl, "&log=0", "");
            }
            if ((adSource = getAdSource(adUrl, adIndex)) != null
                && adIndex <= adSource.texts.size()) {
                String text = (String)adSource.texts.elementAt(adIndex - 1);
                if (adSource.adKeys.size() > 0 && doLog) {
                    int imageNumber =
                        Math.min(adIndex, adSource.adKeys.size());
                    String adKey =
                        (String)adSource.adKeys.elementAt(imageNumber - 1);
                    StatsLogger.logEvent(
                        "20", new String[] { adKey, imageNumber + "" }
                    );
                }
                return new ByteArrayInputStream(
                    ('"' + TextUtils.escape(text, "\"") + '"').getBytes("UTF-8")
                );
            }

            throw new FileNotFoundException(url);
        } else if (url.startsWith("adlink:///")) {
            return FileManager.openInputStream(
                resolveAdLinkUrl(url)
            );
        }

        throw new IllegalArgumentException(
            "URL " + url + " is invalid"
        );
    }

    public final OutputStream
    openOutputStream(String path)
    {
        throw new RuntimeException("Unsupported operation");
    }

    /**
     * Only advert and adlink URLs resolve to another path; every other path, adtext included,
     * gives null.
     */
    public final String
    resolveLink(String path)
        throws EOFException,
               FileNotFoundException
    {
        if (path.startsWith("advert:///")) {
            return resolveAdvertUrl(path);
        } else if (path.startsWith("adlink:///")) {
                return resolveAdLinkUrl(path);
        }
        return null;
    }

    /**
     * Empties the shared cache, so the next index-1 request fetches again.
     */
    public final void
    close()
    {
        adCache.clear();
    }

    // Throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException
    rethrowUnchecked(Throwable thrown)
        throws T
    {
        throw (T) thrown;
    }
}
