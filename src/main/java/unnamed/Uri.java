package unnamed;

public final class Uri
{
    //URI         = scheme ":" hier-part [ "?" query ] [ "#" fragment ]
    //authority   = [ userinfo "@" ] host [ ":" port ]

    //-----------------------------------------------------
    public String scheme;
    //-----------------------------------------------------
    private String userinfo;
    String host;
    int port;
    //-----------------------------------------------------
    public String path;
    //-----------------------------------------------------
    public String query;
    String fragment;

    //-----------------------------------------------------
    public Uri( String s )
    {
        try
        {
            // Without "://", t is -1 and substring(0, -1) below fails, so such strings are
            // rejected.
            int p, q, r, t = s.indexOf("://");

            q = s.indexOf( '/', t+3 ); // path
            r = s.indexOf( '?', t+3 ); // query
            if ( q == -1 || (r != -1 && r < q) )
                q = r;

            r = s.indexOf( '#', t+3 ); // fragment
            if ( q == -1 || (r != -1 && r < q) )
                q = r;

            String hostInfo = (q != -1) ? s.substring( t+3, q ) : s.substring( t+3 );
            String pathInfo = (q != -1) ? s.substring( q ) : "";

            scheme = s.substring( 0, t );

            p = hostInfo.indexOf('@');
            // With no '@', p is -1 and p+1 is 0, so the whole host part is searched for the port
            // colon.
            q = hostInfo.indexOf(':', p+1);

            userinfo = (p != -1) ? hostInfo.substring( 0, p ) : null;
            host = (q != -1) ? hostInfo.substring( p+1, q ) : hostInfo.substring( p+1 );
            // A port of -1 means none was given; a non-numeric port fails parseInt and becomes a
            // ContentIOException.
            port = (q != -1) ? Integer.parseInt( hostInfo.substring( q+1 ) ) : -1;

            parsePathQueryFragment( pathInfo );
        }
        catch (Exception e)
        {
            // ContentIOException is checked and this constructor declares nothing, so rethrow
            // carries it out.
            throw rethrow(new ContentIOException(s));
        }
    }

    //-----------------------------------------------------
    public Uri( String scheme, String host, int port, String pathAndQueryAndFragment ) throws ContentIOException
    {
        try
        {
            this.scheme = scheme;
            this.userinfo = null;
            this.host = host;
            this.port = port;

            parsePathQueryFragment( pathAndQueryAndFragment );
        }
        catch (Exception e)
        {
            throw new ContentIOException(this.scheme + "://" + getAuthority() + pathAndQueryAndFragment) ;
        }
    }

    //-----------------------------------------------------
    private void parsePathQueryFragment( String p )
    {
        int q = p.indexOf('?');
        int f = p.indexOf('#');
        String tp;

        // a '#' before the '?' means there is no query
        if (f != -1 && f < q)
            q = -1;
        
        // With no query, q is -1 and tp is the path up to any '#'. /a#x?y gives path /a, no query
        // and fragment x?y; /a?b#c gives path /a, query b and fragment c.
        tp = (f != -1) ? p.substring(q+1, f) : p.substring(q+1);
        path = (q != -1) ? p.substring(0, q) : tp;
        query = (q != -1) ? tp : null;

        fragment = (f != -1) ? p.substring(f+1) : null;
    }

    //-----------------------------------------------------
    public final String getAuthority()
    {
        String a = host;

        // The authority leaves out userinfo.
        if (port != -1)
            a += ":" + port;

        return a;
    }

    //-----------------------------------------------------
    public final String getPathAndQuery()
    {
        // The fragment is left out.
        String pq = path;

        if (query != null)
            pq += "?" + query;

        return pq;
    }

    //-----------------------------------------------------
    public final String toString()
    {
        String s = scheme + "://";

        if (userinfo != null)
            s += userinfo + "@";

        s += host;

        if (port != -1)
            s += ":" + port;

        s += path;

        if (query != null)
            s += "?" + query;

        if (fragment != null)
            s += "#" + fragment;

        return s;
    }

    //-----------------------------------------------------
    // throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

}
