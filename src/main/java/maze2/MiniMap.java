/*
 * Shows the cells the party has visited on the current map, plus the party's own cell, in a small
 * window that never takes focus. setup sizes the visited grid to the map and clears it, and update
 * records each cell the party stands on. The painting code scales the grid to fit the 160-pixel
 * panel.
 */
package maze2;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * ミニマップ: このマップでパーティが通ったセルとパーティを描く
 */
public final class MiniMap extends JFrame implements GameVariables {

	static final long serialVersionUID = 0L;
	private static final int SIZE = 160;

	private boolean[][] visited_ = new boolean[0][0];
	private int partyX_, partyY_;
	private boolean isBlacked_;

	public MiniMap() {
		super("ミニマップ");
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setResizable(false);
		// ゲーム画面からフォーカスを取らない
		setFocusableWindowState(false);
		JPanel panel = new JPanel() {
			static final long serialVersionUID = 0L;

			@Override
			protected void paintComponent(Graphics g) {
				_paintMap(g);
			}
		};
		panel.setPreferredSize(new Dimension(SIZE, SIZE));
		getContentPane().add(panel);
		pack();
	}

	/**
	 * 新しいマップで最初から
	 */
	public void setup(GameMap map) {
		visited_ = new boolean[map.getWidth()][map.getHeight()];
		repaint();
	}

	/**
	 * パーティの今いるセル
	 */
	public void update(int x, int y) {
		// When the party is still on the visited cell it was already on, nothing changes and the
		// repaint is skipped.
		if (visited_[x][y] && x == partyX_ && y == partyY_) {
			return;
		}
		partyX_ = x;
		partyY_ = y;
		visited_[x][y] = true;
		repaint();
	}

	public void setBlacked(boolean arg) {
		isBlacked_ = arg;
		repaint();
	}

	private void _paintMap(Graphics g) {
		g.setColor(Color.black);
		g.fillRect(0, 0, SIZE, SIZE);
		// While blacked, or before any setup, only the black background is shown.
		if (isBlacked_ || visited_.length == 0) {
			return;
		}
		// Each cell gets the largest whole size that fits both ways, at least 1, and the grid is
		// centred: a 20 by 10 map gives min(8, 16) = 8, left 0 and top 40.
		int cell = Math.max(1, Math.min(SIZE / visited_.length, SIZE / visited_[0].length));
		int left = (SIZE - cell * visited_.length) / 2;
		int top = (SIZE - cell * visited_[0].length) / 2;
		g.setColor(Color.lightGray);
		for (int x = 0; x < visited_.length; x++) {
			for (int y = 0; y < visited_[x].length; y++) {
				if (visited_[x][y]) {
					g.fillRect(left + x * cell, top + y * cell, cell, cell);
				}
			}
		}
		g.setColor(Color.red);
		g.fillRect(left + partyX_ * cell, top + partyY_ * cell, cell, cell);
	}

}
