import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Both levels played through from their start by key presses only: nothing placed, no field set. */
public class PlaythroughTest
{
    static final int FIVE = '5', THREE = '3', STAR = '*', POUND = '#', LEFT_SOFT = -6;

    @Before
    public void start() throws Exception
    {
        Play.start();
        // The same two settling ticks that place gives.
        Play.ticks(2);
    }

    /** Up, then the ticks the move takes. */
    static void up(int ticks)
    {
        Play.tap(Play.UP);
        Play.ticks(ticks);
    }

    /** Ticks until the game is in a state, at most a limit. */
    static void until(int state, int limit)
    {
        // If the limit runs out first, the assert fails.
        for (int i = 0; i < limit && Game.gameState != state; i++)
            Play.ticks(1);
        assertEquals(state, Game.gameState);
    }

    @Test
    public void levelZeroFromItsStartToTheMissionCompleteScreen()
    {
        // Seventy ticks of walking right bring him to the first ledge. The ticks after each hold
        // let him come to a stop before the next move.
        Play.hold(Play.RIGHT, 70);
        Play.ticks(6);
        up(8); // the one-tile ledge
        Play.hold(Play.RIGHT, 10);
        Play.ticks(4);
        up(8); // the two-tile ledge
        Play.hold(Play.RIGHT, 10);
        Play.ticks(4);
        up(5); // jump and grab the higher one
        up(8);
        Play.hold(Play.RIGHT, 30);
        Play.ticks(6);
        Play.hold(Play.RIGHT, 60);
        Play.ticks(6);
        Play.hold(Play.RIGHT, 30); // off the ledge: he catches the box's edge
        Play.ticks(10);
        up(8);
        assertEquals(419, Play.y()); // on the box step
        Play.hold(Play.RIGHT, 20);
        Play.ticks(10);
        assertEquals(479, Play.y()); // down beyond it, on the floor that goes on
        assertEquals(9, Game.player.health);

        // The items are picked up on the way there.
        Play.walkTo(1300); // the pistol and a grenade
        Play.ticks(6);
        assertTrue(Game.player.equipped);
        assertEquals(1, Actor.grenades);
        Play.walkTo(1440);
        Play.ticks(6);
        // THREE comes first, then FIVE fires at the lamp.
        Play.tap(THREE);
        Play.ticks(2);
        Play.tap(FIVE); // the lamp shot out
        Play.ticks(18);
        assertFalse(Game.lightOn);
        Play.walkTo(1480);
        Play.ticks(30);
        Play.tap(FIVE); // its guard, coming in the dark, shot down
        Play.ticks(8);
        assertEquals(0, Play.actor(7, 0).health);
        Play.walkTo(1720); // through the checkpoint
        Play.ticks(40);
        // Checkpoint data exists once he has walked through it.
        assertNotNull(Game.checkpointData);

        Play.walkTo(1835);
        Play.ticks(4);
        Play.hold(Play.UP, 80); // up the ladder to the corridor
        Play.walkTo(2325);
        Play.ticks(4);
        Play.hold(Play.UP, 60); // up to the items' platform
        Play.walkTo(2450);
        Play.ticks(6);
        assertEquals(2, Actor.keys);
        assertTrue(Game.timeLimit > 0);
        Play.walkTo(2335);
        Play.ticks(4);
        Play.hold(Play.DOWN, 60);
        Play.walkTo(3325);
        Play.ticks(4);
        Play.hold(Play.DOWN, 90); // down to the last room
        assertEquals(479, Play.y());

        Play.walkTo(3380);
        Play.ticks(10);
        Play.hold(Play.RIGHT, 40); // past the first sign, held at the second
        int x = Play.x();
        Play.ticks(10);
        assertEquals(x, Play.x());
        Play.tap(POUND);
        Play.walkTo(3530);
        Play.ticks(4);
        assertEquals(0x5D, Game.hintId); // the trigger asks
        Play.tap(LEFT_SOFT);
        // Each until allows only a couple of ticks, so the dialog must open and close at once.
        until(19, 2);
        // Two pages, so POUND is pressed twice.
        Play.tap(POUND);
        Play.tap(POUND);
        until(11, 2);
        Play.press(Play.RIGHT);
        // RIGHT is held only until the second trigger opens its dialog.
        until(19, 40); // the other starts at once
        Play.release(Play.RIGHT);
        Play.tap(POUND);
        until(11, 2);
        Play.walkTo(3715);
        Play.ticks(10);
        Play.tap(FIVE); // the terminal opens the hatch
        Play.ticks(25);
        Play.hold(Play.RIGHT, 20); // into the exit under it
        Play.ticks(10);
        assertTrue(Game.levelComplete);

        Play.tap(FIVE);
        assertEquals(1, Game.levelId);
    }

    @Test
    public void levelOneFromItsStartToTheExitSwitch()
    {
        Game.loadLevel(1);
        Actor signal = Play.actor(10, 0);
        Play.walkTo(310); // past the platform and its signal, to the grenade
        Play.ticks(6);
        assertEquals(1, Actor.grenades);
        assertEquals(1, signal.animation);
        Play.walkTo(262);
        Play.ticks(6);
        Play.tap(Play.RIGHT);
        Play.ticks(4);
        Play.tap(STAR);
        Play.hold(Play.UP, 16);
        Play.tap(FIVE);
        Play.ticks(50);
        assertEquals(0, Game.tileAt(18, 11)); // the wall is open

        Play.walkTo(430); // in the dark before the other plane
        Play.ticks(6);
        Actor guard = Play.actor(7, 0);
        // He waits while the guard faces left or is not in animation 0, for at most 300 ticks.
        for (int i = 0; i < 300 && (guard.mirrored || guard.animation != 0); i++)
            Play.ticks(1); // until its guard walks away
        Play.walkTo(488); // in the fence, by the grab point
        Play.ticks(6);
        up(12);
        assertTrue(Game.player.otherPlane);
        up(12);
        assertFalse(Game.player.otherPlane);
        Play.walkTo(900); // through the light behind his back
        Play.ticks(6);
        assertEquals(0, Game.alarmTimer);

        Play.walkTo(1235);
        Play.ticks(6);
        Play.tap(FIVE); // the drone
        Play.ticks(6);
        Actor drone = Game.controlled;
        assertEquals(4, drone.type);
        // Up and left together for 6 ticks, then left alone for 12 more, take the drone into the
        // second guard.
        Play.press(Play.UP);
        Play.press(Play.LEFT);
        Play.ticks(6);
        Play.release(Play.UP);
        Play.ticks(12);
        Play.release(Play.LEFT);
        Play.ticks(20);
        assertEquals(0, Play.actor(7, 1).health); // it crashed into the guard
        assertSame(Game.player, Game.controlled);
        assertEquals(9, Game.player.health);

        // Ten ticks pass before the drone is taken again.
        Play.ticks(10);
        Play.tap(FIVE);
        Play.ticks(6);
        Play.press(Play.UP);
        Play.ticks(20);
        Play.press(Play.RIGHT);
        Play.ticks(6);
        Play.release(Play.UP);
        // This loop and the next stop quietly at their limits; the asserts after them decide.
        for (int i = 0; i < 100 && drone.posX >> 8 < 1400; i++)
            Play.ticks(1); // over the wall
        Play.release(Play.RIGHT);
        for (int i = 0; i < 200 && Actor.waterLevel == null; i++)
            Play.ticks(1); // down onto its target
        assertEquals(2, Game.eventState);
        // Control may take some ticks to come back after the blast.
        for (int i = 0; i < 60 && Game.controlled != Game.player; i++)
            Play.ticks(1);

        Play.walkTo(1310);
        Play.ticks(4);
        Play.tap(Play.DOWN);
        Play.ticks(4);
        // DOWN first, so he crawls through the door.
        Play.walkTo(1375); // crawling through the opened door, under water
        Play.ticks(3);
        up(6);
        Play.walkTo(1430); // the exit switch
        assertEquals(20, Game.gameState);
        Play.ticks(60);
        assertTrue(Game.levelComplete);
        assertTrue(Game.player.health > 0);
        Play.tap(FIVE);
        // FIVE on the summary loads no further level here.
        assertEquals(1, Game.levelId); // the last level: the end stays
        assertTrue(Game.levelComplete);
    }
}
