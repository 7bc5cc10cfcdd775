/*
 * Stand-in for the network camera's HTTP interface, for trying and testing the PTZ plug-in; it
 * moves nothing. It prints and records each request, answers view/param.cgi with its
 * root.PTZ.Various.V1.CtlQueueing setting, keeps the control queue of com/ptzqueue.cgi and
 * takes any other path (com/ptz.cgi, or the plug-in's ama_ptz-path) as a command.
 * Start: java -cp target/classes camera.Camera PORT [SECONDS]
 * With SECONDS, queueing is on and the first in the queue keeps control that many seconds.
 */
package camera;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public class Camera implements Runnable {
    private final static String CTL_QUEUEING = "root.PTZ.Various.V1.CtlQueueing";
    private final static String QUEUE_COOKIE = "ptzqueue";
    // Shared by all cameras of the process, so no two of them hand out the same id.
    private static int lastId = 0;
    /**
     * Each request's path and query, then " Cookie: ..." and " Set-Cookie: ..." where present.
     */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private ServerSocket serverSocket;
    private boolean queueing;
    private long holdMillis, holderSince;
    private LinkedList<String> queue = new LinkedList<String>();

    public Camera(int port, boolean queueing, int seconds) throws IOException {
        this.queueing = queueing;
        holdMillis = seconds * 1000L;
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(this).start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    /**
     * Serves each connection on its own thread, since a client may open one and leave it idle.
     */
    public void run() {
        try {
            while (true) {
                final Socket socket = serverSocket.accept();
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        serve(socket);
                    }
                });
                thread.setDaemon(true);
                thread.start();
            }
        }
        catch (IOException e) {
            // Closed
        }
    }

    private void serve(Socket socket) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            String line = reader.readLine(), cookie = null, setCookie = null;
            String body = "";

            if (line != null) {
                String target = line.split(" ")[1];
                int pos = target.indexOf('?');
                String path = pos < 0 ? target : target.substring(0, pos);
                String query = pos < 0 ? "" : target.substring(pos + 1);

                while ((line = reader.readLine()) != null && line.length() > 0) {
                    if (line.toLowerCase().startsWith("cookie:"))
                        cookie = line.substring(7).trim();
                }

                if (path.endsWith("/view/param.cgi")) {
                    String group = param(query, "group", "&");

                    if (group != null && CTL_QUEUEING.startsWith(group))
                        body = CTL_QUEUEING + "=" + queueing + "\r\n";
                }
                else if (path.endsWith("/com/ptzqueue.cgi")) {
                    String control = param(query, "control", "&");
                    String id = cookie == null ? null : param(cookie, QUEUE_COOKIE, ";,");

                    if (id == null && "request".equals(control)) {
                        id = newId();
                        setCookie = QUEUE_COOKIE + "=" + id + "; path=/";
                    }
                    body = queue(control, id);
                }

                String request = target + (cookie == null ? "" : " Cookie: " + cookie)
                    + (setCookie == null ? "" : " Set-Cookie: " + setCookie);
                System.out.println("Camera: " + request);
                requests.add(request);

                // The header is spelled Set-Cookie, as the cookie cache reads it.
                OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: "
                           + body.length() + "\r\n" + (setCookie == null ? "" : "Set-Cookie: " + setCookie + "\r\n")
                           + "Connection: close\r\n\r\n" + body).getBytes("ISO-8859-1"));
                out.flush();
            }
            socket.close();
        }
        catch (IOException e) {
            // The client went away
        }
    }

    /**
     * The value of name in a list of name=value pairs separated by any of separators.
     */
    private static String param(String list, String name, String separators) {
        for (StringTokenizer tokens = new StringTokenizer(list, separators); tokens.hasMoreTokens();) {
            String token = tokens.nextToken().trim();

            if (token.startsWith(name + "="))
                return token.substring(name.length() + 1);
        }
        return null;
    }

    private static synchronized String newId() {
        return "" + ++lastId;
    }

    /**
     * control=request puts id at the end of the queue; a query answers the place of id (1 = has
     * control), the seconds the holder keeps control and the seconds to wait before asking again.
     */
    private synchronized String queue(String control, String id) {
        long now = System.currentTimeMillis();

        // The holder leaves the queue when its time is up, and the next one holds from then on.
        while (!queue.isEmpty() && now >= holderSince + holdMillis) {
            queue.removeFirst();
            holderSince += holdMillis;
        }
        if ("request".equals(control)) {
            if (queue.isEmpty())
                holderSince = now;
            if (!queue.contains(id))
                queue.add(id);
            return "";
        }

        int position = queue.indexOf(id) + 1;
        int time = (int)((holderSince + holdMillis - now + 999) / 1000);

        if (position == 0)
            return "Error: not in the queue\r\n";
        return "position=\"" + position + "\" time=\"" + time + "\" wait=\""
            + (position == 1 ? 0 : Math.max(time, 1)) + "\"\r\n";
    }

    public static void main(String[] args) throws IOException {
        boolean queueing = args.length > 1;
        Camera camera = new Camera(Integer.parseInt(args[0]), queueing, queueing ? Integer.parseInt(args[1]) : 0);

        System.out.println("Camera stand-in on port " + camera.getPort()
                           + (queueing ? ", queueing on, " + args[1] + " s of control" : ", queueing off"));
    }
}
