import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Death, the checkpoint and the restart, through the real loop on level 0. */
public class CheckpointTest
{
    /**
     * The key codes are the characters' own codes, as KEY_NUM5 and KEY_STAR are in MIDP.
     */
    static final int FIVE = '5', STAR = '*';

    @Before
    public void start() throws Exception
    {
        Play.start();
    }

    /** Pistol and a grenade, the guard shot down from behind, then through the checkpoint. */
    static void armAndReachTheCheckpoint()
    {
        // The pistol, a grenade, behind the guard for one shot, then onto the checkpoint at 1690.
        Play.place(1250, 479);
        Play.place(1290, 479);
        Play.place(1530, 479);
        Play.tap(FIVE);
        Play.ticks(10);
        Play.place(1690, 479);
    }

    /** Onto the mine. */
    static void die()
    {
        Play.place(1740, 179);
        // The walk is long enough to reach the mine and be caught in its blast.
        Play.hold(Play.RIGHT, 14);
        assertEquals(0, Game.player.health);
        // 50 ticks is past the pause after a death, so the restart has run.
        Play.ticks(50);
        assertEquals(11, Game.gameState);
    }

    @Test
    public void theCheckpointShowsItsMessageAndIsUsedUp()
    {
        armAndReachTheCheckpoint();
        assertEquals(0x39, Game.hintId);
        assertTrue(Game.hintTimer > 0);
        Play.ticks(40);
        // The checkpoint actor is gone once used.
        assertNull(Play.actor(2, 1));
        assertNotNull(Game.checkpointData);
        Play.place(1690, 479);
        Play.ticks(10);
        assertEquals(0, Game.hintTimer); // not again
    }

    @Test
    public void aDeathAfterItBringsTheLevelBackAsItWasThere()
    {
        armAndReachTheCheckpoint();
        Play.ticks(40);
        Play.place(1440, 479); // after it: the lamp shot out, a grenade thrown
        Play.tap('3');
        Play.ticks(2);
        Play.tap(FIVE);
        Play.ticks(8);
        assertFalse(Game.lightOn);
        Play.place(1440, 479);
        Play.tap(STAR);
        Play.tap(FIVE);
        Play.ticks(45);
        assertEquals(0, Actor.grenades);
        die();

        // Everything below is the state at the checkpoint, not at the death.
        assertEquals(1700, Play.x()); // at the checkpoint
        assertEquals(6, Actor.ammo);
        assertEquals(2, Actor.magazines);
        assertEquals(1, Actor.grenades);
        assertTrue(Game.player.equipped); // the pistol
        assertNull(Play.actor(13, 0));
        assertNull(Play.actor(7, 0)); // the guard stays down
        assertNull(Play.actor(2, 1));
        assertTrue(Game.lightOn); // the lamp is back
        assertEquals(0, Play.actor(2, 0).animation);
    }

    @Test
    public void aDeathBeforeAnyCheckpointStartsTheLevelOver()
    {
        Play.place(1250, 479);
        Play.place(1530, 479);
        Play.tap(FIVE);
        Play.ticks(10);
        die();

        // The level's start, without the pistol, and the guard and checkpoint still there.
        assertEquals(70, Play.x());
        assertFalse(Game.player.equipped);
        assertNotNull(Play.actor(13, 0));
        assertEquals(2, Play.actor(7, 0).health);
        assertNotNull(Play.actor(2, 1));
    }
}
