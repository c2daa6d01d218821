/*
 * Shows a Swing window in which the player picks the number of items that the given GiveItemEvent
 * asks for, with one combo box per pick. Each combo lists the event items in ItemList's order,
 * followed by a last entry for choosing nothing. Enter, the applet's key 4 or the OK button
 * collect the chosen indexes, sort them in ascending order and pass them to
 * giveItemEvent_.select(). Key 5 or closing the window passes an empty array as a cancel, and each
 * of these paths then disposes of the frame.
 */
package maze2.event;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import maze2.GameApplet;
import maze2.GameVariables;
import maze2.ItemList;

/**
 * イベントでのアイテム選択用フレーム
 */
class EventItemListFrame extends JFrame implements ActionListener, GameVariables {
  /** SerialVersionUID */
  static final long serialVersionUID = 0L;

  /**
   * combo box
   */
  private JComboBox[] combos_;
  /**
   * applet
   */
  private GameApplet applet_;
  /**
   * イベント
   */
  private GiveItemEvent giveItemEvent_;
  /**
   * アイテムリスト
   */
  private ItemList itemList_;
  

  /**
   * コンストラクタ
   */
  EventItemListFrame(GiveItemEvent giveItemEvent, ItemList itemList,
                     GameApplet applet) {
    giveItemEvent_ = giveItemEvent;
    itemList_ = itemList;
    applet_ = applet;
    _setup();
  }

  /**
   * セットアップします。
   */
  private void _setup() {
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        //キャンセルも押されたことにする。
        giveItemEvent_.select(new int[0]);
        dispose();
      }
    });
    Container contentPane = getContentPane();
    contentPane.setLayout(new BorderLayout());
    contentPane.setBackground(new Color(180, 220, 180));
    JPanel panel = new JPanel();
    panel.setOpaque(false);
    // The selecting count sets both the number of combos and the number of grid rows, and
    // _getSelectedItems reads it again, so it has to stay the same while the frame is open.
    int selectingNum = giveItemEvent_.getSelectingNum();
    JLabel label = new JLabel("<html>アイテムを<font color=#ff6600 size=+1>" + selectingNum + "個</font>選んでOKボタンを押してください。</html>");
    label.setOpaque(false);
    panel.add(label);
    contentPane.add(panel, BorderLayout.NORTH);
    panel = new JPanel(new GridLayout(selectingNum, 1));
    panel.setOpaque(false);
    combos_ = new JComboBox[selectingNum];
    for (int i = 0; i < selectingNum; i++) {
      // Each combo gets its own iterator over the same order, so all combos list the same entries,
      // and index k in any combo means the k-th event item.
      Iterator<Integer> iterator = itemList_.getEventItemOrder().iterator();
      combos_[i] = new JComboBox();
      combos_[i].setOpaque(false);
      while(iterator.hasNext()) {
        int itemNo = iterator.next().intValue();
        combos_[i].addItem(itemList_.getEventItemName(itemNo));
      }
      combos_[i].addItem("何も選ばない");
      combos_[i].addKeyListener(new KeyAdapter() {
        public void keyPressed(KeyEvent e) {
          int keyCode = e.getKeyCode();
          // While any popup is open, Enter or key 4 only closes every popup, so the choice in the
          // dropdown is confirmed first. The selection is submitted on the next press, when no
          // popup is open.
          if (keyCode == KeyEvent.VK_ENTER || keyCode == applet_.getKey(4)) {
            boolean preventBubbling = false;
            for (int i = 0; i < combos_.length; i++) {
              if (combos_[i].isPopupVisible()) {
                preventBubbling = true;
              }
              combos_[i].hidePopup();
            }
            if (! preventBubbling) {
              _getSelectedItems();
            }
          } else if (keyCode == applet_.getKey(5)) {
            //キャンセル
            giveItemEvent_.select(new int[0]);
            dispose();
          }
        }
      });
      JLabel label1 = new JLabel((i + 1) + "つめ");
      label1.setOpaque(false);
      JPanel panel1 = new JPanel(new FlowLayout());
      panel1.setOpaque(false);
      panel1.add(label1);
      panel1.add(combos_[i]);
      panel.add(panel1);
    }
    contentPane.add(panel, BorderLayout.CENTER);
    JPanel panel2 = new JPanel();
    panel2.setOpaque(false);
    JButton button = new JButton("OK");
    button.addActionListener(this);
    panel2.add(button);
    contentPane.add(panel2, BorderLayout.SOUTH);
    pack();
  }
  
  /**
   * 選択されたアイテムを取得します。
   */
  private void _getSelectedItems() {
    int selectingNum = giveItemEvent_.getSelectingNum();
    int[] selectedItemNos = new int[selectingNum];
    for (int i = 0; i < selectingNum; i++) {
      selectedItemNos[i] = combos_[i].getSelectedIndex();
      // If any combo is left on the last, "choose nothing" entry, the whole selection becomes an
      // empty array, the same as a cancel; for example, three picks with the second left on that
      // entry give [].
      if (selectedItemNos[i] == (combos_[i].getItemCount() - 1)) {
        //選ばれなかった。
        selectedItemNos = new int[0];
        break;
      }
    }
    //順番にソート
    if (selectedItemNos.length > 0) {
      // A bubble sort puts the indexes in ascending order and keeps duplicates, so [4, 1, 4]
      // becomes [1, 4, 4].
      boolean isSorting = true;
      while(isSorting) {
        isSorting = false;
        for (int i = 0; i < selectingNum - 1; i++) {
          if (selectedItemNos[i] > selectedItemNos[i + 1]) {
            isSorting = true;
            int temp = selectedItemNos[i];
            selectedItemNos[i] = selectedItemNos[i + 1];
            selectedItemNos[i + 1] = temp;
          }
        }
      }
    }
    // 選択したアイテムをイベントに返します。
    giveItemEvent_.select(selectedItemNos);
    dispose();
  }

  /**
   * OKが押された時
   */
  public void actionPerformed(ActionEvent e) {
    _getSelectedItems();
  }
}
