/*
 * MIDlet lifecycle hooks that pass control to the game canvas: the first startApp builds a
 * GameCanvas2 with this MIDlet and starts its thread, and later starts only put the canvas back on
 * screen and restart it. pauseApp, showCanvas and quit depend on initGame having set canvas and
 * the static instance.
 */
package dornemex;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet {
   static Game instance;
   GameCanvas canvas;
   public static int startCount = 0;
   
   public void startApp(){
      if(startCount == 0){
         new GameCanvas2(this).startThread();
         startCount++;
      }else{
         showCanvas();
      }
   }
   
   public void pauseApp(){
      canvas.pause();
   }
   
   public void destroyApp(boolean unconditional){
   }

   public static void quit(){
       
      instance.destroyApp(true);
      instance.notifyDestroyed();      
      instance = null;
   }
   
   public void initGame(){
       
      canvas = new GameCanvas();
            
      // quit reaches the MIDlet through this field.
      instance = this;
   }
   
   public void showCanvas(){
       
      // Showing the canvas that is already current makes the host hide it again afterwards.
      if (Display.getDisplay(this).getCurrent() != canvas) {
         Display.getDisplay(this).setCurrent(canvas);
      }
      canvas.start();
   }
    
    
    
    public void setup(){
        
        initGame();
    }
    
    
    
    
    public void resume(){
        
        showCanvas();        
    }
    
}
