/*
 * Parses one cookie header into a name, a value and attributes, and formats cookies back into
 * header text. The constructor scans semicolon-separated pairs with parseCookie: the first pair
 * sets name and value, and later pairs fill domain, path, expires, secure and the custom flag.
 * toString writes the cookie with its set attributes, while joinCookies writes only the name=value
 * pairs of several cookies for a request header.
 */
package unnamed;

public final class Cookie {
  public String domain;
  
  public String path;
  
  public long expires;
  
  public boolean secure;

  // non-standard!
  public boolean custom;
  
  public String name;
  
  private String value;

  // parses a cookie header for a single cookie
  public Cookie(String header) {
    try {
      parseCookie(header);
    }
    catch (IndexOutOfBoundsException ioobe) {
      // Any index error during parsing is reported as an invalid header, quoting the header.
      throw new IllegalArgumentException("Invalid cookie header (" + header + ")");
    }
  }
  
  private void parseCookie(String header) {
    int start = 0;
    int length = header.length();
    while (start < length) {
      if (header.charAt(start) == ' ') start++;
      else {
        // next is the index of the semicolon ending this pair, or the header end for the last
        // pair.
        int next = (next = header.indexOf(';', start)) == -1 ? length : next;

        // parse key value pair
        int delim = header.indexOf('=', start);
        delim = (delim == -1 ? length : delim);
        String key, val = null;
        // An equals sign counts only inside the current pair, so in "a=b; secure" the second pair
        // gives key secure with val null.
        if (delim < next) {
          key = header.substring(start, delim);
          val = header.substring(delim + 1, next);
        }
        else key = header.substring(start, next);

        // first key-value pair becomes the cookie
        if (name == null) {
          name = key;
          value = val;
        }
        // following key-value pairs become attributes
        else {
          // Attribute names match case-insensitively, so Path and path both set path; unknown
          // attributes are ignored.
          key = key.toLowerCase();
          if (key.equals("expires")) {
            expires = HttpUtil.parseDateImpl(val, '-');
          }
          else if (key.equals("domain")) {
            // reject domains with a leading dot and no other dot
            if (val.startsWith(".")) {
              if (val.indexOf('.', 1) == -1) {
                throw new IllegalArgumentException(
                  "Invalid domain name (" + val + ")");
              }
            }
            domain = val;
          }
          else if (key.equals("path")) {
            if (!val.startsWith("/")) {
              throw new IllegalArgumentException(
                "Invalid path (" + val + ")");
            }
            path = val;
          }
          else if (key.equals("secure")) {
            secure = true;
          }
          else if (key.equals("custom")) {
            custom = true;
          }
        }

        // Steps past the semicolon; leading spaces of the next pair are skipped at the top of the
        // loop.
        start = next + 1;
      }
    }
  }

  // joins an array of cookies into a single cookie header
  public static String joinCookies(Cookie[] cookies) {
    StringBuffer header = new StringBuffer();

    for (int i = 0; i < cookies.length; ++i) {
      if (i != 0) header.append("; ");
      header.append(cookies[i].name).append('=').append(cookies[i].value);
    }

    return header.toString();
  }

  // gets a cookie header string
  public final String toString() {
    final StringBuffer header = new StringBuffer();
    header.append(name).append('=').append(value);
    // Zero means no expiry was set, so the attribute is left out.
    if (expires != 0L) {
      header.append("; expires=").append(HttpUtil.formatDateImpl(expires, '-'));
    }
    if (domain != null) {
      header.append("; domain=").append(domain);
    }
    if (path != null) {
      header.append("; path=").append(path);
    }
    if (secure) {
      header.append("; secure");
    }
    if (custom) {
      header.append("; custom");
    }
    return header.toString();
  }
  
}
