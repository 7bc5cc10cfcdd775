package ptz;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Keeps cookies in memory for one process once installed as the default handler; only "Set-Cookie"
 * headers are read and every matching cookie is sent back in one "Cookie" header. Any thread of the
 * process may make a request, so put and get are synchronized.
 */
public class CookieCache extends CookieHandler {
	private List<Cookie> cache = new LinkedList<Cookie>();
	
	@Override
	public synchronized void put(URI uri, Map<String, List<String>> map) throws IOException {
		
		List<String> setCookies = map.get("Set-Cookie");
		
		if (setCookies != null) {
			for (String string : setCookies) {
				Cookie cookie = new Cookie(uri, string);
				
				// Replaces any cookie with the same host, path and name so the newest value wins;
				// the loop stops right after the removal, which keeps the iterator from failing.
				for (Cookie cachedCookie : cache) {
					if (cookie.compareTo(cachedCookie) == 0) {
						cache.remove(cachedCookie);
						break;
					}
				}
				System.out.println("Added cookie to the cache: " + cookie);
				cache.add(cookie);
			}
		}
	}
	
	@Override
	public synchronized Map<String, List<String>> get(URI uri, Map<String, List<String>> map)
			throws IOException {
		
		List<String> matches = new LinkedList<String>();
		
		// Expired cookies are dropped here as a side effect of each lookup.
		for (Iterator<Cookie> iterator = cache.iterator(); iterator.hasNext();) {
			Cookie cookie = iterator.next();
			if (cookie.hasExpired())
				iterator.remove();
			else if (cookie.matches(uri))
				matches.add(cookie.toString());
		}
		
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
		
		if (!matches.isEmpty()) {
			StringBuffer buffer = new StringBuffer();
			int size = matches.size();
			
			// Joins with "; ", e.g. "a=1" and "b=2" give "a=1; b=2".
			for (int i = 0; i < size - 1; i++) {
				buffer.append(matches.get(i)).append("; ");
			}			
			buffer.append(matches.get(size - 1));
			headers.put("Cookie", Collections.singletonList(buffer.toString()));
		}
		return Collections.unmodifiableMap(headers);		
	}
}
