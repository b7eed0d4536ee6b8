import java.lang.reflect.Field;
import java.util.ArrayList;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Test helper: the game on MicroEmulator's default device, driven tick by tick with real key codes. */
final class Play
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static Game game;

    /** A new game on level 0. */
    static Game start() throws Exception
    {
        if (game == null)
        {
            // The private emulator field of Headless is read through reflection to reach
            // initParams. This is done only for the first game; later games reuse the device.
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            Common emulator = (Common) field.get(new Headless());
            emulator.initParams(new ArrayList(), new DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        }
        // These are static, so they outlive a Game and would leak keys and a throw time into the
        // next test.
        Game.heldKeys = 0; // keys let go between tests
        Game.pendingKeys = 0;
        Game.lastKey = 0;
        Actor.lastThrowTime = -1L; // the last test's throw
        game = new Game();
        return game;
    }

    static void ticks(int count)
    {
        // Each tick is one call to Game.tick, with no time passing in between.
        for (int i = 0; i < count; i++)
            Game.tick();
    }

    static void press(int keyCode)
    {
        game.keyPressed(keyCode);
    }

    static void release(int keyCode)
    {
        game.keyReleased(keyCode);
    }

    /** A key held down for a number of ticks. */
    static void hold(int keyCode, int count)
    {
        press(keyCode);
        ticks(count);
        release(keyCode);
    }

    /** A key pressed for one tick. */
    static void tap(int keyCode)
    {
        press(keyCode);
        ticks(1);
        release(keyCode);
    }

    /** Walks with the left or right key held until the player reaches x. */
    static void walkTo(int x)
    {
        // The direction is chosen once, from where he stands now.
        int key = x > x() ? RIGHT : LEFT;
        press(key);
        // At most 300 ticks. He stops at the target or just past it, and nothing is asserted if it
        // is not reached.
        for (int i = 0; i < 300 && (key == RIGHT ? x() < x : x() > x); i++)
            ticks(1);
        release(key);
    }

    /** Puts the player standing at a pixel position (his feet), facing right, and lets him settle. */
    static Actor place(int x, int y)
    {
        Actor player = Game.player;
        // Animation 0 is set before moving him, so a move in progress cannot carry him on. The two
        // ticks let him settle.
        player.setAnimation(0);
        player.posX = x << 8;
        player.posY = y << 8;
        player.mirrored = false;
        ticks(2);
        return player;
    }

    /** The level's n-th actor of a type (null once it is gone). */
    static Actor actor(int type, int n)
    {
        // typeOffsets[type] is the first slot of that type, so n counts from 0 among them.
        return Game.actors[Game.typeOffsets[type] + n];
    }

    static int x()
    {
        return Game.player.posX >> 8;
    }

    static int y()
    {
        return Game.player.posY >> 8;
    }
}
