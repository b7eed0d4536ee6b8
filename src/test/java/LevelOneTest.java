import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The drone, the water, the platform and its signal, the breakable wall, the other plane and the pit on level 1. */
public class LevelOneTest
{
    /**
     * Key codes are the characters' own codes, as MIDP's Canvas uses for the keypad: '5' is 53 and
     * '*' is 42.
     */
    static final int FIVE = '5', STAR = '*';

    @Before
    public void start() throws Exception
    {
        // Each test starts a new game on level 0 and then loads level 1 over it, so nothing
        // carries over from another test.
        Play.start();
        Game.loadLevel(1);
    }

    /** The first spawned actor of a type, if any. */
    static Actor spawned(int type)
    {
        // The search starts at Game.staticCount, so the level's own actors are never returned;
        // only actors spawned later are.
        for (int i = Game.staticCount; i < Game.actors.length; i++)
            if (Game.actors[i] != null && Game.actors[i].type == type)
                return Game.actors[i];
        return null;
    }

    /** Takes control of the drone. */
    static Actor takeTheDrone()
    {
        Actor drone = Play.actor(4, 0);
        // He has to stand at 1245 for FIVE to pass control to the drone; six ticks are enough for
        // the handover.
        Play.place(1245, 239);
        Play.tap(FIVE);
        Play.ticks(6);
        assertSame(drone, Game.controlled);
        return drone;
    }

    /** The drone set down on its target. */
    static void flood()
    {
        Actor drone = takeTheDrone();
        // Positions are in 1/256 pixel: 1480 << 8 is 378880, pixel 1480. Setting them directly
        // skips the flight, and 40 ticks let it come down and start the water.
        drone.posX = 1480 << 8;
        drone.posY = 200 << 8;
        Play.ticks(40);
        assertNotNull(Actor.waterLevel);
    }

    @Test
    public void theDroneFliesOnWhileEveryActorSlotIsTaken()
    {
        Actor drone = takeTheDrone();
        Play.press(Play.UP);
        for (int i = 0; i < 40; i++) // into the ceiling, fast, with no slot for the crash
        {
            // spawnChild is called until it returns null, so every slot is full again before each
            // tick, including any slot freed during the last one.
            while (Game.player.spawnChild(14, 0, 0) != null)
                ;
            Play.ticks(1);
        }
        Play.release(Play.UP);
        assertSame(drone, Game.controlled);
    }

    @Test
    public void theDroneFliesAndCrashesThenControlComesBack()
    {
        Actor drone = takeTheDrone();
        assertEquals(58, Game.player.animation); // he kneels
        assertEquals(1, Game.cameraLocked);
        Play.press(Play.UP);
        Play.ticks(15);
        assertTrue(drone.posY >> 8 < 200);
        assertTrue(spawned(4).animation >= 3); // the arrow
        Play.hold(Play.RIGHT, 8);
        assertTrue(drone.posX >> 8 > 1250);
        // The camera keeps the drone's point (posX plus hitBox[4]) 120 pixels from its left edge,
        // give or take 8.
        assertTrue(Math.abs((drone.posX >> 8) + drone.hitBox[4] - 120 - Game.cameraX) < 8); // the camera follows it
        boolean crashed = false;
        for (int i = 0; i < 25; i++) // into the ceiling, fast
        {
            Play.ticks(1);
            // This is checked on every tick because the explosion may be gone again before the
            // loop ends; |= keeps any sighting.
            crashed |= spawned(13) != null; // its explosion
        }
        Play.release(Play.UP);
        assertTrue(crashed);
        Play.ticks(20);
        assertSame(Game.player, Game.controlled);
        assertEquals(0, Game.cameraLocked);
        assertEquals(1240, drone.posX >> 8); // parked again
    }

    @Test
    public void theTargetsBlastFloodsTheLevelAndHeDrownsOrSplashes()
    {
        flood();
        assertEquals(2, Game.eventState);
        assertEquals(0, Game.tileAt(66, 11)); // its door opened
        int level = Actor.waterLevel.posY;
        Play.ticks(30);
        assertTrue(Actor.waterLevel.posY < level); // rising
        int[] column = new int[2];
        // This reads two pixels, x 100 at rows 258 and 259, with a scan length of 1. Their AND,
        // then bits 16 to 23, is zero only if no red bit is set in both.
        Game.screen.getRGB(column, 0, 1, 100, 258, 1, 2);
        assertEquals(0, (column[0] & column[1]) >> 16 & 0xFF); // the water's lines

        Play.tap(Play.UP); // a jump where the surface is: a splash
        boolean splash = false;
        // The splash may appear and go within the window, so every tick of the 14 is checked.
        for (int i = 0; i < 14; i++)
        {
            Play.ticks(1);
            splash |= spawned(12) != null;
        }
        assertTrue(splash);

        Play.ticks(100);
        assertTrue(Actor.underwater);
        int air = Actor.air;
        // Ten ticks under water are enough to see the air drop; 90 more run it out.
        Play.ticks(10);
        assertTrue(Actor.air < air); // the air counts down
        Play.ticks(90);
        assertEquals(0, Game.player.health); // drowned
    }

    @Test
    public void thePlatformRunsItsRangeAndItsSignalShowsItComingAtTheSamePointOfEachRun()
    {
        Actor platform = Actor.track;
        assertSame(platform, Game.timerActor);
        Actor signal = Play.actor(10, 0);
        // This is cleared first, so a sound queued while loading cannot pass the first keyframe's
        // check.
        MusicPlayer.playPending = false;
        int coming = -1, runs = 0;
        boolean back = false, green = false;
        // In 370 ticks the signal must come back to frame 0 exactly three times. minX and mode are
        // taken as the ends of the platform's range.
        for (int i = 0; i < 370; i++)
        {
            int before = platform.posX, shown = signal.animation;
            Play.ticks(1);
            back |= platform.posX < before;
            green |= signal.animation == 1;
            // This counts arrivals at frame 0, not the ticks spent in it.
            if (signal.animation == 0 && shown != 0)
            {
                assertTrue(MusicPlayer.playPending && MusicPlayer.queuedTrack == 7); // its sound
                if (coming < 0)
                    coming = platform.posX;
                assertEquals(coming, platform.posX); // the keyframe is timed to the run
                runs++;
            }
        }
        assertEquals(3, runs);
        assertTrue(back); // turned at the end of its range
        assertTrue(platform.posX >= platform.minX && platform.posX <= platform.mode);
        assertTrue(green);
    }

    @Test
    public void aBlastBreaksTheWall()
    {
        assertEquals(1, Game.tileAt(18, 10));
        // Two ticks at 300 pick up the grenades; he is then moved to 255, still facing right,
        // toward column 18.
        Play.place(300, 239); // grenades
        Play.place(255, 239);
        Play.tap(STAR);
        Play.hold(Play.UP, 16);
        Play.tap(FIVE);
        Play.ticks(50);
        for (int row = 8; row <= 11; row++)
            assertEquals(0, Game.tileAt(18, row));
        assertEquals(1, Game.tileAt(18, 7)); // no way over it
        assertNull(Play.actor(5, 0));
    }

    @Test
    public void theGrabPointTakesHimToTheOtherPlaneBehindTheFencesAndItsGuardSeesHimOnlyInLight() throws Exception
    {
        Play.place(495, 239); // in the fence
        Play.tap(Play.UP);
        Play.ticks(12);
        assertTrue(Game.player.otherPlane); // the other plane
        assertTrue(Play.x() > 500);
        assertEquals(2, Game.sprites[0].paletteIndex);
        Play.hold(Play.LEFT, 30);
        assertTrue(Play.x() >= 501); // the fence stops him
        Play.tap(Play.UP);
        Play.ticks(12);
        assertFalse(Game.player.otherPlane); // and back
        Play.tap(Play.UP);
        Play.ticks(12);
        Play.walkTo(640);
        for (int i = 0; i < 150 && Game.player.health == 9; i++)
            Play.ticks(1);
        assertTrue(Game.player.health < 9); // its guard meets him

        // A second start and load bring back full health and the guards where the level sets them.
        Play.start();
        Game.loadLevel(1);
        Play.place(630, 239); // on this plane, in the dark, before its guard
        Play.ticks(150);
        assertEquals(0, Game.alarmTimer);
        assertEquals(9, Game.player.health);
        Actor guard = Play.actor(7, 0);
        // At most 300 ticks; the loop stops quietly at the limit, and the asserts below then
        // decide.
        for (int i = 0; i < 300 && (!guard.mirrored || guard.posX >> 8 > 700); i++)
            Play.ticks(1); // until he comes this way
        Play.place(580, 239); // in the lamp's light, in his sight
        Play.ticks(2);
        assertTrue(Game.alarmTimer > 0);
    }

    @Test
    public void thePitDropsHimThroughTheFloor()
    {
        Actor player = Play.place(60, 239);
        // place always faces right, so he is turned here to walk left into the pit.
        player.mirrored = true;
        Play.hold(Play.LEFT, 10);
        assertTrue(Play.y() > 239); // through the floor
        assertEquals(0, player.health);
    }
}
