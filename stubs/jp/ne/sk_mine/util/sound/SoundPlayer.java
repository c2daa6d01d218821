// Stand-in for the jp.ne.sk_mine helper library's sound player, which cannot be had, and for the
// sound device (this machine has none): it keeps its state and plays nothing.
package jp.ne.sk_mine.util.sound;

public class SoundPlayer {
    private boolean playable_ = true;
    /** The last music asked for; null when forgotten. */
    private String name_;
    private boolean loop_;

    public boolean isPlayable() {
        return playable_;
    }

    /** false also stops what is playing. */
    public void setPlayable(boolean playable) {
        playable_ = playable;
        if (!playable) {
            stop(false);
        }
    }

    public void play(String name) {
        play(name, false);
    }

    public void play(String name, boolean loop) {
        name_ = name;
        loop_ = loop;
    }

    /** Resumes the last music, if any. */
    public void play() {
        if (name_ != null) {
            play(name_, loop_);
        }
    }

    /** Stops and forgets the name. */
    public void stop() {
        stop(true);
    }

    /** stop(false) pauses: play() resumes. */
    public void stop(boolean forget) {
        if (forget) {
            name_ = null;
        }
    }
}
