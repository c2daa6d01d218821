/*
 * Shows a collected treasure icon rising from a given point with a Treasure Get label. initialize
 * cuts the zone's icon out of the item sheet and swaps the music for a jingle, run moves it up one
 * pixel per tick, and after about 100 ticks the event ends and the music resumes.
 */
package maze2.event;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.util.logging.Level;

import jp.ne.sk_mine.util.GraphicsFuncs;
import jp.ne.sk_mine.util.image.ImageLoader;

import maze2.GameApplet;

/**
 * KUKUアイテムをゲット
 *
 *
 */
public final class KukuItemGetEvent extends EventBase {

    private int x_;
    private int y_;
    private int cnt_;
    private static final int SPEED_Y = 1;
    private int zone_;
    private Image image_;

    public KukuItemGetEvent(GameEvent event, GameApplet applet, int x, int y, int zone) {
        super(0x10000006, event, applet);
        x_ = x;
        y_ = y;
        zone_ = zone;
    }

    @Override
    public void initialize() {
        try {
            ImageLoader imageLoader = ImageLoader.getInstance();
            Image itemImage = imageLoader.loadImage("maze2/resource/image/item.png");
            // Icons are 32 pixels wide starting at x 96, so zone 2 crops x 160 to 191 on the row
            // at y 160.
            int idx = 96 + zone_ * 32;// ソースイメージのx座標
            image_ = applet_.createImage(new FilteredImageSource(itemImage.getSource(), new CropImageFilter(idx, 160, 32, 32)));
            imageLoader.waitImageLoading(image_);
            itemImage.flush();
        } catch (Exception ex) {
            // On failure image_ stays null and paint draws nothing, but the event still runs its
            // course.
            LOGGER.logp(Level.WARNING, "KukuItemGetEvent", "initialize()", ex.getMessage());
        }
        applet_.getBgmPlayer().stop(false);
        applet_.playSound("king_treasure");
    }

    @Override
    public void run() {
        y_--;
        cnt_++;
        // Ends on the 101st call, by which time the icon has risen 101 pixels.
        if (cnt_ > 100) {
            eventEnd();
            applet_.getBgmPlayer().play();
        }
    }

    @Override
    public void paint(Graphics g) {
        if (isEnd()) {
            return;
        }
        if (image_ == null) {
            return;
        }

        light_.setClip(g, party_.getDrawX(), party_.getDrawY() - 1);
        // Offsetting by 16 centers the 32-pixel icon on x_, y_; the label sits 24 pixels above
        // that point.
        g.drawImage(image_, x_ - 16, y_ - 16, null);
        g.setColor(Color.yellow);
        GraphicsFuncs.drawCenteringString(g, "Treasure Get!!", x_, y_ - 32 + 8);
        g.setClip(null);

    }

    /*
    * 画像を破棄
     */
    @Override
    public void flushImages() {
        if (image_ != null) {
            image_.flush();
        }
    }
}
