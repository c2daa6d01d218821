/*
 * Moves an arrow 16 pixels per run call in one of four directions. It stops on a target cell,
 * raising a new event that carries the low byte of that cell's map object, or on a cell it cannot
 * pass. initialize crops the arrow's image, and without it paint draws nothing.
 */
package maze2.event;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.util.logging.Level;

import jp.ne.sk_mine.util.image.ImageLoader;

import maze2.GameApplet;

/** ・矢のイベント */
public final class ArrowEvent
	extends EventBase
{
	/**
	 * Half a cell, so each cell is checked twice as the arrow crosses it.
	 */
	private static final int SPEED		= 16;

	// ・方向
	private int dir_;
	// ・位置
	private int x_;
	// ・位置
	private int y_;
	// ・速度
	private int spdX_;
	// ・速度
	private int spdY_;
	// ・目の位置X
	private int eyeX_;
	// ・目の位置Y
	private int eyeY_;
	// ・画像
	private Image image_;
	
	public ArrowEvent(GameEvent event, GameApplet applet,
			int dir, int x, int y, int eyeX, int eyeY)
	{
		// A direction other than 0, 2, 4 or 6 leaves both speeds at zero.
		super(0x10000001, event, applet);
		// 方向
		dir_ = dir;
		// 位置
		x_ = x; y_ = y;
		// 速度
		if(dir == 0)
		{
			spdY_ = - SPEED;
		} else if(dir == 4)
		{
			spdY_ = SPEED;
		} else if(dir == 6)
		{
			spdX_ = - SPEED;
		} else if(dir == 2)
		{
			spdX_ = SPEED;
		}
		// 目の位置
		eyeX_ = eyeX; eyeY_ = eyeY;
		// ゲームイベントのみ描画する
		_setPaintEventOnly(true);
	}

	public void initialize()
	{
		try
		{
			ImageLoader loader = ImageLoader.getInstance();
			Image source = loader.loadImage("maze2/resource/image/arrow.png");
			// The sheet holds 32x32 frames in the order up, right, down, left, so direction 4
			// selects x 64.
			int offsetX = 0;
			if(dir_ == 2)
			{
				offsetX = 32;
			} else if(dir_ == 4)
			{
				offsetX = 32 * 2;
			} else if(dir_ == 6)
			{
				offsetX = 32 * 3;
			}
			
			// ・画像を保持しておく
			image_ = applet_.createImage(new FilteredImageSource(
					source.getSource(), new CropImageFilter(offsetX, 0, 32, 32)));
			loader.waitImageLoading(image_);
			// The source is flushed only after the cropped image has finished loading.
			source.flush();
		} catch(Exception ex)
		{
			// On failure image_ stays null and paint draws nothing.
			LOGGER.logp(Level.WARNING, "ArrowEvent", "initialize()", "", ex);
		}
	}

	public void run()
	{
		// ・目標かどうかを判定する
		if(map_.isMato(x_ / 32, y_ / 32))
		{
			// The & binds before the |, so only the object's low byte joins the event code; the
			// target test comes before the pass test, so a target stops the arrow even where
			// arrows cannot pass.
			event_.setEvent(0x20800000 | map_.getObject(x_ / 32, y_ / 32) & 0xff);
			this.eventEnd();
			return;
		}
		// ・矢が通過できないセルかを判定する
		if(!map_.canArrowThrough(x_ / 32, y_ / 32))
		{
			// ・イベント終了
			this.eventEnd();
			return;
		}
		
		// ・移動する
		x_ += spdX_;
		y_ += spdY_;
	}

	public void paint(Graphics g)
	{
		if(isEnd())
		{
			return;
		}
		// ・画像が読み込まれていない場合は処理しない
		if(image_ == null)
		{
			return;
		}
		// オフセットを算出する
		int offsetX = x_ - 16 + 272 - eyeX_;
		// The 16 moves from the arrow's centre to the corner of its 32x32 image, and the eye
		// position shifts map pixels to screen pixels.
		int offsetY = y_ - 16 + 224 - eyeY_;
		
		g.setColor(Color.black);
		// The spot drawn on the previous step, one speed back, is blacked out before the map is
		// repainted.
		g.fillRect(offsetX - spdX_, offsetY - spdY_, 32, 32);
		game_.paintMapAndCharacters(g);
		light_.setClip(g, party_.getDrawX() - spdX_, party_.getDrawY() - spdY_);
		// ・描画する
		g.drawImage(image_,
				offsetX, offsetY,
				null);
		// The clip is cleared so later drawing is not limited to the lit area.
		g.setClip(null);
	}

	public void flushImages()
	{
		if(image_ != null)
		{
			image_.flush();
		}
	}
	
}
