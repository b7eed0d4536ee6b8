import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Signs, triggers, items, the terminal, the exit switch and the level's end on level 0. */
public class ObjectivesTest
{
    /**
     * '5' is 53 and '#' is 35. LEFT_SOFT is the code handed to keyPressed for the left soft key.
     */
    static final int FIVE = '5', POUND = '#', LEFT_SOFT = -6;

    @Before
    public void start() throws Exception
    {
        Play.start();
    }

    /** True if some pixel of the play area's row is white: text. */
    static boolean textOnRow(int y)
    {
        // Only the play area's 240 columns are read. The alpha byte is masked off, so any pure
        // white pixel counts.
        int[] row = new int[240];
        Game.screen.getRGB(row, 0, 240, 0, y, 240, 1);
        for (int i = 0; i < 240; i++)
            if ((row[i] & 0xFFFFFF) == 0xFFFFFF)
                return true;
        return false;
    }

    @Test
    public void signsShowTheirTextAndOneHoldsHimUntilItsKey()
    {
        Actor sign = Play.actor(18, 0);
        Play.place(3370, 479);
        Play.press(Play.RIGHT);
        Play.ticks(10);
        assertEquals(5, sign.animation); // open
        boolean text = false;
        // Every row from 0 to 259 is searched, so the text counts wherever it is drawn.
        for (int y = 0; y < 260; y++)
            text |= textOnRow(y);
        assertTrue(text);
        Play.ticks(30);
        Play.release(Play.RIGHT);
        assertNull(Play.actor(18, 0)); // closed once he went on

        Actor waiting = Play.actor(18, 1);
        Play.place(3450, 479);
        Play.press(Play.RIGHT);
        Play.ticks(40);
        assertEquals(5, waiting.animation);
        int x = Play.x();
        // RIGHT is still held, so an unchanged x over ten ticks means the sign is holding him.
        Play.ticks(10);
        assertEquals(x, Play.x()); // held there
        Play.tap(POUND);
        Play.ticks(10);
        assertTrue(Play.x() > x + 10); // walks on
        Play.release(Play.RIGHT);
    }

    @Test
    public void aTriggerAsksAndAnotherStartsAtOnceThenPlayGoesOn()
    {
        Actor asking = Play.actor(17, 0);
        Play.place(3540, 479);
        Play.ticks(2);
        assertEquals(1, asking.animation); // its icon
        // The icon is drawn at cameraY + 249, whatever his own height.
        assertEquals(Game.cameraY + 249, asking.posY >> 8);
        assertEquals(0x5D, Game.hintId);
        assertTrue(Game.timerPaused);
        Play.tap(LEFT_SOFT);
        Play.ticks(1);
        assertEquals(19, Game.gameState);
        assertEquals(3, Game.scriptLine);
        Play.tap(FIVE);
        assertEquals(4, Game.scriptLine); // the next page
        Play.tap(FIVE);
        Play.ticks(1);
        assertEquals(11, Game.gameState);
        assertNull(Play.actor(17, 0));

        Play.place(3630, 479); // the one that starts at once
        assertEquals(19, Game.gameState);
        assertEquals(5, Game.scriptLine);
        Play.tap(FIVE);
        Play.ticks(1);
        assertEquals(11, Game.gameState);
    }

    @Test
    public void itemsCountStartTheTimeLimitAndRunningOutFailsTheMission() throws Exception
    {
        Play.place(2380, 79); // the platform with the items
        Play.press(Play.RIGHT);
        Play.ticks(19);
        assertEquals(2, Actor.keys);
        // Nineteen ticks walking right from 2380 reach the second of the items.
        assertTrue(Game.timeLimit > 0); // the second of anim 28
        Play.ticks(1);
        assertEquals(120, Game.shownSeconds);
        // startTime is in milliseconds: moving it 5000 back shows 120 - 5 = 115.
        Game.startTime -= 5000;
        Play.ticks(1);
        assertEquals(115, Game.shownSeconds); // counts down on the status bar
        Play.ticks(90);
        assertEquals(6, Actor.keys);
        assertTrue(Game.levelComplete); // six end the objective

        Play.start();
        Play.place(2380, 79);
        Play.hold(Play.RIGHT, 19);
        // Moving it 121000 ms back puts it one second past the 120-second limit.
        Game.startTime -= 121000;
        Play.ticks(1);
        assertEquals(13, Game.gameState); // failed: like a death
        Play.ticks(35);
        assertEquals(11, Game.gameState);
        // The restart clears the items he had picked up.
        assertEquals(0, Actor.keys);
    }

    @Test
    public void theTerminalOpensTheHatchOverTheExit()
    {
        Play.place(3720, 479);
        Play.tap(FIVE);
        Play.ticks(25);
        assertEquals(12, Play.actor(2, 9).animation); // open
        assertEquals(0, Game.tileAt(188, 24));
        Play.hold(Play.RIGHT, 10);
        Play.hold(Play.RIGHT, 10); // over the edge, into the exit
        Play.ticks(5);
        assertTrue(Game.levelComplete);
    }

    @Test
    public void theExitSwitchTakesHimOut()
    {
        Play.place(3870, 479);
        Play.hold(Play.RIGHT, 10);
        assertEquals(20, Game.gameState);
        assertEquals(4, Play.actor(7, 0).animation); // the guards stand
        Play.ticks(30);
        assertFalse(Game.player.isOnScreen());
        assertTrue(Game.levelComplete);
    }

    @Test
    public void aDialogThatEndsTheLevelLeavesTheSummaryShowing()
    {
        // The trigger and the state are set directly, so the script runs without his walking
        // there.
        Play.actor(17, 0).params[2] = 7; // a trigger that waits for the objective
        Game.gameState = 14; // the objective done
        Game.runScript(0, 1);
        Play.tap(FIVE); // past its page
        assertTrue(Game.levelComplete);
        assertTrue(textOnRow(70)); // the summary
    }

    @Test
    public void theMissionCompleteScreenCountsAndAKeyStartsLevelOne()
    {
        Play.place(1250, 479);
        Play.tap(FIVE); // one shot
        Play.ticks(4);
        Play.place(3870, 479);
        Play.hold(Play.RIGHT, 10);
        Play.ticks(30);
        assertTrue(Game.levelComplete);
        assertEquals(1, Game.stats[1]);
        // endTime is set when the level ends, so it cannot be before startTime.
        assertTrue(Game.endTime >= Game.startTime);
        assertTrue(textOnRow(70)); // the summary
        Play.ticks(5);
        assertTrue(Game.levelComplete); // until a key

        Play.tap(FIVE);
        assertEquals(1, Game.levelId);
        assertFalse(Game.levelComplete);
        assertTrue(Game.player.equipped); // armed from the start
        assertEquals(7, Actor.ammo);
    }
}
