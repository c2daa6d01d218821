/*
 * Plays a scripted dialogue inside a green message window, one letter at a time, with backslash
 * commands that can pause, branch and change game state. The script comes from a resource chosen
 * by the event number. Each call to run() consumes script characters until a timed pause, a wait
 * or the end, and draws the letters into a window image shared by every instance. paint() draws
 * the map or a white screen, then the window, then the selection mark or the key-wait mark.
 * initialize() must run before run() and paint(), because it loads the script and sets up the
 * image and the font sizes.
 */
package maze2.event;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.logging.Level;

import maze2.GameApplet;

import useful.Useful;

public final class TalkEvent extends EventBase {
	private static final String TALK_DIR = "maze2/resource/talk/";
	
	/**
	 * Script lines of the selected entry, with lines starting with '#' already removed; talkIdx_
	 * and talkLetterPtr_ point at the current line and character.
	 */
	private String[] talk_;
	private int talkIdx_;
	private int talkLetterPtr_;
	private int talkSpeed_;
	private boolean skipsTalk_;
	private boolean skipsTalkOnce_;
	
	/**
	 * waitCnt_ counts down run() calls between letters and is refilled from waitValue_ when it
	 * reaches zero.
	 */
	private int waitCnt_, waitValue_;
	private boolean hasPressedKey_; //keyPressed()かどうか判断
	private boolean waitsKeyPress_;
	private boolean waitsSelectSwitch_;
	private int selectNum_, selectedNo_;
	
	/**
	 * Static, so every instance draws into the same image; it is created once and freed only by
	 * flushImages().
	 */
	private static Image windowImage__;
	private int windowW_, windowH_; // 表示する窓の現在の大きさ
	private int windowMiddleX_, windowMiddleY_; // 窓の中心位置
	private int widthPtr_, heightPtr_;
	private int letterWidth_, letterHeight_, letterAscent_;
	private Color letterColor_;
	/**
	 * Frame counter for the blinking marks, reset whenever a key wait or a selection starts.
	 */
	private int markColorW_;
	
	public TalkEvent(int eventNo, GameEvent event, GameApplet applet, int talkSpeed) {
		super(eventNo, event, applet);
		this.setTalkSpeed(talkSpeed);
		// Setting paint-only here presumably keeps the map events from running while the dialogue
		// is shown.
		this._setPaintEventOnly(true); // paint()だけ実行
	}
	
	public TalkEvent() {}
	
	@Override
	public void initialize() {
		// If loading fails, this calls eventEnd() but the window setup below still runs.
		_loadTalkData();
		
		this.windowMiddleX_ = 272;
		// A party drawn below y 298 gets the window at the top of the screen so the window does
		// not cover it.
		if(party_.getDrawY() > 298) { 
			_setTalkWindowAbove();  //あたまの上に出てくるやつ．
		} else {
			_setTalkWindowBelow();
		}
		
		letterColor_ = Color.white;
		windowW_ = 536; 
		windowH_ = 149;
		if(windowImage__ == null) {
			windowImage__ = applet_.createImage(windowW_, windowH_);
			if(windowImage__ == null) {
				LOGGER.logp(Level.SEVERE, "TalkEvent", "initialize()", "windowImage_ == null : lack of memory");
				applet_.showErrorDialog("メッセージ欄の初期化に失敗しました", "エラー");
				System.exit(1);
			}
		}
		
		// The font metrics must be set before _initHeightPtr(), which uses letterHeight_.
		_initFontVariables(); // for drawing letters
		
		_initWidthPtr();
		_initHeightPtr();
		
		// The full-size window is prerendered once; the size is then reset to 0 so that an open
		// command can grow it from nothing.
		_drawWindow(windowImage__.getGraphics(), windowW_ / 2, windowH_ / 2); // maximum
		this.windowW_ = 0;
		this.windowH_ = 0;
	}
    
	private void _loadTalkData() {
		String resourcePath = null;
		try {
			String dirname;
			// Bit 0x400000 selects board.jobj and bit 0x800000 selects switch.jobj. Otherwise the
			// file is numbered by bits 12 to 23, so for example 0x3042 becomes 3.jobj.
			if((eventNo_ & 0x400000) != 0) {
				dirname = "board";
			} else if((eventNo_ & 0x800000) != 0) {
				dirname = "switch";
			} else {
				dirname = "" + ((eventNo_ & 0xffffff) / 0x1000);
			}
			resourcePath = TALK_DIR + dirname + ".jobj";
			String[] res = Useful.getResourceStrs(this.getClass().getClassLoader(), resourcePath);
			// The entry header "no:" is parsed as hex and compared with the low 16 bits, so for
			// example 0x3042 matches the line "no:3042".
			int i, eventNo = eventNo_ & 0xffff;
			for(i = 0; i < res.length; i++) {
				if(res[i].startsWith("no:") && Integer.parseInt(res[i].substring("no:".length()), 16) == eventNo) {
					break;
				}
			}
			if(i == res.length) {
				System.out.println("Error in TalkEvent._loadTalkData() : " + 
						Integer.toHexString(eventNo_) + " is not found.");
				eventEnd();
				return;
			}
			
			ArrayList<String> list = new ArrayList<String>();
			// The entry runs up to the first empty or null line, or up to the end of the file.
			for(i++; i < res.length && res[i] != null && res[i].length() != 0; i++) {
				if(res[i].charAt(0) != '#') {
					list.add(res[i]);
				}
			}
			talk_ = list.toArray(new String[0]);
			if(talk_ == null) {
				LOGGER.logp(Level.WARNING, "TalkEvent", "_loadTalkData()", "talk_ == null");
				eventEnd();
			}
		} catch(Exception e) {
			LOGGER.logp(Level.WARNING, "TalkEvent", "_loadTalkData()", resourcePath + " " + e.getMessage());
			this.eventEnd();
		}
	}
	
	@Override
	public void decideKeyPressed() {
		// While waiting, the key press is only recorded for run() to use. Otherwise it sets
		// skip-once, which prints the rest immediately until the next wait command clears it.
		if(waitsKeyPress_ || waitsSelectSwitch_) {
			hasPressedKey_ = true;
		} else {
			skipsTalkOnce_ = true;
		}
	}
	
	@Override
	public void dirKeyPressed(int dir) {
		if(waitsSelectSwitch_) {
			if(dir == 0) { // 上
				// Up from option 1 wraps to the last option, and down from the last option wraps
				// to option 1.
				if(--selectedNo_ <= 0) { 
					selectedNo_ = selectNum_;
				}
				applet_.playSound("select");
			} else if(dir == 4) { // 下
				if(++selectedNo_ > selectNum_) {
					selectedNo_ = 1;
				}
				applet_.playSound("select");
			}
		}
	}
	
	public void setTalkSpeed(int talkSpeed) {
		this.talkSpeed_ = talkSpeed;
		// Speed 3 sets permanent skipping, so the text prints without pauses and key waits pass at
		// once. Lower speeds never clear the flag.
		if(talkSpeed == 3) {
			this.skipsTalk_ = true;
		}
	}
	
	private void _setTalkWindowAbove() {
		this.windowMiddleY_ = 78;
	}
	private void _setTalkWindowBelow() {
		this.windowMiddleY_ = 370;
	}
	
	@Override
	public void run() {
		if(isEnd() || talk_ == null) {
			return;
		}
		// At speed 0 waitValue_ is 8, so one letter appears every 8 calls. A waitValue_ of 0 never
		// blocks.
		if(waitCnt_ > 0) {
			if(--waitCnt_ == 0) {
				waitCnt_ = waitValue_;
			} else {
				return;
			}
		}
		
		while(true) {
			boolean hasBreakByTime = false;
			boolean hasFinishedAll = false;
			// A backslash and the character after it form a command. Commands that set
			// hasBreakByTime end this call unless skipping is on, while the others run in the same
			// call.
			if(talk_[talkIdx_].charAt(talkLetterPtr_) == '\\') {
				switch(talk_[talkIdx_].charAt(talkLetterPtr_ + 1)) {
				case 'n':
					heightPtr_ += letterHeight_;
					_initWidthPtr();
					talkLetterPtr_ += 2;
					break;
				case 'N':
					hasBreakByTime = true;
					talkLetterPtr_ = talk_[talkIdx_].length();
					break;
				case 'k':
					hasBreakByTime = true;
					// The first pass shows the mark; a later pass with a key press, or with
					// skipping on, clears the window and continues on a fresh page.
					if(waitsKeyPress_) {
						if(hasPressedKey_ || skipsTalk_) {
							talkLetterPtr_ += 2;
							waitsKeyPress_ = false;
							hasPressedKey_ = false;
							_initWidthPtr();
							_initHeightPtr();
							_drawWindow(windowImage__.getGraphics(), windowW_ / 2, windowH_ / 2);
						}
					} else { 
						// キー入力待ちを開始
						hasPressedKey_ = false;
						waitsKeyPress_ = true;
						markColorW_ = 0;
						skipsTalkOnce_ = false;
					}
					break;
				case 's':
					hasBreakByTime = true;
					if(waitsSelectSwitch_) {
						if(hasPressedKey_) {
							talkLetterPtr_ = talk_[talkIdx_].length();
							waitsSelectSwitch_ = false;
							hasPressedKey_ = false;
							_initWidthPtr();
							_initHeightPtr();
							_drawWindow(windowImage__.getGraphics(), windowW_ / 2, windowH_ / 2);
						}
					} else {
						// The options are drawn once, and later passes only check for the
						// confirming key press.
						_setSwitch(talk_[talkIdx_], talkLetterPtr_ + 2);
						skipsTalkOnce_ = false;
					}
					break;
				case 'g':
					hasBreakByTime = true;
					applet_.setScreenShake(true);
					talkLetterPtr_ += 2;
					break;
				case 'X':
					hasBreakByTime = true;
					talkLetterPtr_ += 2;
					break;
				case 'E':
					eventEnd();
					return;
				case 'u':
					_setTalkWindowAbove();
					talkLetterPtr_ += 2;
					break;
				case 'd':
					_setTalkWindowBelow();
					talkLetterPtr_ += 2;
					break;
				case 'W':
					letterColor_ = Color.white;
					talkLetterPtr_ += 2;
					break;
				case 'O':
					letterColor_ = new Color(0xFF9900);
					talkLetterPtr_ += 2;
					break;
				case 'M':
				case 'm':
					// The rest of the line is the music name: "!" resumes playback, any other name
					// restarts the music with true for 'M' and false for 'm', and an empty name
					// stops it.
					String bgmName = talk_[talkIdx_].substring(talkLetterPtr_ + 2);
					if(bgmName != null && bgmName.length() != 0) {
						if(bgmName.equals("!")) {
							applet_.getBgmPlayer().play();
						} else {
							applet_.getBgmPlayer().stop();
							if(talk_[talkIdx_].charAt(talkLetterPtr_ + 1) == 'M') {
								applet_.getBgmPlayer().play(bgmName, true);
							} else {
								applet_.getBgmPlayer().play(bgmName, false);
							}
						}
					} else {
						applet_.getBgmPlayer().stop(false);
					}
					talkLetterPtr_ = talk_[talkIdx_].length();
					break;
				case 'f': {
					// Two hex tokens give a flag index and a value, for example "\f 1A 3" sets
					// flag 0x1A to 3.
					StringTokenizer stringTokenizer = new StringTokenizer(talk_[talkIdx_].substring(talkLetterPtr_ + 2), " ");
					int i = Integer.parseInt(stringTokenizer.nextToken(), 16);
					int j = Integer.parseInt(stringTokenizer.nextToken(), 16);
					event_.setEventFlg(i, j);
					talkLetterPtr_ = talk_[talkIdx_].length();
					break;
				}
				case '?':
					StringTokenizer stringTokenizer2 = new StringTokenizer(talk_[talkIdx_].substring(talkLetterPtr_ + 2), " ");
					if(stringTokenizer2.countTokens() == 2) {
						int i = Integer.parseInt(stringTokenizer2.nextToken(), 16);
						int j = Integer.parseInt(stringTokenizer2.nextToken(), 16);
						// If the condition holds, the next script line is run. Otherwise the next
						// line is also consumed, because talkIdx_ advances here and then again
						// below.
						if(event_.getEventFlg(i) == j) {
							talkLetterPtr_ = talk_[talkIdx_].length();
							break;
						}
					} else if(stringTokenizer2.countTokens() == 1) {
						int i = Integer.parseInt(stringTokenizer2.nextToken(), 16);
						if(event_.isEventFlgOn(i)) {
							talkLetterPtr_ = talk_[talkIdx_].length();
							break;
						}
					}
					if(talkIdx_ + 1 < talk_.length) {
						talkIdx_++;
					}
					talkLetterPtr_ = talk_[talkIdx_].length();
					break;
				case '!':
					StringTokenizer stringTokenizer3 = new StringTokenizer(talk_[talkIdx_].substring(talkLetterPtr_ + 2), " ");
					if(stringTokenizer3.countTokens() == 2) {
						int i = Integer.parseInt(stringTokenizer3.nextToken(), 16);
						int j = Integer.parseInt(stringTokenizer3.nextToken(), 16);
						// This is the negation of '?': the next line runs only when the flag
						// differs from the value, or when the flag is off.
						if(event_.getEventFlg(i) != j) {
							talkLetterPtr_ = talk_[talkIdx_].length();
							break;
						}
					} else if(stringTokenizer3.countTokens() == 1) {
						int i = Integer.parseInt(stringTokenizer3.nextToken(), 16);
						if(! event_.isEventFlgOn(i)) {
							talkLetterPtr_ = talk_[talkIdx_].length();
							break;
						}
					}
					if(talkIdx_ + 1 < talk_.length) {
						talkIdx_++;
					}
					talkLetterPtr_ = talk_[talkIdx_].length();
					break;
				case 'e': {
					hasBreakByTime = true;
					// The hex event number runs up to the next space, and the pointer stops on
					// that space so that any text after it is still processed.
					int i = talk_[talkIdx_].substring(talkLetterPtr_ + 2).indexOf(' ');
					int endIdx;
					if(i == -1) {
						endIdx = talk_[talkIdx_].length();
					} else {
						endIdx = talkLetterPtr_ + 2 + i;
					}
					String s = talk_[talkIdx_].substring(talkLetterPtr_ + 2, endIdx);
					talkLetterPtr_ = endIdx;
					skipsTalkOnce_ = false;
					event_.setEvent(Integer.parseInt(s, 16));
					break;
				}
				case ' ':
					widthPtr_ += letterWidth_;
					talkLetterPtr_ += 2;
					break;
				case 'S':
					hasBreakByTime = true;
					try { 
						// The delay is read from the fourth character of the line to its end, and
						// a parse error means no delay. The sleep blocks the calling thread.
						int timeInterval = Integer.parseInt(talk_[talkIdx_].substring(3));
						Thread.sleep(timeInterval);
					} catch(Exception e) {}
					talkLetterPtr_ = talk_[talkIdx_].length();
					break;
				case 'o':
					hasBreakByTime = true;
					// The window grows by 67 by 18 pixels per call and returns without advancing
					// the pointer. After eight steps it is 536 by 144, and the next call sets it
					// to exactly 536 by 149 and moves on.
					if(windowW_ < 536) {
						windowW_ += 536 / 8;
						if(windowH_ < 149) {
							windowH_ += 149 / 8;
						}
						return; 
					} else { 
						talkLetterPtr_ += 2;
						windowW_ = 536;
						windowH_ = 149;
					}
					break;
				case 'c':
					hasBreakByTime = true;
					waitCnt_ = 0;
					// This shrinks by the same steps until the width reaches 0, and the height,
					// which stops at 5, is then forced to 0.
					if(windowW_ > 0) {
						windowW_ -= 536 / 8;
						if(windowH_ > 0) {
							windowH_ -= 149 / 8;
						}
						return; 
					} else { 
						talkLetterPtr_ += 2;
						windowW_ = 0;
						windowH_ = 0;
					}
					break;
				case '1':
				case '2':
				case '3':
				case '4':
					// A line starting with the digit of the chosen option runs the following line,
					// and a non-matching digit skips it, the same way as '?'.
					if(talk_[talkIdx_].charAt(talkLetterPtr_ + 1) == '0' + selectedNo_) {
						talkLetterPtr_ = talk_[talkIdx_].length();
					} else {
						if(talkIdx_ + 1 < talk_.length) {
							talkIdx_++;
						}
						talkLetterPtr_ = talk_[talkIdx_].length();
					}
					break;
				default:
					// An unknown command is skipped along with its two characters.
					talkLetterPtr_ += 2;
					break;
				}
			} else {
				_drawLetterToTalkWindow(talk_[talkIdx_].charAt(talkLetterPtr_));
				talkLetterPtr_++;
				_setWaitCnt(talkSpeed_);
				hasBreakByTime = true;
			}
			// Moving past the last line ends the event and stops the loop.
			if(talkLetterPtr_ >= talk_[talkIdx_].length()) {
				talkLetterPtr_ = 0;
				if(++talkIdx_ >= talk_.length) {
					eventEnd();
					hasFinishedAll = true;
				}
			}
			// The loop stops on a selection wait, at the end, or after a timed break unless
			// skipping is on, so commands without a timed break always run in the same call.
			if(waitsSelectSwitch_ || hasFinishedAll || 
			  !(skipsTalk_ || skipsTalkOnce_ || !hasBreakByTime)) {
				break;
			}
		}
	}

    /**
     * Options after "\s" are separated by ':' and drawn one per line, indented by two full-width
     * spaces. heightPtr_ ends on the last option's baseline, which paint() uses to place the
     * selection mark.
     */
    private void _setSwitch(String talk, int ptr) {
        waitsSelectSwitch_ = true;
        hasPressedKey_ = false;
        markColorW_ = 0;
        StringTokenizer stringTokenizer = new StringTokenizer(talk.substring(ptr), ":");
        selectedNo_ = 1;
        selectNum_ = stringTokenizer.countTokens();
        while(stringTokenizer.hasMoreTokens()) {
            String str = stringTokenizer.nextToken();
            _initWidthPtr();
            widthPtr_ += 2 * letterWidth_;
            for(int j = 0; j < str.length(); j++) {
            	_drawLetterToTalkWindow(str.charAt(j));
            }
            heightPtr_ += letterHeight_;
        }
        heightPtr_ -= letterHeight_;
    }
    
	private void _initFontVariables() {
		if(windowImage__ == null) {
			return;
		}
		Graphics g = windowImage__.getGraphics();
		g.setFont(EVENT_FONT);
		FontMetrics fontMetrics = g.getFontMetrics();
		// The width of a full-width space is the unit for indents and for the "\ " spacing
		// command.
		letterWidth_ = fontMetrics.stringWidth("　"); // 全角スペース
		letterHeight_ = fontMetrics.getHeight();
		letterAscent_ = fontMetrics.getAscent();
	}
	
	private void _initWidthPtr() {
		// The text starts 14 pixels from the left edge of the image and one line height plus 8
		// pixels below its top.
		widthPtr_ = 12 + 2;
	}
	
	private void _initHeightPtr() {
		heightPtr_ = letterHeight_ + 8;
	}
	
	private void _setWaitCnt(int talkSpeed) {
		switch(talkSpeed) {
		case 0:	waitValue_ = 8;	break;
		case 1:	waitValue_ = 4;	break;
		case 2:	waitValue_ = 1;	break;
		// For any other speed the previous waitValue_ is kept, which starts at 0.
		default:	break;
		}
		waitCnt_ = waitValue_;
	}

	@Override
	public void paint(Graphics g) {
		if(isEnd()) {
			return;
		}
		// For event number 0x20000002 the screen is filled white and the map is not drawn.
		if(eventNo_ == 0x20000002) {
			g.setColor(Color.white);
			g.fillRect(0, 0, 544, 448);
		} else {
			g.setColor(Color.black);
			g.fillRect(0, 0, 544, 448);
			game_.paintMapAndCharacters(g);
		}
		// While opening or closing, the window is drawn live at its current size. At full size the
		// prerendered image with the letters is used instead.
		if(windowW_ < 536) { 
			_drawWindow(g, windowMiddleX_, windowMiddleY_);
		} else {
			g.drawImage(windowImage__, windowMiddleX_ - windowW_ / 2, windowMiddleY_ - windowH_ / 2, applet_);
		}
		if(waitsSelectSwitch_) {
			int letterLeft = 12 + letterWidth_;
			// The selection mark goes up from the last option by (selectNum_ − selectedNo_) lines.
			// For example, with 3 options and option 1 chosen it sits two lines above the last
			// option.
			int letterTop = windowMiddleY_ - windowH_ / 2 + heightPtr_ - (selectNum_ - selectedNo_) * letterHeight_ - letterHeight_ / 2 + letterAscent_ / 4;
			_drawSelectMark(g, markColorW_, letterLeft, letterTop);
			markColorW_++;
		}
		if(waitsKeyPress_) {
			_drawWaitPressKeyMark(g);
		}
	}
	
	/**
	 * left and top are used as the centre of the window. The square border at full width is always
	 * drawn at the origin of g.
	 */
	private void _drawWindow(Graphics g, int left, int top) {
		if(windowW_ == 536) { 
			g.setColor(new Color(0xC0C0C0));
			g.drawRect(0, 0, windowW_, windowH_);
			g.drawRect(1, 1, windowW_ - 2, windowH_ - 2);
			g.drawRect(2, 2, windowW_ - 4, windowH_ - 4);
		}
		Graphics2D g2 = (Graphics2D)g;
		g.setColor(Color.white);
		g.drawRoundRect(left - windowW_ / 2 + 1, top - windowH_ / 2 + 1, windowW_ - 2, windowH_ - 2, 8, 8);
		g.drawRoundRect(left - windowW_ / 2 + 2, top - windowH_ / 2 + 2, windowW_ - 4, windowH_ - 4, 8, 8);
		g.drawRoundRect(left - windowW_ / 2 + 3, top - windowH_ / 2 + 2, windowW_ - 4, windowH_ - 4, 7, 7);
		g.drawRoundRect(left - windowW_ / 2 + 2, top - windowH_ / 2 + 2, windowW_ - 4, windowH_ - 4, 6, 6);
		g2.setPaint(new GradientPaint(7, top - windowH_ / 2 + 3, new Color(0x00A000),
					    7, top + windowH_ / 2 - 3, new Color(0x006400)));
		g.fillRoundRect(left - windowW_ / 2 + 3, top - windowH_ / 2 + 3, windowW_ - 6, windowH_ - 6, 8, 8);
		g.setColor(new Color(0xC0C0C0));
		g.drawRoundRect(left - windowW_ / 2, top - windowH_ / 2, windowW_, windowH_, 8, 8);
		g.drawRoundRect(left - windowW_ / 2 + 3, top - windowH_ / 2 + 3, windowW_ - 6, windowH_ - 6, 8, 8);
		g2.setPaint(null);
	}
	
	private void _drawLetterToTalkWindow(char letter) {
		Graphics2D g2 = null;
		if(windowImage__ == null) {
			g2 = (Graphics2D)applet_.getGraphics();
		} else {
			g2 = (Graphics2D)windowImage__.getGraphics();
		}
		if(g2 == null) {
			return;
		}
		g2.setFont(EVENT_FONT);
		FontMetrics fontMetrics = g2.getFontMetrics();
		
		g2.setColor(new Color(0xC0C0C0));
		// A gray copy offset by one pixel gives the letter a shadow. The pen then advances by the
		// letter's own width, not by a fixed cell width.
		g2.drawString(letter + "", widthPtr_ + 1, heightPtr_ + 1);
		g2.setColor(letterColor_);
		g2.drawString(letter + "", widthPtr_, heightPtr_);
		
		widthPtr_ += fontMetrics.stringWidth(letter + "");
		g2.setPaint(null);
		g2.dispose();
	}
	
	private void _drawWaitPressKeyMark(Graphics g) {
		int[][] xy = {
				{-10, 0, 10, 0    },
				{-26, -22, -26, -10}
			}; 
		// The counter makes a triangle wave, so the gray goes from 170 up to 240 and back. For
		// example, 100 mod 140 = 100, which becomes 40 and then 210.
		int grayRGB = markColorW_ % 140;
		if(grayRGB >= 70) {
			grayRGB = 140 - grayRGB;
		}
		grayRGB += 170; 
		markColorW_ += 2;
		g.setColor(new Color(grayRGB, grayRGB, grayRGB));
		
		int centerX = 272;
		// The arrow is centred horizontally, 6 pixels above the bottom edge of the window.
		int centerY = windowMiddleY_ + windowH_ / 2 - 6;
		for(int k = 0; k < 4; k++) {
			xy[0][k] += centerX;
			xy[1][k] += centerY;
		}
		g.fillPolygon(xy[0], xy[1], 4);
	}

	@Override
	public void flushImages() {
		if(windowImage__ != null) {
			windowImage__.flush();
			// Clearing the field makes the next initialize() create the image again.
			windowImage__ = null;
		}
	}
}
