/*
 * Stand-in for the host's parameter tool: lists a group of the camera's parameters through its
 * param.cgi.
 */
package ama;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Hashtable;

public class ParamTool {
    private static ParamTool defaultParamTool = new ParamTool();

    public static ParamTool getDefaultParamTool() {
        return defaultParamTool;
    }

    /**
     * Reads the reply's name=value lines; throws IOException when the request fails.
     */
    public Hashtable<String, String> getGroup(String url, String group, String extra)
        throws IOException {
        Hashtable<String, String> params = new Hashtable<String, String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(
            new URL(url + "&action=list&group=" + group + extra).openStream(), "ISO-8859-1"));

        try {
            String line;

            while ((line = reader.readLine()) != null) {
                int pos = line.indexOf('=');

                if (pos > 0)
                    params.put(line.substring(0, pos), line.substring(pos + 1));
            }
        }
        finally {
            reader.close();
        }
        return params;
    }
}
