package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Display data for one item. A null URL means that image is not expected, so isReady does not wait
 * for it.
 */
public abstract class AppItem {
    public Image iconImage;
    public Image bannerImage;

    public boolean loaded = false;
    public int retryLimit       = 1;

    public int delaySeconds;
    public int priority;
    public String category;
    public String description;
    public String label;

    public String iconUrl;
    public String bannerUrl;

    /** Returns true when every image that has a URL is loaded,
     * false while one of them is still missing. */
    public final boolean isReady() {
        if (iconUrl != null && iconImage == null) return false;
        if (bannerUrl != null && bannerImage == null) return false;
        return true;
    }
}
