// Stand-in for the jp.ne.sk_mine helper library, which cannot be had: a string that moves and
// changes colour, drawn centred on its position (the opening demo's text).
package jp.ne.sk_mine.util;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

public class FlowString {
    private final Font font_;
    private final String str_;
    private double x_;
    private double y_;
    private double spdX_;
    private double spdY_;
    /** Moves left before it stops; negative: no limit. */
    private int moves_;
    private final int[] rgb_ = {0, 0, 0};
    private final int[] rgbGrad_ = {0, 0, 0};
    private final int[] rgbLim_ = {255, 255, 255};

    /** A string that stands still. The Graphics is not kept: paint takes the one to draw on. */
    public FlowString(Font font, String str, Graphics g, int x, int y) {
        this(font, str, g, x, y, 0.0, 0.0, 0);
    }

    /** A string that moves by (spdX, spdY) on each of the next moves calls of move(), then stops. */
    public FlowString(Font font, String str, Graphics g, int x, int y, double spdX, double spdY, int moves) {
        font_ = font;
        str_ = str;
        x_ = x;
        y_ = y;
        spdX_ = spdX;
        spdY_ = spdY;
        moves_ = moves;
    }

    /** Moves it again at this speed, with no limit. */
    public void setSpeed(double spdX, double spdY) {
        spdX_ = spdX;
        spdY_ = spdY;
        moves_ = -1;
    }

    public void setRGB(int r, int g, int b) {
        rgb_[0] = _clamp(r);
        rgb_[1] = _clamp(g);
        rgb_[2] = _clamp(b);
    }

    /** The colour steps by these amounts toward the limit on each move(). */
    public void setRGBGrad(int dr, int dg, int db) {
        rgbGrad_[0] = Math.abs(dr);
        rgbGrad_[1] = Math.abs(dg);
        rgbGrad_[2] = Math.abs(db);
    }

    public void setRGBLim(int r, int g, int b) {
        rgbLim_[0] = _clamp(r);
        rgbLim_[1] = _clamp(g);
        rgbLim_[2] = _clamp(b);
    }

    public void move() {
        if (moves_ != 0) {
            x_ += spdX_;
            y_ += spdY_;
            if (moves_ > 0) {
                moves_--;
            }
        }
        for (int i = 0; i < 3; i++) {
            if (rgb_[i] < rgbLim_[i]) {
                rgb_[i] = Math.min(rgb_[i] + rgbGrad_[i], rgbLim_[i]);
            } else if (rgb_[i] > rgbLim_[i]) {
                rgb_[i] = Math.max(rgb_[i] - rgbGrad_[i], rgbLim_[i]);
            }
        }
    }

    public void paint(Graphics g) {
        Font old = g.getFont();
        g.setFont(font_);
        g.setColor(new Color(rgb_[0], rgb_[1], rgb_[2]));
        GraphicsFuncs.drawCenteringString(g, str_, (int) Math.round(x_), (int) Math.round(y_));
        g.setFont(old);
    }

    private static int _clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }
}
