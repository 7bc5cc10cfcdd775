/*
 * Turns mouse clicks, drags and wheel moves on a click panel into pan, tilt and zoom requests sent
 * as query strings to a CGI URL, and draws a red crosshair or drag vector over the view. The Swing
 * event handlers only record a target in x, y or z and set bits in actions while holding this
 * object's lock, then notify. The worker thread spawned by start waits on that lock, turns the
 * pending bits into one request, clears them and sends the request after releasing the lock. init
 * must run before start, because run reads url and the control-queue flag that init sets; when
 * queueing is reported enabled, each request is preceded by a queue request and poll whose cookies
 * CookieCache keeps.
 */
package ptz;

import ama.MediaApplet;
import ama.ParamTool;
import ama.Plugin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

public class PTZ extends JPanel implements Plugin, Runnable {
    private final static String DEFAULT_CGI_PATH = "com/ptz.cgi";
    /**
     * These values are also the combo indices, because the item array is in the order Center,
     * Joystick, Zoom, so setMode can pass mode straight to setSelectedIndex.
     */
    private final static int ABSOLUTE = 0, RELATIVE = 1, ZOOM = 2;
    /**
     * actions is a bit set: bit 0 means a pan/tilt target is pending and bit 1 a zoom step; with
     * both set, one request carries both parts.
     */
    private final static int PT_ACTION_MASK = 1;
    private final static int Z_ACTION_MASK = 1 << 1;
    private final static BasicStroke STROKE = new BasicStroke(2.0f);
    private MediaApplet ma;
    private JDesktopPane desktopPane;
    private URL url;
    /**
     * x and y hold only the latest pointer position in panel coordinates, while z sums every zoom
     * step made since the last request; run resets actions and z once it has built a request.
     */
    private int mode = ABSOLUTE, x = 0, y = 0, z = 0, actions = 0;
    private boolean showCross, showVector;
    private JComboBox modeCombo;
    private JRadioButtonMenuItem absoluteButton, relativeButton, zoomButton;
    private JButton wideButton;
    private JCheckBox crossButton;
    private JCheckBoxMenuItem crossMenuButton;
    private JMenuItem wideMenuButton;
    private boolean stopped = false;
    private Thread worker;
    private final static String CONTROL_QUEUE_CGI_PATH = "com/ptzqueue.cgi";
    private final static String PARAM_CGI_PATH = "view/param.cgi";
    private final static String PTZ_VARIOUS = "root.PTZ.Various.V1";
    private final static String PTZ_CTL_QUEUEING = PTZ_VARIOUS + ".CtlQueueing";
    /**
     * Shared between sendCommand, which opens it, and run, whose finally block closes the stream
     * of the last request of each pass.
     */
    private InputStream inputStream = null;
    private String urlString;
    private boolean ctlQueueEnabled = false;

    /**
     * Keeps the combo box and the three radio menu items showing the same mode, whichever control
     * changed it.
     */
    private void setMode(int newMode) {
        mode = newMode;
        modeCombo.setSelectedIndex(mode);
        absoluteButton.setSelected(mode == ABSOLUTE);
        relativeButton.setSelected(mode == RELATIVE);
        zoomButton.setSelected(mode == ZOOM);
    }

    /**
     * Keeps the check box and the check menu item in step, because either one can toggle the
     * crosshair.
     */
    private void setShowCross(boolean disp) {
        showCross = disp;
        crossButton.setSelected(disp);
        crossMenuButton.setSelected(disp);
    }

    public PTZ() {
        setOpaque(false);

        // The order must match ABSOLUTE, RELATIVE and ZOOM, since the selected index is used as
        // the mode.
        String items[] = {"Center", "Joystick", "Zoom"};

        modeCombo = new JComboBox(items);
        modeCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                JComboBox source = (JComboBox)event.getSource();

                setMode(source.getSelectedIndex());
                repaint();
            }
        });

        absoluteButton = new JRadioButtonMenuItem("Center");
        absoluteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                AbstractButton source = (AbstractButton)event.getSource();

                if (source.isSelected())
                    setMode(ABSOLUTE);
                repaint();
            }
        });

        relativeButton = new JRadioButtonMenuItem("Joystick");
        relativeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                AbstractButton source = (AbstractButton)event.getSource();
                if (source.isSelected())
                    setMode(RELATIVE);
                repaint();
            }
        });

        zoomButton = new JRadioButtonMenuItem("Zoom");
        zoomButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                AbstractButton source = (AbstractButton)event.getSource();
                                                                                
                if (source.isSelected())
                    setMode(ZOOM);
                repaint();
            }
        });

        // The group makes the three menu items exclusive, so selecting one clears the other two.
        ButtonGroup buttonGroup = new ButtonGroup();
                                                                                
        buttonGroup.add(absoluteButton);
        buttonGroup.add(relativeButton);
        buttonGroup.add(zoomButton);

        wideButton = new JButton("Zoom Wide");
        wideMenuButton = new JMenuItem("Zoom Wide");

        ActionListener wideListener = new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Adds -9999 to the pending zoom sum, so the next request carries rzoom=-9999 plus
                // any wheel steps made before run picks it up.
                zoom(-9999);
            }
        };
        wideButton.addActionListener(wideListener);
        wideMenuButton.addActionListener(wideListener);
                                                                                
        crossButton = new JCheckBox("Crosshair");
        crossMenuButton = new JCheckBoxMenuItem("Crosshair");
        ActionListener crossListener = new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                AbstractButton source = (AbstractButton)event.getSource();
                                                                                
                setShowCross(source.isSelected());
                repaint();
            }
        };
        crossButton.addActionListener(crossListener);
        crossMenuButton.addActionListener(crossListener);
    }

    public void init(MediaApplet ma) {
        this.ma = ma;
        desktopPane = ma.getDesktopPane();
        try {
            Hashtable<String, String> reqParams = new Hashtable<String, String>();

            reqParams.put("camera", "camera");
            reqParams.put("rotation", "imagerotation");
            // The same parameters are sent with every command, because run appends its own
            // arguments to this URL's text each pass.
            String urlString = ma.buildURL("ama_ptz-path", DEFAULT_CGI_PATH, reqParams);
            url = new URL(urlString);
        }
        catch (MalformedURLException mue) {
            System.out.println(mue.getMessage());
        }

        // Checked once here; the flag is cleared later only when a queue poll returns an error and
        // a recheck says queueing is off.
        if (isCtlQueueEnabled()) {
            CookieHandler.setDefault(new CookieCache());
            ctlQueueEnabled = true;
        }

        // An unknown value only prints a message and leaves mode as it was, which is ABSOLUTE on a
        // fresh instance.
        String modeString = ma.getParameter("ama_ptz-mode");
        // Default to absolute
        if (modeString == null || modeString.equals("absolute"))
            setMode(ABSOLUTE);
        else if (modeString.equals("relative"))
            setMode(RELATIVE);
        else if (modeString.equals("zoom"))
            setMode(ZOOM);
        else
            System.err.println("PTZ: Invalid mode: " + modeString);

        String	showCrossStr = ma.getParameter("ama_ptz-cross");
        // Only the exact value "yes" turns the crosshair on; a missing or any other value turns it
        // off.
        setShowCross(showCrossStr != null && showCrossStr.equals("yes"));

        // Add popup menu entries
        JPopupMenu popupMenu = ma.getPopupMenu();

        popupMenu.addSeparator();
        popupMenu.add(wideMenuButton);
        popupMenu.add(crossMenuButton);
        popupMenu.add(absoluteButton);
        popupMenu.add(relativeButton);
        popupMenu.add(zoomButton);

        // Add the controls panel
        Box hbox = Box.createHorizontalBox();

        hbox.add(Box.createHorizontalGlue());
        modeCombo.setMaximumSize(modeCombo.getPreferredSize());
        hbox.add(modeCombo);
        hbox.add(wideButton);
        hbox.add(crossButton);
        hbox.add(Box.createHorizontalGlue());

        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(hbox);
        panel.setName("PTZ");
        ma.addComponent(panel, 1);

        // The overlay follows the desktop pane's size, so getWidth()/2 and getHeight()/2 in paint
        // and run mark the pane's centre.
        setSize(desktopPane.getSize());
        desktopPane.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent event) {
                JDesktopPane container = (JDesktopPane)event.getSource();
                setSize(container.getSize());
            }
        });

        ma.addOverlay(this);

        ma.getClickPanel().addMouseListener(new MouseAdapter() {
            private boolean isPTZEvent(MouseEvent event) {
                // Only the primary button counts, and not when the press also opens the popup
                // menu.
                return event.getButton() == MouseEvent.BUTTON1
                && !event.isPopupTrigger();
            }

            // In Center mode a click asks to centre on that point; in Zoom mode it also adds 9999
            // to z, so one request carries both the centre and the zoom.
            public void mouseClicked(MouseEvent event) {
                if (isPTZEvent(event)
                    && mode != RELATIVE
                    && !stopped) {
                    panTilt(event.getX(), event.getY());
                    if (mode == ZOOM)
                        zoom(9999);
                }
            }

            // In Joystick mode pressing starts a continuous move toward the pointer and shows the
            // vector; dragging updates the target.
            public void mousePressed(MouseEvent event) {
                if (isPTZEvent(event)
                    && mode == RELATIVE
                    && !stopped) {
                    panTilt(event.getX(), event.getY());
                    showVector = true;
                }
            }

            public void mouseReleased(MouseEvent event) {
                if (isPTZEvent(event)
                    && mode == RELATIVE
                    && !stopped) {
                    // Sending the panel centre makes run compute an offset of 0,0, which is how
                    // releasing the button ends the continuous move.
                    panTilt(getWidth() / 2, getHeight() / 2);
                    showVector = false;
                }
            }
        });

        ma.getClickPanel().addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent event) {
                if (mode == RELATIVE &&
                    !stopped)
                    panTilt(event.getX(), event.getY());
            }
        });

        ma.getClickPanel().addMouseWheelListener(new MouseWheelListener() {
            public void mouseWheelMoved(MouseWheelEvent e) {
                // Each wheel notch is worth 1000 with the sign flipped, so one notch with rotation
                // -1 adds +1000 and notches made between requests add up.
                if (!stopped)
                    zoom(e.getWheelRotation() * -1000);
            }
        });
    }

    /**
     * Each start spawns a new worker; stop only sets a flag, so the old worker exits on its next
     * wake-up, as it does when a later start has replaced it.
     */
    public synchronized void start() {
        // Clears anything recorded while stopped, so a restarted worker does not send stale moves.
        actions = 0;
        stopped = false;
        worker = new Thread(this);
        worker.start();
    }

    public synchronized void stop() {
        stopped = true;
        // Wakes a worker blocked in wait so it can see the flag and return.
        notify();
    }

    private synchronized void zoom(int z) {
        this.z += z;
        actions |= Z_ACTION_MASK;
        notify();
    }

    /**
     * Overwrites the previous target, so drag events arriving faster than requests go out are
     * merged into the newest position.
     */
    private synchronized void panTilt(int x, int y) {
        this.x = x;
        this.y = y;
        actions |= PT_ACTION_MASK;
        notify();
        if (mode == RELATIVE)
            repaint();
    }

    /**
     * Draws a red line from the pointer to the centre while a Joystick drag is active, otherwise a
     * 20-pixel crosshair at the centre if it is enabled.
     */
    public void paint(Graphics graphics) {
        boolean _showVector = false;
        int width = getWidth() / 2;
        int height = getHeight() / 2;

        graphics.setColor(Color.RED);
        ((Graphics2D)graphics).setStroke(STROKE);

        if (mode == RELATIVE) {
            int tempX, tempY;

            // The worker and the mouse handlers change these fields, so they are copied under the
            // lock and drawn from the copies.
            synchronized (this) {
                tempX = x;
                tempY = y;
                _showVector = showVector;
            }
            if (_showVector)
                graphics.drawLine(tempX, tempY, width, height);
        }

        if (showCross && (mode != RELATIVE || !_showVector)) {
            graphics.drawLine(width - 10, height, width + 10, height);
            graphics.drawLine(width, height - 10, width, height + 10);
        }
    }

    public void run() {
        String urlString;

        actions = 0;
        showVector = false;
        repaint();
        // Comparing worker with the current thread makes an older worker exit once a later start
        // has replaced it.
        while (!stopped && worker == Thread.currentThread()) {
            urlString = url.toString();
            synchronized(this) {  // Guards actions, x, y and z
                // A wake-up with nothing pending, such as after an interrupt, goes back to waiting
                // instead of sending an empty command.
                while (actions == 0) {
                    try {
                        wait();
                    }
                    catch (InterruptedException ie) {
                        System.err.println(ie.getMessage());
                    }
                    if (stopped || worker != Thread.currentThread())
                        return;
                }

                // Construct the request
                if ((actions & PT_ACTION_MASK) > 0) {
                    // The mode is read when the request is built, not when the event happened.
                    if (mode != RELATIVE)
                        urlString += "&center=" + x + "," + y +
                            "&imagewidth=" + getWidth() + "&imageheight=" + getHeight();
                    else
                        urlString += "&continuouspantiltmove=" +
                            (x - getWidth() / 2) + "," + (getHeight() / 2 - y);
                }
                if ((actions & Z_ACTION_MASK) > 0)
                    urlString += "&rzoom=" + z;

                // Clearing under the lock means events arriving while the request is in flight set
                // fresh bits and go out on the next pass.
                actions = 0;
                z = 0;
            }
            // Perform the request
            try {
                // The queue steps run before each command, and the command is sent only after the
                // poll returns.
                if (ctlQueueEnabled)
                    ptzControlQueueHandling();
                sendCommand(urlString);
            }
            catch (Exception e) {
                e.printStackTrace(System.err);
                // The error is printed and the loop goes back to waiting for the next action, with
                // the drag vector flag cleared.
                actions = 0;
                showVector = false;
                System.out.println("Failed to send VAPIX command");
            }
            finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    }
                    catch (IOException e) {
                        e.printStackTrace(System.err);
                    }
                }
            }
        }
    }


    /**
     * Reads the queueing parameter through the param CGI and returns true only for the exact
     * string "true"; an IOException counts as disabled.
     */
    private boolean isCtlQueueEnabled() {
        String ctlQueueEnabled = null;

        try {
            String urlString = ma.buildURL(null, PARAM_CGI_PATH, null);
            ParamTool paramTool = ParamTool.getDefaultParamTool();

            ctlQueueEnabled = (String) paramTool.getGroup(urlString , PTZ_VARIOUS,"&usergroup=viewer").get(PTZ_CTL_QUEUEING);
        } catch(IOException ioe) {
            ioe.printStackTrace(System.err);
        }
        return ctlQueueEnabled != null && ctlQueueEnabled.equals("true");

    }

    /**
     * Returns at most the first 512 bytes of the reply, decoded with the platform's default
     * charset; the loop ends at end of stream or when the buffer is full.
     */
    private String sendCommand(String urlString) throws Exception {
        URL url = new URL(urlString);
        URLConnection conn = url.openConnection();
        byte buffer[] = new byte[512];
        int offset = 0, read = 0;

        conn.connect();
        // The stream is kept in a field so run can close it after the request, even when it fails;
        // the one of an earlier request in the same pass is closed here.
        if (inputStream != null)
            inputStream.close();
        inputStream = conn.getInputStream();
        // Read the result
        do {
            if ((read = inputStream.read(buffer, offset,
                                         buffer.length - offset)) != -1)
                offset += read;
        } while (read != -1 && offset < buffer.length);
        return new String(buffer, 0, offset);
    }

    // Requests a place in the PTZ control queue.
    private void ptzControlQueueRequest(String url) throws Exception {
        sendCommand(url + "&control=request");
    }

    // Polls the current state of the queue.  Waits for it to free up
    // if it's occupied.
    private void ptzControlQueueQueryPoll(String url) throws Exception {
        // The reply is split on double quotes; each pass skips one token and parses the next as an
        // int, so a reply like a="3" b="0" c="5" gives 3, 0 and 5.
        int timeToExpiry[] = new int[3];
                                                                                
        url += "&control=query";
        do {
            String result = sendCommand(url);
                                                                                
            // A reply starting with "Error" ends polling; queue handling is switched off for later
            // requests only if the parameter now reads as disabled.
            if (result.startsWith("Error", 0)) {
                System.out.println(result);
                if (!isCtlQueueEnabled())
                    ctlQueueEnabled=false;
                return;
            }
                                                                                
            StringTokenizer tokenizer = new StringTokenizer(result, "\"");
            for (int i = 0;
                 i < timeToExpiry.length && tokenizer.hasMoreElements();
                 i++) {
                tokenizer.nextToken();
                // A token that is not a number throws NumberFormatException, which reaches run's
                // catch, so that command is not sent.
                timeToExpiry[i] = Integer.parseInt(tokenizer.nextToken());
            }
            // Polling repeats while the first value is above 1; with a third value of 0 the next
            // poll is sent at once, without sleeping.
            if (timeToExpiry[0] > 1 &&
                timeToExpiry[2] > 0)
                try {
                    // Wait the reported number of seconds before polling again.
                    Thread.sleep((timeToExpiry[2] == 0 ?
                                  1 : timeToExpiry[2]) * 1000);
                }
                catch(Exception e) {}
        } while (timeToExpiry[0] > 1);
    }

    private void ptzControlQueueDrop(String url) throws Exception {
        sendCommand(url + "&control=drop");
    }

    /**
     * The queue URL is rebuilt for every command, then a place is requested and the queue polled
     * before run sends the command.
     */
    private void ptzControlQueueHandling() throws Exception {
        Hashtable<String, String> reqParams = new Hashtable<String, String>();

        reqParams.put("camera", "camera");
        String urlString = ma.buildURL("ama_ptz-path", CONTROL_QUEUE_CGI_PATH, reqParams);

        ptzControlQueueRequest(urlString);
        ptzControlQueueQueryPoll(urlString);
    }
}
