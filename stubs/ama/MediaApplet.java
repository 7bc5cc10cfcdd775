/*
 * Stand-in for the media-viewer host that loads plug-ins such as ptz.PTZ: a blank video area (no
 * video is shown) with a transparent click panel over it, the popup menu, room for control bars
 * and the camera's CGI addresses. main is the start:
 *     java -cp target/classes ama.MediaApplet name=value ...
 */
package ama;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class MediaApplet extends JPanel {
    private Hashtable<String, String> params = new Hashtable<String, String>();
    private JDesktopPane desktopPane = new JDesktopPane();
    private JPanel clickPanel = new JPanel();
    private JPopupMenu popupMenu = new JPopupMenu();
    private Box top = Box.createVerticalBox(), bottom = Box.createVerticalBox();
    private Vector<Plugin> plugins = new Vector<Plugin>();

    /**
     * Takes the parameters as name=value strings; builds no window.
     */
    public MediaApplet(String[] args) {
        super(new BorderLayout());
        for (int i = 0; i < args.length; i++) {
            int pos = args[i].indexOf('=');

            if (pos > 0)
                params.put(args[i].substring(0, pos), args[i].substring(pos + 1));
        }

        // The video area has a fixed size; the click panel lies above all overlays.
        desktopPane.setPreferredSize(new Dimension(640, 480));
        desktopPane.setSize(640, 480);
        clickPanel.setOpaque(false);
        clickPanel.setBounds(0, 0, 640, 480);
        desktopPane.add(clickPanel, JLayeredPane.DRAG_LAYER);
        clickPanel.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent event) {
                showPopup(event);
            }

            public void mouseReleased(MouseEvent event) {
                showPopup(event);
            }
        });

        add(top, BorderLayout.NORTH);
        add(desktopPane, BorderLayout.CENTER);
        add(bottom, BorderLayout.SOUTH);
    }

    private void showPopup(MouseEvent event) {
        if (event.isPopupTrigger())
            popupMenu.show(clickPanel, event.getX(), event.getY());
    }

    public String getParameter(String name) {
        return params.get(name);
    }

    public JDesktopPane getDesktopPane() {
        return desktopPane;
    }

    public JPanel getClickPanel() {
        return clickPanel;
    }

    public JPopupMenu getPopupMenu() {
        return popupMenu;
    }

    /**
     * Puts c above the video and under the click panel.
     */
    public void addOverlay(Component c) {
        desktopPane.add(c, JLayeredPane.PALETTE_LAYER);
    }

    /**
     * Puts c above the video (pos 0) or below it (pos 1).
     */
    public void addComponent(Component c, int pos) {
        (pos == 0 ? top : bottom).add(c);
    }

    /**
     * The CGI root from ama_url, the path from parameter paramName or else defaultPath, then "?"
     * and, for each key of reqParams whose parameter is set, value=parameter joined with "&".
     */
    public String buildURL(String paramName, String defaultPath, Hashtable<String, String> reqParams) {
        String path = paramName == null ? null : getParameter(paramName);
        StringBuffer url = new StringBuffer(getParameter("ama_url"));
        String separator = "";

        url.append(path == null ? defaultPath : path).append('?');
        if (reqParams != null) {
            for (Enumeration<String> keys = reqParams.keys(); keys.hasMoreElements();) {
                String key = keys.nextElement();
                String value = getParameter(key);

                if (value != null) {
                    url.append(separator).append(reqParams.get(key)).append('=').append(value);
                    separator = "&";
                }
            }
        }
        return url.toString();
    }

    /**
     * Creates each class named in ama_plugins (separated by commas), then calls init and start.
     */
    public Vector<Plugin> startPlugins() throws Exception {
        String names = getParameter("ama_plugins");

        if (names != null) {
            for (StringTokenizer tokens = new StringTokenizer(names, ", "); tokens.hasMoreTokens();) {
                Plugin plugin = (Plugin)Class.forName(tokens.nextToken()).getDeclaredConstructor().newInstance();

                plugin.init(this);
                plugin.start();
                plugins.add(plugin);
            }
        }
        return plugins;
    }

    public void stopPlugins() {
        for (Plugin plugin : plugins)
            plugin.stop();
    }

    public static void main(String[] args) throws Exception {
        final MediaApplet ma = new MediaApplet(args);
        JFrame frame = new JFrame("Media viewer");

        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) {
                ma.stopPlugins();
            }
        });
        frame.getContentPane().add(ma);
        ma.startPlugins();
        frame.pack();
        frame.setResizable(false);
        frame.setVisible(true);
    }
}
