/*
 * Shows a yellow message above the party that rises one pixel on each move call; isEnded turns
 * true after the 51st call.
 */
package maze2;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

import jp.ne.sk_mine.util.GraphicsFuncs;

/**
 * 画像エフェクト
 *
 */
public final class ImageEffect implements GameVariables {

	private static final int SPEED_Y = 1;
	private static final Font BASE_FONT = new Font("Serif", Font.BOLD, 24);

	private String message_;
	private int cnt_;

	/**
	 * コンストラクタ
	 * @param message メッセージ
	 */
	public ImageEffect(String message) {

		message_ = message;

	}

	/**
	 * 初期化
	 */
	public void initialize() {
	}

	/**
	 * 移動
	 */
	public void move() {
		cnt_++;
	}

	/**
	 * 消えたかどうか返す
	 */
	public boolean isEnded(){
		return (cnt_ > 50);
	}

	/**
	 * 描画
	 * @param g
	 */
	public void paint(Graphics g, final Party party) {

		g.setColor(Color.yellow);
		g.setFont(BASE_FONT);
		// Starts 24 pixels above the party's draw point; for example, after 10 moves the message
		// sits 34 pixels above it.
		GraphicsFuncs.drawCenteringString(g, message_,
				party.getDrawX(), party.getDrawY() - 32 + 8 - cnt_ * SPEED_Y);

	}

}
