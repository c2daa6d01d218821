/*
 * Moves the party to another map behind a fade to black. With bit 0x1000000 set there is no fade:
 * if bits 8–15 are nonzero, eventNo_ & 0xff00 goes to setPartyOriginAtNextMap and a warp sound
 * plays, then the event ends at once. Otherwise paint drives everything while run stays empty:
 * each frame thickens the black overlay until it is opaque, swaps the map while the screen is
 * hidden, then thins it until the event ends.
 */
package maze2.event;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import maze2.GameApplet;

/**
 * マップ変更イベント
 *
 *
 */
public final class MapChangeEvent extends EventBase {

    private boolean isFadeIn_;
    private int alpha_;
    private static final int GRAD_ALPHA = 20;

    public MapChangeEvent(int eventNo, GameEvent event, GameApplet applet) {
        super(eventNo, event, applet);
    }

    @Override
    public void initialize() {
        if ((eventNo_ & 0x1000000) != 0) {
            if ((eventNo_ & 0xff00) != 0) {// 座標が選択されている
                //直接設定した座標を設定する
                event_.setPartyOriginAtNextMap(eventNo_ & 0xff00, true);
                applet_.playSound("warp");//ワープ音

            }
            eventEnd();
            return;
        }
        isFadeIn_ = true;
        alpha_ = 0;
        miniMap_.setBlacked(true);
    }

    @Override
    public void run() {

    }

    @Override
    public void paint(Graphics g) {
        if (isEnd_) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g;
        g2.setColor(new Color(0, 0, 0, alpha_));

        g2.fillRect(0, 0, 544, 448);

        if (isFadeIn_) {
            // alpha_ climbs 0, 20, ... 240 and is clamped from 260 to 255, so the swap happens on
            // the fourteenth frame, the first one painted fully black.
            if (alpha_ == 255) {
                isFadeIn_ = false;
                characters_.setRemovalNotPartyMember();
                characters_.removeCharacters();
                int floor = map_.getFloor();
                if (map_.getStage(floor) == 3
                        && (1 <= floor && floor <= 4)) {
                    event_.setEvent(0x20800060 + (floor - 1));
                }
                map_.setObject(0, party_.getCellX(), party_.getCellY());//先にオブジェクト設定
                int mapNo = eventNo_ & 0xff;
                if ((eventNo_ & 0x2000000) != 0) {//他フロアへの移動
                    map_.setFloor(mapNo);
                    //移動先フロアのマップをセット
                    game_.setupMap(1);
                    //移動先フロアの座標をセット
                    int cellX = (eventNo_ & 0xff0000) >> 16;
                    int cellY = (eventNo_ & 0xff00) >> 8;
                    party_.setCellXY(cellX, cellY);
                    game_.setEyeXY(party_.getX(), party_.getY());
                } else {//同一フロア内での移動
                    //移動先マップをセット
                    game_.setupMap(mapNo);
                }
                event_.setPartyMark();
            }
            alpha_ += GRAD_ALPHA;
            if (alpha_ > 255) {
                alpha_ = 255;
            }
        } else {
            // The event ends on the frame that paints alpha 0, after alpha_ has fallen by 20 per
            // frame and been clamped there.
            if (alpha_ == 0) {
                eventEnd();
            }
            alpha_ -= GRAD_ALPHA;
            if (alpha_ < 0) {
                alpha_ = 0;
            }
        }

    }

    @Override
    public void eventEnd() {
        super.eventEnd();
        // Clears the mini-map darkening on either path, including the immediate one that never set
        // it.
        miniMap_.setBlacked(false);
    }
}
