package ptz;

import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A cookie parsed from one Set-Cookie header value; two cookies are equal when their source URI
 * strings and names match, whatever their values.
 */
public class Cookie implements Comparable<Cookie> {

    private String name, value, path, uri;
    private Date validUntil;
    private static DateFormat dateFormat = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'");

    public Cookie(URI uri, String string) {
        // The first segment must hold "name=value"; a segment with no '=' makes indexOf return -1
        // and substring throw.
        String tmp[] = string.split(";");

        String nameValue = tmp[0].trim();
        int pos = nameValue.indexOf('=');

        this.uri = uri.toString();
        name = nameValue.substring(0, pos);
        value = nameValue.substring(pos + 1);

        // Only expires and path are kept; an attribute with no '=', such as HttpOnly, is skipped.
        for (int i = 1; i < tmp.length; i++ ) {
            nameValue = tmp[i].trim();
            pos = nameValue.indexOf('=');
            if (pos < 0)
                continue;
            String name = nameValue.substring(0, pos);
            String value = nameValue.substring(pos + 1);

            if (name.equalsIgnoreCase("expires")) {
                try {
                    validUntil = dateFormat.parse(value);
                }
                catch (Exception e) {
                    // On a bad date validUntil stays null, so the cookie never expires.
                    System.out.println("Failed to parse date format");
                }
            }
            else if (name.equalsIgnoreCase("path")) {
                path = value;
            }
        }
    }


    public boolean matches(URI uri) {
        if (hasExpired())
            return false;
        else {
            String cookiePath = uri.getPath();
            // A URI with no path matches every cookie, and a cookie with no path every URI.
            return cookiePath == null || path == null ? true : cookiePath.startsWith(path) || cookiePath.startsWith("/" + path);
        }
    }

    /**
     * Cookies with no expires attribute live until removed.
     */
    public boolean hasExpired() {
        if (validUntil == null)
            return false;
        else {
            Date now = new Date();
            return now.after(validUntil);
        }
    }

    public String toString() {
        return "" + name + "=" + value;
    }

    /**
     * Orders by URI string first, then name, which keeps it consistent with equals and hashCode.
     */
    public int compareTo(Cookie cookie) {
        if (cookie == null)
            throw new NullPointerException();

        if (this == cookie)
            return 0;

        int res = uri.compareTo(cookie.uri);

        if (res == 0)
            return name.compareTo(cookie.name);
        else
            return res;
    }

    public boolean equals(Object object) {
        if (object == null)
            return false;
        if (!(object instanceof Cookie))
            return false;
        else
            return compareTo((Cookie) object) == 0;
    }

    public int hashCode() {
        return uri.hashCode() + name.hashCode();
    }
}
