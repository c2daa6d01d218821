// Stand-in for the jp.ne.sk_mine helper library's game base class, which cannot be had: the
// frame, the timer loop, the back buffer, the key slots and the two sound players the game uses.
package jp.ne.sk_mine.util.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;
import java.util.Random;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import jp.ne.sk_mine.util.sound.SoundPlayer;

/**
 * Keys, ticks and painting all run on the event thread, so the game's state needs no lock.
 */
public abstract class BaseApplet extends JPanel {
    private static final long serialVersionUID = 1L;
    private static final int SHAKE_PIXELS = 4;
    private static final Random RANDOM = new Random();

    protected JFrame mFrame;

    private final Timer timer_;
    private int fps_ = 30;
    private int width_;
    private int height_;
    private BufferedImage buffer_;
    private int shakeCount_;
    private int shakeX_;
    private int shakeY_;
    private int resetKey_ = KeyEvent.VK_UNDEFINED;
    /** Slots 0-5: up, down, left, right, decide, cancel; upper-case letters. */
    private final int[] keys_ = {'I', 'K', 'J', 'L', 'Z', 'X'};
    private final SoundPlayer soundPlayer_ = new SoundPlayer();
    private final SoundPlayer bgmPlayer_ = new SoundPlayer();

    public BaseApplet() {
        setBackground(Color.black);
        setFocusable(true);
        setFocusTraversalKeysEnabled(false);
        timer_ = new Timer(1000 / fps_, e -> _tick());
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (resetKey_ != KeyEvent.VK_UNDEFINED && e.getKeyCode() == resetKey_) {
                    myReset();
                    e.consume();
                } else if (gameKeyPressed(e)) {
                    e.consume();
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {
                if (gameKeyReleased(e)) {
                    e.consume();
                }
            }
        });
    }

    /**
     * Makes the frame (closing it calls quit()), puts the applet in its centre with a w x h
     * preferred size, sets mFrame, calls myInit(), packs and shows the frame, gives the applet
     * the focus, calls initBeforeLoop() and starts the loop. All of it runs on the event thread.
     */
    public static void startApplication(String title, BaseApplet a, int w, int h) {
        Runnable start = () -> a._start(title, w, h);
        if (SwingUtilities.isEventDispatchThread()) {
            start.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(start);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        }
    }

    private void _start(String title, int w, int h) {
        width_ = w;
        height_ = h;
        JFrame frame = new JFrame(title);
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                quit();
            }
        });
        setPreferredSize(new Dimension(w, h));
        frame.getContentPane().add(this, BorderLayout.CENTER);
        mFrame = frame;
        myInit();
        frame.pack();
        frame.setVisible(true);
        if (!requestFocusInWindow()) {
            requestFocus();
        }
        initBeforeLoop();
        timer_.start();
    }

    private void _tick() {
        myRun();
        if (shakeCount_ > 0) {
            shakeCount_--;
            shakeX_ = RANDOM.nextInt(SHAKE_PIXELS * 2 + 1) - SHAKE_PIXELS;
            shakeY_ = RANDOM.nextInt(SHAKE_PIXELS * 2 + 1) - SHAKE_PIXELS;
        } else {
            shakeX_ = shakeY_ = 0;
        }
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (buffer_ == null) {
            buffer_ = new BufferedImage(Math.max(width_, 1), Math.max(height_, 1), BufferedImage.TYPE_INT_RGB);
        }
        Graphics2D g2 = buffer_.createGraphics();
        try {
            myPaint(g2);
        } finally {
            g2.dispose();
        }
        g.drawImage(buffer_, shakeX_, shakeY_, null);
    }

    /** The loop's speed: a tick every 1000 / fps ms. */
    public void setRunFps(int fps) {
        fps_ = Math.max(fps, 1);
        timer_.setDelay(1000 / fps_);
        timer_.setInitialDelay(1000 / fps_);
    }

    /** The key that calls myReset() instead of gameKeyPressed; VK_UNDEFINED: none. */
    public void setResetKey(int keyCode) {
        resetKey_ = keyCode;
    }

    /** Slot 0-5: up, down, left, right, decide, cancel. Stored upper case. */
    public void setKey(int slot, char key) {
        keys_[slot] = Character.toUpperCase(key);
    }

    /** The upper-case letter of the slot. */
    public int getKey(int slot) {
        return keys_[slot];
    }

    public boolean isUpKey(int code) {
        return code == keys_[0] || code == KeyEvent.VK_UP;
    }

    public boolean isDownKey(int code) {
        return code == keys_[1] || code == KeyEvent.VK_DOWN;
    }

    public boolean isLeftKey(int code) {
        return code == keys_[2] || code == KeyEvent.VK_LEFT;
    }

    public boolean isRightKey(int code) {
        return code == keys_[3] || code == KeyEvent.VK_RIGHT;
    }

    public boolean isDecideKey(int code) {
        return code == keys_[4] || code == KeyEvent.VK_ENTER;
    }

    public boolean isCancelKey(int code) {
        return code == keys_[5];
    }

    /** Sound effects. */
    public SoundPlayer getSoundPlayer() {
        return soundPlayer_;
    }

    /** Music. */
    public SoundPlayer getBgmPlayer() {
        return bgmPlayer_;
    }

    public void playSound(String name) {
        soundPlayer_.play(name);
    }

    public void stopAllSounds() {
        soundPlayer_.stop();
        bgmPlayer_.stop();
    }

    /** true shakes the picture a few pixels for about a second, then it stops by itself. */
    public void setScreenShake(boolean shake) {
        shakeCount_ = shake ? fps_ : 0;
    }

    /** Calls myQuit(), stops the loop, disposes the frame and exits. */
    public void quit() {
        try {
            myQuit();
        } finally {
            timer_.stop();
            if (mFrame != null) {
                mFrame.dispose();
            }
            System.exit(0);
        }
    }

    protected abstract boolean gameKeyPressed(KeyEvent e);

    protected abstract boolean gameKeyReleased(KeyEvent e);

    protected abstract void myInit();

    protected abstract void myReset();

    protected abstract void initBeforeLoop();

    protected abstract void myRun();

    protected abstract void myPaint(Graphics2D g2);

    protected abstract void myQuit();
}
