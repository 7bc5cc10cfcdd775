/*
 * Starts the plug-in the way its host does, against a Camera server on a free loopback port. Each
 * test then sends mouse, wheel, button and menu events and reads, in order, the requests the
 * camera recorded. The seen counter is the index of the next unread request, so every test must
 * read requests in the order they are sent. The overlays are checked by painting into an
 * off-screen image and testing one pixel's colour.
 */
package ptz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ama.MediaApplet;
import camera.Camera;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.net.CookieHandler;
import java.net.URL;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;

import org.junit.After;
import org.junit.Test;

/**
 * Loads PTZ into the host stand-in as its start does and checks what reaches the camera stand-in.
 */
public class PTZTest {
    /**
     * The query expected for a click at (100,50): the click position, then the 640x480 size of the
     * click panel.
     */
    private final static String CENTER = "center=100,50&imagewidth=640&imageheight=480";
    private Camera camera;
    private MediaApplet ma;
    private PTZ ptz;
    /**
     * The queue test sets this to 1 to skip the request it sends itself.
     */
    private int seen = 0;

    @After
    public void tearDown() throws Exception {
        ma.stopPlugins();
        camera.close();
        // The default cookie handler is shared by the whole JVM, so without this reset the next
        // test would start with the previous test's cookies.
        CookieHandler.setDefault(null);
    }

    private String cgi() {
        // The camera is built with port 0, so it binds a free port and getPort returns that port.
        return "http://localhost:" + camera.getPort() + "/cgi/";
    }

    /**
     * Starts PTZ with camera=1 and the given parameters; reads the parameter request of init.
     */
    private void load(String... params) throws Exception {
        // Three fixed arguments come first, and the caller's parameters are copied in from index
        // 3.
        String[] args = new String[params.length + 3];

        // The queue tests build a camera with queueing on before calling load; every other test
        // gets one with queueing off.
        if (camera == null)
            camera = new Camera(0, false, 0);
        args[0] = "ama_url=" + cgi();
        args[1] = "ama_plugins=ptz.PTZ";
        args[2] = "camera=1";
        System.arraycopy(params, 0, args, 3, params.length);
        ma = new MediaApplet(args);
        // ama_plugins names one class, so the plug-in is element 0.
        ptz = (PTZ)ma.startPlugins().get(0);
        // buildURL adds no parameters here, and ParamTool appends "&action=list...", which gives
        // the "?&" in this path.
        assertEquals("/cgi/view/param.cgi?&action=list&group=root.PTZ.Various.V1&usergroup=viewer", next());
        // The worker clears pending requests as it starts, so events wait until it waits for them.
        for (int i = 0; i < 100 && !workerWaits(); i++)
            Thread.sleep(20);
    }

    /**
     * A thread blocked in Object.wait is WAITING, so the match is a waiting thread with
     * ptz.PTZ.run on its stack.
     */
    private static boolean workerWaits() {
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement element : entry.getValue()) {
                if (entry.getKey().getState() == Thread.State.WAITING
                    && element.getClassName().equals("ptz.PTZ") && element.getMethodName().equals("run"))
                    return true;
            }
        }
        return false;
    }

    private String next() throws InterruptedException {
        // Polls for up to about 5 s (100 x 50 ms); if nothing arrives, get throws and the test
        // fails.
        for (int i = 0; i < 100 && camera.requests.size() <= seen; i++)
            Thread.sleep(50);
        return camera.requests.get(seen++);
    }

    private void mouse(int id, int x, int y) {
        JPanel panel = ma.getClickPanel();

        // Left button, one click, not a popup trigger. The event goes straight to the panel, so no
        // window is needed.
        panel.dispatchEvent(new MouseEvent(panel, id, System.currentTimeMillis(), 0, x, y, 1, false,
                                           MouseEvent.BUTTON1));
    }

    private void wheel(int rotation) {
        JPanel panel = ma.getClickPanel();

        // The event is at the centre (320,240) with a scroll amount of 3; only the rotation
        // varies.
        panel.dispatchEvent(new MouseWheelEvent(panel, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0,
                                                320, 240, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, rotation));
    }

    /**
     * True only when the pixel is exactly Color.RED in a fresh 640x480 RGB image.
     */
    private boolean red(int x, int y) {
        BufferedImage image = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);

        ptz.paint(image.getGraphics());
        return image.getRGB(x, y) == Color.RED.getRGB();
    }

    /**
     * A depth-first search that returns the first match. The cast to AbstractButton happens only
     * when text is not null, so type must then be a button class.
     */
    private static Component find(Container container, Class<?> type, String text) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)
                && (text == null || text.equals(((AbstractButton)component).getText())))
                return component;
            if (component instanceof Container) {
                Component found = find((Container)component, type, text);

                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @Test
    public void startShowsBarAndPopupEntries() throws Exception {
        load();
        JComboBox<?> combo = (JComboBox<?>)find(ma, JComboBox.class, null);

        // Three modes, with Joystick at index 1.
        assertEquals(3, combo.getItemCount());
        assertEquals("Joystick", combo.getItemAt(1));
        assertTrue(find(ma, JButton.class, "Zoom Wide") != null);
        assertTrue(find(ma, JCheckBox.class, "Crosshair") != null);
        String[] entries = {"Zoom Wide", "Crosshair", "Center", "Joystick", "Zoom"};
        for (String entry : entries)
            assertTrue(entry, find(ma.getPopupMenu(), JMenuItem.class, entry) != null);
        // The plug-in is expected to be the same size as the 640x480 video area.
        assertEquals(ma.getDesktopPane().getSize(), ptz.getSize());
    }

    @Test
    public void centerClickSendsCenter() throws Exception {
        load();
        mouse(MouseEvent.MOUSE_CLICKED, 100, 50);
        assertEquals("/cgi/com/ptz.cgi?camera=1&" + CENTER, next());
    }

    @Test
    public void zoomClickCentersAndZoomsIn() throws Exception {
        load("ama_ptz-mode=zoom");
        // Held so that the worker takes both parts of the click in one request.
        synchronized (ptz) {
            mouse(MouseEvent.MOUSE_CLICKED, 100, 50);
        }
        assertEquals("/cgi/com/ptz.cgi?camera=1&" + CENTER + "&rzoom=9999", next());
    }

    @Test
    public void joystickMovesFromTheCentreWhilePressed() throws Exception {
        load("ama_ptz-mode=relative");
        // (420,140) is 100 right of and 100 above the centre (320,240), so the expected move is
        // 100,100. The drag to (220,340) is the mirror point, giving -100,-100.
        mouse(MouseEvent.MOUSE_PRESSED, 420, 140);
        assertEquals("/cgi/com/ptz.cgi?camera=1&continuouspantiltmove=100,100", next());
        // (370,190) lies halfway from the centre to the press point; after release, the same test
        // at (270,290) must not be red.
        assertTrue(red(370, 190));
        mouse(MouseEvent.MOUSE_DRAGGED, 220, 340);
        assertEquals("/cgi/com/ptz.cgi?camera=1&continuouspantiltmove=-100,-100", next());
        mouse(MouseEvent.MOUSE_RELEASED, 220, 340);
        assertEquals("/cgi/com/ptz.cgi?camera=1&continuouspantiltmove=0,0", next());
        assertFalse(red(270, 290));
    }

    @Test
    public void wheelAndZoomWideZoom() throws Exception {
        load();
        wheel(1);
        // One notch of rotation 1 gives -1000, and -1 gives +1000.
        assertEquals("/cgi/com/ptz.cgi?camera=1&rzoom=-1000", next());
        wheel(-1);
        assertEquals("/cgi/com/ptz.cgi?camera=1&rzoom=1000", next());
        ((AbstractButton)find(ma, JButton.class, "Zoom Wide")).doClick();
        assertEquals("/cgi/com/ptz.cgi?camera=1&rzoom=-9999", next());
        ((AbstractButton)find(ma.getPopupMenu(), JMenuItem.class, "Zoom Wide")).doClick();
        assertEquals("/cgi/com/ptz.cgi?camera=1&rzoom=-9999", next());
    }

    @Test
    public void invalidModeKeepsCenterOnAnotherPathAndModeControlsStayInStep() throws Exception {
        // "tilt" is not a mode, so clicking is expected to center. The path replaces com/ptz.cgi
        // after the CGI root.
        load("ama_ptz-mode=tilt", "ama_ptz-path=other/ptz.cgi");
        mouse(MouseEvent.MOUSE_CLICKED, 100, 50);
        assertEquals("/cgi/other/ptz.cgi?camera=1&" + CENTER, next());

        JComboBox<?> combo = (JComboBox<?>)find(ma, JComboBox.class, null);
        // The bar's combo box and the popup's radio items must follow each other both ways.
        combo.setSelectedIndex(1);
        assertTrue(((AbstractButton)find(ma.getPopupMenu(), JRadioButtonMenuItem.class, "Joystick")).isSelected());
        ((AbstractButton)find(ma.getPopupMenu(), JRadioButtonMenuItem.class, "Zoom")).doClick();
        assertEquals(2, combo.getSelectedIndex());
        assertFalse(((AbstractButton)find(ma.getPopupMenu(), JRadioButtonMenuItem.class, "Joystick")).isSelected());
    }

    @Test
    public void crosshairShowsUnlessTheJoystickLineDoes() throws Exception {
        load("ama_ptz-cross=yes", "ama_ptz-mode=relative");
        AbstractButton box = (AbstractButton)find(ma, JCheckBox.class, "Crosshair");

        assertTrue(box.isSelected());
        // (325,240) is 5 px right of the centre and is expected red while the crosshair shows.
        assertTrue(red(325, 240));
        mouse(MouseEvent.MOUSE_PRESSED, 420, 140);
        // Reading the move request confirms the press was handled and keeps later reads in order.
        next();
        assertFalse(red(325, 240));
        mouse(MouseEvent.MOUSE_RELEASED, 420, 140);
        next();
        assertTrue(red(325, 240));

        ((AbstractButton)find(ma.getPopupMenu(), JCheckBoxMenuItem.class, "Crosshair")).doClick();
        assertFalse(box.isSelected());
        assertFalse(red(325, 240));
    }

    @Test
    public void stopEndsSending() throws Exception {
        load();
        // After stop, the click and the button must send nothing; the single request left is
        // init's parameter request.
        ma.stopPlugins();
        mouse(MouseEvent.MOUSE_CLICKED, 100, 50);
        ((AbstractButton)find(ma, JButton.class, "Zoom Wide")).doClick();
        Thread.sleep(500);
        assertEquals(1, camera.requests.size());
    }

    /**
     * Reads the queue request of a command, which gets the queue cookie, and the first query,
     * which must carry it; returns the cookie.
     */
    private String queued() throws Exception {
        // The test expects the plug-in to have installed a CookieCache as the default handler.
        assertTrue(CookieHandler.getDefault() instanceof CookieCache);
        mouse(MouseEvent.MOUSE_CLICKED, 100, 50);
        String request = next();
        String prefix = "/cgi/com/ptzqueue.cgi?camera=1&control=request Set-Cookie: ";

        assertTrue(request, request.startsWith(prefix) && request.endsWith("; path=/"));
        // The text between the prefix and the first ';', which is the queue cookie as name=value.
        String cookie = request.substring(prefix.length(), request.indexOf(';'));
        assertEquals("/cgi/com/ptzqueue.cgi?camera=1&control=query Cookie: " + cookie, next());
        return cookie;
    }

    @Test
    public void queuedCommandWaitsForTheHolder() throws Exception {
        // Queueing is on, and the first in the queue holds control for 2 s.
        camera = new Camera(0, true, 2);
        long start = System.currentTimeMillis();
        // Another client takes the first place in the queue for 2 seconds.
        new URL(cgi() + "com/ptzqueue.cgi?control=request").openStream().close();
        seen = 1;
        load();
        String cookie = queued();
        String command;

        // Skips the queries repeated while waiting for the other client's turn to end.
        while ((command = next()).contains("control=query Cookie: " + cookie))
            ;
        assertEquals("/cgi/com/ptz.cgi?camera=1&" + CENTER + " Cookie: " + cookie, command);
        assertTrue(System.currentTimeMillis() - start >= 2000);
    }

    @Test
    public void queueErrorEndsTheWaitAndTheCommandIsSent() throws Exception {
        // With no time to hold control, the client has left the queue by its first query.
        camera = new Camera(0, true, 0);
        // With a hold of 0, the camera drops the entry before the query and answers "Error: not in
        // the queue".
        load();
        String cookie = queued();

        // After the error, the parameter request is expected to be sent again, now with the
        // cookie, before the command.
        assertEquals("/cgi/view/param.cgi?&action=list&group=root.PTZ.Various.V1&usergroup=viewer Cookie: "
                     + cookie, next());
        assertEquals("/cgi/com/ptz.cgi?camera=1&" + CENTER + " Cookie: " + cookie, next());
    }
}
