/*
 * Builds and swaps square mask images, transparent inside a circle and opaque black outside it,
 * drawn over the scene around a centre point. Slot 0 of lightI_ is the mask painted now, slot 1 is
 * the next smaller mask prepared on a background thread, and slot 2 is the largest mask, built
 * once by initialize. setRadius or setRadiusLength picks a size. Repeated fade calls then shrink
 * it by two pixels every fortieth call down to the minimum, each time promoting slot 1 and
 * starting a thread for the next size.
 */
package maze2;

import java.awt.Graphics;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import jp.ne.sk_mine.util.image.ImageLoader;

/**
 *  <pre>
 *  光の届く範囲を表すマスク画像を管理する。
 *
 *  </pre>
 *  
 */
public final class Light implements GameVariables
{
    /**
     * Mask sizes in pixels; fade never goes below MIN_DIAMETER.
     */
    private static final int MAX_DIAMETER = 32 * 18;
    private static final int MIN_DIAMETER = 32 * 10;
    public static final int MAX_RADIUS = 7;
    private static final int MIN_RADIUS = 3;
    /** 現在の直径。 */
    private int diameter_;
    private BufferedImage[] lightI_ = new BufferedImage[3];
    private static final int DELTA_DIAMETER = 2;
    private static final int FADE_TIME = 40;
    /**
     * Counts builder threads started but not yet finished, shared by every Light instance.
     */
    private static final AtomicInteger threadNum__ = new AtomicInteger();
    /**
     * Calls to fade since the last resize.
     */
    private int count_;
    
    public Light(int radius)
    {
        // initialize must run first because setRadiusLength reuses lightI_[2] at the maximum size.
        initialize();
        
        setRadius(radius);
    }
    
    public Light()
    {
        this(MIN_RADIUS);
    }
    
    /**
     *  イメージを作成する。
     */
    public void initialize()
    {
        lightI_[2] = new BufferedImage(MAX_DIAMETER, MAX_DIAMETER,
                                       BufferedImage.TYPE_INT_ARGB);
        try
        {
            ImageLoader.getInstance().waitImageLoading(lightI_[2]);
        }
        catch(final Exception e)
        {
            LOGGER.logp(Level.WARNING, "Light", "initialize()", e.getMessage());
        }
        _initImage(lightI_[2], MAX_DIAMETER);
    }
    
    /**
     * Pixels farther than r from the centre become opaque black, the inner circle stays fully
     * transparent, and the outer 64-pixel band ramps alpha linearly up to the edge. For diameter
     * 320, r is 160 and the ramp starts at 96, so a pixel 128 from the centre gets alpha 255/64*32
     * = 127.
     */
    private void _initImage(final BufferedImage img, final int diameter)
    {
        final int[] data = new int[diameter * diameter];
        
        final int TERM = 64;
        final int r = diameter / 2;
        final int r2 = r * r;
        final int minL = (r - TERM) * (r - TERM);
        final int center = diameter / 2;
        final double dAlpha = 255.0 / TERM;
        for(int i = 0; i < data.length; i ++){
            final int x = i % diameter - center;
            final int y = i / diameter - center;
            final int l2 = x * x + y * y;
            if(l2 > r2){
                //円の外側は完全に不透明にする。
                data[i] = 0xFF000000;
                continue;
            }
            
            //縁に近づくほど不透明にする。
            if(l2 > minL){
                final double l = Math.sqrt(l2);
                data[i] = ((int) (dAlpha * (l - (r - TERM)))) << 24;
            }
        }
        img.setRGB(0, 0, diameter, diameter, data, 0, diameter);
    }
    
    public void fade()
    {
        // Only every FADE_TIME-th call shrinks the mask; going from 576 down to 320 takes 128
        // steps, or 5120 calls.
        if(diameter_ == MIN_DIAMETER) return;
        if((++count_ % FADE_TIME) > 0) return;
        diameter_ -= DELTA_DIAMETER;
        if(diameter_ < MIN_DIAMETER){
            diameter_ = MIN_DIAMETER;
        }
        // The prepared smaller mask in slot 1 becomes the painted one, and a new builder starts
        // only while a further shrink is still possible.
        lightI_[0].flush();
        lightI_[0] = lightI_[1];
        if(diameter_ == MIN_DIAMETER) return;
        new LightImageMaker(1, diameter_ - DELTA_DIAMETER).start();
    }
    
    public int getRadius()
    {
        // Converts to 32-pixel cells: diameter 320 gives 5, so this returns the setRadius argument
        // plus 2.
        return diameter_ / 2 / 32;
    }
    
    public int getRadiusLength()
    {
        return diameter_ / 2;
    }
    
    /**
     * Takes a diameter in pixels.
     */
    public void setRadiusLength(int diameter)
    {
        diameter_ = diameter;
        
        //最大の時は作成済みのイメージを使う
        if(diameter_ == MAX_DIAMETER){
            lightI_[0] = lightI_[2];
        }
        else{
            // The prebuilt maximum mask in slot 2 is not flushed here because it is reused.
            if(lightI_[0] != null && lightI_[0] != lightI_[2]) lightI_[0].flush();
            lightI_[0] = new BufferedImage(diameter_, diameter_,
                                    BufferedImage.TYPE_INT_ARGB);
            try
            {
                ImageLoader.getInstance().waitImageLoading(lightI_[0]);
            }
            catch(final Exception e)
            {
                LOGGER.logp(Level.WARNING, "Light", "setRadiusLength()",
                            e.getMessage());
            }
            _initImage(lightI_[0], diameter_);
        }
        
        //一番小さい大きさの時はフェードしないため、処理が不要
        if(diameter_ == MIN_DIAMETER) return;
        // Prepares the next fade size ahead of time, then restarts the fade counter.
        new LightImageMaker(1, diameter_ - DELTA_DIAMETER).start();

        count_ = 0;
    }

    /**
     * Background builder for one mask; inside it diameter_ is the target size and shadows
     * Light.diameter_.
     */
    class LightImageMaker extends Thread
    {
        int no_;
        int diameter_;
        
        LightImageMaker(int no, int diameter)
        {
            super();
            
            no_ = no;
            diameter_ = diameter;
            
            Light.threadNum__.incrementAndGet();
        }
            
        public void run()
        {
            // Slot 0 at full size reuses the prebuilt mask instead of drawing a new one.
            if(no_ == 0 && diameter_ == MAX_DIAMETER){
                lightI_[0] = lightI_[2];
                return;
            }
            
            BufferedImage buf = new BufferedImage(diameter_, diameter_,
                                           BufferedImage.TYPE_INT_ARGB);
            try
            {
                ImageLoader.getInstance().waitImageLoading(lightI_[no_]);
            }
            catch(final Exception e)
            {
                LOGGER.logp(Level.WARNING, "Light", "run()",
                            e.getMessage());
            }
            _initImage(buf, diameter_);
            
            // If any other builder is still running, this image is dropped; only the thread that
            // brings the count to zero stores its result in lightI_[no_].
            if(Light.threadNum__.decrementAndGet() > 0){
                //後から起動したスレッドがあるので、この画像は捨てる
                buf.flush();
            }
            else{
                lightI_[no_] = buf;
            }
        }
    }
    
    public void setRadius(int radius)
    {
        // The radius is in 32-pixel cells and gets 2 added: radius 3 becomes 5*2*32 = 320 pixels,
        // and radius 7 becomes 576.
        setRadiusLength((radius + 2) * 2 * 32);
    }
    
    public void setMaxRadius()
    {
        setRadius(MAX_RADIUS);
    }
    
    public void setDefaultRadius()
    {
        setRadius(MIN_RADIUS);
    }
    
    /**
     *  
     *  @param x 光の中心のX座標
     *  @param y 光の中心のY座標
     */
    public void paint(final Graphics g, final int x, final int y)
    {
        // Offsets by half the diameter so the mask is centred on (x, y).
        g.drawImage(lightI_[0], x - diameter_ / 2, y - diameter_ / 2,
                    null);
    }
    
    public void setClip(final Graphics g, final int x, final int y)
    {
        // Limits later drawing to the lit circle of the current diameter, centred on (x, y).
        g.setClip(new Area( 
                    new Ellipse2D.Double(
                    x - diameter_ / 2, y - diameter_ / 2, diameter_, diameter_)));
    }
    
    public void flushImages()
    {
        // Slots 0 and 2 can hold the same image, which is then flushed twice.
        if(lightI_ != null){
            for(int i = 0; i < lightI_.length; i ++){
                if(lightI_[i] != null) lightI_[i].flush();
            }
        }
    }
}
