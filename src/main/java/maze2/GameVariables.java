package maze2;

import java.awt.Font;
import java.util.Random;
import java.util.logging.Logger;

/**
 * ゲーム全体で共有する定数
 */
public interface GameVariables {

	/**
	 * ログ (GameApplet.main で log/log.dat に書き出す)
	 */
	public static final Logger LOGGER = Logger.getLogger("maze2");

	/**
	 * 乱数
	 */
	public static final Random RANDOM = new Random();

	/**
	 * イベントの文字のフォント
	 */
	public static final Font EVENT_FONT = new Font("Dialog", Font.PLAIN, 20);

}
