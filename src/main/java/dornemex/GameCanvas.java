/*
 * Runs a frame loop on its own thread that asks GameCanvas2 to update, then copies a 176x208 back
 * buffer to the screen, and turns key and touch events into flag bits that game code polls through
 * checkKey. The host's event thread writes the static held, pressed and released words under the
 * class lock, and checkKey reads and clears them under the same lock. start resumes GameCanvas2
 * and launches the loop thread if none is alive; pause and hideNotify stop frame work without
 * ending the thread; once exiting is set the loop ends, frees the buffer and quits the MIDlet.
 */
package dornemex;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that runs the game loop, draws through a back buffer
 * and collects key and pointer input as bit flags.
 */
public final class GameCanvas extends FullCanvas implements Runnable{
    
    
    
    /**
     * heldKeys stays set from press until a forced checkKey applies the release; pressedKeys stays
     * set until a non-forced match or clearKeys; releasedKeys holds releases not yet applied to
     * heldKeys.
     */
    private static int heldKeys, pressedKeys, releasedKeys;
    private long frameStart;
    private long frameTime;
    /**
     * Both flags are volatile because host callbacks write them while the loop thread reads them.
     */
    public static volatile boolean exiting;
    public static volatile boolean paused;
    /**
     * Graphics of the back buffer, kept static so drawing code can reach it without this canvas;
     * null after releaseResources.
     */
    public static Graphics graphics;
    /**
     * Handshake between the loop and paint: the loop clears it before asking for a repaint, and
     * paint sets it again after copying, so paint draws only when the loop has asked.
     */
    private boolean needsRepaint;
    private Image backBuffer;

    private Thread gameThread;
    
    
    public GameCanvas() {
        // Create backBuffer image and get its Graphics   
        backBuffer = Image.createImage(176,208);
        graphics = backBuffer.getGraphics();
       
        // Text drawn into the back buffer uses GameFonts.font from the start.
        graphics.setFont(GameFonts.font);
        
        exiting = false;
        
        
    }
    
    /**
     * GameCanvas2 is resumed before the loop thread starts; needsRepaint is set true so the first
     * frame is drawn.
     */
    public final void start() {
        GameCanvas2.getInstance().resume();
        
        // Do not start a new Thread if one is currently alive
        if (gameThread == null || (gameThread != null && !gameThread.isAlive())) {
            gameThread = new Thread(this);            
            gameThread.start();
        }
        exiting = false;
        paused = false;
        needsRepaint = true;
    }
    
    
    /**
     * The loop thread keeps running but skips frame work while paused is true.
     */
    public final void pause() {
        paused = true;
        GameCanvas2.getInstance().pause();
        
    }
    
    
    /**
     * Runs after the loop ends; graphics is static, so other code sees null from here on.
     */
    private void releaseResources() {
        graphics = null;
        backBuffer = null;
        gameThread = null;
        System.gc();
    }
    
          
    private void repaintIfNeeded() {
        
          // GameCanvas2 is updated every frame, even when no repaint follows.
          GameCanvas2.getInstance().update();
            
            
            if (! needsRepaint) {
                return;
            }
            
            // invoke the paint(Graphics g) method to paint the screen
     
            needsRepaint = false;
            repaint();
            // serviceRepaints waits for paint to finish, so the measured frame time in run
            // includes drawing.
            serviceRepaints();
    }
    
    
    
    /**
     * A paint request from the host while needsRepaint is true is ignored, so only loop-requested
     * frames reach the screen.
     */
    protected final void paint(Graphics g) {
      
        
        if (needsRepaint) {
            return;
        }      
        
        // Copy the buffer to the screen   
        g.drawImage(backBuffer, 0, 0,20);
        needsRepaint = true;
   
    }
    
    
    protected final void hideNotify()
  {
    // While exiting, hiding the canvas does not pause GameCanvas2.
    if (!exiting) {
      pause();
    }
  }
  
    
  protected final void showNotify() 
    {
    // Only the loop resumes here; GameCanvas2 is resumed again through start.
    paused = false;
  }
    
    
    
 
    protected final void pointerPressed(int x, int y) 
    {
        
        // Prints the touch coordinates to standard output before mapping them.
        System.out.println(new StringBuffer().append(x).append(" ").append(y).toString());
        int flag;
        if ((flag = pointerFlag(x, y)) == 0)
            return;
        synchronized (GameCanvas.class) {
            heldKeys |= flag;
            // Cancelling a pending release keeps a key held when it is pressed again before a
            // forced checkKey applies the release.
            releasedKeys &= ~flag;
            pressedKeys |= flag;
        }
    }
         
    
    
    protected final void pointerReleased(int x, int y)
    {
        // The flag comes from where the touch lifts, not where it went down.
        int flag;
        if ((flag = pointerFlag(x, y)) == 0)
            return;
       
        synchronized (GameCanvas.class) {
            releasedKeys |= flag;
        }
    }
    
    
    protected final void keyPressed(int keyCode) 
    {
        int flag;
        if ((flag = keyFlag(keyCode)) == 0)
            return;
        synchronized (GameCanvas.class) {
            heldKeys |= flag;
            releasedKeys &= ~flag;
            pressedKeys |= flag;
        }
       
      
    }
    
    protected final void keyReleased(int keyCode)
    {
        int flag;
        if ((flag = keyFlag(keyCode)) == 0)
            return;
        synchronized (GameCanvas.class) {
            // heldKeys is left set here; the next forced checkKey clears it, so a short tap is
            // still seen once.
            releasedKeys |= flag;
        }
    }
    
    
    
    /**
     * Digit keys '0' to '9' (codes 48 to 57) give 1 shifted left by the digit, e.g. '5' (53) gives
     * 32; '*' (42) gives 1024 and '#' (35) gives 2048. Any unlisted code gives 0, which the
     * handlers ignore.
     */
    private static int keyFlag(int keyCode) {
       
      
        if (keyCode == -6) 
            return 0x00020000;
        if (keyCode == -7) 
            return 0x00040000;  
        
        if (keyCode == 48) {
            return 1;
        }
        if (keyCode == 49) {
            return 2;
        }
        if (keyCode == 50) {
            return 4;
        }
        if (keyCode == 51) {
            return 8;
        }
        if (keyCode == 52) {
            return 16;
        }
        if (keyCode == 53) {
            return 32;
        }
        if (keyCode == 54) {
            return 64;
        }
        if (keyCode == 55) {
            return 128;
        }
        if (keyCode == 56) {
            return 256;
        }
        if (keyCode == 57) {
            return 512;
        }
        if (keyCode == 35) {
            return 2048;
        }
        if (keyCode == 42) {
            return 1024;
        }

        if (keyCode == -8) 
            return 0x00080000;  
        
        if (keyCode == -3)
            return 0x00001000;
        if (keyCode == -4)
            return 0x00002000;
        
        
        if (keyCode == -1) 
            return 0x00004000;
        if (keyCode == -2) 
            return 0x00008000;
        
        if (keyCode == -5) 
            return 0x00010000;
       
        return 0x0;
    }
    
    
    /**
     * Turns touches into the same flags keyFlag returns. Zones depend on GameCanvas2's state and
     * battleState; the first matching branch wins, and 0 means the touch is ignored.
     */
    private static int pointerFlag(int x, int y) {

        
        // Left zone: x 0 to 30, y 158 to 207 on screens other than battle and the tabs; x 32 to
        // 62, y 225 to 242 in battle with battleState 13 or 14; x 0 to 30, y 188 to 243 on the
        // five tab screens. && binds tighter than ||, so the last group reads as (tab state) &&
        // (zone). TAB_HEADER matches none of the three. Example: a touch at (10, 180) on the title
        // screen gives 0x00020000.
        if(((GameCanvas2.getInstance().state != GameCanvas2.BATTLE && GameCanvas2.getInstance().state != GameCanvas2.CHARACTER_TAB && GameCanvas2.getInstance().state != GameCanvas2.ITEMS_TAB && GameCanvas2.getInstance().state != GameCanvas2.TAB_HEADER && GameCanvas2.getInstance().state != GameCanvas2.CLOTH_TAB && GameCanvas2.getInstance().state != GameCanvas2.SKILLS_TAB && GameCanvas2.getInstance().state != GameCanvas2.SYSTEM_TAB)&& (x>=0 && x<=30 && y>=158 && y<208)) ||
                (( GameCanvas2.getInstance().state == GameCanvas2.BATTLE && ( GameCanvas2.getInstance().battleState >= 13 && GameCanvas2.getInstance().battleState <= 14 ) ) && (x>=32 && x<=62 && y>=225 && y<=242)) ||
                ( GameCanvas2.getInstance().state == GameCanvas2.CHARACTER_TAB || GameCanvas2.getInstance().state == GameCanvas2.ITEMS_TAB || GameCanvas2.getInstance().state == GameCanvas2.CLOTH_TAB || GameCanvas2.getInstance().state == GameCanvas2.SKILLS_TAB || GameCanvas2.getInstance().state == GameCanvas2.SYSTEM_TAB)&& (x>=0 && x<=30 && y>=188 && y<=243)){
                 
                return 0x00020000;
        }
        else if(( (GameCanvas2.getInstance().state != GameCanvas2.BATTLE && GameCanvas2.getInstance().state != GameCanvas2.CHARACTER_TAB && GameCanvas2.getInstance().state != GameCanvas2.ITEMS_TAB && GameCanvas2.getInstance().state != GameCanvas2.TAB_HEADER && GameCanvas2.getInstance().state != GameCanvas2.CLOTH_TAB && GameCanvas2.getInstance().state != GameCanvas2.SKILLS_TAB && GameCanvas2.getInstance().state != GameCanvas2.SYSTEM_TAB ) &&  (x>=146 && x<=176 && y>=158 && y<208)) ||
                (( GameCanvas2.getInstance().state == GameCanvas2.BATTLE && ( GameCanvas2.getInstance().battleState >= 13 && GameCanvas2.getInstance().battleState <= 14 ) ) && (x>=179 && x<=207 && y>=225 && y<=242)) ||
                ( GameCanvas2.getInstance().state == GameCanvas2.CHARACTER_TAB || GameCanvas2.getInstance().state == GameCanvas2.ITEMS_TAB || GameCanvas2.getInstance().state == GameCanvas2.CLOTH_TAB || GameCanvas2.getInstance().state == GameCanvas2.SKILLS_TAB || GameCanvas2.getInstance().state == GameCanvas2.SYSTEM_TAB) && (x>=212 && x<=238 && y>=188 && y<=243)){
                
                return 0x00040000;
        }
        else if(( GameCanvas2.getInstance().state == GameCanvas2.BATTLE && GameCanvas2.getInstance().battleState == 1 ) && (x>=100 && x<=139  && y>=266 && y<=297))
        {
            return 0x00010000;
        }
        else if(( GameCanvas2.getInstance().state == GameCanvas2.BATTLE && GameCanvas2.getInstance().battleState == 4 ) && (x>=0 && x<=60  && y>=238 && y<=254))
        {
            return 2;
        }
        else if(( GameCanvas2.getInstance().state == GameCanvas2.BATTLE && GameCanvas2.getInstance().battleState == 4 ) && (x>=0 && x<=60  && y>=255 && y<=271))
        {
            return 4;
        }
        else if(( GameCanvas2.getInstance().state == GameCanvas2.BATTLE && GameCanvas2.getInstance().battleState == 4 ) && (x>=0 && x<=60  && y>=272 && y<=290))
        {
            return 8;
        }
        else if(( GameCanvas2.getInstance().state == GameCanvas2.BATTLE && GameCanvas2.getInstance().battleState == 1 ) && (x>=86 && x<=98  && y>=278 && y<=287))
        {
            return 0x00001000;
        }
        else if(( GameCanvas2.getInstance().state == GameCanvas2.BATTLE && GameCanvas2.getInstance().battleState == 1 ) && (x>=138 && x<=150  && y>=278 && y<=287))
        {
            return 0x00002000;
        }
        else if(( GameCanvas2.getInstance().state == GameCanvas2.TITLE ) && (x>=71 && x<=86  && y>=194 && y<=206))
        {
            return 0x00001000;
        }else if(( GameCanvas2.getInstance().state == GameCanvas2.TITLE ) && (x>=153 && x<=168  && y>=194 && y<=206)){
            return 0x00002000;
        }
        else if(GameCanvas2.getInstance().state == GameCanvas2.TITLE)
        {
            return 0x00010000;
        }
        else if(( GameCanvas2.getInstance().state == GameCanvas2.CLOTH_TAB) && ((x>=37 && x<=58  && y>=58 && y<=74) || (x>=37 && x<=58  && y>=87 && y<=100 )|| (x>=37 && x<=58  && y>=112 && y<=130))){
            return 128;
        }
        else if(( GameCanvas2.getInstance().state == GameCanvas2.CLOTH_TAB) && ((x>=121 && x<=141  && y>=58 && y<=74 )|| (x>=121 && x<=141  && y>=87 && y<=100 )|| (x>=121 && x<=141  && y>=112 && y<=130))){
            return 512;
        }
        
        return 0x0;
    }
    
    
    
    /**
     * Packs the scattered flag bits into consecutive positions used by checkKey patterns: flags
     * 0x1000 to 0x8000 go to bits 0 to 3, 0x10000 to 0x40000 to bits 4 to 6, digit n to bit 7 plus
     * n, '*' to 17, '#' to 18 and 0x80000 to 19. Example: '5' gives flag 32, which becomes bit 12
     * (4096).
     */
    private final static int flagsToMask(int flags) {
        int mask = 0;
        if((flags & 0x00001000) != 0) mask |= 1<<0;
        if((flags & 0x00002000) != 0) mask |= 1<<1;
        if((flags & 0x00004000) != 0) mask |= 1<<2;
        if((flags & 0x00008000) != 0) mask |= 1<<3;

        if((flags & 0x00010000) != 0) mask |= 1<<4;
        if((flags & 0x00020000) != 0) mask |= 1<<5;
        if((flags & 0x00040000) != 0) mask |= 1<<6;
        
        if((flags & 0x00000001) != 0) mask |= 1<<7;
        if((flags & 0x00000002) != 0) mask |= 1<<8;
        if((flags & 0x00000004) != 0) mask |= 1<<9;
        
        if((flags & 0x00000008) != 0) mask |= 1<<10;
        if((flags & 0x00000010) != 0) mask |= 1<<11;
        if((flags & 0x00000020) != 0) mask |= 1<<12;
        
        if((flags & 0x00000040) != 0) mask |= 1<<13;
        
        if((flags & 0x00000080) != 0) mask |= 1<<14;
        if((flags & 0x00000100) != 0) mask |= 1<<15;
        if((flags & 0x00000200) != 0) mask |= 1<<16;
        if((flags & 0x00000400) != 0) mask |= 1<<17;
        
        if((flags & 0x00000800) != 0) mask |= 1<<18;
        if((flags & 0x00080000) != 0) mask |= 1<<19;
        return mask;
    }
    
    /**
     * With force, reports held keys, then clears the held bits of keys released since, so a quick
     * tap is still seen once. Without force, any match clears every pressed key, so one press
     * answers one check. keyPattern uses flagsToMask bit positions. The key handlers change the
     * bits on the host's thread under the same lock.
     */
    public final static synchronized boolean checkKey(int keyPattern, boolean force) {
        // Held bits are read before the releases are applied, so a key released since the last
        // check still matches once. Example: press and release '5' between frames leaves heldKeys
        // 32 and releasedKeys 32; checkKey(1 << 12, true) returns true, then heldKeys becomes 0
        // and the next call returns false.
        int flags = force ? heldKeys : pressedKeys;
        
        if (force) {
            heldKeys &= ~releasedKeys;
            releasedKeys = 0;
        }
        
        if ((flagsToMask(flags) & keyPattern) != 0) {
            if (!force) {
                // All pressed bits are cleared, not just the matched ones.
                pressedKeys = 0;
            }
            return true;
        }
        return false;
    }
    
    
    /**
     * Also drops pending releases, so no input carries over.
     */
    public final static synchronized void clearKeys() {
        heldKeys = pressedKeys = releasedKeys = 0;
    }
    
    
    
    
    
    public final void run() {
        while (!exiting) {
            if (!paused) {
                try {
                    frameStart = GameCanvas2.getTime(); // current time
                    repaintIfNeeded();

                    frameTime = GameCanvas2.getTime() - frameStart; // time taken to process one frame
                    // Each frame is held to at least 32 time units of GameCanvas2.getTime, and the
                    // remainder goes to Thread.sleep as milliseconds; a 10-unit frame sleeps 22.
                    if (frameTime < 32L) { // more time is available..wait                    
                        Thread.sleep(32L - frameTime);
                    }
                    else {
                        Thread.yield();
                    }
                }
                catch (Exception ignored) {
                    
                }
            }
        }
        if (exiting) {
            // The buffer is dropped before Game.quit, which uses and then clears Game.instance.
            releaseResources();
            Game.quit();
            
        }
    }
}
