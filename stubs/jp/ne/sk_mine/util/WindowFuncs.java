// Stand-in for the jp.ne.sk_mine helper library, which cannot be had: the window helper the
// game calls.
package jp.ne.sk_mine.util;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;

public final class WindowFuncs {

    private WindowFuncs() {
    }

    /** Centres the window on the screen. */
    public static void centering(Window w) {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        w.setLocation((screen.width - w.getWidth()) / 2, (screen.height - w.getHeight()) / 2);
    }
}
