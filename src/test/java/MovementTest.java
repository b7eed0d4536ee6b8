/*
 * Checks the player's moves on level 0 by driving the game through Play. Each test starts a fresh
 * game, presses, holds or taps keys for set numbers of ticks, and then reads the player's
 * animation number, pixel position (posX and posY shifted right by 8), health and the camera
 * fields. The expected numbers come from the level data and the game's timing, so a change to
 * either shows up here as a failed count or position.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The player's moves on level 0, through the real loop, keys and level data. */
public class MovementTest
{
    @Before
    public void start() throws Exception
    {
        // Play.start clears held and pending keys and builds a new Game, so no test inherits keys
        // or state from the one before it.
        Play.start();
    }

    @Test
    public void startsOnLevelZeroWithStatusBarAndCameraFollowing()
    {
        // One tick takes the new game into state 11, the state that fallsLandHurtAndKill sees come
        // back after a death.
        Play.ticks(1);
        assertEquals(11, Game.gameState);
        assertEquals(6, Game.player.type);
        assertEquals(479, Play.y()); // on the floor
        int[] pixel = new int[1];
        // Masking with 0xFFFFFF drops the alpha byte, so only the RGB of the full health bar's
        // pixel is compared.
        Game.statusBar.getRGB(pixel, 0, 1, 8, 24, 1, 1); // the health bar
        assertEquals(0x40C040, pixel[0] & 0xFFFFFF);
        // With his feet at y 479 the camera sits at y 260. Placing him at (600, 179) moves it to y
        // 0 and scrolls x to 480.
        assertEquals(260, Game.cameraY); // the lower screen
        Play.place(600, 179);
        assertEquals(480, Game.cameraX);
        assertEquals(0, Game.cameraY);
    }

    @Test
    public void walksTurnsStopsAndPushesAgainstAWall()
    {
        Play.press(Play.RIGHT);
        Play.ticks(12);
        assertEquals(5, Game.player.animation); // running
        int x = Play.x();
        assertTrue(x > 100);
        Play.release(Play.RIGHT);
        // Six ticks after release he stands (animation 0); the three extra ticks check that he no
        // longer slides.
        Play.ticks(6);
        assertEquals(0, Game.player.animation);
        x = Play.x();
        Play.ticks(3);
        assertEquals(x, Play.x());

        Play.press(Play.LEFT);
        // Sixty ticks of left are enough to reach the wall, where he stops at x 25, facing left,
        // in animation 8.
        Play.ticks(60);
        assertTrue(Game.player.mirrored);
        assertEquals(8, Game.player.animation); // against the wall
        assertEquals(25, Play.x());
    }

    @Test
    public void crouchesCrawlsRollsAndStandsUp()
    {
        Play.tap(Play.DOWN);
        Play.ticks(2);
        assertEquals(47, Game.player.animation);
        Play.press(Play.RIGHT);
        Play.ticks(8);
        assertEquals(52, Game.player.animation);
        assertTrue(Play.x() > 75);
        Play.release(Play.RIGHT);
        // These two taps land on consecutive ticks and start the roll (56). The roll carries him
        // more than 10 pixels in 3 ticks and ends crouched (47) after 3 more.
        Play.tap(Play.RIGHT);
        Play.tap(Play.RIGHT);
        assertEquals(56, Game.player.animation); // forward twice quickly
        int x = Play.x();
        Play.ticks(3);
        assertTrue(Play.x() > x + 10);
        Play.ticks(3);
        assertEquals(47, Game.player.animation);
        Play.tap(Play.UP);
        Play.ticks(2);
        assertEquals(0, Game.player.animation);
    }

    @Test
    public void forwardPressedTwiceSlowlyIsNoRoll()
    {
        Play.tap(Play.DOWN);
        Play.ticks(2);
        Play.hold(Play.RIGHT, 8);
        // Here the last two forward presses are seven ticks apart, against one tick in the roll
        // test, so no roll starts.
        Play.tap(Play.RIGHT);
        Play.ticks(6);
        Play.tap(Play.RIGHT);
        assertNotEquals(56, Game.player.animation);
    }

    @Test
    public void climbsLedgesJumpsGrabsHangsAndClimbsABoxStep()
    {
        Play.place(390, 479);
        Play.tap(Play.UP); // a one-tile ledge
        Play.ticks(8);
        assertEquals(0, Game.player.animation);
        assertEquals(439, Play.y());

        // Each placement starts him at the height where the previous climb ended: 479, then 439,
        // then 379.
        Play.place(430, 439);
        Play.tap(Play.UP); // a two-tile ledge
        Play.ticks(8);
        assertEquals(379, Play.y());

        Play.place(470, 379);
        Play.tap(Play.UP); // a higher one: jump and grab
        Play.ticks(5);
        // Animation 17 is the hanging grab. A down tap drops him back to 379; an up tap pulls him
        // onto the top at 299.
        assertEquals(17, Game.player.animation);
        Play.tap(Play.DOWN); // let go
        Play.ticks(6);
        assertEquals(379, Play.y());
        Play.ticks(2);
        Play.tap(Play.UP);
        Play.ticks(5);
        assertEquals(17, Game.player.animation);
        Play.tap(Play.UP); // pull up
        Play.ticks(8);
        assertEquals(0, Game.player.animation);
        assertEquals(299, Play.y());

        Play.place(70, 479);
        Play.tap(Play.UP); // nothing above: straight up and down
        Play.ticks(6);
        assertTrue(Play.y() < 460);
        Play.ticks(10);
        assertEquals(479, Play.y());
        assertEquals(0, Game.player.animation);

        Play.place(880, 359);
        // Twenty-one ticks of right take him off the ledge at 359. Falling beside the box he
        // catches its edge, and up puts him on it at 419.
        Play.hold(Play.RIGHT, 12);
        Play.hold(Play.RIGHT, 9); // over the edge, beside the box
        assertEquals(17, Game.player.animation); // caught its edge
        Play.tap(Play.UP);
        Play.ticks(8);
        assertEquals(419, Play.y()); // on the box
    }

    @Test
    public void climbsLaddersUpAndDownStepsOffAndDrops()
    {
        Play.place(185, 479);
        // Eighty ticks of up take him from the floor at 479 to the upper floor at 179, and the
        // camera moves to y 0. Eighty ticks of down reverse both.
        Play.hold(Play.UP, 80);
        assertEquals(0, Game.player.animation);
        assertEquals(179, Play.y()); // on the upper floor
        assertEquals(0, Game.cameraY); // the upper screen

        Play.hold(Play.DOWN, 80);
        assertEquals(0, Game.player.animation);
        assertEquals(479, Play.y());
        assertEquals(260, Game.cameraY);

        Play.hold(Play.UP, 30);
        Play.ticks(6);
        // Thirty ticks up leave him partway up the ladder, so the side tap drops him to the floor
        // right of it.
        Play.tap(Play.RIGHT); // step off sideways
        Play.ticks(16);
        assertEquals(0, Game.player.animation);
        assertEquals(479, Play.y());
        assertTrue(Play.x() > 200);

        Play.place(185, 479);
        Play.hold(Play.UP, 40);
        Play.ticks(2);
        Play.tap(Play.DOWN);
        // Two down taps on consecutive ticks start the drop (23) rather than a climb down, and he
        // lands at 479 within 16 ticks.
        Play.tap(Play.DOWN); // down twice quickly
        assertEquals(23, Game.player.animation);
        Play.ticks(16);
        assertEquals(0, Game.player.animation);
        assertEquals(479, Play.y());
    }

    @Test
    public void hangsFromThePipeMovesAlongItLetsGoAndClimbsThePole()
    {
        Play.place(290, 479);
        Play.tap(Play.UP);
        Play.ticks(5);
        assertEquals(34, Game.player.animation);
        int hanging = Play.y();
        assertTrue(hanging < 460);
        Play.hold(Play.RIGHT, 12);
        Play.ticks(8);
        assertEquals(34, Game.player.animation);
        assertEquals(hanging, Play.y());
        assertTrue(Play.x() > 300);
        Play.tap(Play.DOWN);
        Play.ticks(6);
        assertEquals(479, Play.y());

        Play.place(305, 179);
        Play.tap(Play.UP);
        Play.ticks(5);
        assertEquals(46, Game.player.animation);
        // Whatever x he starts from, 305 here, the pole pulls him to 315. He then climbs over its
        // top and lands unhurt at 179.
        assertEquals(315, Play.x()); // the pole's fixed target
        int y = Play.y();
        Play.ticks(4);
        assertTrue(Play.y() < y); // climbing
        Play.ticks(20);
        assertEquals(179, Play.y()); // off the top and down
        assertEquals(9, Game.player.health);
    }

    @Test
    public void fallsLandHurtAndKill()
    {
        Play.place(790, 319);
        Play.hold(Play.RIGHT, 8);
        Play.ticks(6);
        // Health 9 is full. The 40-pixel drop costs nothing, and the 140-pixel one from 179 to 319
        // costs one point.
        assertEquals(359, Play.y()); // a short drop
        assertEquals(9, Game.player.health);

        Play.place(570, 179);
        Play.hold(Play.RIGHT, 12);
        Play.hold(Play.RIGHT, 12);
        assertEquals(319, Play.y()); // seven tiles down
        assertEquals(8, Game.player.health);
        assertEquals(0, Game.redrawFlags & 2); // the status bar was redrawn

        Actor player = Play.place(90, 179);
        player.mirrored = true;
        Play.hold(Play.LEFT, 12);
        Play.ticks(12);
        assertEquals(0, player.health); // into the gap: fifteen tiles
        assertEquals(31, player.animation);
        // State 13 follows his death. Forty ticks later the level restarts in state 11 with full
        // health at (70, 479), not at the gap.
        assertEquals(13, Game.gameState);
        Play.ticks(40);
        assertEquals(11, Game.gameState); // the level starts over
        assertEquals(9, Game.player.health);
        assertEquals(70, Play.x());
        assertEquals(479, Play.y());
    }

    @Test
    public void hidesInTheHidingSpotAndLeaves()
    {
        Play.place(125, 479);
        Play.tap(Play.UP);
        Play.ticks(3);
        // While he is hiding (28), inView is false. A side tap brings him out standing within 4
        // ticks.
        assertEquals(28, Game.player.animation);
        assertFalse(Game.player.inView);
        Play.tap(Play.RIGHT);
        Play.ticks(4);
        assertEquals(0, Game.player.animation);
    }
}
