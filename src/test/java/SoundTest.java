/*
 * Each test calls Play.start to queue level 0's tune, then runs MusicPlayer on its own thread and
 * checks its static fields: playPending, queuedTrack, currentTrack and player. Because those
 * fields are static, their values carry over from one test to the next. Pausing and resuming go
 * through GloftSCCT, and setting Game.gameState to 22 lets the music thread be joined.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.microedition.media.Player;

import org.junit.Test;

/** Sound through MusicPlayer, and quitting with the right soft key. */
public class SoundTest
{
    @Test
    public void theLevelTuneIsQueuedAndEveryTrackIsAMidiOfItsSize() throws Exception
    {
        // Clearing the flag first means the assertTrue below proves that Play.start set it, not an
        // earlier test.
        MusicPlayer.playPending = false;
        Play.start();
        assertTrue(MusicPlayer.playPending);
        assertEquals(10, MusicPlayer.queuedTrack); // level 0's tune

        MusicPlayer music = new MusicPlayer();
        for (int track = 0; track < 16; track++)
        {
            InputStream in = MusicPlayer.class.getResourceAsStream(music.trackPath(track));
            assertNotNull(music.trackPath(track), in);
            // A file longer than 8000 bytes would stop at 8000, because reads end once the buffer
            // is full or read returns 0 or -1.
            byte[] data = new byte[8000];
            int size = 0;
            for (int count; (count = in.read(data, size, data.length - size)) > 0; )
                size += count;
            assertEquals(music.trackPath(track), MusicPlayer.trackSize, size);
            // "MThd" is the header chunk that every standard MIDI file starts with.
            assertEquals("MThd", new String(data, 0, 4));
        }
    }

    @Test
    public void aSoundAskedForAfterTheLevelTuneWouldHaveEndedIsPlayed() throws Exception
    {
        MusicPlayer.playPending = false;
        Play.start(); // queues level 0's tune
        MusicPlayer music = new MusicPlayer();
        music.start();
        Thread.sleep(4000); // a one-note tune that ends with its note is over by now
        Game.playSound(2);
        // This polls at most 40 times, 50 ms apart, for about two seconds; the assertion after the
        // join does the real check.
        for (int i = 0; i < 40 && MusicPlayer.currentTrack != 2; i++)
            Thread.sleep(50);
        Game.gameState = 22; // ends the music thread
        music.join(2000);
        assertEquals(2, MusicPlayer.currentTrack);
    }

    @Test
    public void pausingStopsTheMusicAndResumingPlaysIt() throws Exception
    {
        MusicPlayer.playPending = false;
        GloftSCCT midlet = new GloftSCCT();
        GloftSCCT.canvas = Play.start(); // queues level 0's tune
        GloftSCCT.musicPlayer.start();
        // The test waits for the level tune to be the current track, so the pause has a playing
        // tune to stop.
        for (int i = 0; i < 40 && MusicPlayer.currentTrack != 10; i++)
            Thread.sleep(50);
        midlet.pauseApp();
        Thread.sleep(200);
        // Any state but STARTED passes, so a stopped or closed player both count as paused.
        assertNotEquals(Player.STARTED, MusicPlayer.player.getState());
        Game.playSound(2);
        Thread.sleep(200);
        assertEquals(10, MusicPlayer.currentTrack); // nothing starts while paused
        midlet.startApp();
        for (int i = 0; i < 40 && MusicPlayer.currentTrack != 2; i++)
            Thread.sleep(50);
        Game.gameState = 22;
        GloftSCCT.musicPlayer.join(2000);
        assertEquals(2, MusicPlayer.currentTrack);
        assertEquals(Player.STARTED, MusicPlayer.player.getState());
    }

    @Test
    public void theRightSoftKeyEndsTheGameAndTheMusicLoops() throws Exception
    {
        new GloftSCCT(); // the MIDlet that destroyApp ends
        Game game = Play.start();
        // The game runs on a thread of its own, so the key press below can reach it while it
        // loops.
        Thread loop = new Thread(game);
        loop.start();
        GloftSCCT.musicPlayer.start();
        // The 300 ms gives both threads time to start before liveness is checked.
        Thread.sleep(300);
        assertTrue(loop.isAlive());
        Play.press(-7);
        loop.join(2000);
        GloftSCCT.musicPlayer.join(2000);
        assertEquals(22, Game.gameState);
        assertFalse(loop.isAlive());
        assertFalse(GloftSCCT.musicPlayer.isAlive());
    }
}
