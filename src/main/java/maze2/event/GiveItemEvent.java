/*
 * Lets the player hand items over from a list window and applies the result to the story flags.
 * initialize opens an EventItemListFrame bound to this event, and select only stores the chosen
 * list positions. The next run call converts them to item numbers, removes any matching item set
 * from itemList_, records the outcome in an event flag, queues a follow-up event and ends this
 * event. getSelectingNum tells how many items the current event number expects, and end disposes
 * the window.
 */
package maze2.event;

import java.awt.Graphics;
import java.util.ArrayList;

import maze2.GameApplet;
import maze2.ItemList;

/**
 * アイテムをあげる
 *
 * 例 NPCに対して使う
 *
 */
public final class GiveItemEvent extends EventBase {

    private EventItemListFrame frame_;
    /**
     * Hand-off from select to run; it stays null until a selection arrives, so run does nothing
     * until then.
     */
    private int[] selectedIndices_;

    public GiveItemEvent(int eventNo, GameEvent event, GameApplet applet) {
        super(eventNo, event, applet);
    }

    @Override
    public void initialize() {
        frame_ = new EventItemListFrame(this, itemList_, applet_);
        frame_.setVisible(true);
    }

    @Override
    public void run() {
        if (selectedIndices_ != null) {
            // _select runs on the event's own tick rather than inside select, and eventEnd follows
            // even when nothing matched, so a wrong selection still closes the event.
            _select(selectedIndices_);
            eventEnd();
        }
    }

    /**
     *
     * @param indices 選択されたインデックス
     */
    public void select(int[] indices) {
        selectedIndices_ = indices;
    }

    private final void _select(int[] indices) {
        // Indexed by item number, not list position; an entry is true only if that item was
        // picked.
        boolean[] selected = new boolean[ItemList.ITEM_NUM];
        ArrayList<Integer> eventItemOrder = itemList_.getEventItemOrder();
        // A selection of the wrong size is discarded whole, leaving every entry false so no case
        // below can match; for event 4 that gives flag 2.
        if (getSelectingNum() == indices.length) {
            for (int i = 0; i < indices.length; i++) {
                // eventItemOrder maps a list position to its item number, e.g. if position 0 lists
                // item 93, indices {0} sets selected[93].
                selected[eventItemOrder.get(indices[i])] = true;
            }
        }

        // Only the low byte of the event number picks the case below; most cases come in runs of
        // three that share one pattern through idx.
        int event = eventNo_ & 0xff;
        switch (event) {
            case 4:// 王からの依頼　談話
                // Checks the four three-item sets in order; the first complete set is removed and
                // sets flag 337 to 3, 4, 5 or 6, and anything else sets it to 2.
                if (selected[29] && selected[30] && selected[31]) {// ルピナスの花
                    itemList_.subItem(29);
                    itemList_.subItem(30);
                    itemList_.subItem(31);
                    event_.setEventFlg(337, 3);
                } else if (selected[32] && selected[33] && selected[34]) {// ワグナーの首
                    itemList_.subItem(32);
                    itemList_.subItem(33);
                    itemList_.subItem(34);
                    event_.setEventFlg(337, 4);
                } else if (selected[35] && selected[36] && selected[37]) {// ページの本
                    itemList_.subItem(35);
                    itemList_.subItem(36);
                    itemList_.subItem(37);
                    event_.setEventFlg(337, 5);
                } else if (selected[38] && selected[39] && selected[40]) {// 宝石
                    itemList_.subItem(38);
                    itemList_.subItem(39);
                    itemList_.subItem(40);
                    event_.setEventFlg(337, 6);
                } else {
                    event_.setEventFlg(337, 2);
                }

                // The follow-up event carries this case's number, 4, in bits 8 to 15 and the flag
                // value in the low byte, e.g. flag 5 gives 0x20000405.
                event_.setEvent(0x20000400 | event_.getEventFlg(337));

                break;
            case 6:
            case 7:
            case 8:// 王からの依頼　はい
            {
                // idx is 0, 1 or 2 for events 6, 7 and 8 and shifts both the item and the flag
                // number; event 7 checks item 93 and flag 340.
                int idx = (eventNo_ & 0xff) - 6;
                if (selected[92 + idx]) {
                    itemList_.subItem(92 + idx);
                    event_.setEventFlg(339 + idx, 2);
                    // Addition binds tighter than <<, so this is (6 + idx) << 8, putting the
                    // event's own low byte in bits 8 to 15; event 7 with flag 2 gives 0x20000702.
                    event_.setEvent(0x20000000 | 6 + idx << 8 | event_.getEventFlg(339 + idx));
                }
            }
            break;
            case 9:// 王からの依頼　いいえ
            case 10:
            case 11: {
                int idx = (eventNo_ & 0xff) - 9;
                // The two-item cases need both items of the pair, three numbers apart; picking
                // only one leaves the items and flags untouched and queues nothing.
                if (selected[98 + idx] && selected[101 + idx]) {
                    itemList_.subItem(98 + idx);
                    itemList_.subItem(101 + idx);
                    event_.setEventFlg(342 + idx, 2);
                    event_.setEvent(0x20000000 | 9 + idx << 8 | event_.getEventFlg(342 + idx));
                }
            }
            break;
            case 12:// 群からの依頼　肉
            case 13:
            case 14: {
                int idx = (eventNo_ & 0xff) - 12;
                if (selected[95 + idx]) {
                    itemList_.subItem(95 + idx);
                    event_.setEventFlg(345 + idx, 2);
                    event_.setEvent(0x20000000 | 12 + idx << 8 | event_.getEventFlg(345 + idx));
                }
            }
            break;
            case 15:// 群からの依頼　ペンダント
            case 16:
            case 17: {
                int idx = (eventNo_ & 0xff) - 15;
                if (selected[89 + idx]) {
                    itemList_.subItem(89 + idx);
                    event_.setEventFlg(348 + idx, 2);
                    event_.setEvent(0x20000000 | 15 + idx << 8 | event_.getEventFlg(348 + idx));
                }
            }
            break;
            case 18:// 群からの依頼　教典
            case 19:
            case 20: {
                int idx = (eventNo_ & 0xff) - 18;
                if (selected[86 + idx]) {
                    itemList_.subItem(86 + idx);
                    event_.setEventFlg(351 + idx, 2);
                    event_.setEvent(0x20000000 | 18 + idx << 8 | event_.getEventFlg(351 + idx));
                }
            }
            break;
            case 21:// 群からの依頼　カモミール
            case 22:
            case 23: {
                int idx = (eventNo_ & 0xff) - 21;
                if (selected[83 + idx]) {
                    itemList_.subItem(83 + idx);
                    event_.setEventFlg(354 + idx, 2);
                    event_.setEvent(0x20000000 | 21 + idx << 8 | event_.getEventFlg(354 + idx));
                }
            }
            break;
            case 24:// 群からの依頼　あばら
            case 25:
            case 26: {
                int idx = (eventNo_ & 0xff) - 24;
                if (selected[68 + idx]) {
                    itemList_.subItem(68 + idx);
                    event_.setEventFlg(357 + idx, 2);
                    event_.setEvent(0x20000000 | 24 + idx << 8 | event_.getEventFlg(357 + idx));
                }
            }
            break;
            case 27:// 群からの依頼　草笛
            case 28:
            case 29: {
                int idx = (eventNo_ & 0xff) - 27;
                if (selected[77 + idx] && selected[80 + idx]) {
                    itemList_.subItem(77 + idx);
                    itemList_.subItem(80 + idx);
                    event_.setEventFlg(360 + idx, 2);
                    event_.setEvent(0x20000000 | 27 + idx << 8 | event_.getEventFlg(360 + idx));
                }
            }
            break;
            case 30:// 群からの依頼　石けん
            case 31:
            case 32: {
                int idx = (eventNo_ & 0xff) - 30;
                if (selected[71 + idx] && selected[74 + idx]) {
                    itemList_.subItem(71 + idx);
                    itemList_.subItem(74 + idx);
                    event_.setEventFlg(363 + idx, 2);
                    event_.setEvent(0x20000000 | 30 + idx << 8 | event_.getEventFlg(363 + idx));
                }
            }
            break;
            case 33:// 群からの依頼　石
            case 34:
            case 35: {
                int idx = (eventNo_ & 0xff) - 33;
                if (selected[65 + idx]) {
                    itemList_.subItem(65 + idx);
                    event_.setEventFlg(366 + idx, 2);
                    event_.setEvent(0x20000000 | 33 + idx << 8 | event_.getEventFlg(366 + idx));
                }
            }
            break;
            case 36:// 群からの依頼　軟膏
            case 37:
            case 38: {
                int idx = (eventNo_ & 0xff) - 36;
                if (selected[59 + idx]) {
                    // Either of two items is accepted, tried in order; the flag value, 3 or 4,
                    // records which one was given.
                    itemList_.subItem(59 + idx);
                    event_.setEventFlg(369 + idx, 3);
                } else if (selected[62 + idx]) {
                    itemList_.subItem(62 + idx);
                    event_.setEventFlg(369 + idx, 4);
                } else {
                    // This break leaves the whole switch, so when neither item was picked no flag
                    // changes and no follow-up event is queued.
                    break;
                }
                event_.setEvent(0x20000000 | 36 + idx << 8 | event_.getEventFlg(369 + idx));
            }
            break;
            case 39:
            case 40:
            case 41: {
                int idx = (eventNo_ & 0xff) - 39;
                if (selected[53 + idx]) {
                    itemList_.subItem(53 + idx);
                    event_.setEventFlg(372 + idx, 3);
                } else if (selected[56 + idx]) {
                    itemList_.subItem(56 + idx);
                    event_.setEventFlg(372 + idx, 4);
                } else {
                    break;
                }
                event_.setEvent(0x20000000 | 39 + idx << 8 | event_.getEventFlg(372 + idx));
            }
            break;
            case 42:
            case 43:
            case 44: {
                int idx = (eventNo_ & 0xff) - 42;
                // Four alternative items, three numbers apart, map to flag values 3 to 6 in the
                // order tested.
                if (selected[41 + idx]) {
                    itemList_.subItem(41 + idx);
                    event_.setEventFlg(375 + idx, 3);
                } else if (selected[44 + idx]) {
                    itemList_.subItem(44 + idx);
                    event_.setEventFlg(375 + idx, 4);
                } else if (selected[47 + idx]) {
                    itemList_.subItem(47 + idx);
                    event_.setEventFlg(375 + idx, 5);
                } else if (selected[50 + idx]) {
                    itemList_.subItem(50 + idx);
                    event_.setEventFlg(375 + idx, 6);
                } else {
                    break;
                }
                event_.setEvent(0x20000000 | 42 + idx << 8 | event_.getEventFlg(375 + idx));
            }
            break;
        }
    }

    /**
     * @return 選択すべき数
     */
    public int getSelectingNum() {
        // Must agree with the switch in _select: 3 for the three-item sets of event 4, 2 for the
        // pair cases 9–11, 27–29 and 30–32, and 1 for every other case.
        int event = eventNo_ & 0xff;
        if (event == 4) {// 王アイテム選択(談話)
            return 3;
        } else if (30 <= event && event <= 32 || 27 <= event && event <= 29 || 9 <= event && event <= 11) {// 石けん 草笛

            return 2;
        } else {
            return 1;
        }
    }

    /**
     * Keys are ignored while this event runs; it advances only once select has stored a selection.
     */
    @Override
    public void decideKeyPressed() {
    }

    @Override
    public void cancelKeyPressed() {
    }

    @Override
    public void dirKeyPressed(int dir) {
    }

    @Override
    public void paint(Graphics g) {
    }

    @Override
    public void end() {
        // Closes the list window opened in initialize; frame_ stays null if initialize never ran.
        if (frame_ != null) {
            frame_.dispose();
        }
    }

}
