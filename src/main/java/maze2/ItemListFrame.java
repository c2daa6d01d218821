/*
 * Shows the player's items in a fixed-size window that the close button does not close, with three
 * tabs: a general tab of use, key and score slots, a list of event item names, and a grid of title
 * icons. The constructor only builds empty, hidden slot panels. setApplet must be called before
 * setItemImages, which cuts 32x32 icons from two sprite sheets through the applet, and before any
 * use slot is clicked. After that, initialize shows or hides every slot from a full array of item
 * values, where -1 means not owned, and update changes one item at a time.
 */
package maze2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.border.SoftBevelBorder;

import jp.ne.sk_mine.util.image.ImageLoader;

import useful.Useful;

public final class ItemListFrame extends JFrame implements GameVariables
{
    static final long serialVersionUID = 0L;
    /**
     * Set only by setApplet; used to crop icons and to hand keyboard focus back after a use slot
     * is clicked.
     */
    private GameApplet applet_;
    private GameMaster game_;
    private ItemList itemList_;
    
    /**
     * Sprite sheet currently being cut into icons; it is non-null only while setItemImages runs.
     */
    private Image itemImage_;
    
    /**
     * Slot arrays are indexed by position within each section: general item values 0 to 9 map to
     * use slots, 10 to 14 to key slots, and from 15 on to score slots.
     */
    private JPanel[] useItemPanels_;
    private JLabel[] useItemNumberLabels_;
    private JPanel[] keyItemPanels_;
    private JLabel[] keyItemNumberLabels_;
    private JPanel[] scoreItemPanels_;
    private JLabel[] scoreItemNumberLabels_;
    private JPanel[] titleItemPanels_;
    
    /**
     * Event items appear by name only, in the order the model received them.
     */
    private JList eventItemList_;
    private DefaultListModel eventItemListModel_;
    
    public ItemListFrame(GameMaster game, ItemList il)
    {
        super("アイテムリスト");
        
        // Both references are kept for later calls: game_ receives useItem requests and itemList_
        // supplies event item names and their order.
        this.game_ = game;
        this.itemList_ = il;
        
        _setup();
    }
    
    private void _setup()
    {
        //Windowの閉じるボタンでは閉じないようにする。
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        
        //リサイズ無効
        setResizable(false);
        
        JTabbedPane tab = new JTabbedPane(JTabbedPane.TOP);
        
        Dimension d = new Dimension(64 - 2, 64 - 26);
        
        //一般
        JPanel basePanel = new JPanel();
        basePanel.setLayout(new BorderLayout());
        
        //"use"
        JPanel usePanel = new JPanel();
        usePanel.setLayout(new GridLayout(2, 5));
        usePanel.setBackground(new Color(180, 255, 180));
        // Ten use slots in two rows of five; each starts hidden until initialize or update reports
        // an owned item.
        useItemPanels_ = new JPanel[10];
        useItemNumberLabels_ = new JLabel[10];
        for( int i = 0; i < 10; i ++){
            useItemPanels_[i] = new JPanel(new BorderLayout());
            useItemPanels_[i].setOpaque(false);
            useItemPanels_[i].setPreferredSize(d);
            JPanel labelPanel = new JPanel(new GridLayout(3, 1));
            labelPanel.setOpaque(false);
            // Shows the number key for the slot: slot 0 reads 1key, slot 8 reads 9key and slot 9
            // reads 0key.
            JLabel l = new JLabel( "" + ((i + 1) % 10) + "key");
            l.setOpaque(false);
            labelPanel.add(l);
            JPanel spacer = new JPanel();
            spacer.setOpaque(false);
            labelPanel.add(spacer);
            useItemNumberLabels_[i] = new JLabel("x99");
            useItemNumberLabels_[i].setOpaque(false);
            labelPanel.add(useItemNumberLabels_[i]);
            useItemPanels_[i].add(labelPanel, BorderLayout.EAST);
            useItemPanels_[i].setVisible(false);
            useItemPanels_[i].addMouseListener(new MouseAdapter(){
                public void mousePressed(MouseEvent ev)
                {
                    Object o = ev.getSource();
                    // Finds the pressed slot by identity and passes its 1-based number, so slot 0
                    // uses item 1 and slot 9 uses item 10; keyboard focus then goes back to the
                    // applet.
                    for( int i = 0; i < 10; i ++){
                        if(useItemPanels_[i] == o){
                            game_.useItem(i + 1);
                            applet_.requestFocus();
                            break;
                        }
                    }
                }
            });
            usePanel.add(useItemPanels_[i]);
        }
        basePanel.add(usePanel, BorderLayout.NORTH);
        
        //"key"
        JPanel keyPanel = new JPanel();
        keyPanel.setLayout(new GridLayout(1, 5));
        keyPanel.setBackground(new Color(150, 220, 150));
        // Key slots show a count but have no key label and no click handler.
        keyItemPanels_ = new JPanel[5];
        keyItemNumberLabels_ = new JLabel[5];
        for( int i = 0; i < 5; i ++){
            keyItemPanels_[i] = new JPanel(new BorderLayout());
            keyItemPanels_[i].setOpaque(false);
            keyItemPanels_[i].setPreferredSize(d);
            JPanel labelPanel = new JPanel(new GridLayout(3, 1));
            labelPanel.setOpaque(false);
            JPanel spacer1 = new JPanel();
            spacer1.setOpaque(false);
            labelPanel.add(spacer1);
            JPanel spacer2 = new JPanel();
            spacer2.setOpaque(false);
            labelPanel.add(spacer2);
            keyItemNumberLabels_[i] = new JLabel("×99");
            keyItemNumberLabels_[i].setOpaque(false);
            labelPanel.add(keyItemNumberLabels_[i]);
            keyItemPanels_[i].add(labelPanel, BorderLayout.EAST);
            keyItemPanels_[i].setVisible(false);
            keyPanel.add(keyItemPanels_[i]);
        }
        basePanel.add(keyPanel, BorderLayout.CENTER);
        
        //"score"
        JPanel scorePanel = new JPanel();
        scorePanel.setLayout(new GridLayout(2, 5));
        scorePanel.setBackground(new Color(150, 200, 150));
        scoreItemPanels_ = new JPanel[10];
        scoreItemNumberLabels_ = new JLabel[10];
        for( int i = 0; i < 10; i ++){
            scoreItemPanels_[i] = new JPanel(new BorderLayout());
            scoreItemPanels_[i].setOpaque(false);
            scoreItemPanels_[i].setPreferredSize(d);
            // The last score slot gets no count label, so scoreItemNumberLabels_[9] stays null.
            if(i < 9){
                JPanel labelPanel = new JPanel(new GridLayout(3, 1));
                labelPanel.setOpaque(false);
                JPanel spacer1 = new JPanel();
                spacer1.setOpaque(false);
                labelPanel.add(spacer1);
                JPanel spacer2 = new JPanel();
                spacer2.setOpaque(false);
                labelPanel.add(spacer2);
                scoreItemNumberLabels_[i] = new JLabel("×99");
                scoreItemNumberLabels_[i].setOpaque(false);
                labelPanel.add(scoreItemNumberLabels_[i]);
                scoreItemPanels_[i].add(labelPanel, BorderLayout.EAST);
            }
            scoreItemPanels_[i].setVisible(false);
            scorePanel.add(scoreItemPanels_[i]);
        }
        basePanel.add(scorePanel, BorderLayout.SOUTH);
        
        tab.add(basePanel, "一般", 0);
        
        //イベント
        JPanel eventPanel = new JPanel(new GridLayout(1, 1));
        eventPanel.setBackground(new Color(150, 200, 150));
        eventItemListModel_ = new DefaultListModel();
        eventItemList_ = new JList(eventItemListModel_);
        eventPanel.add(new JScrollPane( eventItemList_,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER ));
        tab.add(eventPanel, "イベント", 1);
        
        //称号
        JPanel titleBackPanel = new JPanel();
        titleBackPanel.setBackground(Color.black);
        // Title slots fill a 4 by 4 grid on a black background and carry no count label.
        JPanel titlePanel = new JPanel(new GridLayout(4, 4));
        titlePanel.setOpaque(false);
        titleItemPanels_ = new JPanel[ItemList.TITLE_ITEM_NUM];
        d = new Dimension(64 - 26, 64 - 26);
        for(int i = 0; i < ItemList.TITLE_ITEM_NUM; i ++){
            titleItemPanels_[i] = new JPanel(new BorderLayout());
            titleItemPanels_[i].setOpaque(false);
            titleItemPanels_[i].setPreferredSize(d);
            titlePanel.add(titleItemPanels_[i]);
        }
        
        titleBackPanel.add(titlePanel);
        
        tab.add(titleBackPanel, "称号", 2);
        
        getContentPane().add(tab);
        pack();
    }
    
    /**
     *  
     *  @param val アイテム値の配列
     */
    public void initialize(short[] val)
    {
        // val must hold at least TITLE_ITEM_PTR + TITLE_ITEM_NUM entries. A value of -1 hides the
        // slot, and any other value shows it with that count; for example, val[12] = 3 shows key
        // slot 2 labelled x3. Labels are written even for hidden slots.
        for(int i = 0; i < ItemList.GENERAL_ITEM_NUM; i ++){
            if(i < 10){
                useItemPanels_[i].setVisible(val[i] != -1);
                useItemNumberLabels_[i].setText( "x" + val[i]);
            }
            else if(i < 15){
                keyItemPanels_[i - 10].setVisible( val[i] != -1);
                keyItemNumberLabels_[i - 10].setText( "x" + val[i]);
            }
            else{
                scoreItemPanels_[i - 15].setVisible( val[i] != -1);
                scoreItemNumberLabels_[i - 15].setText( "x" + val[i]);
            }
        }
        // Clearing first keeps repeated calls from duplicating names; the list is rebuilt from
        // ItemList's own ordering, not from val.
        eventItemListModel_.clear();
        Iterator<Integer> it = itemList_.getEventItemOrder().iterator();
        while(it.hasNext()){
            int key = it.next().intValue();
            eventItemListModel_.addElement( itemList_.getEventItemName( key));
        }
        //称号アイテムは106番から
        for( int i = 0; i < ItemList.TITLE_ITEM_NUM; i ++){
            // Title slots only toggle visibility, reading val from TITLE_ITEM_PTR onward.
            titleItemPanels_[i].setVisible( val[ItemList.TITLE_ITEM_PTR + i] != -1);
        }
    }
    
    public void setApplet(GameApplet a)
    {
        applet_ = a;
    }
    
    /**
     * Order matters: general icons are cut while item.png is loaded, and _getTitleItemImage reads
     * itemImage_, so title_item.png must be loaded before the title loop. Each sheet is flushed
     * right after use. Slot i receives the icon for code i+1.
     */
    public void setItemImages()
    {
        _loadItemImage("item.png");
        
        // One border instance is shared by all general slots.
        final SoftBevelBorder b = new SoftBevelBorder(SoftBevelBorder.LOWERED);
        
        for(int i = 0; i < ItemList.GENERAL_ITEM_NUM; i ++){
            JLabel l = new JLabel( new ImageIcon(getItemImage(i + 1, itemImage_)));
            if(i < 10){
                useItemPanels_[i].add(l, BorderLayout.CENTER);
                useItemPanels_[i].setBorder(b);
            }
            else if(i < 15){
                keyItemPanels_[i - 10].add(l, BorderLayout.CENTER);
                keyItemPanels_[i - 10].setBorder(b);
            }
            else{
                scoreItemPanels_[i - 15].add(l, BorderLayout.CENTER);
                scoreItemPanels_[i - 15].setBorder(b);
            }
        }
        
        _flushItemImage();
        
        _loadItemImage("title_item.png");
        
        for(int i = 0; i < ItemList.TITLE_ITEM_NUM; i ++){
            JLabel l = new JLabel(new ImageIcon(_getTitleItemImage(i)));
            titleItemPanels_[i].add(l, BorderLayout.CENTER);
            // Title slots are hidden again after getting their icon; initialize or update shows
            // the owned ones.
            titleItemPanels_[i].setVisible(false);
        }
        
        _flushItemImage();
        
        repaint();
    }
    
    /**
     * item is a 0-based index in the same layout as initialize's array: below 10 use, then key,
     * then score up to GENERAL_ITEM_NUM, titles from TITLE_ITEM_PTR, and anything in between is an
     * event item. A quantity of -1 never hides a slot; it only skips showing it, while the label
     * still gets the new text.
     */
    public void update(int item, int quantity)
    {
        if(item < 10){
            if(quantity != -1) useItemPanels_[item].setVisible(true);
            useItemNumberLabels_[item].setText( "x" + quantity);
        }
        else if(item < 15){
            if(quantity != -1) keyItemPanels_[item - 10].setVisible(true);
            keyItemNumberLabels_[item - 10].setText( "x" + quantity);
        }
        else if(item < ItemList.GENERAL_ITEM_NUM){
            if(quantity != -1) scoreItemPanels_[item - 15].setVisible(true);
            scoreItemNumberLabels_[item - 15].setText( "x" + quantity);
        }
        else if(ItemList.TITLE_ITEM_PTR <= item){
            final int index = item - ItemList.TITLE_ITEM_PTR;
            // Titles only become visible here and never get a count.
            if(quantity != -1) titleItemPanels_[index].setVisible(true);
        }
        else{
            // Event names are looked up with item + 1. A positive quantity appends the name, and
            // zero or less removes its first occurrence, so an item reported twice as positive is
            // listed twice.
            final String itemName = itemList_.getEventItemName(item + 1);
            if(quantity > 0){
                eventItemListModel_.addElement( itemName);
            }
            else{
                eventItemListModel_.removeElement( itemName);
            }
        }
        
        repaint();
    }
    
    /**
     * Looks up code in item.jobj, where each usable line holds a hexadecimal code, an ignored
     * token and decimal x and y, then crops the 32x32 square at that point from img; a line whose
     * first token is 1A matches code 26. Returns null when the code is absent, or after logging
     * any parse or load error. The resource is read again on each call, and applet_ must already
     * be set.
     */
    public Image getItemImage(int code, Image img)
    {
        try
        {
            //Itemイメージを得る。
            String strs[] = Useful.getResourceStrs(getClass().getClassLoader(),
                    "maze2/resource/character/item.jobj");
            
            int x = -1, y = -1;
            for(int i = 0; i < strs.length; i ++){
                if(strs[i].length() == 0) continue;
                if(strs[i].charAt(0) == '#') continue;
                
                StringTokenizer st = new StringTokenizer(strs[i], " ");
                int ch = Integer.parseInt(st.nextToken(), 16);
                if(ch == code){
                    st.nextToken();
                    x = Integer.parseInt(st.nextToken());
                    y = Integer.parseInt(st.nextToken());
                    break;
                }
            }
            if((x == -1) || (y == -1)) return null;
            
            // For these codes the icon is taken one 32-pixel cell to the right of the listed
            // position, and for codes 8 and 21 two cells to the right.
            if( (code == 1) ||
                (code == 6) ||
                (code == 16) ||
                (code == 17) ||
                (code == 19) ||
                (code == 20) ){
                x += 32;
            }
            else if( (code == 8) ||
                     (code == 21)){
                x += 64;
            }
            
            return applet_.createImage( 
                        new FilteredImageSource(img.getSource(),
                        new CropImageFilter(x, y,
                        32, 32)));
        }
        catch(Exception e)
        {
            LOGGER.logp(Level.WARNING, "ItemListFrame", " getItemImage()", "", e);
        }
        return null;
    }
    
    /**
     * Title icons lie four per row on the sheet held in itemImage_: code 5 is cut at x 32, y 32,
     * and code 11 at x 96, y 64.
     */
    private Image _getTitleItemImage(int code)
    {
        try
        {
            int x = 32 * (code % 4);
            int y = 32 * (code / 4);
            
            return applet_.createImage(
                        new FilteredImageSource(itemImage_.getSource(),
                        new CropImageFilter(x, y,
                        32, 32)));
        }
        catch(final Exception e)
        {
            LOGGER.logp(Level.WARNING, "ItemListFrame", "_getTitleItemImage()", "", e);
        }
        return null;
    }
    
    private void _loadItemImage(String file)
    {
        // Replaces itemImage_ without flushing the previous sheet, so callers flush first, as
        // setItemImages does.
        itemImage_ = ImageLoader.getInstance().loadImage("maze2/resource/image/" + file);
    }
    
    public void flushImages()
    {
        _flushItemImage();
    }
    
    private void _flushItemImage()
    {
        // The null check lets this run again after setItemImages has already cleared the sheet,
        // for example through flushImages.
        if(itemImage_ != null){
            itemImage_.flush();
            itemImage_ = null;
        }
    }
}
