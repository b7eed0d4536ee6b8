/*
 * MIDlet entry point: the first start builds the Game canvas, shows it and runs it and the
 * MusicPlayer on their own threads; a pause asks the player to stop, and a later start queues the
 * last track again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftSCCT
  extends MIDlet {
    static Game canvas;
    public static GloftSCCT instance; 
    public static long  initCount = -1963655226069167389L;
    
    public static MusicPlayer musicPlayer;

    public GloftSCCT()
    {        
        instance = this;
        initCount++;
        musicPlayer = new MusicPlayer();
    }
    public final void startApp() 
    {        
        // canvas doubles as a first-start flag, so the game and music threads are created only
        // once.
        if (canvas == null) 
        {
            canvas = new Game();            
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
            musicPlayer.start();
        } 
        else if (MusicPlayer.stopRequested) // back from a pause: the track plays again
        {
            MusicPlayer.stopRequested = false;
            MusicPlayer.queueTrack(true, MusicPlayer.currentTrack);
        }
    }
    
    public final void pauseApp() 
    {   
        notifyPaused();
        musicPlayer.requestStop();
    }
    
    public final void destroyApp(boolean unconditional) 
    {
        notifyDestroyed();
    }
}
