// Stand-in for the jp.ne.sk_mine helper library, which cannot be had: the text drawing helper
// the game calls.
package jp.ne.sk_mine.util;

import java.awt.FontMetrics;
import java.awt.Graphics;

public final class GraphicsFuncs {

    private GraphicsFuncs() {
    }

    /**
     * Draws s with the current font and colour, centred on x, y being the vertical middle of the
     * text.
     */
    public static void drawCenteringString(Graphics g, String s, int x, int y) {
        FontMetrics fm = g.getFontMetrics();
        int w = fm.stringWidth(s);
        int baseline = y + (fm.getAscent() - fm.getDescent()) / 2;
        g.drawString(s, x - w / 2, baseline);
    }
}
