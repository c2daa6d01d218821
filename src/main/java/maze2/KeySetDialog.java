/*
 * Modal dialog that binds six commands to letters A to Z. Each combo box starts at the applet's
 * current key for that command index. Pressing OK writes all six back only when no letter is
 * chosen twice. Because the dialog is modal and made visible in the constructor, creating one
 * blocks the caller until it is disposed.
 */
package maze2;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import jp.ne.sk_mine.util.WindowFuncs;

public final class KeySetDialog extends JDialog implements ActionListener
{
    static final long serialVersionUID = 0L;
    private GameApplet applet_;
    
    private JComboBox[] keyCBox_;
    
    KeySetDialog(JFrame owner, GameApplet parent)
    {
        super(owner, "キー設定", true);
        
        applet_ = parent;
        
        _setupDialog();
        
        pack();

        WindowFuncs.centering(this);
        
        setVisible(true);
    }
    
    private void _setupDialog()
    {
        final String[] COMs = {"上", "下", "左", "右", "決定", "キャンセル"};
        
        getContentPane().setLayout(new GridLayout(COMs.length + 1, 1));
        
        //パネルの大きさ変えちゃダメ！
        final GridLayout layout = new GridLayout(1, 2);
        
        //コンボボックスの大きさ変えちゃダメ！
        final Dimension d = new Dimension(90, 14);
        
        // Choice i is the letter 'A' + i, so index and letter convert by adding or subtracting
        // 'A'.
        final String[] str = new String[26];
        for(int i = 0; i < str.length; i ++){
            str[i] = "" + (char) ('A' + i);
        }
        
        keyCBox_ = new JComboBox[COMs.length];
        for(int i = 0; i < COMs.length; i ++){
            JPanel p = new JPanel();
            p.setLayout(layout);
            JLabel l = new JLabel(COMs[i]);
            
            keyCBox_[i] = new JComboBox(str);
            keyCBox_[i].setPreferredSize(d);
            
            // Expects getKey(i) to return an uppercase letter; for example, 'D' selects index 3.
            keyCBox_[i].setSelectedIndex( applet_.getKey(i) - 'A');
            p.add(l);
            p.add(keyCBox_[i]);
            getContentPane().add(p);
        }
        
        JPanel p = new JPanel();
        p.setLayout(new FlowLayout());
        JButton b = new JButton("OK");
        b.addActionListener(this);
        p.add(b);
        getContentPane().add(p);
    }
    
    public void actionPerformed(ActionEvent ev)
    {
        // Checks all 15 pairs of the six boxes; on a duplicate the dialog stays open and nothing
        // is saved.
        for(int i = 0; i < keyCBox_.length; i ++){
            for(int j = i + 1; j < keyCBox_.length; j ++){
                if(keyCBox_[i].getSelectedIndex() == keyCBox_[j].getSelectedIndex()){
                    JOptionPane.showMessageDialog(this,
                            "複数の動作に同じキーを割り当てることはできません。",
                            "キーの重複",
                            JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }
        }
        
        for(int i = 0; i < keyCBox_.length; i ++){
            // Command i is written to key slot i, the same index getKey was read with during
            // setup.
            applet_.setKey(i, keyCBox_[i].getSelectedItem().toString().charAt(0));
        }
        
        dispose();
    }
}
