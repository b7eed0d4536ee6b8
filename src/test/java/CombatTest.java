import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Guards, weapons and stealth on level 0, through the real loop, keys and level data. */
public class CombatTest
{
    static final int FIVE = '5', THREE = '3', STAR = '*';

    @Before
    public void start() throws Exception
    {
        Play.start();
    }

    /** The type 14 mark of a kind over a guard, if there is one. */
    static Actor mark(int kind)
    {
        // Marks are created during play, so they are only in the slots after the level's own
        // actors.
        for (int i = Game.staticCount; i < Game.actors.length; i++)
            if (Game.actors[i] != null && Game.actors[i].type == 14 && Game.actors[i].animation == kind)
                return Game.actors[i];
        return null;
    }

    /** Throw mode, the throw raised for a number of ticks, then 5. */
    static void throwGrenade(int raise)
    {
        Play.tap(STAR);
        Play.press(Play.UP);
        Play.ticks(raise);
        Play.release(Play.UP);
        Play.tap(FIVE);
    }

    @Test
    public void picksUpThePistolFiresAimsReloadsAndLowersIt() throws Exception
    {
        Play.place(1200, 479); // the status bar drawn without the pistol
        Play.walkTo(1250);
        Play.ticks(4); // stopped
        assertTrue(Game.player.equipped);
        assertEquals(7, Actor.ammo);
        // An 80 by 12 pixel box at (84, 4), where the status bar writes the ammo.
        int[] ammoLine = new int[80 * 12]; // where the status bar writes AMMO 7/2
        Game.statusBar.getRGB(ammoLine, 0, 80, 84, 4, 80, 12);
        int lit = 0;
        for (int i = 0; i < ammoLine.length; i++)
            if ((ammoLine[i] & 0xFFFFFF) != 0)
                lit++;
        // Any lit pixel shows the ammo text was drawn as soon as the pistol was taken.
        assertTrue(lit > 0); // shown at once, before the first shot
        Play.tap(FIVE);
        Play.ticks(3);
        assertEquals(1, Game.player.animation);
        assertEquals(6, Actor.ammo);
        // Zero flags mean drawStatus ran after the shot changed the ammo.
        assertEquals(0, Game.redrawFlags); // the status bar showed it

        Play.tap(THREE); // aim up and forward
        Play.ticks(2);
        assertEquals(3, Game.player.animation);
        assertEquals(45, Actor.aimAngle);
        Play.hold(Play.DOWN, 5);
        assertEquals(55, Actor.aimAngle);
        // Filling every free slot with marks until spawnChild returns null; the shots below must
        // still cost ammo.
        while (Game.player.spawnChild(14, 0, 0) != null)
            ; // every dynamic slot taken: the shot has none
        Play.tap(FIVE);
        Play.ticks(4);
        assertEquals(5, Actor.ammo);
        Play.tap(FIVE);
        Play.ticks(4);
        assertEquals(4, Actor.ammo);
        assertEquals(3, Game.player.animation); // back to aiming

        // Four more shots empty the magazine; the ticks after them give the reload time.
        for (int shot = 0; shot < 4; shot++)
        {
            Play.tap(FIVE);
            Play.ticks(4);
        }
        Play.ticks(6);
        assertEquals(7, Actor.ammo); // a magazine reloaded
        assertEquals(1, Actor.magazines);
        // With no magazine left, the last seven shots empty the gun and it is lowered.
        Actor.magazines = 0;
        for (int shot = 0; shot < 7; shot++)
        {
            Play.tap(FIVE);
            Play.ticks(4);
        }
        assertEquals(0, Actor.ammo);
        assertEquals(0, Game.player.animation); // gun lowered
    }

    @Test
    public void theLampShotOutLeavesTheBackgroundAndHidesThePlayer() throws Exception
    {
        Play.place(1510, 479);
        assertTrue(Game.isVisible(Game.player));
        assertEquals(0, Game.sprites[0].paletteIndex); // lit
        int[] pixel = new int[1];
        // The back buffer pixel under the lamp at world (1510, 440) has the light's colour.
        Game.backBuffer.getRGB(pixel, 0, 1, 1510 - Game.cameraX, 440 - Game.cameraY, 1, 1);
        assertEquals(0x807850, pixel[0] & 0xFFFFFF);

        Play.place(1250, 479);
        Play.place(1440, 479);
        Play.tap(THREE);
        Play.ticks(2);
        Play.tap(FIVE);
        Play.ticks(8);
        assertEquals(3, Play.actor(2, 0).animation); // broken
        assertFalse(Game.lightOn);
        Game.backBuffer.getRGB(pixel, 0, 1, 1510 - Game.cameraX, 440 - Game.cameraY, 1, 1);
        assertNotEquals(0x807850, pixel[0] & 0xFFFFFF);

        Play.place(1510, 479);
        assertEquals(1, Game.sprites[0].paletteIndex); // in shadow
        // With the lamp out, a guard facing him in the dark raises no alarm and fires no shot.
        Play.ticks(100); // the guard walks past, facing him
        assertEquals(0, Game.alarmTimer);
        assertEquals(9, Game.player.health);
    }

    @Test
    public void guardsPatrolHearSeeShootAndTheAlarmRunsOut() throws Exception
    {
        Actor guard = Play.actor(7, 0);
        int x = guard.posX;
        Play.ticks(40);
        assertTrue(guard.posX > x);
        Play.ticks(30);
        assertTrue(guard.mirrored); // turned at the end of his range

        // Each start() reloads the level, so every part begins from the same state.
        Play.start();
        guard = Play.actor(7, 0);
        Play.place(1250, 479);
        Actor player = Play.place(1450, 479);
        player.mirrored = true; // away from the guard, who walks away too
        Play.tap(FIVE); // a shot is loud
        Play.ticks(1);
        assertTrue(guard.mirrored); // he turned to look
        assertNotNull(mark(3)); // "?"
        // The shot is heard and turns the guard, but seeing needs light.
        assertEquals(0, Game.alarmTimer); // but can't see him in the dark

        Play.start();
        Play.place(1510, 479); // in the light
        Play.ticks(70);
        assertTrue(Game.alarmTimer > 0);
        // The alarm flag is cleared again, so the status bar has been redrawn with it.
        assertTrue((Game.redrawFlags & 0x20) == 0); // the status bar shows it
        assertTrue(Game.player.health < 9);
        Play.place(70, 479); // out of sight
        Play.ticks(150);
        assertEquals(0, Game.alarmTimer);

        Play.start();
        Play.place(1510, 479);
        // 95 ticks in the light are enough for the guard to kill him; the restart comes only after
        // the pause that follows.
        Play.ticks(95);
        assertEquals(0, Game.player.health);
        assertEquals(13, Game.gameState);
    }

    @Test
    public void grabsCarriesKnocksOutPutsDownPullsDownAndShootsGuards() throws Exception
    {
        Actor guard = Play.actor(7, 0);
        Play.place(1550, 479);
        Play.tap(FIVE);
        Play.ticks(5);
        assertEquals(25, Game.player.animation); // carrying
        assertEquals(21, guard.animation);
        Play.hold(Play.LEFT, 6); // he faces left now: carry him along
        Play.ticks(4);
        assertTrue(Play.x() < 1550);
        assertEquals(Game.player.posX, guard.posX);
        Play.tap(FIVE);
        Play.ticks(6);
        assertEquals(0, guard.health); // knocked out
        Play.tap(Play.DOWN);
        Play.ticks(6);
        assertEquals(16, guard.animation); // put down
        assertNull(Game.player.partner);

        guard = Play.actor(7, 1);
        Play.place(1985, 479);
        Play.tap(Play.UP); // jump and hang from the block he walks on
        // Up to 200 ticks for the hint that shows he hangs over the guard.
        for (int i = 0; i < 200 && Game.hintTimer == 0; i++)
            Play.ticks(1);
        assertEquals(0x5B, Game.hintId); // "Press 5 to attack"
        Play.tap(FIVE);
        Play.ticks(20);
        assertEquals(0, guard.health);
        assertEquals(479, guard.posY >> 8); // pulled down to the floor

        Play.start();
        guard = Play.actor(7, 0);
        Play.place(1250, 479);
        // From behind, one shot downs him.
        Play.place(1530, 479); // behind him
        Play.tap(FIVE);
        Play.ticks(8);
        assertEquals(0, guard.health);
        assertEquals(16, guard.animation);
    }

    @Test
    public void grenadesArePickedUpThrownBounceAndExplodeAndMinesToo() throws Exception
    {
        Play.place(1290, 479);
        assertEquals(1, Actor.grenades);
        assertEquals(0x5C, Game.hintId);

        Actor guard = Play.actor(7, 2);
        Play.place(2215, 479);
        // The throw raised for 16 ticks lands beside the third guard.
        throwGrenade(16);
        assertEquals(0, Actor.grenades);
        Play.ticks(40);
        assertEquals(0, guard.health); // in the blast
        assertEquals(9, Game.player.health);

        Play.start();
        Play.place(1740, 179);
        Play.hold(Play.RIGHT, 14); // onto the mine
        assertEquals(0, Game.player.health); // in its blast
    }

    @Test
    public void lasersShootSweepKillAndABlastBreaksATurret() throws Exception
    {
        Play.place(2560, 479); // in the firing turret's beam
        Play.ticks(2);
        assertTrue(Game.alarmTimer > 0);
        assertTrue(Game.player.health < 9);

        Play.start();
        Play.place(2790, 479); // under the sweeping one
        Play.ticks(30);
        assertTrue(Game.alarmTimer > 0);
        assertEquals(4, Play.actor(3, 1).animation);
        assertEquals(9, Game.player.health);

        Play.start();
        Play.place(2990, 479); // the rotating beams
        Play.ticks(8);
        assertEquals(0, Game.player.health);

        Play.start();
        Play.place(1290, 479);
        Play.place(2510, 479);
        throwGrenade(16);
        Play.ticks(40);
        assertEquals(2, Play.actor(3, 0).animation); // broken
    }
}
