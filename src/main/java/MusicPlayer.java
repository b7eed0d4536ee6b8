/*
 * Plays MIDI tracks on a background thread driven by static flags that other classes set:
 * queueTrack marks a track pending, while requestStop and setStopPending mark a stop, and run
 * polls these every 10 ms until Game.gameState is 22. To start a pending track, run closes the
 * previous Player and reads the resource into memory using the byte size from trackPath. It then
 * creates, realizes and starts a new Player. stopRequested blocks new starts until
 * GloftSCCT.startApp clears it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer extends Thread
{    
    /**
     * Set by requestStop on pause; while true, run starts nothing and setStopPending returns
     * without effect.
     */
    static boolean stopRequested = false;
    /**
     * Last started Player, kept so stopPlayer can stop it from the loop.
     */
    static Player playerToStop = null;
    static Player player;
    static int trackSize;
    static boolean playPending = false;
    static boolean stopPending = false;
    static int queuedTrack = 0;
    /**
     * Stays -1 until the first start; while it is -1, player may be unset, so run and startPending
     * do not touch it.
     */
    static int currentTrack = -1;
    
    public final void requestStop()
    {
        stopRequested = true;
        stopPending = true; // the loop stops the player; stopRequested holds new tracks until a resume
    }
    
    public final void run()
    {        
        while(Game.gameState != 22)
        {            
            if(stopPending)
            {
                stopPlayer(1);
                stopPending = false;
                playPending = false;
            }
            // A player closed elsewhere drops any pending stop or start.
            if(currentTrack != -1)
                if(player.getState() == Player.CLOSED)
                {
                    stopPending = false;
                    playPending = false;
                }
            if(Game.soundEnabled && playPending && !stopRequested)
            {
                // startPending always returns true, so a queued track gets one attempt even if its
                // start fails.
                playPending = !startPending();
            }
            try
            {
                sleep(10); // rest between checks, so the loop doesn't hold a core
            }
            catch(InterruptedException ex)
            {}
        }
        
        Thread.yield();
    }
    
    /**
     * Gets the resource path of a track and sets its size in bytes.
     */
    public final String trackPath(int track)
    {
        String ret = "";
        // trackSize must equal the resource's exact byte count, because loadTrack reads exactly
        // that many bytes; an index outside 0..15 leaves trackSize as it was.
        switch(track) {
            case 0:
                ret = "/menu_confirm.mid";
                trackSize = 152;
                break;
            case 1:
                ret = "/trooper_knock.mid";
                trackSize = 109;
                break;
            case 2:
                ret = "/sam_gun.mid";
                trackSize = 135;
                break;
            case 3:
                ret = "/light_pcm.mid";
                trackSize = 453;
                break;
            case 4:
                ret = "/trooper_grab.mid";
                trackSize = 88;
                break;
            case 5:
                ret = "/trooper_gun.mid";
                trackSize = 94;
                break;
            case 6:
                ret = "/explosion.mid";
                trackSize = 446;
                break;
            case 7:
                ret = "/train.mid";
                trackSize = 687;
                break;
            case 8:
                ret = "/m_title.mid";                               
                trackSize = 4377;
                break;
            case 9:
                ret = "/mission_complete.mid";
                trackSize = 1720;
                break;
            case 10:
                ret = "/01.mid";                
                trackSize = 558;
                break;
            case 11:
                ret = "/02.mid";
                trackSize = 322;
                break;
            case 12:
                ret = "/03.mid";                
                trackSize = 856;
                break;
            case 13:
                ret = "/04.mid";
                trackSize = 728;
                break;
            case 14:
                ret = "/05.mid";
                trackSize = 628;
                break;
            case 15:
                ret = "/07.mid";
                trackSize = 1356;
                break;
        }
         return ret;
    }    
    
    /**
     * Gets the mime type of a track.
     */
    final static String mimeType(int track)
    {
        return "audio/midi";        
    }
    
    public static final void stopPlayer(int index)
    {
        // No track has been started yet, so there is nothing to stop.
        if(playerToStop == null)
            return;
        try
        {
            playerToStop.stop();
        }
        catch(Exception ex)
        {}
    }
    
    private final boolean startPending()
    {
        // Closes the previous track's Player before loadTrack replaces the player reference.
        if(currentTrack != -1)
            player.close();
        loadTrack(queuedTrack);
        playerToStop = player;
        try
        {
            player.start();
        }
        catch(Exception ex)
        {
            System.out.println(new StringBuffer().append("eroare la start: ").append(ex).toString());
        }        
        // Recorded even when start threw, so a later resume queues this same track.
        currentTrack = queuedTrack;
        return true;
    }
    
    private final void loadTrack(int index)
    {
        String trackPath = trackPath(index);
        try
        {
            // The whole resource is read into a byte array first, and the Player is built from
            // that in-memory stream; any read or creation failure is caught, and player keeps its
            // previous value.
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(trackPath));
            byte[] bytes = new byte[trackSize];
            stream.readFully(bytes);
            stream.close();
            InputStream input = new ByteArrayInputStream(bytes);
            
            try
            {
                player = Manager.createPlayer(input, mimeType(index));
                player.realize();                
            }
            catch(Exception ex)
            {}
            
            input.close();
            System.gc();
        }
        catch(Exception ex)
        {}
    }    
    
    
    final static synchronized void queueTrack(boolean pending, int track)
    {
        // A track already waiting wins: later requests are dropped until run starts it.
        if(playPending)
            return;
        playPending = pending;
        queuedTrack = track; 
    }        
    final static synchronized void setStopPending(boolean stop)
    {
        if(stopRequested)
            return;
        stopPending = stop;
    }
}
