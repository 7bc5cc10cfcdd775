package ptz;

import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A cookie parsed from one Set-Cookie header value; two cookies are equal when the hosts that set
 * them, their paths and their names match, whatever their values.
 */
public class Cookie implements Comparable<Cookie> {

    private String name, value, path, host;
    private Date validUntil;

    public Cookie(URI uri, String string) {
        // The first segment must hold "name=value"; a segment with no '=' makes indexOf return -1
        // and substring throw.
        String segments[] = string.split(";");

        String nameValue = segments[0].trim();
        int pos = nameValue.indexOf('=');

        host = uri.getHost();
        name = nameValue.substring(0, pos);
        value = nameValue.substring(pos + 1);

        // Only expires and path are kept; an attribute with no '=', such as HttpOnly, is skipped.
        for (int i = 1; i < segments.length; i++ ) {
            nameValue = segments[i].trim();
            pos = nameValue.indexOf('=');
            if (pos < 0)
                continue;
            String name = nameValue.substring(0, pos);
            String value = nameValue.substring(pos + 1);

            if (name.equalsIgnoreCase("expires")) {
                // A new format each time, as a SimpleDateFormat is not safe to share between threads.
                DateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

                try {
                    // Reads both "Thu, 01-Jan-2004 00:00:00 GMT" and "Thu, 01 Jan 2004 00:00:00 GMT".
                    validUntil = dateFormat.parse(value.replace('-', ' '));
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
        // Only the host that set the cookie gets it back.
        if (hasExpired() || !host.equalsIgnoreCase(uri.getHost()))
            return false;
        else {
            String requestPath = uri.getPath();
            // A URI with no path matches every cookie, and a cookie with no path every URI.
            return requestPath == null || path == null ? true : requestPath.startsWith(path) || requestPath.startsWith("/" + path);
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
     * Orders by host first, then path, then name, which keeps it consistent with equals and hashCode.
     */
    public int compareTo(Cookie cookie) {
        if (cookie == null)
            throw new NullPointerException();

        if (this == cookie)
            return 0;

        int res = host.compareTo(cookie.host);

        if (res == 0)
            res = String.valueOf(path).compareTo(String.valueOf(cookie.path));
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
        return host.hashCode() + name.hashCode();
    }
}
