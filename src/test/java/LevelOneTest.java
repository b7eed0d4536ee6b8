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
    static final int FIVE = '5', STAR = '*';

    @Before
    public void start() throws Exception
    {
        Play.start();
        Game.loadLevel(1);
    }

    /** The first spawned actor of a type, if any. */
    static Actor spawned(int type)
    {
        for (int i = Game.staticCount; i < Game.actors.length; i++)
            if (Game.actors[i] != null && Game.actors[i].type == type)
                return Game.actors[i];
        return null;
    }

    /** Takes control of the drone. */
    static Actor takeTheDrone()
    {
        Actor drone = Play.actor(4, 0);
        Play.place(140, 239);
        Play.tap(FIVE);
        Play.ticks(6);
        assertSame(drone, Game.controlled);
        return drone;
    }

    /** The drone set down on its target. */
    static void flood()
    {
        Actor drone = takeTheDrone();
        drone.posX = 575 << 8;
        drone.posY = 200 << 8;
        Play.ticks(40);
        assertNotNull(Actor.waterLevel);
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
        assertTrue(drone.posX >> 8 > 150);
        assertTrue(Math.abs((drone.posX >> 8) + drone.hitBox[4] - 120 - Game.cameraX) < 8); // the camera follows it
        boolean crashed = false;
        for (int i = 0; i < 25; i++) // into the ceiling, fast
        {
            Play.ticks(1);
            crashed |= spawned(13) != null; // its explosion
        }
        Play.release(Play.UP);
        assertTrue(crashed);
        Play.ticks(20);
        assertSame(Game.player, Game.controlled);
        assertEquals(0, Game.cameraLocked);
        assertEquals(140, drone.posX >> 8); // parked again
    }

    @Test
    public void theTargetsBlastFloodsTheLevelAndHeDrownsOrSplashes()
    {
        flood();
        assertEquals(2, Game.eventState);
        assertEquals(0, Game.tileAt(26, 11)); // its door opened
        int level = Actor.waterLevel.posY;
        Play.ticks(30);
        assertTrue(Actor.waterLevel.posY < level); // rising
        int[] column = new int[2];
        Game.screen.getRGB(column, 0, 1, 100, 258, 1, 2);
        assertEquals(0, (column[0] & column[1]) >> 16 & 0xFF); // the water's lines

        Play.tap(Play.UP); // a jump where the surface is: a splash
        boolean splash = false;
        for (int i = 0; i < 14; i++)
        {
            Play.ticks(1);
            splash |= spawned(12) != null;
        }
        assertTrue(splash);

        Play.ticks(100);
        assertTrue(Actor.inZone);
        int air = Actor.zone;
        Play.ticks(10);
        assertTrue(Actor.zone < air); // the air counts down
        Play.ticks(90);
        assertEquals(0, Game.player.health); // drowned
    }

    @Test
    public void thePlatformRunsItsRangeAndItsSignalSounds()
    {
        Actor platform = Actor.track;
        assertSame(platform, Game.timerActor);
        Actor signal = Play.actor(10, 0);
        int x = platform.posX;
        Play.ticks(20);
        assertTrue(platform.posX > x);
        MusicPlayer.playPending = false;
        boolean back = false, green = false, sound = false;
        for (int i = 0; i < 130; i++)
        {
            int before = platform.posX;
            Play.ticks(1);
            back |= platform.posX < before;
            green |= signal.animation == 1;
            sound |= signal.animation == 0 && MusicPlayer.playPending && MusicPlayer.queuedTrack == 7;
        }
        assertTrue(back); // turned at the end of its range
        assertTrue(platform.posX >= platform.minX && platform.posX <= platform.mode);
        assertTrue(green);
        assertTrue(sound); // the signal shows it coming, with its sound
    }

    @Test
    public void aBlastBreaksTheWall()
    {
        assertEquals(1, Game.tileAt(50, 10));
        Play.place(950, 239); // grenades
        Play.place(900, 239);
        Play.tap(STAR);
        Play.hold(Play.UP, 16);
        Play.tap(FIVE);
        Play.ticks(50);
        for (int row = 8; row <= 11; row++)
            assertEquals(0, Game.tileAt(50, row));
        assertNull(Play.actor(5, 0));
    }

    @Test
    public void theGrabPointTakesHimToTheOtherPlaneBehindTheFences() throws Exception
    {
        Play.place(1170, 239); // in the fence
        Play.tap(Play.UP);
        Play.ticks(12);
        assertTrue(Game.player.armed); // the other plane
        assertTrue(Play.x() > 1180);
        assertEquals(2, Game.sprites[0].paletteIndex);
        Play.hold(Play.LEFT, 30);
        assertTrue(Play.x() >= 1181); // the fence stops him
        Play.ticks(60);
        assertTrue(Game.player.health < 9); // its guard meets him

        Play.start();
        Game.loadLevel(1);
        Play.place(1205, 239); // on this plane, in the dark, facing its guard
        Play.ticks(120);
        assertEquals(0, Game.alarmTimer);
        assertEquals(9, Game.player.health);
        Play.place(1170, 239);
        Play.tap(Play.UP);
        Play.ticks(12);
        Play.tap(Play.UP);
        Play.ticks(12);
        assertFalse(Game.player.armed); // and back
    }

    @Test
    public void thePitDropsHimThroughTheFloor()
    {
        Actor player = Play.place(60, 239);
        player.mirrored = true;
        Play.hold(Play.LEFT, 10);
        assertTrue(Play.y() > 239); // through the floor
        assertEquals(0, player.health);
    }
}
