/*
 * Stand-in for the media-viewer host's plug-in interface, written from PTZ's use of it: the host
 * calls init once, then start, and stop when it closes.
 */
package ama;

public interface Plugin {
    public void init(MediaApplet ma);

    public void start();

    public void stop();
}
