// Stand-in for the jp.ne.sk_mine helper library's image loader, which cannot be had: loads
// class-path images with ImageIO and waits for images made from filtered sources.
package jp.ne.sk_mine.util.image;

import java.awt.Canvas;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

public final class ImageLoader {
    private static final Logger LOGGER = Logger.getLogger("maze2");
    private static final ImageLoader INSTANCE = new ImageLoader();

    /** Only a MediaTracker's owner: it is never shown. */
    private final Component tracker_ = new Canvas();

    private ImageLoader() {
    }

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    /** The class-path image, fully loaded; null (logged) when it is missing or unreadable. */
    public Image loadImage(String path) {
        return _read(path);
    }

    /**
     * A copy of the region (x, y, w, h) of the class-path image, clipped to the sheet; null when
     * the image is missing or the region lies outside it.
     */
    public Image loadImage(String path, int x, int y, int w, int h) {
        BufferedImage sheet = _read(path);
        if (sheet == null) {
            return null;
        }
        int x0 = Math.max(x, 0);
        int y0 = Math.max(y, 0);
        int x1 = Math.min(x + w, sheet.getWidth());
        int y1 = Math.min(y + h, sheet.getHeight());
        if (x1 <= x0 || y1 <= y0) {
            LOGGER.logp(Level.WARNING, "ImageLoader", "loadImage()", "region outside " + path);
            return null;
        }
        BufferedImage part = new BufferedImage(x1 - x0, y1 - y0, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = part.createGraphics();
        g.drawImage(sheet, -x0, -y0, null);
        g.dispose();
        return part;
    }

    private BufferedImage _read(String path) {
        try (InputStream in = ImageLoader.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                LOGGER.logp(Level.WARNING, "ImageLoader", "loadImage()", "image not found: " + path);
                return null;
            }
            BufferedImage image = ImageIO.read(in);
            if (image == null) {
                LOGGER.logp(Level.WARNING, "ImageLoader", "loadImage()", "not an image: " + path);
            }
            return image;
        } catch (IOException e) {
            LOGGER.logp(Level.WARNING, "ImageLoader", "loadImage()", path, e);
            return null;
        }
    }

    /** Waits until the image is ready; null is skipped. */
    public void waitImageLoading(Image image) throws InterruptedException {
        waitImageLoading(new Image[] {image});
    }

    /** Waits until every image is ready; null entries are skipped. */
    public void waitImageLoading(Image[] images) throws InterruptedException {
        if (images == null) {
            return;
        }
        MediaTracker tracker = new MediaTracker(tracker_);
        for (int i = 0; i < images.length; i++) {
            if (images[i] != null) {
                tracker.addImage(images[i], i);
            }
        }
        tracker.waitForAll();
    }
}
