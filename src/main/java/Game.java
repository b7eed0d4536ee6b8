import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas and the game loop: the level, the camera, the screen, keys, texts and sound.
 */
public final class Game extends Canvas implements Runnable
{
    /* Loop and screen */
    static volatile int gameState; // read by the music thread too
    static long now;
    static int frameCount;
    static Image screen; // the play area, with room right of and below it: MicroEmulator's drawRGB does not clip
    static Image statusBar;
    static Graphics graphics; // where the actors draw
    static Image backBuffer; // the tiles of the play area, lights drawn into it
    static int bufferX = -1, bufferY = -1; // camera of the back buffer
    static boolean dirty;
    static int redrawFlags;
    static boolean hideActors;
    static int cameraX, cameraY;
    static int cameraLocked;
    static boolean soundEnabled = true;

    /* Keys: bits as Actor reads them */
    static int inputFlags; // pressed this tick
    static int heldKeys;
    static int typedKeys; // pressed twice in quick succession this tick
    static int pendingKeys, pendingTyped; // gathered between ticks
    static int lastKey;
    static int lastKeyFrame;
    static final int[] DIGIT_KEYS = { 0, 0, 1, 0, 4, 0x100000, 8, 0, 2, 0 }; // direction bits of the digits

    /* Level */
    static int levelId;
    static byte[] levelData;
    static int[] entityOffsets;
    static int staticCount;
    static Actor[] actors;
    static int[] typeOffsets;
    static int[][] lightPositions;
    static byte[] tileMap;
    static int mapWidth, mapHeight;
    static SpriteFrames[] spriteSets;
    static Sprite[] sprites;
    static Image frameImage206, frameImage207, frameImage209, frameImage210, frameImage211, frameImage212,
            frameImage214, frameImage216, frameImage219, frameImage220, frameImage221, frameImage222;
    static String[] texts;
    static final int[] TILE_COLOURS = { 0x101828, 0x606870, 0x806030, 0xA0A040, 0x909090, 0x707880, 0x203870,
            0x101828, 0x182018, 0x405040 }; // flat colour of each tile picture

    /* Actors with a role */
    static Actor player, controlled, timerActor, activeTrigger, activeSwitch;
    static int markedSwitch;

    /* Stealth */
    static boolean lightOn;
    static int[] lightPosition;
    static int lightIndex = -1;
    static int drawnLight = -1;
    static final int LIGHT_RADIUS = 90; // of the lit half disc below a light
    static int alarmTimer;
    static boolean alarmRaised;
    static int noiseLevel;
    static int lastNoiseFrame;

    /* Text */
    static int hintTimer, hintId;
    static int messageTimer;
    static int textMode;
    static boolean cutscene = true; // signs show their texts
    static int scriptLine, scriptEnd; // the page a script shows, and where it ends
    static int returnState; // the state a script interrupted
    static int eventState;
    static int endingIndex;

    /* Checkpoint */
    static int checkpointX, checkpointY, checkpointId, checkpointAnim;
    static byte[] levelFlags = new byte[0x60];
    static byte[] savedFlags = new byte[0x60];
    static boolean fromCheckpoint;
    static boolean saveRequested;
    static byte[] checkpointData; // levelData as the actors were at the checkpoint

    /* Timer and score */
    static long startTime, endTime, timeLimit;
    static boolean timerPaused;
    static int shownSeconds = -1;
    static int[] stats = new int[5];
    static boolean levelComplete; // the mission-complete screen shows
    static final int LEVEL_COUNT = 2;

    /* Settings */
    static int difficulty;
    static boolean hardMode, peaceful, weaponsDisabled, cheatsEnabled, godMode;
    static byte[] options = new byte[0x11];

    public Game()
    {
        setFullScreenMode(true);
        screen = Image.createImage(304, 324);
        statusBar = Image.createImage(240, 60);
        graphics = screen.getGraphics();
        backBuffer = Image.createImage(240, 260);
        loadResources();
        loadLevel(0);
    }

    public final void run()
    {
        // One tick every 66 ms, about 15 a second; the loop ends when a key or the game sets state
        // 22.
        while (gameState != 22)
        {
            long start = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            long wait = 66 - (System.currentTimeMillis() - start);
            try
            {
                // At least 1 ms, even when the tick overran its 66 ms, so the event thread can get
                // in.
                Thread.sleep(wait > 0 ? wait : 1);
            }
            catch (Exception ex)
            {}
        }
        GloftSCCT.instance.destroyApp(true);
    }

    protected final void paint(Graphics g)
    {
        // Each image is clipped to its own band: the margin of the screen image right of and below
        // the play area never shows.
        g.setClip(0, 0, 240, 260);
        g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 260, 240, 60);
        g.drawImage(statusBar, 0, 260, Graphics.TOP | Graphics.LEFT);
    }

    /* ======================== Keys ======================== */

    /** Maps a key code to Actor's key bits. */
    final int keyMask(int keyCode)
    {
        // The tenth key bit of the digit (16 << digit), plus its direction from DIGIT_KEYS; 5
        // gives 512 | 0x100000, so it is also fire, and 2 gives 64 | 1, so it is also up.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
            return 16 << (keyCode - KEY_NUM0) | DIGIT_KEYS[keyCode - KEY_NUM0];
        if (keyCode == KEY_STAR)
            return 16384;
        if (keyCode == KEY_POUND)
            return 32768;
        // Soft key codes are negative and device specific; -6 and -7 are taken as left and right
        // here.
        if (keyCode == -6)
            return 0x10000; // left soft key
        switch (getGameAction(keyCode))
        {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 4;
            case RIGHT:
                return 8;
            case FIRE:
                return 0x100000;
        }
        return 0;
    }

    protected final void keyPressed(int keyCode)
    {
        synchronized (Game.class) // latchKeys' lock
        {
            if (keyCode == -7)
                gameState = 22; // right soft key: quit
            int mask = keyMask(keyCode);
            // A second press of the same key within 5 ticks (about a third of a second at 66 ms a
            // tick) counts as typed as well as pressed.
            if (mask == lastKey && frameCount - lastKeyFrame <= 5)
                pendingTyped |= mask;
            lastKey = mask;
            lastKeyFrame = frameCount;
            pendingKeys |= mask;
            heldKeys |= mask;
        }
    }

    /**
     * This locks the Canvas instance, while keyPressed and latchKeys lock Game.class.
     */
    protected final synchronized void keyReleased(int keyCode)
    {
        heldKeys &= ~keyMask(keyCode);
    }

    /** Takes the keys pressed since the last tick. */
    static final synchronized void latchKeys()
    {
        // Presses are gathered between ticks and handed over here once a tick, so a key pressed
        // and released between two ticks is still seen for exactly one tick.
        inputFlags = pendingKeys;
        typedKeys = pendingTyped;
        pendingKeys = 0;
        pendingTyped = 0;
    }

    /** A key of mask went down this tick. */
    static final boolean keyHit(int mask)
    {
        return (inputFlags & mask) != 0;
    }

    /** A key of mask is down. */
    static final boolean keyHeld(int mask)
    {
        return (heldKeys & mask) != 0;
    }

    /** A key of mask was pressed twice in quick succession. */
    static final boolean keyTyped(int mask)
    {
        return (typedKeys & mask) != 0;
    }

    static final boolean anyKey()
    {
        return inputFlags != 0;
    }

    /* ======================== Resources ======================== */

    /** Reads a whole resource, or null if there is none. */
    static final byte[] readResource(String path)
    {
        try
        {
            InputStream in = Game.class.getResourceAsStream(path);
            if (in == null)
                return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // Any exception while reading, like a missing resource, gives null.
            while ((count = in.read(buffer)) > 0)
                out.write(buffer, 0, count);
            in.close();
            return out.toByteArray();
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /** The frame image of a sprite set, or null if there is none. */
    static final Image loadImage(int id)
    {
        byte[] data = readResource("/" + id + ".png");
        return data == null ? null : Image.createImage(data, 0, data.length);
    }

    /** Loads the Sprites, the frame images, the sprite sets of every type and the texts. */
    static final void loadResources()
    {
        sprites = new Sprite[3];
        for (int i = 0; i < 3; i++)
        {
            sprites[i] = new Sprite();
            sprites[i].load("/sprite" + i + ".bin");
        }
        frameImage206 = loadImage(206);
        frameImage207 = loadImage(207);
        frameImage209 = loadImage(209);
        frameImage210 = loadImage(210);
        frameImage211 = loadImage(211);
        frameImage212 = loadImage(212);
        frameImage214 = loadImage(214);
        frameImage216 = loadImage(216);
        frameImage219 = loadImage(219);
        frameImage220 = loadImage(220);
        frameImage221 = loadImage(221);
        frameImage222 = loadImage(222);

        spriteSets = new SpriteFrames[20];
        for (int type = 0; type < 20; type++)
        {
            byte[] data = readResource("/set" + type + ".bin");
            if (data == null)
                continue;
            SpriteFrames set = spriteSets[type] = new SpriteFrames();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // The first two bytes, big-endian and unsigned, name the set's frame image.
            int frameId = readInt(data, 0, 2, true);
            try
            {
                // sets drawn from a Sprite have no source rects or cells
                if (frameId == 208 || frameId == 217 || frameId == 218)
                    set.readFramesLegacy(in);
                else
                    set.readFrameData(in);
            }
            catch (Exception ex)
            {}
            // load() runs even when reading the frames threw, so the set keeps what was read
            // before the failure.
            set.load();
        }

        // one text a line
        String all = new String(readResource("/texts.txt"));
        // Lines are counted from their newlines: a trailing newline gives a last, empty text. A
        // text's id is its line number counted from 0.
        int count = 1;
        for (int i = all.indexOf('\n'); i >= 0; i = all.indexOf('\n', i + 1))
            count++;
        texts = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++)
        {
            int end = all.indexOf('\n', start);
            if (end < 0)
                end = all.length();
            // trim() also drops a '\r' left by CRLF line ends.
            texts[i] = all.substring(start, end).trim();
            start = end + 1;
        }
    }

    /** Big-endian integer of len bytes, sign-extended unless unsigned. */
    static final int readInt(byte[] data, int offset, int len, boolean unsigned)
    {
        int value = 0;
        for (int i = 0; i < len; i++)
            value = value << 8 | data[offset + i] & 0xff;
        // Shifting the value to the top of the int and back copies its sign bit down; with len 2,
        // 0xFFFE gives -2. len must be 1 to 4.
        return unsigned ? value : value << 32 - len * 8 >> 32 - len * 8;
    }

    /* ======================== Level ======================== */

    /**
     * Loads a level resource: [cols:1][rows:1][tile map: cols*rows*2][actor count:1][actor entries],
     * the entries in Actor.load's layout and sorted by type.
     */
    static final void loadLevel(int id)
    {
        levelId = id;
        levelData = readResource("/level" + id + ".bin");
        // A new level forgets the checkpoint, its flags and the counts; restart() keeps them.
        fromCheckpoint = false;
        checkpointData = null;
        savedFlags = new byte[0x60];
        levelComplete = false;
        stats = new int[5];
        levelFlags = new byte[0x60];
        buildLevel();
        playSound(10 + id); // the level's tune
    }

    /** Builds the level's map and actors from levelData. */
    static final void buildLevel()
    {
        byte[] data = levelData;
        // Sizes are unsigned bytes, so a map is at most 255 cells each way, at 20 pixels a cell.
        mapWidth = data[0] & 0xff;
        mapHeight = data[1] & 0xff;
        // Two bytes a cell: the first picks the tile's colour, the second is its kind.
        tileMap = new byte[mapWidth * mapHeight * 2];
        System.arraycopy(data, 2, tileMap, 0, tileMap.length);
        int offset = 2 + tileMap.length;
        staticCount = data[offset++] & 0xff;
        entityOffsets = new int[staticCount];
        lightPositions = new int[staticCount][];
        typeOffsets = new int[20];
        // The 15 slots after the level's actors hold actors created during play.
        actors = new Actor[staticCount + 15];
        for (int i = 0; i < staticCount; i++)
        {
            entityOffsets[i] = offset;
            // With the entries sorted by type, typeOffsets[t] ends as the index of the first actor
            // whose type is at least t. Types 2, 2, 6 give typeOffsets[0..2] = 0,
            // typeOffsets[3..6] = 2 and typeOffsets[7..19] = 3, so the actors of type k are
            // typeOffsets[k] up to typeOffsets[k + 1] - 1.
            int type = data[offset + 2];
            for (int t = type + 1; t < 20; t++)
                typeOffsets[t] = i + 1;
            if (type == 2)
                lightPositions[i] = new int[] { readInt(data, offset + 6, 2, true), readInt(data, offset + 8, 2, true) };
            // An entry is 18 bytes plus as many more as its byte 5 says.
            offset += 18 + data[offset + 5];
        }

        // State 11 is play: the time limit only runs in it.
        gameState = 11;
        frameCount = 0;
        now = System.currentTimeMillis();
        startTime = now;
        alarmTimer = 0;
        alarmRaised = false;
        hintTimer = 0;
        timeLimit = 0;
        timerPaused = false;
        cameraLocked = 0;
        lightOn = false;
        lightPosition = null;
        lightIndex = -1;
        activeTrigger = null;
        activeSwitch = null;
        eventState = 0;
        // The Actor statics of the previous build are cleared before the loads below, which may
        // set them again.
        Actor.waterLevel = null;
        Actor.track = null;
        Actor.indicator = null;
        Actor.aimAngle = 0;
        for (int i = 0; i < staticCount; i++)
        {
            Actor actor = actors[i] = new Actor(i);
            if (data[entityOffsets[i] + 2] == 6)
                player = actor;
            actor.load(data, entityOffsets[i]);
        }
        // Actors that load invisible are dropped only after every load has run, so each load saw
        // all slots filled.
        for (int i = 0; i < staticCount; i++)
            if (!actors[i].visible)
                actors[i] = null;
        // moveCamera follows controlled, so it has to be set first.
        controlled = player;
        timerActor = Actor.track; // the moving platform times its signal
        moveCamera();
        dirty = true;
        // The flags include 1 and 0x20, so the status bar is drawn in full on the first tick.
        redrawFlags = 0xAF;
    }

    /** After a death: the level as it was at the checkpoint, or from its start when none was reached. */
    static final void restart()
    {
        if (checkpointData == null)
        {
            loadLevel(levelId);
            return;
        }
        // The checkpoint copy is copied back, not taken over, so it stays unchanged for a later
        // death.
        System.arraycopy(checkpointData, 0, levelData, 0, levelData.length);
        System.arraycopy(savedFlags, 0, levelFlags, 0, levelFlags.length);
        // Set before buildLevel so the actors' loads run with it already true.
        fromCheckpoint = true;
        buildLevel();
    }

    /** Index of a cell's two bytes in tileMap, -1 off the map. */
    static final int tileIndex(int col, int row)
    {
        if (col < 0 || row < 0 || col >= mapWidth || row >= mapHeight)
            return -1;
        // Example: on a map 10 cells wide, column 3 of row 2 is at (2 * 10 + 3) * 2 = 46.
        return (row * mapWidth + col) * 2;
    }

    /** The tile kind of a cell; off the map is solid. */
    static final int tileAt(int col, int row)
    {
        int index = tileIndex(col, row);
        return index < 0 ? 1 : tileMap[index + 1];
    }

    /* ======================== Loop ======================== */

    /** One tick of the game: keys, actors, camera and screen. */
    static final void tick()
    {
        long last = now;
        now = System.currentTimeMillis();
        // Moving the start forward by the tick's length keeps paused and script time out of the
        // elapsed time.
        if (timerPaused || gameState == 19)
            startTime += now - last; // the clock stops
        frameCount++;
        latchKeys();
        // Nothing else runs while the summary shows; after the last level a key does nothing.
        if (levelComplete)
        {
            // endLevel drew the summary once; the screen keeps it
            if (anyKey() && levelId + 1 < LEVEL_COUNT)
                loadLevel(levelId + 1);
            return;
        }
        // During a script each key turns one page, and the page after the last ends the script.
        if (gameState == 19 && anyKey() && ++scriptLine >= scriptEnd)
            endScript();
        if (levelComplete)
            return; // endScript ended the level: the summary stays
        if (timeLimit > 0 && gameState == 11)
        {
            // The limit is in seconds and the elapsed time in ms: a limit of 90 with 30.5 s gone
            // leaves 60.
            int left = (int) (timeLimit - (now - startTime) / 1000);
            if (left != shownSeconds)
                redrawFlags |= 1;
            shownSeconds = left;
            if (left <= 0)
            {
                gameState = 13; // the mission failed
                // frameCount counts up from -1, so the failure holds for 32 ticks, about two
                // seconds, until the check below restarts the level.
                frameCount = -1;
            }
        }
        if (gameState == 20 && player.animation == 0)
            player.setAnimation(6); // he walks on out
        if (hintTimer > 0)
            hintTimer--;
        if (messageTimer > 0)
            messageTimer--;
        if (alarmTimer > 0 && --alarmTimer == 0)
            redrawFlags |= 0x20;
        if (gameState == 13 && frameCount > 30)
            restart();

        // In state 20 the camera stays still while the player walks out; the level ends once he is
        // off the screen.
        if (gameState != 20)
            moveCamera();
        // The tiles are drawn again only when the camera moved or something marked them dirty;
        // otherwise the back buffer is reused.
        if (dirty || cameraX != bufferX || cameraY != bufferY)
            drawTiles();
        graphics.setClip(0, 0, 240, 260);
        graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

        // Nobody moves while dying or during a script, but everyone is still drawn below. The
        // bound covers the created-actor slots, so one created into a later slot during this loop
        // updates this same tick.
        for (int i = 0; i < actors.length && gameState != 13 && gameState != 19; i++)
        {
            Actor actor = actors[i];
            if (actor == null)
                continue;
            actor.update();
            // References are cleared only when the actor still holds its slot after its update.
            if (!actor.visible && actors[i] == actor)
                actor.clearReferences();
        }
        if (Actor.waterLevel != null)
            Actor.waterLevel.update();
        for (int i = 0; i < actors.length; i++)
            if (actors[i] != null && actors[i].visible)
                actors[i].draw(cameraX, cameraY);

        if (saveRequested)
        {
            for (int i = 0; i < staticCount; i++)
                if (actors[i] != null)
                    actors[i].save(levelData, entityOffsets[i]);
            // A copy, because levelData is written again at the next save.
            checkpointData = new byte[levelData.length];
            System.arraycopy(levelData, 0, checkpointData, 0, levelData.length);
            saveRequested = false;
        }
        if (alarmRaised)
        {
            // the alarm starts after the tick that raised it
            if (alarmTimer == 0)
                redrawFlags |= 0x20;
            alarmTimer = 150;
            alarmRaised = false;
        }
        // A noise counts for 4 ticks after the last one was made.
        if (frameCount - lastNoiseFrame > 4)
            noiseLevel = 0;
        // && binds before ||: state 14 ends once no trigger waits, state 20 once the player is off
        // screen.
        if (gameState == 14 && !objectiveWaits() || gameState == 20 && !player.isOnScreen())
            endLevel();
        graphics.setClip(0, 0, 240, 260);
        if (gameState == 19)
            drawPage(texts[scriptLine]);
        else if (hintTimer > 0)
            drawText(texts[hintId], 4, 4, 232, 0);
        if (redrawFlags != 0)
            drawStatus();
    }

    /** True while a trigger waiting for the objective (condition 7) is still in the level. */
    static final boolean objectiveWaits()
    {
        // The type 17 actors, as typeOffsets orders them.
        for (int i = typeOffsets[17]; i < typeOffsets[18]; i++)
            if (actors[i] != null && actors[i].params[2] == 7)
                return true;
        return false;
    }

    /** The level is done: the mission-complete screen until a key. */
    static final void endLevel()
    {
        levelComplete = true;
        endTime = now;
        playSound(9);
        drawSummary();
    }

    /** The mission-complete screen: the time taken and the counts. */
    static final void drawSummary()
    {
        // Example: 125 seconds shows as "2:05".
        long seconds = (endTime - startTime) / 1000;
        String[] lines = { "MISSION COMPLETE", "Time " + seconds / 60 + ":" + seconds % 60 / 10 + seconds % 10,
                "Shots " + stats[1], "Grenades thrown " + stats[2], "Guards down " + stats[3],
                "Guards' shots " + stats[4], levelId + 1 < LEVEL_COUNT ? "A key for the next level" : "The end" };
        drawPage(lines[0]);
        for (int i = 1; i < lines.length; i++)
            drawText(lines[i], 18, 68 + i * 18, 204, 0);
    }

    /** A page of text in a box over the play area. */
    static final void drawPage(String text)
    {
        graphics.setClip(0, 0, 240, 260);
        graphics.setColor(0x202020);
        graphics.fillRect(10, 60, 220, 140);
        drawText(text, 18, 68, 204, 0);
    }

    /** After a script's last page: back to the state it interrupted; if that was 14, the level ends. */
    static final void endScript()
    {
        int state = returnState;
        if (activeTrigger != null)
        {
            // A trigger's lastAnim, not returnState, gives the state to go back to.
            state = activeTrigger.lastAnim;
            activeTrigger.clearReferences(); // its script has run
            activeTrigger = null;
        }
        gameState = state;
        if (state == 14)
            endLevel();
    }

    /** Follows the controlled actor: scrolls across, moves by screens vertically unless locked. */
    static final void moveCamera()
    {
        // Positions are fixed point with 8 fraction bits; x - 120 puts the actor in the middle of
        // the 240 pixel view.
        int x = (controlled.posX >> 8) + controlled.hitBox[4] - 120;
        int y = (controlled.posY >> 8) + controlled.hitBox[5];
        // On a map narrower than the view the upper bound is negative and Math.max makes the
        // camera 0.
        cameraX = Math.max(0, Math.min(x, mapWidth * 20 - 240));
        if (cameraLocked == 0)
            cameraY = y - y % 260;
        else
            cameraY = Math.max(0, Math.min(y - 130, mapHeight * 20 - 260));
    }

    /** Draws the tiles in view into the back buffer, with the light if it is on. */
    static final void drawTiles()
    {
        Graphics g = backBuffer.getGraphics();
        // Every row and column at least partly in view: with cameraY = 10, rows 0 to 13.
        for (int row = cameraY / 20; row <= (cameraY + 259) / 20; row++)
            for (int col = cameraX / 20; col <= (cameraX + 239) / 20; col++)
            {
                int index = tileIndex(col, row);
                g.setColor(TILE_COLOURS[index < 0 ? 0 : tileMap[index] % TILE_COLOURS.length]);
                g.fillRect(col * 20 - cameraX, row * 20 - cameraY, 20, 20);
            }
        bufferX = cameraX;
        bufferY = cameraY;
        dirty = false;
        // drawnLight says which light the buffer holds, -1 for none.
        drawnLight = -1;
        if (lightOn)
        {
            drawLight(g, lightPosition[0], lightPosition[1]);
            drawnLight = lightIndex;
        }
    }

    /** Draws the lit area of a light at a world position. */
    static final void drawLight(Graphics g, int x, int y)
    {
        g.setColor(0x807850);
        // Start 180 and sweep 180 fill the lower half of the disc; subtracting the buffer's camera
        // turns world positions into buffer pixels.
        g.fillArc(x - LIGHT_RADIUS - bufferX, y - LIGHT_RADIUS - bufferY, LIGHT_RADIUS * 2, LIGHT_RADIUS * 2, 180, 180);
    }

    /** True if the actor stands in the lit area of a light that is on. */
    static final boolean isVisible(Actor actor)
    {
        if (!lightOn || lightPosition == null)
            return false;
        int dx = (actor.posX >> 8) + actor.hitBox[4] - lightPosition[0];
        int dy = (actor.posY >> 8) + actor.hitBox[5] - lightPosition[1];
        // Only below the light counts (dy >= 0), as only the lower half disc is lit.
        return dy >= 0 && Actor.approxDistance(dx, dy) < LIGHT_RADIUS;
    }

    static final void raiseAlarm()
    {
        // Only a flag: tick starts the alarm after the tick that raised it.
        alarmRaised = true;
    }

    /** A line in screen pixels over the play area. */
    static final void drawBeam(int colour, int x1, int y1, int x2, int y2)
    {
        graphics.setClip(0, 0, 240, 260);
        graphics.setColor(colour);
        graphics.drawLine(x1, y1, x2, y2);
    }

    static final void playSound(int track)
    {
        MusicPlayer.queueTrack(true, track);
    }

    /* ======================== Text ======================== */

    static final void showMessage(int id)
    {
        hintId = id;
        // 45 ticks, about three seconds.
        hintTimer = 45;
    }

    /** Draws the text wrapped into width, in the colour of sprites[2]'s palette. */
    static final void drawText(String text, int x, int y, int width, int flag)
    {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        graphics.setFont(font);
        // Entry 1 of sprites[2]'s current palette, with its alpha dropped.
        graphics.setColor(sprites[2].palettes[sprites[2].paletteIndex][1] & 0xFFFFFF);
        int length = text.length();
        int start = 0;
        while (start < length)
        {
            // the longest run of whole words that fits
            int cut = -1;
            int end = start + 1;
            // end grows while the text up to it fits; cut keeps the last fitting point before a
            // space or at the end of the text.
            for (; end <= length && font.substringWidth(text, start, end - start) <= width; end++)
                if (end == length || text.charAt(end) == ' ')
                    cut = end;
            if (cut < 0)
                cut = Math.max(start + 1, end - 1);
            graphics.drawSubstring(text, start, cut - start, x, y, Graphics.TOP | Graphics.LEFT);
            y += font.getHeight();
            // Spaces at a line break are not drawn at the start of the next line.
            for (start = cut; start < length && text.charAt(start) == ' '; start++)
                ;
        }
    }

    /** Runs a trigger's script: its texts from first on, count of them, a page a key. */
    static final void runScript(int first, int count)
    {
        // A script started inside another keeps the state the first one interrupted.
        if (gameState != 19)
            returnState = gameState;
        gameState = 19;
        scriptLine = first;
        scriptEnd = first + count;
        hintTimer = 0;
    }

    /** The status bar below the play area. */
    static final void drawStatus()
    {
        Graphics g = statusBar.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 60);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(0xC0C0C0);
        g.drawString("HEALTH", 4, 4, Graphics.TOP | Graphics.LEFT);
        g.setColor((redrawFlags & 0x40) != 0 ? 0xFF4040 : 0x40C040);
        // 8 pixels of bar a health point: 9 health draws 72 pixels, red while flag 0x40 is set.
        g.fillRect(4, 20, player.health * 8, 8);
        g.setColor(0xC0C0C0);
        if (player.equipped)
            g.drawString("AMMO " + Actor.ammo + "/" + Actor.magazines, 84, 4, Graphics.TOP | Graphics.LEFT);
        g.drawString("GREN " + Actor.grenades + (Actor.throwMode != 0 ? "*" : ""), 84, 20, Graphics.TOP | Graphics.LEFT);
        if (Actor.underwater)
            g.drawString("AIR " + Actor.air, 4, 36, Graphics.TOP | Graphics.LEFT);
        if (timeLimit > 0)
            g.drawString("TIME " + Math.max(0, shownSeconds), 84, 36, Graphics.TOP | Graphics.LEFT);
        if (alarmTimer > 0)
        {
            g.setColor(0xFF2020);
            g.drawString("ALARM", 180, 4, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(player.inView ? 0xFFFF80 : 0x404060);
        g.fillRect(180, 24, 16, 16); // seen or hidden
        // Every flag is served by one full redraw.
        redrawFlags = 0;
    }
}
