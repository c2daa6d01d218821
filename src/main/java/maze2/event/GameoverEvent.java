/*
 * Plays the game-over sequence: a black overlay thickens over the screen, then two lines of text
 * fade in from black on a cleared screen, and the text holds until the count runs out or a decide
 * key is pressed. run advances the counter that both switches phases and sets the fade levels
 * paint reads, and end resets the game.
 */
package maze2.event;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;

import jp.ne.sk_mine.util.GraphicsFuncs;

import maze2.GameApplet;

/**
 * ゲームオーバー
 *
 */
public final class GameoverEvent extends EventBase {

    private static final int PHASE_BLACKOUT = 0;
    private static final int PHASE_MESSAGE_APPEAR = 1;
    private static final int PHASE_MESSAGE = 2;
    private int phase_;
    private int count_;
    private double timeCnt_;

    public GameoverEvent(GameEvent event, GameApplet applet) {
        super(0x01000003, event, applet);
    }

    @Override
    public void initialize() {
        phase_ = PHASE_BLACKOUT;
        applet_.stopAllSounds();
    }

    @Override
    public void run() {
        if (isEnd()) {
            return;
        }
        // count_ moves on two ticks out of three (time 1 and 2 count, time 3 skips), so reaching
        // 62 takes 92 ticks.
        timeCnt_ += 1.0;
        int time = (int) timeCnt_;
        // 3回に1回はカウントを進めない
        if (time % 3 == 0) {
            return;
        }
        count_++;

        switch (phase_) {
            case PHASE_BLACKOUT:
                if (count_ >= 62) {
                    _setPhase(PHASE_MESSAGE_APPEAR);
                }
                break;
            case PHASE_MESSAGE_APPEAR:
                if (count_ >= 62) {
                    _setPhase(PHASE_MESSAGE);
                }
                break;
            case PHASE_MESSAGE:
                if (count_ >= 400) {
                    eventEnd();
                }
                break;
            default:
                break;
        }
    }

    private void _setPhase(int phase) {
        phase_ = phase;
        count_ = 0;
    }

    @Override
    public void decideKeyPressed() {
        // The blackout cannot be skipped; after it, the key ends the event at once.
        if (phase_ == PHASE_BLACKOUT) {
            return;
        }
        eventEnd();
    }

    @Override
    public void paint(Graphics g) {
        if (isEnd()) {
            return;
        }
        if (phase_ == PHASE_BLACKOUT) {
            Graphics2D g2 = (Graphics2D) g;
            // count_ stays below 62 while this phase is painted, so alpha peaks at 244 and stays
            // within Color's 0–255 range.
            g2.setColor(new Color(0, 0, 0, count_ * 4));

            g2.fillRect(0, 0, 544, 448);
        } else {
            g.setColor(Color.black);
            g.fillRect(0, 0, 544, 448);
            int value = 0;
            if (phase_ == PHASE_MESSAGE) {
                value = 255;
            } else if (phase_ == PHASE_MESSAGE_APPEAR) {
                value = count_ * 4;
            }
            // Halving caps the gray at 127 in the message phase and at 122 while fading in, so the
            // text never reaches white.
            g.setColor(new Color(value / 2, value / 2, value / 2));
            g.setFont(new Font("Dialog", Font.PLAIN, 36));
            // 272 is half the 544-pixel width filled above.
            GraphicsFuncs.drawCenteringString(g, "Time Out", 272, 184);
            g.setColor(new Color(value / 2, value / 2, value / 2));
            g.setFont(new Font("Dialog", Font.PLAIN, 18));
            GraphicsFuncs.drawCenteringString(g, "――時は再びよどみ　　", 272, 254);
            GraphicsFuncs.drawCenteringString(g, "　　記憶は静寂に拭い去られる――", 272, 279);
        }
    }

    @Override
    public void end() {
        super.end();
        game_.reset();
    }

}
