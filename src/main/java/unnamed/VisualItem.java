package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Display data for one item. A null URL means that image is not expected, so isReady does not wait
 * for it.
 */
public abstract class VisualItem {
    public Image image;
    public Image backgroundImage;

    public boolean loaded = false;
    public int retryLimit       = 1;

    public int delaySeconds;
    public int priority;
    public String category;
    public String description;
    public String label;

    public String imageUrl;
    public String backgroundUrl;

    public int align;
    public String title;
    public int titleColor = -1;
    public String body;
    public int bodyColor = -1;
    public String message;
    public boolean messageShown;

    /** Returns true when every image that has a URL is loaded,
     * false while one of them is still missing. */
    public final boolean isReady() {
        if (imageUrl != null && image == null) return false;
        if (backgroundUrl != null && backgroundImage == null) return false;
        return true;
    }

}
