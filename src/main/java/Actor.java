/*
 * Models every object in the game world as one class whose behaviour is chosen by the numeric type
 * and the current animation. Level entries are read by load and initState and written back by
 * save. Each tick, update sends the actor to the routine for its type (think, act, updateTurret,
 * updateDrone, updateNpc, updateInput and others), and draw renders the frame and advances the
 * keyframe. Positions, speeds and accelerations are fixed point with 8 fractional bits, and tiles
 * are 20 pixels square, so 256 is one pixel and 5120 is one tile. All actors share the Game.actors
 * table, the static player fields and the level flag arrays. Many steps depend on call order
 * within a tick, because every playAnimation resets motion, hitboxes and the cooldown counter used
 * by tickDelay.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A world object: the player, NPCs, pickups, projectiles, switches and effects.
 */
public final class Actor {

    /* Core state */
    byte index;
    /**
     * Link to another actor; what it means depends on the type. It is the owner that a type 8
     * actor follows and the spawner of a spawned child. For the player it is the drone, NPC, item
     * or hook he is using. For paired pose-5 NPCs it is the other guard. Several paths set both
     * ends of the link, and these must be cleared together.
     */
    Actor partner;
    /**
     * Sprite set taken from Game.spriteSets by type, so every actor of one type uses the same
     * object. It supplies the keyframe pairs, the per-frame boxes and the per-animation motion
     * table that playAnimation applies.
     */
    SpriteFrames sprite;
    /**
     * Selects the branch taken in update, initState, save, onHit and onEvent. Type 6 runs the
     * player logic and type 7 the NPC logic; several loops find actors of a type through
     * Game.typeOffsets.
     */
    int type;
    int animation;          /* current animation ID */
    int frame;              /* current sprite frame */
    /**
     * Read from the second byte of each keyframe pair. A negative length makes advanceFrame return
     * -1 without ever advancing.
     */
    int frameLength;        /* ticks the current keyframe is shown */
    int frameIndex;         /* current keyframe index in animation */
    /**
     * Besides pausing, several behaviours read a frameTimer of 0 or more as "started": the
     * checkpoint, the waiting drone and the timer display all do this.
     */
    int frameTimer;         /* tick counter for the keyframe (-1 = paused) */
    /**
     * Set from bit 0 of the playAnimation flags. advanceFrame then counts frameIndex down and
     * wraps or holds at keyframe 0.
     */
    boolean reversed;
    /**
     * Set from bit 1 of the playAnimation flags, so the final keyframe stays instead of wrapping.
     * Several player states also set it by hand every tick to keep their last pose.
     */
    boolean holdAtEnd;
    /**
     * Raised by advanceFrame when the index passes either end of the animation. It stays set until
     * the next playAnimation. Behaviours also set it by hand to force their end-of-animation
     * branch at once.
     */
    boolean animDone;
    /**
     * solid and visible come from the level flags byte, and save writes them back in the same
     * bits. A frozen actor is not drawn and is not picked as a target by findTargetAt, but draw
     * still advances its animation.
     */
    public boolean mirrored, flipVertical, solid, visible, frozen;

    /* Parameters and position */
    byte[] params;
    /**
     * The tile column is (posX >> 8) / 20. For example, posX 25600 is pixel 100, which is column
     * 5.
     */
    int posX, posY;          /* fixed-point: world position << 8 */
    int velX, velY;          /* fixed-point velocity */
    int accelX, accelY;      /* fixed-point acceleration */
    /**
     * Offsets are in pixels from the anchor at posX/posY. computeHitBox refreshes them from the
     * current frame and mirrors them for left-facing actors. All probes and overlap tests read
     * this array.
     */
    byte[] hitBox    = new byte[6]; /* left, top, right, bottom, centerX, centerY */
    /**
     * Second per-frame box from the sprite data; no center is stored for it. It is the target area
     * in overlapsAlt, the start point of rays, shots and grenades, and the reference edge for
     * hanging poses.
     */
    byte[] hitBoxAlt = new byte[6];

    /* Tiles that blocked the most recent applyVelocity() call (15 = none) */
    int tileLeft, tileUp, tileRight, tileDown;
    /**
     * Shared scratch output of isOnTile, probeFloor, isEdgeAhead, canStepOn, snapToGround and
     * sweepAgainst. Some types also use it for saved positions, ranges or text placement. Every
     * probe overwrites it, so read it right after the call that set it.
     */
    int targetX, targetY;
    /**
     * Reused per type: patrol or movement bounds for NPCs and platforms, script arguments for
     * triggers, and the fall start height for the player. For the player, mode also holds the
     * value -48879, which makes updateInput stop his motion and skip all input.
     */
    int minX, mode;

    /**
     * Default 2. initState sets 9 for the player and params[0] for NPCs. Type 2 items use -48879
     * to mark that they have been used.
     */
    int health    = 2;
    /**
     * playAnimation sets it back to 0, so any change of animation restarts a delay that tickDelay
     * is counting.
     */
    int cooldown  = -1;      /* tickDelay() counter */
    /**
     * Set from Game.isVisible for the player and NPCs. An NPC notices a target whose inView is
     * false only while the alarm runs. draw also uses it to pick the NPC palette.
     */
    protected boolean inView;
    /**
     * Per-type counter or stored state. Examples are the turret tick count, the drone crash
     * countdown, trigger progress, and the animation the player moves to after a landing, ladder
     * or attack pose.
     */
    protected int phase;
    public boolean otherPlane; /* in the other plane (its palette; tile 9 is solid there) */
    boolean equipped;          /* the player has the pistol; a guard his shield */
    /**
     * The rising water created by spawnChild with type 15. It is kept only here and is not in the
     * actor table. Its posY is the surface line used by checkSplash, updateInput and updateNpc.
     */
    public static Actor waterLevel;
    /**
     * The moving platform (type 5, animation 3) registered by initState. save clears this
     * reference when it skips that platform's position.
     */
    public static Actor track;
    /**
     * Direction display spawned by updateDrone while a drone is being flown. It is dropped and
     * hidden when the drone crashes.
     */
    public static Actor indicator;
    /**
     * Reused buffer; findTargetAt fills at most 10 entries and passes the count to sweepAgainst.
     */
    static Actor[] candidates = new Actor[10]; /* the actors findTargetAt sweeps against */

    /* NPC / AI state */
    int lastAnim;
    /**
     * Set to 30 by a noise or a sighting and counted down each updateNpc tick. A new type 14 child
     * is spawned only while it is 0. engaged is cleared once both this timer and the alarm are 0.
     */
    int alertTimer;
    /**
     * Start angle in degrees for the rotating beam (type 3, animation 5). It is also reused as a
     * wait counter by NPC poses 5 and 6 and by the player's item use.
     */
    int angle;
    /**
     * Fixed-point x of the last noise source or sighting; 0 means none is remembered.
     */
    int prevPlayerX;
    /**
     * For NPCs, the vertical aim (-1, 0 or 1) that is added to animation 8 when firing. The player
     * reuses it as a shot step counter and as the pose to end in after putting down a carried NPC.
     */
    int steerDir;
    /**
     * turned: lamp blink toggle, sweep direction, or whose turn it is in a guard pair. engaged:
     * the NPC is pursuing. cornered: the NPC holds its position. startMirrored: the facing from
     * the level data.
     */
    boolean turned, engaged, cornered, startMirrored;

    /* Player state — all static: single player instance */
    static int throwMode = 0;
    static int jumpEndAnim;         /* the animation at the end of a jump (11) */
    /**
     * Game.now at the last grenade throw. processKeys allows the next throw only once more than
     * 5000 has passed.
     */
    static long lastThrowTime = -1L;
    /**
     * updateInput sets it to -48879 before some of its own calls to update(). During those calls
     * the push and jump checks that test it are skipped. It is reset to 0 at the end of every
     * updateInput pass.
     */
    static int pendingAction;
    /**
     * Set to 51200 when throw mode starts and to 0 on leaving a hang. Animation 46 sets it to
     * 0xDEAD, and the following pull-up (16) then goes straight into its next step.
     */
    static int ascentTracker;
    public static boolean underwater;    /* player is below the water surface */
    /**
     * Starts at 43 on entering the water and drops by one every second tick; the player drowns
     * when it reaches 0.
     */
    public static int air;               /* remaining air */
    public static int airTick;
    /**
     * Spare magazines; each reload takes one and refills ammo to 7.
     */
    public static int magazines;
    public static int ammo;
    public static int keys;
    /**
     * True on the impact keyframe of animation 42 after a fall of more than 16 pixels. Any later
     * playAnimation on the player clears it.
     */
    public static boolean hardLanding;
    /**
     * Carried grenades; picking one up never raises the count above 9.
     */
    protected static int grenades;
    /**
     * The actor on the current aim line, found by aimShot. A player shot in pose 4 or 51 uses it
     * once and clears it.
     */
    static Actor aimTarget;
    /**
     * Pistol aim in degrees, kept in 30..150 by aimShot. It also stores the fixed-point x the
     * player returns to after a hook plane switch. It is set to -48879 when he touches a type 2
     * animation 9 actor, after which updateInput moves him downwards until he dies.
     */
    static int aimAngle;

    /**
     * Actor without a table slot (index -1).
     */
    Actor()          { index = -1; }
    /**
     * Actor for table slot index; the value is stored as a byte.
     */
    Actor(int index) { this.index = (byte) index; }

    /**
     * Loads actor properties from a level entry.
     * Entry format: [unused:2][type:1][anim:1][flags:1][len:1]
     *               [posX:2][posY:2][unused:8][params:len]
     */
    public final void load(byte[] data, int base) {
        // Skips the two leading bytes of the entry; the type byte follows.
        base += 2;
        this.type      = data[base++];
        // The sprite set is chosen by type, so the type must be read before the animation can be
        // set up.
        this.sprite    = Game.spriteSets[type];
        this.animation = data[base++];

        // Flag bits: 1 mirrored, 2 vertically flipped, 4 solid, 8 visible. save rebuilds the byte
        // with the same bits.
        byte flags = data[base++];
        mirrored     = (flags & 1) != 0;
        flipVertical = (flags & 2) != 0;
        solid        = (flags & 4) != 0;
        visible      = (flags & 8) != 0;

        // Signed byte, so only lengths 1..127 allocate params; 0 or a negative value leaves params
        // null.
        byte len = data[base++];
        // Pixel coordinates stored high byte first (the order save writes them), then shifted into
        // fixed point.
        posX = Game.readInt(data, base, 2, true) << 8; base += 2;
        posY = Game.readInt(data, base, 2, true) << 8; base += 2;
        // Steps over the 8 header bytes that neither this method nor save reads; offset now points
        // at the parameter block.
        base += 8;

        if (len > 0) {
            params = new byte[len];
            System.arraycopy(data, base, params, 0, len);
        }

        // Type 13 entries in animation 2 always start hidden, whatever their flags say.
        if (type == 13 && animation == 2)
            visible = false;

        // Loads the first keyframe, the hitbox and the motion values. initState, which runs next,
        // needs that box for walkAndCollide and the probes.
        setAnimation(animation);
        initState();
    }

    /**
     * Writes the mutable actor state back into its level entry.
     */
    public final void save(byte[] data, int offset) {
        // A switch that was used (health 0) or a trigger that has started or fired is recorded in
        // levelFlags and saved as hidden.
        if ((type == 18 && health == 0) ||
                (type == 17 && (phase != 0 || turned))) {
            Game.levelFlags[index] = 1;
            visible = false;
        }
        offset += 3; /* type, animation and the first skipped byte */

        // NPCs are stored in their level pose, lastAnim, not in their current animation. Poses 4
        // and 6 also get their original facing back, so chase-time turns are not kept.
        if (type == 7) {
            if (lastAnim == 4 || lastAnim == 6)
                mirrored = startMirrored;
            animation = lastAnim;
        }
        // A checkpoint whose timer has started is finished here in the same way think finishes it:
        // a save is requested and value 4 is set in byte 4 of its level entry.
        if (type == 2 && animation == 26 && frameTimer >= 0) {
            Game.saveRequested = true;
            Game.hintTimer = 0;
            visible   = false;
            Game.levelData[Game.entityOffsets[index] + 4] |= 4;
        }

        // Only the animation, the flags and (for most actors) the position are written; the type
        // and len bytes stay as loaded.
        data[offset++] = (byte) animation;

        // Rebuilds the flag byte with the same bit layout that load reads.
        byte flags = 0;
        if (mirrored)     flags = 1;
        if (flipVertical) flags += 2;
        if (solid)        flags += 4;
        if (visible)      flags += 8;
        data[offset++] = flags;
        offset++; /* length byte — not written back */

        // Moving platforms and NPCs in any pose except 16 keep the position stored in the level
        // data, so reloading puts them back at their start.
        if ((type == 7 && animation != 16) || (type == 5 && animation == 3)) {
            /* Position is not persisted for these actors */
            if (track == this) track = null;
            offset += 4;
        } else {
            // Whole pixels, high byte first, matching load; the fractional bits are dropped.
            int x = posX >> 8, y = posY >> 8;
            data[offset++] = (byte)(x >> 8); data[offset++] = (byte) x;
            data[offset++] = (byte)(y >> 8); data[offset++] = (byte) y;
        }
        // Skips the unread header bytes, so offset now points at params[0] of the entry.
        offset += 8;

        /* NPC-specific: persist health and plane */
        if (type == 7) {
            // Health goes into params[0], which initState reads back as the NPC's health.
            data[offset] = (byte) health;
            // Moves to params[7], the plane flag that initState reads; it is written only for NPCs
            // lying in pose 16.
            offset += 7;
            if (animation == 16)
                data[offset] = (byte)(otherPlane ? 1 : 0);
        }
    }

    /* ======================== Animation & Frames ======================== */

    public final void setAnimation(int animId) {
        // Same as playAnimation with keyframe 0 and no flags: forwards, looping, with the motion
        // table applied.
        playAnimation(animId, 0, (byte) 0);
    }

    /**
     * Starts an animation.
     * @param animId  target animation
     * @param frameOverride first keyframe, -1 = last keyframe
     * @param flags bit 0 = backwards, bit 1 = hold at end, bit 2 = paused, bit 3 = keep velocity/acceleration
     */
    public final void playAnimation(int animId, int frameOverride, byte flags) {
        /* Player-specific overrides */
        if (type == 6) {
            // The player's animation 11 (moving to a jump target) always starts paused. Its
            // keyframes are chosen by hand in updateInput.
            if (animId == 11)
                flags |= 4;
            // Entering the fall (33) from animation 15 sets mode 1, which lets the fall code try
            // tryClimbBox.
            if (animId == 33)
                mode = (animation == 15) ? 1 : 0;
            // Any new player animation ends the hard-landing state.
            hardLanding = false;
        }

        animation = animId;
        // Restarts the tickDelay counter. A behaviour that changes animation between two tickDelay
        // calls therefore restarts its delay.
        cooldown  = 0;

        if ((flags & 8) == 0) {
            /* Apply the per-animation velocity/acceleration packed in the sprite set.
             * Four values per animation: velX, velY, accelX, accelY;
             * only those enabled in motionFlags are applied, the others are zeroed. */
            velX = 0; velY = 0; accelX = 0; accelY = 0;
            // Bits 1, 2, 4 and 8 enable velX, velY, accelX and accelY. Horizontal values change
            // sign when mirrored, vertical ones when flipped. For example, with modes 5 and a
            // table entry of 512, a left-facing actor gets velX -512 and its accelX from the
            // table.
            byte modes = sprite.motionFlags[animation];
            if ((modes & 1) != 0) { velX   = sprite.motion[(animation << 2) + 0]; if (mirrored) velX   = -velX; }
            if ((modes & 2) != 0) { velY   = sprite.motion[(animation << 2) + 1]; if (flipVertical) velY = -velY; }
            if ((modes & 4) != 0) { accelX = sprite.motion[(animation << 2) + 2]; if (mirrored) accelX = -accelX; }
            if ((modes & 8) != 0) { accelY = sprite.motion[(animation << 2) + 3]; if (flipVertical) accelY = -accelY; }
        }

        // A keyframe of -1 means the last keyframe. Callers use it to start reversed animations or
        // to hold a final pose.
        frameIndex = frameOverride;
        if (frameOverride == -1)
            frameIndex = sprite.frameCounts[animation] - 1;

        frameTimer = 0;
        // Paused: advanceFrame will not change keyframe until something resets frameTimer.
        if ((flags & 4) != 0) frameTimer = -1; /* paused */

        reversed  = (flags & 1) != 0;
        holdAtEnd = (flags & 2) != 0;
        animDone  = false;

        // Reads frame and frameLength and recomputes hitBox, so callers see the new box as soon as
        // this returns.
        loadFrame();

        if (type == 6) {
            // Ending a jump (37 with phase 0) or starting a hard landing (42) checks for a drop
            // under the feet. The player is then moved onto solid ground or starts to hang.
            if ((animId == 37 && phase == 0) || animId == 42)
                snapToGround(true);
            // Records the fall start for the landing damage: minX is 16 pixels (4096) below the
            // current anchor.
            if (animId == 33)
                minX = posY + 4096;
        }
    }

    /** Loads the keyframe at frameIndex in the current animation. */
    private final void loadFrame() {
        // An animation or keyframe out of range gives frame -1. advanceFrame then returns -1, and
        // hitBox keeps its previous values.
        if (animation < 0 || animation >= sprite.frameCounts.length
                || frameIndex < 0 || frameIndex >= sprite.frameCounts[animation]) {
            frame = -1;
        } else {
            // Keyframes are byte pairs (frame id, length); the id is read as unsigned, so 0..255.
            frame = sprite.frames[animation][frameIndex << 1];
            if (frame < 0) frame += 256;
            frameLength = sprite.frames[animation][(frameIndex << 1) + 1];
        }

        if (frame < 0) return;
        computeHitBox();
    }

    /**
     * Copies the two boxes of the current frame from the sprite data into hitBox and hitBoxAlt,
     * mirroring the x edges when facing left, then derives the hitBox center. Every frame has
     * eight bytes: four for hitBox and four for hitBoxAlt, so frame 3 starts at byte 24.
     */
    private final void computeHitBox() {
        if (frame < 0 || sprite.boxes == null) return;
        int box = frame << 3;
        hitBox[1] = sprite.boxes[box + 1];  hitBox[3] = sprite.boxes[box + 3];
        hitBoxAlt[1] = sprite.boxes[box + 1 + 4]; hitBoxAlt[3] = sprite.boxes[box + 3 + 4];

        if (mirrored) {
            /* Flip the box horizontally around the sprite anchor (x=0):
             * newLeft = -oldRight, newRight = -oldLeft. */
            hitBox[0]    = (byte) -sprite.boxes[box + 2];
            hitBox[2]    = (byte) -sprite.boxes[box + 0];
            hitBoxAlt[0] = (byte) -sprite.boxes[box + 2 + 4];
            hitBoxAlt[2] = (byte) -sprite.boxes[box + 0 + 4];
        } else {
            hitBox[0]    = sprite.boxes[box + 0]; hitBox[2]    = sprite.boxes[box + 2];
            hitBoxAlt[0] = sprite.boxes[box + 0 + 4]; hitBoxAlt[2] = sprite.boxes[box + 2 + 4];
        }
        // The center is the midpoint rounded down; for example, a box from -6 to 9 has center x 1,
        // and a box from -40 to 0 has center y -20.
        hitBox[4] = (byte)(hitBox[0] + hitBox[2] >> 1);
        hitBox[5] = (byte)(hitBox[1] + hitBox[3] >> 1);
    }

    /**
     * Turns the actor and negates its horizontal speed and acceleration, so it keeps moving the
     * same way relative to its facing. Nothing changes if it already faces that way.
     */
    final void flipTo(boolean mirror) {
        if (mirrored == mirror) return;
        mirrored = mirror;
        velX     = -velX;
        accelX   = -accelX;
        // The boxes depend on facing, so they must be rebuilt after a turn.
        computeHitBox();
    }

    /**
     * Advances one animation tick. Returns the current frame ID, or -1 if there is none.
     * Handles forward/reverse and hold-at-end logic.
     */
    public final int advanceFrame() {
        // Nothing advances without a valid frame or with a negative keyframe length.
        if (frame < 0 ) return -1;
        if (frameLength < 0) return -1;

        // A paused timer stays at -1, which is below any frameLength that reaches this point, so
        // paused animations never change keyframe.
        if (frameTimer >= 0)
            frameTimer++;

        // With frameLength 3, the timer counts 1, 2, 3 after the keyframe starts, and the third
        // tick moves to the next keyframe.
        if (frameTimer < frameLength) return frame; /* same keyframe */

        /* Advance keyframe index */
        if (reversed) {
            // Going below keyframe 0 either holds 0 or wraps to the last keyframe. Either way
            // animDone is raised and stays set until the next playAnimation.
            if (--frameIndex < 0) {
                if (holdAtEnd)
                    frameIndex = 0;
                else frameIndex = (byte)(sprite.frameCounts[animation] - 1);
                animDone = true;
            }
        } else if (++frameIndex >= sprite.frameCounts[animation]) {
            if (holdAtEnd)
                frameIndex--;
            else frameIndex = 0;
            animDone = true;
        }

        frameTimer = 0;
        loadFrame();
        return frame;
    }

    /* ======================== Rendering ======================== */

    /** Renders the actor's current frame (unless frozen or off screen) and advances the animation. */
    public final void draw(int cx, int cy) {
        // Frozen, hidden or off-screen actors are not drawn, but advanceFrame below still runs, so
        // animation timing does not depend on being seen.
        if (!frozen && !Game.hideActors && isOnScreen()) {

            /* Text attached to type 18 actors */
            if (type == 18 && animation >= 5 && animation <= 8) {
                if (params[2] > 0) Game.sprites[2].selectPalette(params[2] + 1);
                // Clips to the full 240x320 screen, so the text is not cut to the 260-pixel play
                // area.
                Game.graphics.setClip(0, 0, 240, 320);
                Game.textMode = 1;
                Game.drawText(Game.texts[params[1]], targetX, targetY + 1, 0x4C, minX);
                Game.sprites[2].selectPalette(0);
                Game.textMode = 0;
                // minX is passed to drawText and then set to 1, so later draws of the same text
                // pass 1.
                minX = 1;
            }

            // NPC palette: 3 in the other plane, params[1] while inView is true, and 2 otherwise.
            if (type == 7)
                Game.sprites[1].selectPalette(otherPlane ? 3 : inView ? params[1] : 2);

            // The anchor is converted to whole pixels relative to the camera.
            sprite.draw(frame, (posX >> 8) - cx, (posY >> 8) - cy, mirrored, flipVertical);
        }
        advanceFrame();
    }

    /* ======================== Physics & Collision ======================== */

    /**
     * Moves the actor down one pixel at a time until it stands on a solid tile
     * or on top of a ladder.
     */
    public final void walkAndCollide() {
        // The player is first reset to stand (0), or crouch (47) from the crawl range, on the last
        // keyframe and held there. This is skipped while he is linked to anything other than a
        // drone, and in animations 34, 20, 17 and 28.
        if (type == 6) {
            if (partner != null && partner.type != 4) return;
            if (animation == 34 || animation == 20 || animation == 17 || animation == 28)
                return;

            /* Align the player's feet to the sprite's bottom-center anchor */
            posX += hitBox[4] << 8;
            posY += hitBox[3] << 8;
            // The new frame's box is measured from the moved anchor, so changing frame keeps the
            // feet where they were.
            playAnimation(animation >= 47 ? 47 : 0, -1, (byte) 2);
        }

        // Starts one pixel higher so that the first loop pass tests the current position.
        posY -= 256;
        int tile;
        // Moves down one pixel per pass until the tile under the feet blocks. It also stops on a
        // ladder tile (2) when the box center is not itself on a ladder, that is, at a ladder top.
        // probeFloor and isOnTile both overwrite targetX/targetY.
        do {
            posY += 256;
            tile = probeFloor(false);
        } while (!isSolidKind(tile) && (tile != 2 || isOnTile(2)));
    }

    /** Type-specific setup after loading. */
    public final void initState() {
        // Type 5: moving platforms (animation 3) and terrain blocks (animation 1).
        if (type == 5) {
            if (animation == 3) {
                track = this;
                // A non-zero params[0] makes the platform start vertically: the speed that the
                // motion table put in velX moves to velY.
                if (params[0] != 0) {
                    velY = velX;
                    velX = 0;
                }
                /* Movement range: minX..mode horizontally, targetX..targetY vertically */
                minX    = params[1] > 0 ? posX : posX + (params[1] << 8);
                mode    = params[1] > 0 ? posX + (params[1] << 8) : posX;
                targetX = params[2] > 0 ? posY : posY + (params[2] << 8);
                targetY = params[2] > 0 ? posY + (params[2] << 8) : posY;
            } else if (animation == 1 && Game.savedFlags[index] != 0) {
                // A block already destroyed at the checkpoint rewrites its tiles again and stays
                // hidden.
                paintTerrain();
                visible = false;
            }
        }
        if (type == 13) {
            if (animation == 7) {
                // Animation 7 (the weapon pickup in act) stays hidden after a checkpoint once
                // savedFlags[95] records that it was taken. act sets levelFlags[0x5F], which is
                // slot 95, on pickup.
                if (Game.fromCheckpoint && Game.savedFlags[95] != 0)
                    visible = false;
            } else if (animation == 8) {
                otherPlane = true;
            } else if (animation == 2 || animation == 3 || animation == 4 && Game.savedFlags[index] != 0) {
                visible = false;
            }
        }
        if (type == 4) {
            // Drones are dropped to the floor and that spot is kept in targetX/targetY.
            // updateDrone moves the drone back there after a crash. The drone then starts paused.
            walkAndCollide();
            targetX = posX;
            targetY = posY;
            frameTimer = -1;
            if (Game.fromCheckpoint && Game.savedFlags[index] != 0)
                visible = false;
        }
        if (type == 3) {
            if (animation == 5)
                angle = params[0];
            if (Game.fromCheckpoint && Game.savedFlags[index] != 0)
                visible = false;
        }
        if (type == 18) {
            // Switches start paused on their first keyframe.
            playAnimation(animation, 0, (byte) 4);
            if (Game.fromCheckpoint && Game.savedFlags[index] != 0)
                visible = false;
        }
        if (type == 17) {
            // Script arguments for Game.runScript, read as unsigned bytes 0..255.
            minX = params[0];
            mode = params[1];
            if (minX < 0) minX += 256;
            if (mode < 0) mode += 256;
            frozen = true;
            if (Game.fromCheckpoint && Game.savedFlags[index] != 0)
                visible = false;
        }
        if (type == 8) {
            // Type 8 attaches to the actor in slot params[0]. It is shown only while that actor is
            // visible and alive, and the same result becomes the owner's equipped flag.
            partner = Game.actors[params[0]];
            visible = false;
            if (partner != null)
                partner.equipped = visible = partner.visible && partner.health > 0;
        }
        if (type == 2) {
            switch (animation) {
                case 0:
                case 1:
                case 3:
                    if (Game.fromCheckpoint && Game.savedFlags[index] != 0)
                        setAnimation(3);
                    // Lamps (0 lit, 1, and 3 broken) register as the level's light. A lamp broken
                    // before the checkpoint comes back in animation 3.
                    Game.lightPosition = Game.lightPositions[index];
                    Game.lightIndex = index;
                    Game.lightOn = animation == 0;
                    break;
                case 5:
                    // Animation 5 starts frozen except in levels 2, 5 and 6. It is released again
                    // if it was flagged when the checkpoint was saved.
                    frozen = Game.levelId != 2 && Game.levelId != 5 && Game.levelId != 6;
                    if (Game.fromCheckpoint && Game.savedFlags[index] != 0)
                        frozen = false;
                    break;
                case 26:
                    // A checkpoint stays visible until it has been used, and its timer is paused
                    // until the player touches it.
                    visible = !Game.fromCheckpoint || Game.savedFlags[index] == 0;
                    frameTimer = -1;
                    /* fall through */
                case 6:
                case 9:
                    // Animations 6 and 9, and the checkpoint that falls through from 26, start
                    // frozen.
                    frozen = true;
                    break;
                case 7:
                    if (Game.fromCheckpoint && Game.savedFlags[index] != 0)
                        animation = 10;
                    break;
                case 11:
                    if (Game.fromCheckpoint && Game.savedFlags[index] != 0) {
                        animation = 12;
                        // The same for animation 11: end pose 12, with its tile change applied
                        // again.
                        paintTerrain();
                    }
                    break;
                case 15:
                    // Hooks (15) start paused. With 16 and 31 they belong to the other plane.
                    playAnimation(15, 0, (byte) 4);
                    /* fall through */
                case 16:
                    otherPlane = true;
                    break;
                case 31:
                    otherPlane = true;
                    /* fall through */
                case 27:
                case 28:
                    // Keys taken before the checkpoint are hidden and counted into keys again.
                    if (Game.fromCheckpoint && Game.savedFlags[index] != 0) {
                        visible = false;
                        keys++;
                    }
                    break;
                case 29:
                    if (Game.fromCheckpoint && Game.savedFlags[index] != 0)
                        health = -48879;
                    break;
                default:
                    break;
            }
            // Hooks, checkpoints and items are dropped onto the floor below their stored position.
            if (animation == 15 || animation == 26 || animation == 29)
                walkAndCollide();
        }
        if (type == 7) {
            // NPC parameters: params[0] health, params[2] and params[3] patrol distance left and
            // right in pixels, params[7] plane. params[1] (palette) and params[6] (scan delay) are
            // read in draw and updateNpc.
            health = params[0];
            minX = posX - (params[2] << 8);
            mode = posX + (params[3] << 8);
            otherPlane = params[7] != 0;
            if (Game.fromCheckpoint && Game.savedFlags[index] != 0)
                visible = false;
            // lastAnim keeps the level pose that save, chooseDirection and several NPC states
            // return to.
            lastAnim = animation;
            startMirrored = mirrored;
            walkAndCollide();
            // An NPC in pose 5 pairs with another pose-5 NPC whose posY is exactly the same. Both
            // links are set, and the one that searched starts with turned set, so it acts first in
            // case 5 of updateNpc.
            if (animation == 5 && partner == null) {
                /* Pair up with another NPC in the same pose on the same row */
                for (int i = Game.typeOffsets[7]; i < Game.typeOffsets[8]; i++) {
                    Actor other;
                    if ((other = Game.actors[i]) != null && other != this && other.posY == posY && other.animation == 5) {
                        partner = other;
                        turned = true;
                        other.partner = this;
                        break;
                    }
                }
            }
        }
        if (type == 6) {
            // Player defaults: 9 health, 2 spare magazines, 7 rounds, no grenades and no keys.
            health = 9;
            throwMode = 0;
            grenades = 0;
            magazines = 2;
            ammo = 7;
            // The pistol is carried from level 1 on, or in level 0 once savedFlags[95] records the
            // pickup, unless weapons are disabled.
            Game.player.equipped = (Game.levelId > 0 || Game.fromCheckpoint && Game.savedFlags[95] != 0)
                    && !Game.weaponsDisabled;
            keys = 0;
            if (Game.fromCheckpoint) {
                /* Restore the player from the checkpoint record */
                posX = Game.checkpointX;
                posY = Game.checkpointY;
                animation = Game.checkpointAnim;
                mirrored = Game.savedFlags[94] != 0;
                // Restarting level 5 from checkpoint 0 creates the rising water again.
                if (Game.levelId == 5 && Game.checkpointId == 0)
                    spawnChild(15, 0, 0);
                // Ammo, magazines and grenades come from slots 93, 92 and 91, which think fills
                // (as 0x5D, 0x5C, 0x5B) when a checkpoint is touched.
                ammo = Game.savedFlags[93];
                magazines = Game.savedFlags[92];
                grenades = Game.savedFlags[91];
            }
            // Starts on the last keyframe and holds it, then drops to the floor.
            playAnimation(animation, -1, (byte) 2);
            walkAndCollide();
        }
    }

    /** Per-frame update, dispatched by actor type. */
    public final void update() {
        switch (type) {
            case 2:
                think();
                break;
            case 3:
                updateTurret();
                break;
            case 4:
                // The drone moves first, so updateDrone reads the tiles that applyVelocity
                // recorded this tick.
                applyVelocity();
                updateDrone(false);
                break;
            case 5:
                // Animation 2 plays once and hides itself when finished.
                if (animation == 2 && animDone)
                    visible = false;
                if (animation == 3) {
                    /* Moving platform bouncing inside its range */
                    posX += velX;
                    posY += velY;
                    // With params[0] == 2 the platform goes round a rectangle instead of bouncing.
                    // Passing a horizontal bound turns its speed into vertical speed, and passing
                    // a vertical bound turns it back.
                    if (posX < minX || posX > mode) {
                        if (params[0] == 2) {
                            // Rectangle mode: the horizontal speed becomes downward speed of the
                            // same size, and x is clamped to the bound it passed.
                            velY = velX > 0 ? velX : -velX;
                            velX = 0;
                            posX = posX < minX ? minX : mode;
                        } else {
                            velX = -velX;
                        }
                    }
                    // Still inside the vertical range, so no vertical correction is needed.
                    if (posY >= targetX && posY <= targetY)
                        break;
                    if (params[0] == 2) {
                        // Past the top bound (velY negative) the speed turns horizontal:
                        // rightwards from the left end (minX), leftwards from the right end. Past
                        // the bottom bound the platform moves straight up. In both cases y is
                        // clamped to the bound passed.
                        velX = posY < targetX ? posX == minX ? -velY : velY : 0;
                        velY = posY < targetX ? 0 : -velY;
                        posY = posY < targetX ? targetX : targetY;
                        break;
                    }
                    // Bounce mode: reverse the vertical direction.
                    velY = -velY;
                }
                break;
            case 6:
                // For the player, position moves and acceleration is added before input is read.
                // All other types add acceleration after their behaviour, at the end of update.
                applyVelocity();
                velX += accelX;
                velY += accelY;
                updateInput();
                // In his own plane the player's palette shows whether he is seen. Animation 28
                // always counts as unseen. When selectPalette returns true, a redraw is requested.
                if (!otherPlane) {
                    inView = Game.isVisible(this);
                    if (animation == 28)
                        inView = false;
                    if (Game.sprites[0].selectPalette(inView ? 0 : 1))
                        Game.redrawFlags |= 0x20;
                }
                break;
            case 7:
                applyVelocity();
                updateNpc();
                inView = Game.isVisible(this);
                break;
            case 8:
                /* Follows its partner and mirrors its state */
                animation %= 3;
                mirrored = partner.mirrored;
                otherPlane = partner.otherPlane;
                posX = partner.posX;
                posY = partner.posY;
                // Pose 2 is the removal pose; the actor stays visible until it has played once.
                if (animation == 2) {
                    visible = !animDone;
                    return;
                }
                if (partner.health == 0) {
                    setAnimation(2);
                    return;
                }
                // An owner in animations 7..9 selects pose 1, otherwise pose 0; in the other
                // plane, poses 3..5 are used instead.
                if (partner.animation >= 7 && partner.animation <= 9)
                    animation = 1;
                else
                    animation = 0;
                if (otherPlane)
                    animation += 3;
                break;
            case 10:
                // Shows the state of Game.timerActor: pose 0 (with sound 7 on the change) once its
                // frameTimer passes 80, pose 1 while it runs, and pose 2 when it is 0 or paused.
                if (Game.timerActor.frameTimer > 80) {
                    if (animation != 0) {
                        setAnimation(0);
                        Game.playSound(7);
                    }
                    break;
                }
                if (Game.timerActor.frameTimer > 0) {
                    if (animation != 1)
                        setAnimation(1);
                    break;
                }
                if (animation != 2)
                    setAnimation(2);
                break;
            case 11:
                // Type 11 shots find their hit on their first update (phase 0); after that they
                // only play out their animation.
                if (animation <= 3) {
                    if (phase++ == 0) {
                        alertNearby(4);
                        Actor hit;
                        // Shots fired by the player (mode -48879) cast a ray in the facing
                        // direction. In poses 51 and 4 they use the target aimShot found instead,
                        // once. Any other shot takes Game.controlled as its hit.
                        if (mode == -48879) {
                            if (Game.player.animation != 51 && Game.player.animation != 4) {
                                hit = findTargetAt(mirrored ? -4096 : 4096, 0, false, -1);
                            } else {
                                hit = aimTarget;
                                aimTarget = null;
                            }
                        } else {
                            hit = Game.controlled;
                        }
                        if (hit != null) {
                            hit.onHit(this);
                            // Only the player and NPCs get an impact child (type 11 pose 5); any
                            // other actor that is hit gets none.
                            if (hit.type != 6 && hit.type != 7)
                                hit = null;
                            else
                                hit = spawnChild(11, 5, 0);
                        }
                        // When nothing was hit, pose 4 is drawn at the target point for any shot
                        // not fired by the player. For the player's shots it is drawn only when
                        // that point lies in a solid tile.
                        if (hit == null && (mode != -48879
                                || isSolidKind(Game.tileAt((targetX >> 8) / 20, (targetY >> 8) / 20))))
                            hit = spawnChild(11, 4, 0);
                        if (hit != null) {
                            // targetX/targetY were copied from the shooter at spawn. For the
                            // player they are the stop point of his last findTargetAt ray.
                            hit.posX = targetX;
                            hit.posY = targetY;
                        }
                    } else if (animation == 3) {
                        // Pose 3 hides from its second update onwards.
                        visible = false;
                    }
                }
                if (animDone)
                    visible = false;
                break;
            case 12:
                if (animDone)
                    visible = false;
                break;
            case 13:
                act();
                break;
            case 14:
                // Hides when its animation is done or its spawner has died (health 0).
                if (!animDone && (partner == null || partner.health != 0))
                    break;
                visible = false;
                break;
            case 15: {
                /* Rising water: draw the surface lines below its level */
                posX = Game.cameraX + 120 << 8;
                Game.graphics.setClip(0, 0, 240, 260);
                Game.graphics.setStrokeStyle(Graphics.DOTTED);
                // Top of the current 260-pixel screen.
                int screenTop = Game.cameraY - Game.cameraY % 260;
                // The surface is never placed lower than the last row of the current screen.
                if ((posY >> 8) - screenTop > 260)
                    posY = screenTop + 260 - 1 << 8;
                int y;
                // y is the surface row inside the view. At exactly 260 nothing is drawn, and the
                // division below would have a zero divisor.
                if ((y = (posY >> 8) - Game.cameraY) != 260) {
                    // Draws every second row from the surface to the bottom of the view, shifting
                    // the dotted pattern by one pixel per row and darkening each row. For example,
                    // with the surface 60 rows above the bottom, step is 252 / 60 = 4, so the
                    // shade goes 126, 122, 118 and so on.
                    int step = 252 / (260 - y);
                    int shade = 126;
                    int offset = 0;
                    while (y < 260) {
                        Game.graphics.setColor(0, shade, shade);
                        Game.graphics.drawLine(offset, y, 240, y);
                        y += 2;
                        offset = 1 - offset;
                        shade -= step;
                    }
                }
                // The water moves by velY only while posY is below 120 pixels (30720) in level 0,
                // or below 0 elsewhere.
                if (posY > (Game.levelId == 0 ? 30720 : 0))
                    posY += velY;
                Game.graphics.setStrokeStyle(Graphics.SOLID);
                break;
            }
            case 17:
                updateTrigger();
                break;
            case 18:
                updateSwitch();
                break;
            default:
                break;
        }
        // All types except the player add acceleration after their behaviour.
        if (type != 6) {
            velX += accelX;
            velY += accelY;
        }
    }

    /* ======================== Sprite Collision ======================== */

    /**
     * Returns true if this actor's hitBox overlaps the other's hitBoxAlt.
     */
    final boolean overlapsAlt(Actor other) {
        // Actors in different planes never touch.
        if (otherPlane == other.otherPlane && boxOverlaps(other.posX, other.posY, other.hitBoxAlt))
            return true;
        return false;
    }

    /**
     * Returns true if this actor's hitBox overlaps the other's hitBox.
     */
    final boolean overlaps(Actor other) {
        if (otherPlane == other.otherPlane && boxOverlaps(other.posX, other.posY, other.hitBox))
            return true;
        return false;
    }

    /**
     * Tests this actor's hitBox against box placed at the given fixed-point anchor. A null box or
     * a zero-width box (left == right) never overlaps.
     */
    final boolean boxOverlaps(int tileX, int tileY, byte[] box) {
        if (box == null) return false;
        if (box[0] == box[2]) return false;
        byte[] own = hitBox;
        // Pixel offset from this anchor to the other one. The edges are inclusive. For example, dx
        // 10 with the other box -5..5 and this box -6..4 gives 10 - 5 = 5 > 4, so there is no
        // overlap.
        int dx = tileX - posX >> 8;
        int dy = tileY - posY >> 8;
        if (dx + box[0] <= own[2] && dy + box[1] <= own[3]
                && dx + box[2] >= own[0] && dy + box[3] >= own[1])
            return true;
        return false;
    }

    /* ======================== Tile Probes ======================== */

    /**
     * Probes for a solid tile on the given side. Returns true if blocked.
     * Snaps the position to the tile edge when a wall is found and records the
     * tile in tileLeft/tileRight.
     *
     * @param side -11 = left, 1 = right, 0 = at the anchor
     * @param nudge Pass true to probe one pixel beyond the edge
     */
    final boolean probeHorizontal(int side, boolean nudge) {
        int x = posX >> 8;
        // Side -11 tests the left edge and side 1 the right edge; side 0 tests the anchor column
        // itself.
        if (side == -11)    { x += hitBox[0]; if (nudge) x--; }
        else if (side == 1) { x += hitBox[2]; if (nudge) x++; }

        // Negative x is forced to column -1, because integer division would turn -5 / 20 into 0.
        int col   = (x < 0) ? -1 : x / 20;
        // The rows spanned by the box, leaving out its top pixel row.
        int rowA  = (posY >> 8) + hitBox[1] + 1;
        int rowB  = (posY >> 8) + hitBox[3];
        rowA /= 20;
        rowB /= 20;

        int tile = 0;
        // Scans from the bottom row upwards; tile 5 never blocks sideways.
        for (int row = rowB; row >= rowA; row--) {
            if ((tile = Game.tileAt(col, row)) == 5 || !isSolidKind(tile)) continue;

            // Blocked on the right, or at the anchor while facing right: the right edge is put one
            // pixel left of the tile. Otherwise the left edge is put on the first pixel right of
            // it. For example, column 6 with right edge +8 gives posX = 6 * 20 - 1 - 8 = 111
            // pixels.
            if (side != -11 && (side != 0 || !mirrored))
                posX = col * 20 - 1 - hitBox[2] << 8;
            else posX = (col + 1) * 20 - hitBox[0] << 8;
            // A hit always records the tile below. A nudged probe also records the last tile
            // scanned when nothing blocked, and applyVelocity relies on this to fill in unused
            // directions.
            nudge = true;
            break;
        }

        if (nudge) {
            if (side == -11)    tileLeft  = tile;
            else if (side == 1) tileRight = tile;
        }
        if (tile == 5 || !isSolidKind(tile)) return false;
        return true;
    }

    /**
     * Probes for a solid tile above or below. Returns true if blocked.
     * Snaps the position to the tile edge.
     *
     * @param direction -2 = up, 2 = down
     * @param nudge Pass true to probe one pixel beyond the edge
     */
    final boolean probeVertical(int direction, boolean nudge) {
        // The columns covered by the box width.
        int colA = (posX >> 8) + hitBox[0]; colA /= 20;
        int colB = (posX >> 8) + hitBox[2]; colB /= 20;
        int row = posY >> 8;

        // Upwards tests the row of the box top, downwards the row of the box bottom.
        if (direction == -2) { row += hitBox[1]; if (nudge) row--; }
        else                 { row += hitBox[3]; if (nudge) row++; }
        row /= 20;

        int tile = 0;
        for (int col = colA; col <= colB; col++) {
            tile = Game.tileAt(col, row);
            /* The top of a ladder counts as floor */
            if (direction == 2 && tile == 2 && Game.tileAt(col, row - 1) != 2)
                tile = 1;
            // The first blocking column from left to right wins.
            if (!isSolidKind(tile)) continue;

            nudge = true;
            // Up: the box top goes to the first pixel under the tile. Down: the box bottom goes
            // one pixel above it. For example, row 5 with box bottom 0 gives posY = 99 pixels.
            if (direction == -2) posY = (row + 1) * 20 - hitBox[1] << 8;
            else posY = row * 20 - 1 - hitBox[3] << 8;
            break;
        }

        if (nudge) {
            if (direction == -2) tileUp   = tile;
            else                 tileDown = tile;
        }
        // Tile 5 blocks only when probing downwards.
        if (!isSolidKind(tile) || (tile == 5 && direction != 2)) return false;
        return true;
    }

    /* ======================== Velocity Integration ======================== */

    /**
     * Moves the actor by its velocity in sub-steps, stopping at walls
     * and floors. Updates tileLeft/Right/Up/Down with the tile that blocked movement.
     */
    final void applyVelocity() {
        // Nothing is probed at rest, so tileLeft/Right/Up/Down keep the values from the last
        // movement.
        if (velX == 0 && velY == 0) return;

        boolean horizOnly = velY == 0;
        // In the player's animation 20 the box top is moved 16 pixels lower during the move and
        // restored at the end.
        boolean extendHitbox = type == 6 && animation == 20;
        if (extendHitbox)
            hitBox[1] += 16;

        // Sub-steps keep each step within one tile: one extra step for each full 20 pixels of the
        // larger speed. For example, velX 6400 (25 pixels) gives 6400 / 20 >> 8 = 1, so 2 steps of
        // 3200.
        int steps = Math.max(Math.abs(velX / 20) >> 8,
                Math.abs(velY / 20) >> 8) + 1;
        int dx = velX / steps, dy = velY / steps;

        // 15 means "not probed yet"; the block at the end fills in any direction still at 15.
        tileLeft = 15; tileRight = 15;
        tileUp   = 15; tileDown  = 15;

        // Moving only sideways, a probe at the anchor first pushes the actor out of a wall it is
        // already inside.
        if (horizOnly) probeHorizontal(0, false);

        // Both sides are probed before moving. Either probe may snap the position, and the order
        // depends on facing. Motion into a side that is already blocked is cancelled.
        if (mirrored) {
            if (probeHorizontal(-11, false) && dx < 0) dx = 0;
            if (probeHorizontal(1, false) && dx > 0) dx = 0;
        } else {
            if (probeHorizontal(1, false) && dx > 0) dx = 0;
            if (probeHorizontal(-11, false) && dx < 0) dx = 0;
        }

        // Each sub-step moves x and then y, probing in the direction of motion. A hit zeroes that
        // axis for the remaining steps, but velX and velY keep their values.
        for (int i = 0; i < steps; i++) {
            posX += dx;
            if (velX != 0) {
                boolean hit = velX > 0 ? probeHorizontal(1, false) : probeHorizontal(-11, false);
                if (hit) dx = 0;
            }
            posY += dy;
            if (velY != 0) {
                boolean hit = velY > 0 ? probeVertical(2, false)
                        : probeVertical(-2, false);
                if (hit) dy = 0;
            }
        }

        /* Kill upward motion on hitting a ceiling (not for type 4) */
        if (dy == 0 && velY < 0 && type != 4) velY = 0;

        /* Fill in the probes that weren't triggered by actual movement */
        if (tileLeft  == 15) probeHorizontal(-11, true);
        if (tileRight == 15) probeHorizontal(1, true);
        if (tileUp    == 15) probeVertical(-2, true);
        if (tileDown  == 15) probeVertical(2, true);

        // Restores the box top that was lowered at the start.
        if (extendHitbox) hitBox[1] -= 16;
    }

    /* ======================== State Machine ======================== */

    /**
     * Behaviour of type 2 actors; animations 17–24 only follow the cutscene state.
     */
    public final void think() {
        if (animation >= 17 && animation <= 24) {
            // These are drawn only during a cutscene in which the player is not the controlled
            // actor.
            frozen = !Game.cutscene || Game.controlled == Game.player;
            return;
        }

        switch (animation) {

            case 0:
                // A lamp with params[0] > 0 blinks while gameState is 11. The lit image is drawn
                // into the back buffer each time a different lamp becomes the drawn one.
                if (params[0] > 0 && Game.gameState == 11) {
                    if (Game.lightOn && Game.drawnLight != index) {
                        if (Game.backBuffer != null) {
                            Game.drawLight(Game.backBuffer.getGraphics(), Game.lightPositions[index][0], Game.lightPositions[index][1]);
                            Game.dirty = true;
                            Game.drawnLight = index;
                        }
                    }
                    // phase is also the delay length: 1 tick between blink steps, 60 ticks after a
                    // burst.
                    if (!tickDelay(phase)) return;

                    // After the 60-tick pause the lamp moves to animation 1 and its counters
                    // restart.
                    if (phase == 60) {
                        targetX = 0; minX = 0; phase = 0;
                        setAnimation(1);
                    } else {
                        // The light is on for one step in four, when minX is 3, over 14 steps.
                        // After that the 60-tick pause starts with the light alternately on or
                        // off.
                        Game.lightOn = (minX == 3);
                        minX  = (minX + 1) & 3;
                        targetX++;
                        if (targetX > 13) {
                            phase = 60;
                            Game.lightOn = turned;
                            turned = !turned;
                        } else {
                            phase = 1;
                        }
                    }
                    return;
                }
                break;

            // Animation 1 returns to 0, and 2 goes to the broken pose 3, each when finished.
            case 1: if (animDone) { setAnimation(0); return; } break;
            case 2: if (animDone) { setAnimation(3); return; } break;

            case 5:
                // With difficulty 2 and hardMode, these actors disappear while the alarm runs.
                if (Game.difficulty == 2 && Game.hardMode) {
                    if (Game.alarmTimer > 0) {
                        visible = false;
                        return;
                    }
                }
                // Touching an unfrozen one while the player lives sets gameState 14.
                if (!frozen && Game.player.health > 0 && overlaps(Game.player)) {
                    Game.gameState = 14;
                    return;
                }
                break;

            case 9:
                // Touching it (unless the player is in 31 or 18, or this already happened) keeps
                // his feet in place while he switches to the last keyframe of the fall 33.
                // aimAngle is set to -48879 and his box is flattened to zero height, and
                // updateInput then moves him down until he dies.
                if (Game.player.animation != 31 && Game.player.animation != 18 && aimAngle != -48879 && overlaps(Game.player)) {
                    Game.player.posX += Game.player.hitBox[4] << 8;
                    Game.player.posY += Game.player.hitBox[3] << 8;
                    Game.player.playAnimation(33, -1, (byte) 2);
                    Game.player.posX -= Game.player.hitBox[4] << 8;
                    Game.player.posY -= Game.player.hitBox[3] << 8;
                    aimAngle = -48879;
                    Game.player.hitBox[1] -= 10;
                    Game.player.hitBox[3] = Game.player.hitBox[1];
                }
                // Any visible NPC overlapping it is hidden.
                for (int nearby = Game.typeOffsets[7]; nearby < Game.typeOffsets[8]; nearby++) {
                    Actor npc;
                    if ((npc = Game.actors[nearby]) != null && npc.visible && overlaps(npc))
                        npc.visible = false;
                }
                break;

            case 13:
                // Animation 13 ends in 12, rewrites its tiles, records itself, and releases the
                // actor in slot params[2] if there is one.
                if (animDone) {
                    setAnimation(12);
                    paintTerrain();
                    Game.levelFlags[index] = 1;
                    if (params[2] >= 0) {
                        Game.actors[params[2]].frozen = false;
                        return;
                    }
                }
                break;

            case 15:
                if (frameIndex == 1) {
                    /* Hide type 11 actors (animation 5 and up) on the second keyframe */
                    for (int nearby = Game.staticCount; nearby < Game.actors.length; nearby++) {
                        Actor other;
                        if ((other = Game.actors[nearby]) != null && other.type == 11 && other.animation >= 5) {
                            other.visible = false;
                        }
                    }
                }
                // Finished forwards: the player holding it (partner) gets event 5 and switches
                // plane. The hook then plays backwards from its last keyframe and holds at
                // keyframe 0.
                if (animDone && !reversed) {
                    partner.onEvent(this, 5);
                    partner = null;
                    playAnimation(15, -1, (byte) 3);
                    return;
                }
                break;

            case 25:
                // After a hit (phase 1, set in onHit) it waits 11 ticks. Then it sets eventState
                // 2, hides the actor that hit it, creates the rising water, and starts animation
                // 13 on the actor in slot params[2].
                if (phase == 1 && tickDelay(11)) {
                    Game.eventState = 2;
                    partner.visible = false;
                    spawnChild(15, 0, 0);
                    if (params[2] >= 0)
                        Game.actors[params[2]].playAnimation(13, 0, (byte) 2);
                    visible = false;
                    return;
                }
                break;

            case 26: /* checkpoint */
                // Touching the unused checkpoint (timer still -1) records the respawn point and
                // the player's facing and ammo. It then copies the first 96 level flags into
                // savedFlags.
                if (Game.player.health > 0 && overlaps(Game.player) && frameTimer < 0) {
                    Game.showMessage(0x39);
                    Game.checkpointX = posX;
                    Game.checkpointY = posY;
                    // Respawn standing, or crouched when the player is in the crouch range (47 and
                    // up).
                    Game.checkpointAnim = (Game.player.animation >= 47) ? 47 : 0;
                    Game.checkpointId = params[0];
                    Game.levelFlags[index] = 1;
                    /* Store the player state in the flag record and copy it */
                    Game.levelFlags[0x5E] = (byte)(Game.player.mirrored ? 1 : 0);
                    Game.levelFlags[0x5D] = (byte) ammo;
                    Game.levelFlags[0x5C] = (byte) magazines;
                    Game.levelFlags[0x5B] = (byte) grenades;
                    for (int reg = 0; reg < 0x60; ++reg)
                        Game.savedFlags[reg] = Game.levelFlags[reg];
                    // Starting the timer marks the checkpoint as used, so the branch above cannot
                    // run again. Unfreezing makes it drawn.
                    frameTimer = 0;
                    frameIndex = 0;
                    frozen = false;
                }
                // Once the animation has played, a save is requested and value 4 is set in byte 4
                // of its level entry, so the checkpoint stays used.
                if (frameTimer >= 0 && animDone) {
                    Game.saveRequested = true;
                    Game.hintTimer = 0;
                    visible = false;
                    Game.levelData[Game.entityOffsets[index] + 4] |= 4;
                    return;
                }
                break;

            case 27: /* collectible keys */
            case 28:
            case 31:
                // In hardMode these keys disappear while the alarm runs.
                if (Game.hardMode && Game.alarmTimer > 0)
                    visible = false;
                if (overlaps(Game.player)) {
                    Game.levelFlags[index] = 1;
                    visible = false;
                    keys++;
                    // A player with no partner is dropped to the floor and set to stand (0) or
                    // crouch (47) on the last keyframe.
                    if (Game.player.partner == null) {
                        posX += hitBox[4] << 8;
                        posY += hitBox[3] << 8;
                        Game.player.walkAndCollide();
                        Game.player.playAnimation(Game.player.animation >= 47 ? 47 : 0, -1, (byte) 2);
                    }
                    // For animations 27 and 31, the sixth key sets gameState 14. For 28, the
                    // second key sets timeLimit to the elapsed seconds plus 120, releases the
                    // first type 2 animation 5 actor, and records both actors.
                    if (animation != 28) {
                        if (keys == 6) { Game.gameState = 14; return; }
                    } else if (keys == 2) {
                        Game.timeLimit = (Game.now - Game.startTime) / 1000L + 120L;
                        Actor lock;
                        (lock = findEntityInRange(2, 5, 5)).frozen = false;
                        Game.levelFlags[lock.index] = 1;
                        Game.levelFlags[index] = 1;
                    }
                }
                break;

            default:
                break;
        }
    }

    /* ======================== Type 13 ======================== */

    /**
     * Behaviour of type 13 actors.
     */
    public final void act() {
        switch (animation) {

            case 1: /* thrown: bounces off walls and floors */
                applyVelocity();
                // A wall turns the grenade round and halves its speed; a noise of 2 is made only
                // while minX is 0.
                if (velX > 0 && isSolidKind(tileRight) ||
                        velX < 0 && isSolidKind(tileLeft)) {
                    flipTo(!mirrored);
                    velX /= 2;
                    if (minX == 0) alertNearby(2);
                }
                // On the floor, a horizontal speed under 128 (half a pixel per tick) stops and
                // pauses it. Otherwise it bounces with a third of its fall speed reversed and half
                // its horizontal speed; for example, velY 3000 and velX 1000 become -1000 and 500.
                if (velY > 0 && isSolidKind(tileDown)) {
                    if (velX < 128 && velX > -128) {
                        velX = 0;
                        frameTimer = -1;
                    }
                    if (velX != 0) {
                        velY /= -3;
                        velX /= 2;
                    } else velY = -accelY;
                    if (minX == 0 && velX != 0)
                        alertNearby(2);
                }
                // Explodes 30 ticks after the last change of animation.
                if (tickDelay(30)) {
                    setAnimation(2);
                    return;
                }
                break;

            case 2: /* explosion */
            case 9:
                // Every visible actor in the type range from 2 up to 13 whose hitBox overlaps this
                // explosion's hitBoxAlt, in the same plane, is hit.
                for (int nearby = Game.typeOffsets[2]; nearby < Game.typeOffsets[14]; nearby++) {
                    Actor other;
                    if ((other = Game.actors[nearby]) != null && other.visible && other.overlapsAlt(this))
                        other.onHit(this);
                }
                // Sound and a noise of 4 on keyframes 1, 13, 25 and so on.
                if (frameIndex % 12 == 1) {
                    Game.playSound(6);
                    alertNearby(4);
                }
                // Disappears after the explosion has played once.
                visible = !animDone;
                break;

            case 3:
                // Animation 3 ends by moving 40 pixels up and exploding.
                if (animDone) {
                    posY -= 10240;
                    setAnimation(2);
                    return;
                }
                break;

            case 4:
            case 5:
                // Animations 4 and 5 loop, choosing 5 when Game.controlled is within about 100
                // pixels (25600) and 4 otherwise.
                if (animDone)
                    setAnimation(approxDistance(posX - Game.controlled.posX, posY - Game.controlled.posY) < 25600 ? 5 : 4);
                if (isOnScreen()) {
                    // Touching an NPC hides it in peaceful mode, otherwise it acts as if hit by
                    // that NPC. Touching Game.controlled sets it off: at once (animation 2) when
                    // that is a drone, otherwise through animation 3.
                    for (int nearby = Game.typeOffsets[7]; nearby < Game.typeOffsets[8]; nearby++) {
                        Actor npc;
                        if ((npc = Game.actors[nearby]) != null && npc.visible && overlaps(npc))
                            if (Game.peaceful) visible = false;
                            else onHit(npc);
                    }
                    if (overlaps(Game.controlled)) {
                        onHit(Game.controlled);
                        return;
                    }
                }
                break;

            case 6: /* grenade pickup */
            case 8:
                // With params[0] == 1 it is a refill point: frozen while the player has grenades,
                // active again when he has none, and frozen again after use instead of hidden.
                if (params[0] == 1 && frozen)
                    frozen = grenades > 0;
                if (!frozen && overlaps(Game.player)) {
                    if (grenades < 9) grenades++;
                    Game.redrawFlags |= 0x1;
                    // Static pickups set byte 4 of their level entry to -1; spawned ones have no
                    // entry.
                    if (index < Game.staticCount)
                        Game.levelData[Game.entityOffsets[index] + 4] = -1;
                    if (params[0] == 1) frozen = true;
                    else visible = false;
                    Game.showMessage(0x5C);
                    return;
                }
                break;

            case 7: /* weapon pickup */
                // Gives the pistol with 7 rounds and records it in levelFlags[0x5F], which is read
                // back as savedFlags[95]. A player with no partner plays the draw pose (2, or 49
                // crouched); phase 1 makes that pose end in standing. He is then dropped to the
                // floor.
                if (overlaps(Game.player)) {
                    visible = false;
                    Game.player.equipped = true;
                    Game.player.phase = 1;
                    Game.levelFlags[0x5F] = 1;
                    if (Game.player.partner == null)
                        Game.player.setAnimation(Game.player.animation >= 47 ? 49 : 2);
                    ammo = 7;
                    Game.redrawFlags |= 0x1;
                    Game.player.walkAndCollide();
                    return;
                }
                break;

            default:
                break;
        }
    }

    /* ======================== Spawning ======================== */

    /**
     * Spawns a child actor of the given type in the first free slot of [staticCount, staticCount+15).
     * Returns the new actor or null if no slot is free.
     */
    public final Actor spawnChild(int childType, int animId, int offset) {
        // Only 15 slots exist for spawned actors. When all are taken the caller gets null, and
        // each caller must check for it.
        int slot = -1;
        for (int i = Game.staticCount; i < Game.staticCount + 15; i++) {
            if (Game.actors[i] == null) { slot = i; break; }
        }
        if (slot < 0) return null;

        Actor child = new Actor(slot);
        Game.actors[slot] = child;
        child.type    = childType;
        child.sprite  = Game.spriteSets[childType];
        // The spawner becomes the partner; type 14 children read it to vanish once the spawner
        // dies. Shots clear it again below.
        child.partner = this;
        child.visible = true;
        child.sprite.load();
        child.otherPlane = otherPlane;

        // Refreshes the spawner's boxes, so the placement below uses its current frame.
        computeHitBox();

        // Type 14 children are placed at the spawner's box top, at its horizontal center.
        if (childType == 14) {
            child.posX = posX + (hitBox[4] << 8);
            child.posY = posY + (hitBox[1] << 8);
        } else if (childType == 12) {
            child.posX = posX + (mirrored ? hitBox[0] << 8 : hitBox[2] << 8);
            child.posY = offset;
        } else {
            if (childType == 15) {
                /* Kept as waterLevel, not in the actor table */
                child.setAnimation(animId);
                // The water starts at the bottom of the view with half speed in level 0, and at
                // the player's height elsewhere. Its slot is freed again at once.
                if (Game.levelId == 0) {
                    child.velY >>= 1;
                    child.posY = Game.cameraY + 260 << 8;
                } else child.posY = Game.player.posY;
                waterLevel = child;
                Game.actors[slot] = null;
                return child;
            }
            if (childType == 11 || childType == 13) {
                child.mirrored = mirrored;
                // Shots and grenades start at the center of the spawner's hitBoxAlt. (left +
                // right) << 7 is the midpoint in fixed point; for example, -4 and 10 give 768,
                // which is 3 pixels.
                child.posX = posX + (hitBoxAlt[0] + hitBoxAlt[2] << 7);
                child.posY = posY + (hitBoxAlt[1] + hitBoxAlt[3] << 7);

                if (childType == 11) {
                    // A shot starts on keyframe offset, drops its partner link, and copies the
                    // shooter's target point for its hit in update.
                    child.phase = 0;
                    child.playAnimation(animId, offset, (byte) 0);
                    child.partner = null;
                    if (this == Game.player)
                        child.mode = -48879; /* fired by the player */
                    child.targetX = targetX;
                    child.targetY = targetY;
                    // Sound 5 for poses 0..2, sound 2 for pose 3 or when offset is 3.
                    if (animId < 3)
                        Game.playSound(5);
                    else if (animId == 3 || offset == 3) Game.playSound(2);
                    // A shot in the other plane stays frozen (not drawn and not targetable) unless
                    // it is pose 6.
                    child.frozen = child.otherPlane && animId != 6;
                    return child;
                }
                child.setAnimation(animId);
                // A grenade thrown by the player gets its upward speed from the throw power kept
                // in lastAnim. For example, the starting -1536 gives velY 256; raising the power
                // makes velY more negative.
                if (type == 6)
                    child.velY = -lastAnim / 6;
                return child;
            }
        }

        child.setAnimation(animId);
        return child;
    }

    /* ======================== Timers & States ======================== */

    /**
     * Tick-timer helper. Returns true every {@code n} calls.
     */
    protected final boolean tickDelay(int n) {
        // A negative cooldown counts as 0. For example, tickDelay(3) returns false, false, true
        // and then starts again. All callers on one actor share the counter.
        if (cooldown < 0) cooldown = 0;
        if (++cooldown < n) return false;
        cooldown = 0;
        return true;
    }

    /** Returns true if the actor's center tile matches the given ID; sets targetX/targetY to that tile. */
    public final boolean isOnTile(int tileId) {
        // Uses the hitbox center point.
        int x = (posX >> 8) + hitBox[4];
        int y = (posY >> 8) + hitBox[5];
        x /= 20;
        y /= 20;
        if (Game.tileAt(x, y) == tileId) {
            // For example, tile (3, 7) gives targetX 70 pixels and targetY 159 pixels, both in
            // fixed point.
            targetX = x * 20 + 10 << 8;     /* center of tile */
            targetY = y * 20 + 20 - 1 << 8; /* bottom of tile */
            return true;
        }
        return false;
    }

    /**
     * Probes the tile just below the feet (or just above the head if above=true).
     * Returns the tile ID and sets targetX/targetY.
     */
    public final int probeFloor(boolean above) {
        // Probes one pixel below the box bottom (or above the box top) at the box's horizontal
        // center.
        int x = (posX >> 8) + hitBox[4], y = posY >> 8;
        if (above) y += hitBox[1] - 1;
        else        y += hitBox[3] + 1;
        x /= 20;
        y /= 20;
        // targetY is the pixel row just above the probed tile, where feet stand on it. For an
        // upward probe, adding 20 pixels gives the last row of that tile instead.
        targetX = x * 20 + 10 << 8;
        targetY = y * 20 - 1 << 8;
        if (above) targetY += 5120;
        return Game.tileAt(x, y);
    }

    /* ======================== Hit Response ======================== */

    /**
     * Called when this actor is hit by another actor.
     */
    protected final void onHit(Actor hitter) {
        if (type == 6) {
            // Any hit ends the player's -48879 input lock.
            if (mode == -48879) mode = 0;
            // No effect while dead or in animation 31.
            if (animation == 31 || health <= 0) return;
            Game.redrawFlags |= 0x42;

            if (hitter.type == 13 && hitter.animation == 2) { /* explosion = instant death */
                Game.redrawFlags |= 1;
                if (Game.godMode) return;
                health = 0;
                // fromRight is true when the explosion is right of his center. He is thrown away
                // from it at the speed of the death animation, and faces the way he flies.
                boolean fromRight = posX + (hitBox[4] << 8) < hitter.posX;
                playAnimation(32, 0, (byte) 2);
                if (velX < 0) velX = -velX;
                if (fromRight) velX = -velX;
                mirrored = velX < 0;
                return;
            }

            // Shots take 3 health; other hitters only trigger the reactions below.
            if (hitter.type == 11) health -= 3;
            // On death, vertical motion stops and updateInput chooses the death animation.
            if (health <= 0) {
                phase  = 0;
                health = 0;
                velY   = 0;
                accelY = 0;
            } else if (hitter.type == 11 && partner == null) {
                // In crouch poses 48..52, or 47 played forwards, he flinches with 57 and returns
                // to that pose (52 returns to 47). In pose 28 he turns to face the shooter and
                // stands. In poses 0..6 the standing flinch 30 returns to the pose, or to 0 for 5
                // and 6.
                if (animation > 4 && animation != 6 && animation != 5) {
                    if ((animation > 47 && animation <= 52) || (animation == 47 && !reversed)) {
                        lastAnim = animation;
                        if (animation == 52) lastAnim = 47;
                        setAnimation(57);
                    } else if (animation == 28 && !reversed) {
                        mirrored = hitter.posX < posX; /* face the attacker */
                        setAnimation(0);
                    }
                } else {
                    lastAnim = animation;
                    if (animation > 4) lastAnim = 0;
                    setAnimation(30);
                }
            }
            // God mode restores health after every hit.
            if (Game.godMode) health = 9;
        }
        // A turret that is firing or turning breaks (animation 2) and is recorded.
        if (type == 3 && animation <= 1) {
            Game.levelFlags[index] = 1;
            playAnimation(2, 0, (byte) 2);
            return;
        }
        if (type == 13 && (animation == 4 || animation == 5)) {
            // Type 13 in animations 4 and 5 goes off: at once (2) when hit by a drone, otherwise
            // through animation 3. mode is set to -48879.
            setAnimation(hitter.type == 4 ? 2 : 3);
            Game.levelFlags[index] = 1;
            mode = -48879;
            return;
        }

        if (type == 2) {
            // A lit lamp breaks, the light goes off and a redraw is requested.
            if (animation == 0) {
                setAnimation(2);
                Game.levelFlags[index] = 1;
                Game.playSound(3);
                Game.dirty = true;
                Game.lightOn = false;
                return;
            }
            // Switch 7 turns to 10, starts the actor in params[2] with animation 13, and becomes
            // the controlled actor's partner.
            if (animation == 7) {
                setAnimation(10);
                if (params[2] >= 0) {
                    Game.actors[params[2]].playAnimation(13, 0, (byte) 2);
                    Game.levelFlags[index] = 1;
                }
                Game.controlled.partner = this;
                return;
            }
            // Animation 25: the first hit sets phase 1 (see think) and keeps the hitter, which is
            // set to animation 9. The controlled actor's phase becomes 25.
            if (animation == 25 && phase == 0) {
                phase = 1;
                cooldown = 0;
                partner = hitter;
                Game.controlled.phase = 25;
                hitter.setAnimation(9);
                Game.controlled.partner = this;
            }
            return;
        }

        if (type == 5 && animation == 1) {
            // A terrain block rewrites its tiles and plays animation 2, which hides it when done.
            paintTerrain();
            setAnimation(2);
            Game.levelFlags[index] = 1;
            return;
        }

        if (type == 7 && health > 0) { /* NPC taking damage */
            // An NPC loses 1 health, or 2 on difficulty 0 when it survives the first.
            health--;
            if (health > 0 && Game.difficulty == 0) health--;
            // It dies at once when a type 13 hitter meets it without its shield or from behind. It
            // also dies at once when the player is in pose 51 or 4 and the shot's target point is
            // at most 8 pixels below the top of its box.
            if ((hitter.type == 13 && (!equipped || (posX > hitter.posX ^ mirrored)))
                    || ((Game.player.animation == 51 || Game.player.animation == 4)
                    && hitter.targetY <= posY + (hitBox[1] + 8 << 8)))
                health = 0;

            // The NPC carried by the player reacts no further.
            if (this == Game.player.partner) return;
            if (health > 0) {
                // A surviving NPC raises the alarm and flinches: 14 from pose 10, 13 otherwise.
                Game.raiseAlarm();
                if (animation == 10) {
                    setAnimation(14);
                    return;
                }
                setAnimation(13);
                return;
            }
            // A dying NPC that faces the hitter is turned round, so it falls away from the hitter
            // (animation 15).
            if ((posX < hitter.posX) ^ mirrored) mirrored = !mirrored;
            setAnimation(15);
            return;
        }

        // Hitting a type 8 actor whose owner is alive raises the alarm.
        if (type == 8 && partner != null && partner.health > 0)
            Game.raiseAlarm();

        // An unfrozen drone crashes.
        if (type == 4 && !frozen)
            updateDrone(true);
    }

    /**
     * Event dispatcher. Receives events from other actors and
     * triggers state transitions.
     *
     * @param otherActor The initiating actor
     * @param eventId 0 = noise, 5 = switch plane, 6 = melee contact, 7 = hit, 8 = call for help
     */
    protected final void onEvent(Actor otherActor, int eventId) {
        if (type == 6) {
            if (eventId == 5) {
                // Player, event 5: the input lock ends, the plane toggles, and x is restored from
                // aimAngle, which was set when the hook was grabbed. His partner switches plane
                // with him.
                mode  = 0;
                otherPlane = !otherPlane;
                posX  = aimAngle;
                if (otherPlane) {
                    inView = true;
                    Game.redrawFlags |= 0x20;
                    Game.sprites[0].selectPalette(2);
                } else if (animation == 8) {
                    setAnimation(0);
                }
                if (partner != null)
                    partner.onEvent(otherActor, 5);
            }
            // Event 7 (from rotating beams) kills the player unless god mode is on.
            if (eventId == 7 && !Game.godMode) {
                health = 0;
                Game.redrawFlags |= 0x42;
            }
        }

        // A drone that is not waiting (animation 1) crashes on event 7.
        if (type == 4 && animation != 1) {
            if (eventId == 7) {
                updateDrone(true);
                return;
            }
        } else if (type == 7 && visible) {
            // Dead NPCs ignore events, except the one the player carries.
            if (health <= 0 && this != Game.player.partner) return;

            if (eventId == 5) {
                // A plane switch: NPCs not carried also turn to the controlled actor and play
                // animation 8, holding at the end.
                otherPlane = !otherPlane;
                if (this != Game.player.partner) {
                    turnToward(Game.controlled.posX);
                    playAnimation(8, 0, (byte) 2);
                }
                return;
            }
            if (this == Game.player.partner) return;
            if (eventId == 0) { /* heard a noise */
                // Noise: ignored during the alarm or when the NPC made it itself. A type 14 child
                // is spawned on the first noise, and the source x is kept for 30 ticks.
                if (Game.alarmTimer > 0 || otherActor == this) return;
                if (alertTimer == 0)
                    spawnChild(14, 3, 0);
                alertTimer  = 30;
                prevPlayerX = otherActor.posX;
                // Hearing an explosion raises the alarm.
                if (otherActor.type == 13 && otherActor.animation == 2)
                    Game.raiseAlarm();
                // NPCs in poses 0..6 turn toward the noise; poses 5 and 6 first drop to 4.
                if (animation <= 6) {
                    if (animation > 4) setAnimation(4);
                    turnToward(otherActor.posX);
                    return;
                }
            } else if (eventId == 8) {
                // Call for help (8): answered only if this NPC can see the caller. It raises the
                // alarm when it is in a pose above 1 or within 40 pixels (10240).
                if (canSee(otherActor)) {
                    if (alertTimer == 0)
                        spawnChild(14, 3, 0);
                    prevPlayerX = otherActor.posX;
                    alertTimer  = 30;
                    if (animation > 1 || Math.abs(posX - otherActor.posX) <= 10240) {
                        if (Game.alarmTimer == 0)
                            spawnChild(14, 2, 0);
                        Game.raiseAlarm();
                        return;
                    }
                }
            } else if (eventId == 6) {
                // Melee contact (6): a shielded NPC facing an attacker in animation 16 blocks by
                // playing 0 backwards. Its speed is zeroed if there is a drop behind it, otherwise
                // multiplied by -4, and the alarm is raised. Any other contact kills it; it takes
                // the attacker's facing unless the attacker is in 23, which also stops it.
                Game.playSound(1);
                if (equipped && mirrored != otherActor.mirrored
                        && otherActor.animation == 16) {
                    playAnimation(0, 0, (byte) 1);
                    velX *= canTurnAround() ? 0 : -4;
                    engaged = true;
                    Game.raiseAlarm();
                    return;
                }
                health = 0;
                if (otherActor.animation != 23) mirrored = otherActor.mirrored;
                setAnimation(15);
                if (otherActor.animation == 23) velX = 0;
            }
            return;
        }
    }

    /** Returns true if the tile blocks movement. */
    final boolean isSolidKind(int tile) {
        // Tiles 1 and 5 block; tile 9 blocks only actors in the other plane.
        if (tile == 1 || tile == 5 || (otherPlane && tile == 9))
            return true;
        return false;
    }

    /** Returns true if the tile can be passed through. */
    final boolean isWalkable(int tile) {
        // Tiles 0, 3, 6 and 8 are open, and 9 is open in the normal plane; ladders (2) and all
        // other tiles are not.
        if (tile == 0 || tile == 6 || tile == 8 || tile == 3 || (tile == 9 && !otherPlane))
            return true;
        return false;
    }

    /**
     * Returns true if the tile in front of the feet is open (a drop ahead),
     * checking {@code depth} - 1 further tiles below. Sets targetX/targetY to the
     * edge and plays {@code anim} if it is not negative.
     */
    final boolean isEdgeAhead(int depth, int anim) {
        // Probes the tile just beyond the box edge on the facing side, in the row one pixel below
        // the anchor.
        int x = posX >> 8;
        int y = (posY >> 8) + 1;

        if (mirrored) x += hitBox[0] - 1;
        else          x += hitBox[2] + 1;

        x /= 20;
        y /= 20;

        int tile = Game.tileAt(x, y);
        // A ladder top (tile 2 with no ladder above it) also counts as open.
        if (!isWalkable(tile) && (tile != 2 || Game.tileAt(x, y - 1) != 2))
            return false;

        // With depth 0 or 1 only the first tile is checked; depth 4 also needs the three tiles
        // below it to be open.
        for (int row = 1; row < depth; row++) {
            if (!isWalkable(Game.tileAt(x, y + row))) return false;
        }

        // targetX becomes the last ground pixel beside the drop: the right border of the open
        // column when facing left, one pixel left of it when facing right. targetY is the top of
        // that row.
        targetX = x * 20 << 8;
        if (mirrored) targetX += 5120;
        else          targetX -= 256;

        targetY = y * 20 << 8;
        if (anim >= 0) playAnimation(anim, 0, (byte) 2);
        return true;
    }

    /** Returns an integer approximation of the Euclidean distance between two points. */
    static final int approxDistance(int dx, int dy) {
        // Estimates max + 3/8 · min. For example, dx 30 and dy 40 give 70 - 15 - 7 + 3 = 51,
        // against the exact value of 50.
        if (dx < 0) dx = -dx;
        if (dy < 0) dy = -dy;
        int near = dx;
        if (dy < dx) near = dy;
        return dx + dy - (near >> 1) - (near >> 2) + (near >> 3);
    }

    /* ======================== NPC AI & Movement ======================== */

    /**
     * Sends a noise event to the on-screen NPCs within a radius depending on intensity.
     * Rate-limited so that the same noise level is not repeated within 4 frames.
     */
    final void alertNearby(int intensity) {
        // Rejects intensities above 4 and noises quieter than Game.noiseLevel; this method only
        // ever raises or keeps that level.
        if (intensity > 4 || intensity < Game.noiseLevel
                || (Game.frameCount - Game.lastNoiseFrame < 4L && intensity == Game.noiseLevel))
            return;

        Game.noiseLevel = intensity;
        if (Game.difficulty >= 1)
            intensity++; /* higher difficulty = heard from further away */
        Game.lastNoiseFrame = Game.frameCount;

        for (int i = Game.typeOffsets[7]; i < Game.typeOffsets[8]; i++) {
            if (Game.actors[i] == null || !Game.actors[i].isOnScreen()) continue;
            // The radius grows with the square of the intensity. Intensity 2 reaches 2 · 2 · 3072
            // = 12288 (48 pixels); 4 reaches 192 pixels, and 5 (after the difficulty bump) 300
            // pixels.
            if (approxDistance(posX - Game.actors[i].posX, posY - Game.actors[i].posY)
                    <= intensity * intensity * 3072)
                Game.actors[i].onEvent(this, 0);
        }
    }

    /**
     * Checks for a drop below the feet and moves the actor onto solid ground next to it.
     * If there is none and {@code canFall} is set, starts animation 41 at the edge.
     *
     * @return false if there is no drop below
     */
    final boolean snapToGround(boolean canFall) {
        // Looks at the row just under the anchor.
        int x = posX >> 8;
        int col = x / 20;
        int row = ((posY >> 8) + 1) / 20;
        int tile = Game.tileAt(col, row);

        // There is no drop when the columns 5 pixels left and right of the anchor are both closed
        // and the anchor tile is not a ladder top.
        if (!isWalkable(Game.tileAt((x + 4 + 1) / 20, row)) &&
                !isWalkable(Game.tileAt((x - 4 - 1) / 20, row)) &&
                (tile != 2 || Game.tileAt(col, row - 1) != 2))
            return false;

        // Tiles under the left and right box edges; ladder tops count as ground.
        int leftCol = (x + hitBox[0]) / 20;
        int leftTile = Game.tileAt(leftCol, row);
        boolean leftSolid = isSolidKind(leftTile) || leftTile == 2;
        int rightCol = (x + hitBox[2]) / 20;
        int rightTile = Game.tileAt(rightCol, row);
        boolean rightSolid = isSolidKind(rightTile) || rightTile == 2;
        // The right border of the left tile and the left border of the right tile, in fixed point;
        // 5120 is one 20-pixel tile.
        int leftEdgeX  = (leftCol + 1) * 5120;
        int rightEdgeX = rightCol * 5120;
        // targetY is the last pixel row above this row, the height the feet stand at.
        targetY = row * 5120 - 256;
        if (mirrored) {
            // Facing left with ground under the right edge, the box's left edge is put on that
            // tile's border so the actor stands fully on it. With canFall, animation 33 is played
            // from keyframe 0.
            if (rightSolid) {
                posX = rightEdgeX - (hitBox[0] << 8);
                if (canFall) playAnimation(33, 0, (byte) 2);
                return true;
            }
            if (!canFall) return false;
            // No ground behind: hang at the edge with animation 41, placing hitBoxAlt against the
            // edge with its top on targetY.
            setAnimation(41);
            posX = leftEdgeX - (hitBoxAlt[0] << 8);
            posY = targetY - (hitBoxAlt[1] << 8);
            targetX = leftEdgeX;
            return true;
        }
        if (leftSolid) {
            posX = leftEdgeX - (hitBox[2] << 8);
            if (canFall) playAnimation(33, 0, (byte) 2);
            return true;
        }
        if (!canFall) return false;
        setAnimation(41);
        posX = rightEdgeX - (hitBoxAlt[0] << 8);
        posY = targetY - (hitBoxAlt[1] << 8);
        targetX = rightEdgeX;
        return true;
    }

    /** Spawns a splash (type 12) when the actor's feet reach tile 6 or the water surface. */
    final void checkSplash() {
        // Splash when the tile under the feet is 6 and the box center is not in tile 6.
        boolean splash = probeFloor(false) == 6 && !isOnTile(6);
        if (!splash) {
            // Repeats the test one pixel higher, that is for the tile the feet are in.
            posY -= 256;
            splash = probeFloor(false) == 6 && !isOnTile(6);
            posY += 256; /* restore after probe */
        }

        // Against the rising water: the feet are at or below the surface while the box center is
        // at or above it.
        if (!splash && waterLevel != null &&
                posY + (hitBox[3] << 8) >= waterLevel.posY &&
                posY + (hitBox[5] << 8) <= waterLevel.posY) {
            splash = true;
            targetY = waterLevel.posY;
        }

        // The splash goes to targetY, which probeFloor or the water branch set above; the splash
        // also makes a noise of 3.
        if (splash) {
            spawnChild(12, 0, targetY);
            alertNearby(3);
        }
    }

    /**
     * Steers a type 4 actor with the keys while it flies; it crashes into walls
     * hit at speed and into dangerous actors.
     *
     * @param crashing If true, crash immediately
     */
    public final void updateDrone(boolean crashing) {
        // The drone cannot go higher than 20 pixels; reaching that limit while rising faster than
        // 4 pixels per tick crashes it.
        if (posY < 5120) {
            posY = 5120;
            if (velY < -1024) crashing = true;
        }
        // Animations 3 and up are used by the indicator, which shares type 4 and has no behaviour
        // here.
        if (animation >= 3) return;

        if (phase > 0) {
            /* After a crash: count down, then hand control back to the player */
            velY = 0;
            velX = 0;

            // When the countdown reaches 1, the drone reappears idle and paused at the point
            // initState stored. It stays hidden after crashing into a type 2 actor unless a type 2
            // animation 7 actor exists. When it stays hidden, the first type 2 animation 5 actor
            // is released, except in level 7. Control then returns to the player.
            if (phase-- == 1) {
                playAnimation(1, 0, (byte) 4);
                visible = partner == null || partner.type != 2 ||
                        findEntityInRange(2, 7, -1) != null;
                if (!visible) {
                    Game.levelFlags[index] = 1;
                    Actor sw;
                    if ((sw = findEntityInRange(2, 5, -1)) != null && Game.levelId != 7) {
                        sw.frozen = false;
                        Game.levelFlags[sw.index] = 1;
                    }
                }
                posX = targetX;
                posY = targetY;
                partner = null;
                Game.player.partner = null;
                Game.controlled = Game.player;
                // The player leaves his piloting pose 58 by playing crouch 47 backwards.
                if (Game.player.animation == 58)
                    Game.player.playAnimation(47, -1, (byte) 1);
                frozen = false;
                Game.cameraLocked = 0;
            }
            return;
        }

        inView = Game.isVisible(this);

        // Waiting: its animation plays forwards, held, when the player steps on it, and backwards
        // when he leaves. frameTimer becomes -1 once that has finished, which allows the next
        // change.
        if (animation == 1) { /* waiting for the player */
            boolean onPlayer = overlaps(Game.player);
            if (frameTimer >= 0) {
                if (animDone) frameTimer = -1;
                return;
            }
            if (frameIndex == 0) {
                if (onPlayer && Game.player.partner == null) {
                    playAnimation(1, 0, (byte) 2);
                    Game.player.partner = this;
                }
            } else if (!onPlayer) {
                playAnimation(1, -1, (byte) 3);
                if (Game.player.partner == this)
                    Game.player.partner = null;
            }
            return;
        }

        Actor hit = null;
        // Only one indicator exists. It is created on the first flight tick and placed at pixel
        // (16, 20) of the view.
        if (indicator == null)
            indicator = spawnChild(4, 3, 0);
        if (indicator == null) return; /* no free slot this tick */
        indicator.posX = Game.cameraX + 16 << 8;
        indicator.posY = Game.cameraY + 20 << 8;
        indicator.setAnimation(3);

        if (!crashing) {
            int keyAnim = 0;
            // Left or right accelerates by 128 per tick. Without either, speeds above 1 pixel per
            // tick lose an eighth each tick.
            if (Game.keyHeld(4)) {
                indicator.setAnimation(4);
                accelX = -128;
            } else if (Game.keyHeld(8)) {
                indicator.setAnimation(5);
                accelX = 128;
            } else if (velX < -256 || velX > 256) {
                accelX = -velX >> 3;
            }

            // Horizontal speed is capped at 8 pixels per tick.
            if (velX > 2048) velX = 2048;
            if (velX < -2048) velX = -2048;

            // Up (mask 1048577) climbs and selects animation 2. Down, or a slow vertical speed,
            // lets 128 per tick pull it down; otherwise the vertical speed decays by an eighth.
            if (Game.keyHeld(1048577)) {
                keyAnim = 2;
                accelY = -128;
                indicator.setAnimation(6);
            } else if (Game.keyHeld(2)) {
                accelY = 128;
            } else if (velY >= -512 && velY <= 512) {
                accelY = 128;
            } else {
                accelY = -velY >> 3;
            }

            if (velY > 2048) velY = 2048;
            if (velY < -2048) velY = -2048;

            // The flight animation changes only at the end of the current one. setAnimation would
            // reset the speeds, so they are saved and restored.
            if (animation != keyAnim && animDone) {
                int savedVelX = velX;
                int savedVelY = velY;
                setAnimation(keyAnim);
                velX = savedVelX;
                velY = savedVelY;
            }

            /* Hitting a wall fast crashes, slowly just bounces back */
            if (velX < 0 && isSolidKind(tileLeft)) {
                // Hitting a wall at more than 4 pixels per tick crashes; slower bumps push the
                // drone 4 pixels back.
                crashing = velX < -1024;
                velX = 0;
                if (!crashing) posX += 1024;
            }
            if (velX > 0 && isSolidKind(tileRight)) {
                crashing = velX > 1024;
                velX = 0;
                if (!crashing) posX -= 1024;
            }
            if (velY < 0 && isSolidKind(tileUp)) {
                crashing = -velY > 1024;
                velY = 0;
                if (!crashing) posY += 1024;
            }
            // Meeting the floor never bounces; all horizontal motion stops as well.
            if (velY > 0 && isSolidKind(tileDown)) {
                crashing = velY > 1024;
                velY = 0;
                velX = 0;
                accelX = 0;
            }

            if (!crashing) {
                // Touching a living NPC, a type 2 actor in animation 7 or 25, or a turret in
                // animation 0 or 1 among the static actors makes it crash.
                for (int i = 0; i < Game.staticCount; i++) {
                    if ((hit = Game.actors[i]) != null
                            && (hit.type == 7 && hit.health > 0
                            || hit.type == 2 && (hit.animation == 7 || hit.animation == 25)
                            || hit.type == 3 && hit.animation <= 1)
                            && overlaps(hit)) {
                        crashing = true;
                        break;
                    }
                }
            }
        }

        if (crashing) {
            Actor crash;
            // The crash effect is a type 13 actor, set to explosion 2, or 9 after hitting a type 2
            // animation 25 actor. The drone stays frozen for 12 ticks, or 25 in that case, before
            // the countdown above restores it.
            if ((crash = spawnChild(13, 1, 0)) == null) return; /* no free slot for the crash this tick */
            crash.partner = this;
            crash.setAnimation((hit != null && hit.type == 2 && hit.animation == 25) ? 9 : 2);
            crash.posX = posX;
            crash.posY = posY;
            phase   = (crash.animation == 9) ? 25 : 12;
            frozen  = true;
            partner = hit;
            indicator.visible = false;
            indicator = null;
        }
    }

    /** Returns the first actor of the given type group whose animation is minAnim (maxAnim < 0) or in [minAnim, maxAnim]; any if minAnim < 0. */
    static final Actor findEntityInRange(int scanType, int minAnim, int maxAnim) {
        // Scans only the slots of scanType, from typeOffsets[scanType] up to the next type's
        // offset.
        for (int i = Game.typeOffsets[scanType]; i < Game.typeOffsets[scanType + 1]; i++) {
            Actor found;
            // && binds before ||: any animation matches when minAnim < 0, an exact match is needed
            // when maxAnim < 0, and the range is used otherwise.
            if ((found = Game.actors[i]) != null && (minAnim < 0 || found.animation == minAnim && maxAnim < 0
                    || found.animation >= minAnim && found.animation <= maxAnim))
                return Game.actors[i];
        }
        return null;
    }

    /** Overwrites the map tiles covered by this actor with params[0]. */
    final void paintTerrain() {
        // Rows and columns under the box, leaving out its last pixel row and column so an edge
        // lying on a tile border does not reach the next tile.
        int bottomRow = ((posY >> 8) + hitBox[3] - 1) / 20, row = ((posY >> 8) + hitBox[1]) / 20;
        int rightCol  = ((posX >> 8) + hitBox[2] - 1) / 20, leftCol = ((posX >> 8) + hitBox[0]) / 20;
        for (; row <= bottomRow; row++)
            for (int col = leftCol; col <= rightCol; col++) {
                int idx;
                // Negative indices are skipped; the tile value is written at index + 1.
                if ((idx = Game.tileIndex(col, row)) < 0) continue;
                Game.tileMap[idx + 1] = params[0];
            }
        // Redraw is requested only when the actor is on screen.
        if (isOnScreen()) Game.dirty = true;
    }

    /**
     * Steps along a line, checking solid tiles, the screen bounds and the given actors' hitboxes.
     * Returns the index of the actor hit, -1 if stopped by a tile or the screen edge, -2 if clear.
     * The stop point is left in targetX/targetY.
     */
    public final int sweepAgainst(int startX, int startY, int endX, int endY,
                                  Actor[] others, int count) {
        int dx = 0;
        int dy = 0;
        int oldTx = -1, oldTy = -1;
        int hit = -2;
        // One step per two pixels of the longer axis; for example, a 100-pixel ray takes 50 steps
        // of 2 pixels.
        int stepCount = Math.max(Math.abs(endX - startX), Math.abs(endY - startY)) / 2 >> 8;
        int screenTop = Game.cameraY;

        // Unless the camera is locked, the top bound is the top of the current 260-pixel screen
        // rather than the camera line.
        if (Game.cameraLocked == 0) { screenTop -= screenTop % 260; }
        if (stepCount > 0) {
            dx = (endX - startX) / stepCount;
            dy = (endY - startY) / stepCount;
        }
        for (int i = 0; i < stepCount; i++) {
            int tx = (startX >> 8) / 20;
            int ty = (startY >> 8) / 20;
            // Tiles and screen bounds are checked only when the ray enters a new tile cell.
            if (tx != oldTx || ty != oldTy) {
                // Rotating beams (type 3 animation 5) ignore the screen bounds; all other rays
                // stop at the view edges, which count as reached.
                if (isSolidKind(Game.tileAt(tx, ty))
                        || (type != 3 || animation != 5)
                        && (startX >> 8 <= Game.cameraX
                        || startX >> 8 >= Game.cameraX + 240
                        || startY >> 8 <= screenTop
                        || startY >> 8 >= Game.cameraY + 260)) {
                    hit = -1;
                    break;
                }
                oldTx = tx;
                oldTy = ty;
            }
            // Actor boxes are inclusive and one pixel taller at the bottom; the first candidate in
            // array order wins.
            for (int j = 0; j < count; j++) {
                Actor other = others[j];
                if (!(startX >= other.posX + (other.hitBox[0] << 8)
                        && startX <= other.posX + (other.hitBox[2] << 8)
                        && startY >= other.posY + (other.hitBox[1] << 8)
                        && startY <= other.posY + (other.hitBox[3] + 1 << 8)))
                    continue;
                hit = others[j].index;
                break;
            }
            if (hit != -2) { break; }

            startX += dx;
            startY += dy;
        }

        // The stop point is where the hit was found, or the end of the last step when the ray was
        // clear.
        targetX = startX;
        targetY = startY;
        return hit;
    }

    /**
     * Casts a ray from the center of hitBoxAlt in direction (dx, dy).
     * @param controlledOnly only test the controlled actor (and the player)
     * @param beamColour colour of the drawn beam, or -1 for none
     * @return the actor hit, or null
     */
    public final Actor findTargetAt(int dx, int dy, boolean controlledOnly, int beamColour) {
        if ((dx == 0 && dy == 0) || Game.hideActors) return null;

        // The ray starts at the center of hitBoxAlt.
        int cx = posX + (hitBoxAlt[0] + hitBoxAlt[2] << 7);
        int cy = posY + (hitBoxAlt[1] + hitBoxAlt[3] << 7);

        int count = 0;
        // Only Game.controlled is tested, plus the player when someone else is controlled and he
        // is on screen. If the controlled actor is in the other plane or frozen, the general scan
        // below runs instead.
        if (controlledOnly && !Game.controlled.otherPlane && !Game.controlled.frozen) {
            candidates[count++] = Game.controlled;
            if (Game.controlled != Game.player && Game.player.isOnScreen())
                candidates[count++] = Game.player;
        } else {
            // Otherwise, visible, unfrozen, on-screen static actors in this plane that can be shot
            // are collected: NPCs, type 8, type 13 in 4 or 5, and type 2 in 0 or 1. At most 10 are
            // taken.
            for (int i = 0; i < Game.staticCount; i++) {
                Actor other;
                if (!((other = Game.actors[i]) == null || !other.visible || other.frozen
                        || otherPlane != other.otherPlane || !other.isOnScreen())
                        && (other.type == 7 || other.type == 8
                        || (other.type == 13 && (other.animation == 4 || other.animation == 5))
                        || (other.type == 2 && (other.animation == 0 || other.animation == 1)))
                        ) {
                    candidates[count++] = other;
                    if (count >= 10) break;
                }
            }
        }

        // The direction is scaled to a fixed length of about 512 pixels. For example, (256, 0)
        // gives dist 256, (256 << 8) / 256 = 256, and 256 << 9 = 131072, which is 512 pixels.
        int dist = approxDistance(dx, dy);
        int hit;
        if ((hit = sweepAgainst(cx, cy,
                cx + ((dx << 8) / dist << 9),
                cy + ((dy << 8) / dist << 9),
                candidates, count)) != -2
                && beamColour >= 0) {
            Game.drawBeam(beamColour, (cx >> 8) - Game.cameraX, (cy >> 8) - Game.cameraY, (targetX >> 8) - Game.cameraX, (targetY >> 8) - Game.cameraY);
        }

        if (hit >= 0) return Game.actors[hit];
        return null;
    }

    /* ---- Trigonometry helpers ---- */

    /**
     * Parabolic approximation of 8100 × sine (axis 0) or cosine (axis 1) of an angle in degrees.
     */
    public static final int trigScaled(int axis, int deg) {
        // Folds the angle into 0..90 with a sign, then returns 8100 - a², where a is the distance
        // from the peak: from 90 for sine, from 0 for cosine. For example, sine of 30 gives 8100 -
        // 60² = 4500 (exact 4050), and cosine of 120 folds to 60 with sign -1, giving -4500.
        int sign = 1;
        while (deg > 360) deg -= 360;
        if (deg >= 180) {
            deg -= 180;
            sign = -1;
        }
        if (deg > 90) {
            deg = 180 - deg;
            if (axis == 1) sign *= -1;
        }
        if (axis == 0) deg = 90 - deg;
        return sign * ((90 * 90) - deg * deg);
    }

    /* ======================== Turrets ======================== */

    /**
     * Behaviour of type 3 actors: a beam that fires, sweeps or rotates.
     */
    public final void updateTurret() {
        // Animation 0 fires along its facing.
        if (animation == 0) {
            phase++;
            if (params[2] == 0) {
                /* params[1] = inactive ticks, params[0] = active ticks */
                if (phase > params[0] + params[1]) phase = 0;
                if (Game.alarmTimer == 0 && phase > params[1]) return;
            }

            // The beam is drawn only on every second frame, in a colour chosen by level.
            Actor found = findTargetAt(mirrored ? -256 : 256, 0, true,
                    (Game.frameCount & 1) == 0 ? -1 : (Game.levelId > 4 ? 0x00FF0000 : 0x0000FF00));
            if (found == null) {
                // With params[2] > 0 and nothing seen, it turns round every params[2] ticks
                // through animation 1.
                if (params[2] != 0 && tickDelay(params[2])) setAnimation(1);
                return;
            }

            Game.raiseAlarm();
            // A sighting raises the alarm, and a shot is fired on every third tick.
            if (phase % 3 == 0) {
                spawnChild(11, 1, 0);
                return;
            }
        } else if (animation == 1) {
            if (animDone) {
                mirrored = !mirrored;
                setAnimation(0);
                return;
            }
        } else {
            // Sweeping beam (3 calm, 4 alerted): phase is the horizontal part of the ray in pixels
            // and params[1] the fixed vertical part. The sweep swings between -params[0] and
            // params[0].
            if (animation == 3 || animation == 4) {
                if (Game.alarmTimer == 0 && animation == 4) {
                    setAnimation(3);
                }
                if (phase != -params[0] && phase != params[0]) {
                    if (findTargetAt(phase << 8, params[1] << 8, true, 0xFF00) == Game.controlled) {
                        Game.raiseAlarm();
                        if (animation != 4) setAnimation(4);
                    }
                } else { /* at the end of the sweep: pause, then reverse */
                    // At either end it waits params[2] ticks; turned then makes it count down from
                    // the positive end and up from the negative end.
                    if (!tickDelay(params[2])) return;
                    turned = phase > 0;
                }

                if (turned) {
                    phase--;
                    return;
                }
                phase++;
                return;
            }
            if (animation == 5) {
                // Rotating beam: params[3] rays spaced 360 / params[3] degrees apart, each along
                // (cos, -sin). Any actor hit gets event 7. The angle advances by params[2] degrees
                // per tick and is kept in 0..359.
                if (params[3] <= 0) return;

                int step = 360 / params[3];
                for (int j = 0; j < params[3]; j++) {
                    Actor found;
                    if ((found = findTargetAt(trigScaled(1, angle + step * j) << 8,
                            -trigScaled(0, angle + step * j) << 8, true, 0xFF8000)) != null)
                        found.onEvent(this, 7);
                }
                angle += params[2];
                if (angle < 0) angle += 360;
                if (angle >= 360) angle -= 360;
            }
        }
    }

    /**
     * Behaviour of type 17 actors: triggers that start a script or end the level
     * when their condition (params[2]) is met.
     */
    public final void updateTrigger() {
        if (animation <= 1) {
            // Conditions in params[2]: 0 touch, 2 armed with ammo, 3 has grenades, 4 and 9 one
            // key, 10 two keys, 5 three keys, 6 six keys, 7 gameState 14, 8 eventState 2. They are
            // tested only while phase is 0 and the player is alive.
            if (phase == 0 && Game.player.health > 0
                    && ((params[2] == 0 && overlaps(Game.player))
                    || (params[2] == 7 && Game.gameState == 14)
                    || (params[2] == 2 && Game.player.equipped && ammo > 0)
                    || (params[2] == 3 && grenades > 0)
                    || (params[2] == 4 && keys == 1)
                    || (params[2] == 5 && keys == 3)
                    || (params[2] == 6 && keys == 6)
                    || (params[2] == 9 && keys == 1)
                    || (params[2] == 10 && keys == 2)
                    || (params[2] == 8 && Game.eventState == 2))) {
                Game.redrawFlags = 0xAF;
                // With params[0] == 0x77 the trigger only sets turned (which save records) and
                // does not advance until the alarm runs.
                if ((params[0] & 0xFF) == 0x77) {
                    turned = true;
                    if (Game.alarmTimer == 0) return;
                }
                phase += params[3] + 1;

                // On a difficulty other than 0, with Game.options[0x10] set, most triggers go
                // straight to the prompt step, phase 1.
                if (Game.difficulty != 0 && params[2] != 6 && params[2] != 7 && Game.eventState != 2
                        && Game.options[0x10] > 0) {
                    phase = 1;
                }
            }
            // Phase 1 waits for key mask 0x10000 while the player is in 0, 47, 8, 55, or paused 6;
            // the press moves to phase 2.
            if (phase == 1) {
                if (Game.keyHit(0x10000)
                        && (Game.player.animation == 0 || Game.player.animation == 47
                        || (Game.player.animation == 6 && Game.player.frameTimer < 0)
                        || Game.player.animation == 8 || Game.player.animation == 55)) {
                    phase = 2;
                    Game.timerPaused = false;
                    return;
                }
                // On the first tick of phase 1 it shows message 0x5D and appears (animation 1).
                // While shown it sits at pixel (22, 249) of the view with the game timer paused,
                // and hides after 100 ticks.
                if (animation == 0) {
                    Game.showMessage(0x5D);
                    frozen = false;
                    setAnimation(1);
                }
                if (animation == 1) {
                    Game.timerPaused = true;
                    posX = Game.cameraX + 22 << 8;
                    posY = Game.cameraY + 249 << 8;
                    if (tickDelay(100)) {
                        Game.timerPaused = false;
                        visible = false;
                    }
                }
            }
            if (phase == 2) {
                setAnimation(2);
            }
        }

        // While inView is set, on difficulty 0 the player cannot go more than 5 pixels left of the
        // view. The trigger hides once no alarm is running.
        if (inView) {
            if (Game.difficulty == 0 && Game.player.posX >> 8 < Game.cameraX + 5)
                Game.player.posX = Game.cameraX + 5 << 8;
            if (Game.alarmTimer > 0) {
                cooldown = 0;
                return;
            }
            visible = false;
            return;
        }

        // In phase 2 the first trigger to arrive becomes Game.activeTrigger. It saves gameState in
        // lastAnim, switches to state 19 and runs its script. endTime is stamped unless the saved
        // state was 20.
        if (animation == 2) {
            if (Game.activeTrigger == null) {
                Game.activeTrigger = this;
                Game.endingIndex = -1;
                lastAnim = Game.gameState;
                Game.gameState = 19;
                Game.runScript(minX, mode);
                if (lastAnim != 20)
                    Game.endTime = Game.now;
            }
            Game.hintTimer = 0;
        }
    }

    /**
     * Behaviour of type 18 actors (switches) and the screen position of their text.
     */
    public final void updateSwitch() {
        // Switches are drawn only during a cutscene.
        frozen = !Game.cutscene;

        if (animation == 0) {
            // A touch outside a cutscene only records the switch. In a cutscene, other type 18
            // actors in 1..8 are hidden and the switch moves to the center of actor params[0].
            if (overlaps(Game.player)) {
                visible = Game.cutscene;
                if (!visible) {
                    Game.levelFlags[index] = 1;
                    return;
                }
                Actor other = findEntityInRange(18, 1, 8);
                if (null != other) other.visible = false;
                Actor pair;
                if (params[0] >= 0 && (pair = Game.actors[params[0]]) != null) {
                    posX = pair.posX + (pair.hitBox[4] << 8);
                    posY = pair.posY + (pair.hitBox[5] << 8); /* snap to paired actor */
                }
                // With a key prompt (params[4] >= 0), the player is brought into a standing or
                // hanging pose, any carried NPC is put down, and his input is locked.
                if (params[4] >= 0) {
                    // A player in 22 is moved to the end of 21.
                    if (Game.player.animation == 22) {
                        Game.player.playAnimation(21, 0, (byte) 2);
                        Game.player.animDone = true;
                    }

                    // A standing player is dropped to the floor, and with params[1] == 0x44 moved
                    // under the switch. A hanging player (34 or 20) takes pose 34.
                    if (Game.player.animation != 21) {
                        if (Game.player.animation != 34 && Game.player.animation != 20) {
                            Game.player.setAnimation(0);
                            Game.player.walkAndCollide();
                            if (params[1] == 0x44)
                                Game.player.posX = posX;
                        } else {
                            Game.player.setAnimation(34);
                        }

                        if (Game.player.partner != null && Game.player.partner.type == 7) {
                            // The carried NPC is put down, with 25 played backwards.
                            Game.player.partner.playAnimation(25, -1, (byte) 1);
                            Game.player.partner = null;
                        }
                    }

                    Game.player.velX = 0;
                    Game.player.velY = 0;
                    Game.player.mode = -48879;
                }
                // Then it plays animation 1 + params[2].
                setAnimation(animation + 1 + params[2]);
            }
        } else if (animation <= 4) {
            // Animations 1..4 show only during a cutscene. Played forwards, they go on to the text
            // poses 5..8; played backwards, they hide.
            health = 0;
            visible = Game.cutscene;
            if (animDone) {
                if (reversed) visible = false;
                else setAnimation(animation + 4);
            }
        } else if (animation <= 8) {
            Game.levelFlags[index] = 1;
            // With a key prompt and the player locked: leaving the cutscene unlocks him. Pressing
            // key bit params[4] unlocks him, runs his update once and sets cooldown so the delay
            // below ends now. Without the press the delay restarts every tick.
            if (params[4] >= 0 && Game.player.mode == -48879) {
                if (!Game.cutscene) {
                    Game.player.mode = 0;
                    return;
                }
                if (Game.keyHit(1 << params[4])) {
                    Game.lastKey = 0;
                    Game.player.mode = 0;
                    Game.player.update();
                    cooldown = 36;
                    Game.hintTimer = 0;
                } else
                    cooldown = 0;
            }

            // After 36 ticks, or in state 11 for a params[0] == -1 switch 9 ticks after the player
            // leaves, the pose plays backwards and then hides.
            if (tickDelay(36) || (Game.gameState == 11 && params[0] == -1 && !overlaps(Game.player) && tickDelay(9)))
                playAnimation(animation - 4, -1, (byte) 1);
        } else if (animation >= 9 && Game.activeSwitch == null && Game.player.health > 0) {
            // Animations 9 and up start a sequence (gameState 20) on touch, on eventState 4, or on
            // two keys. The alarm timer is kept in phase and cleared, and only one switch may be
            // active.
            if ((params[3] == 0 && overlaps(Game.player)) || (params[3] == 1 && Game.eventState == 4)
                    || (params[3] == 2 && keys == 2)) {
                Game.activeSwitch = this;
                phase = Game.alarmTimer;
                Game.alarmTimer = 0;
                Game.gameState = 20;
            }
        }

        // Text position in screen pixels for draw: right of the box, or 76 pixels left of it when
        // mirrored. It sits 30 pixels above the box top, or above the bottom when flipped.
        targetX = (posX >> 8) - Game.cameraX;
        if (mirrored) targetX += hitBox[0] - 76;
        else          targetX += hitBox[2];
        targetY = (posY >> 8) - 30 - Game.cameraY;
        if (flipVertical) targetY += hitBox[3];
        else              targetY += hitBox[1];
        // A used switch clears Game.markedSwitch when that holds this switch's params[1].
        if (health == 0 && Game.markedSwitch == params[1])
            Game.markedSwitch = 0;
    }

    /* ======================== Cleanup ======================== */

    /** Removes this actor from the actor table and clears its references. */
    protected final void clearReferences() {
        // Afterwards the actor must not be updated, because its boxes and params are null.
        hitBox    = null;
        hitBoxAlt = null;
        params    = null;
        partner   = null;
        Game.actors[index] = null;
        // A hidden trigger still runs its script when it is removed.
        if (type == 17 && !visible)
            Game.runScript(minX, mode);
    }

    /* ======================== NPC AI helpers ======================== */

    /**
     * Checks if the given target is in this NPC's line of sight.
     * Sets steerDir (-1, 0, 1) to the vertical direction of the target.
     *
     * @return true if the target can be seen
     */
    public final boolean canSee(Actor target) {
        // Fails when the target is frozen; when the player is in 28 or unseen in another plane;
        // when an NPC's target is unseen with no alarm; when the target is behind; or when this
        // actor is off screen.
        if (target.frozen
                || (target == Game.player && (Game.player.animation == 28 || (target.otherPlane != otherPlane && !Game.isVisible(target))))
                || (!target.inView && Game.alarmTimer == 0 && type == 7)
                || (posX > target.posX && !mirrored)
                || (posX < target.posX && mirrored)
                || !isOnScreen())
            return false;

        int dist;
        // Horizontal distance to the target's center.
        if ((dist = target.posX + (target.hitBox[4] << 8) - posX) < 0) dist = -dist;

        // Tests sight lines every 4 pixels down the target's box, starting 5 pixels below its top.
        // They start 4 pixels in front of this actor at 5 pixels below its own box top.
        for (int h = target.hitBox[1] + 5; h < target.hitBox[3]; h += 4) {
            int off = target.posY + (h << 8) - (posY + (hitBox[1] + 5 << 8));
            // same means within 10 pixels vertically. Lines whose vertical offset is more than
            // twice the horizontal distance are skipped unless they are level.
            boolean same = Math.abs(off) < 2560;
            if (!same && Math.abs(off) > dist << 1)
                continue; /* too steep */

            // A sight line is clear when sweepAgainst, given no actors, returns -2.
            if (sweepAgainst(posX + (mirrored ? -1024 : 1024), posY + (hitBox[1] + 5 << 8),
                    target.posX + (target.hitBox[4] << 8), target.posY + (h << 8), null, 0) != -2)
                continue;

            if (dist > 0) {
                // Sign of 3 · off / dist. For example, 20 pixels lower at 50 pixels gives 60 / 50
                // = 1, so it aims down (animation 9). A slope under a third, or a level line,
                // gives 0.
                steerDir = 3 * off / dist;
                if (steerDir < 0) steerDir = -1;
                else if (steerDir > 0) steerDir = 1;
                if (same) steerDir = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * Main NPC update — runs every frame for NPC actors only.
     */
    public final void updateNpc() {
        // Counts down the alert from the last noise or sighting.
        if (alertTimer > 0) alertTimer--;

        if (health > 0) {
            // During a sequence (gameState 20) living NPCs stand in pose 4.
            if (Game.gameState == 20) { setAnimation(4); return; }

            if (Game.player.animation != 24 && Game.player.animation != 22) {
                // A player in 16, 23 or 33 touching this NPC's alternate box hits it with event 6.
                // For 23 and 33 this happens only when his minX is less than 8 pixels below the
                // top of this NPC's box.
                if ((Game.player.animation == 16 || Game.player.animation == 23 || Game.player.animation == 33)
                        && overlapsAlt(Game.player)
                        && (Game.player.animation == 16 || Game.player.minX - posY >> 8 < hitBox[1] + 8)) {
                    onEvent(Game.player, 6);
                    return;
                }
            } else if (overlapsAlt(Game.player)) {
                setAnimation(17);
                mirrored = !mirrored;
                return;
            }
        }

        // A pose-5 guard whose partner is missing, dead, or carried by the controlled actor
        // becomes a pose-4 guard for good. It raises the alarm if it had a partner.
        if (lastAnim == 5 && health > 0 && (partner == null || partner.health == 0
                || partner == Game.controlled.partner)) {
            if (partner != null) Game.raiseAlarm();
            lastAnim = 4;
            setAnimation(4);
        }

        boolean seek = false;
        // Pose-6 NPCs with params[7] == 1 in the normal plane look for a hook while no alarm runs.
        if (lastAnim == 6 && Game.alarmTimer == 0 && frameTimer != -1
                && animation <= 4 && !otherPlane && params[7] == 1) {
            alertTimer = 30;
            engaged    = true;
            seekTarget();
            seek = true;
        }

        // Walking poses 0 and 1 stop at walls and drops: 2 when engaged, 3 otherwise.
        if (animation <= 1) {
            if (velX > 0 && isSolidKind(tileRight)
                    || velX < 0 && isSolidKind(tileLeft) || isEdgeAhead(0, -1)) {
                setAnimation(engaged ? 2 : 3);
                cornered = false;
                return;
            }
            // A cornered NPC stays put until the player is more than 48 pixels away.
            if (cornered) {
                if (Math.abs(posX - Game.player.posX) > 12288) {
                    setAnimation(3);
                    cornered = false;
                }
                return;
            }
            // Backing off (reversed): it stops when it faces away from the player or has a drop
            // behind. More than 48 pixels away it aims (8 + steerDir).
            if (reversed) {
                if ((mirrored ^ posX > Game.player.posX) || canTurnAround()) {
                    setAnimation(2);
                    return;
                }
                if (Math.abs(posX - Game.player.posX) > 12288)
                    playAnimation(8 + steerDir, 0, (byte) 2);
                return;
            }
        }

        if (animation < 6) {
            // Poses below 6 look for the controlled actor; dead or paused NPCs do nothing further.
            if (health <= 0 || frameTimer == -1) return;

            // Once both the alarm and its own alert are over, an engaged NPC spawns type 14 pose 0
            // and forgets the noise position.
            if (Game.alarmTimer == 0 && alertTimer == 0) {
                if (engaged) spawnChild(14, 0, 0);
                prevPlayerX = 0;
            }
            if (canSee(Game.controlled)) {
                engaged = true;
                Game.raiseAlarm();
                // A target in the other plane makes it look for a hook.
                if (otherPlane != Game.controlled.otherPlane) {
                    seekTarget();
                    return;
                }
                if (Game.alarmTimer == 0)
                    spawnChild(14, 2, 0);
                // A pose-5 guard also sends its partner into firing pose 10.
                if (animation == 5) {
                    partner.mirrored = mirrored;
                    partner.engaged = true;
                    partner.playAnimation(10, 0, (byte) 2);
                }
                playAnimation(8 + steerDir, 0, (byte) 2);
                return;
            }
        }

        switch (animation) {
            // Patrol: an engaged NPC runs (1); the alarm makes it aim (8). It turns (2) at minX or
            // mode, or within 40 pixels of the remembered noise.
            case 0:
                if (engaged) { setAnimation(1); break; }
                if (Game.alarmTimer > 0) {
                    playAnimation(8, 0, (byte) 2);
                    break;
                }
                if ((mirrored ? posX <= minX : posX >= mode)) {
                    setAnimation(2); /* end of patrol range */
                    break;
                }
                if (prevPlayerX > 0 && Math.abs(posX - prevPlayerX) < 10240)
                    setAnimation(2);
                break;

            case 1:
                if (!engaged) { setAnimation(0); break; }
                // Running: with the target in its plane and not seeking, or with no hook, it turns
                // when the target is behind. Otherwise it runs to the hook. When the distance
                // divided by its speed rounds to 0, it takes the hook (15) and stops paused in
                // pose 2.
                if (otherPlane == Game.controlled.otherPlane && !seek || partner == null) {
                    if (posX > Game.controlled.posX ^ mirrored)
                        setAnimation(2);
                    break;
                }
                turnToward(partner.posX);
                if (partner.partner == null && (partner.posX - posX) / velX == 0) {
                    partner.partner = this;
                    partner.setAnimation(15);
                    playAnimation(2, 0, (byte) 4);
                }
                break;

            case 2: {
                // Look-around delay: params[6], two thirds of it on higher difficulty, doubled
                // when engaged. For example, 30 becomes 20 and then 40.
                int scanDelay = params[6];
                if (Game.difficulty >= 1) scanDelay = scanDelay * 2 / 3;
                if (engaged) scanDelay *= 2;
                if (Game.alarmTimer == 0) {
                    // Without an alarm, after the delay it calms down and turns (3).
                    if (tickDelay(scanDelay)) { engaged = false; setAnimation(3); }
                    break;
                }
                // During the alarm it faces the target and aims when touching the player. After
                // the delay, with no step ahead, it moves on; pose-4 guards move on at once.
                turnToward(Game.controlled.posX);
                if (Game.player.animation != 28 && overlaps(Game.player))
                    playAnimation(8, 0, (byte) 2);
                if ((tickDelay(scanDelay) && !canStepOn(1, 0, 1)) || lastAnim == 4)
                    chooseDirection();
                break;
            }

            case 3:
                // Turning done: it faces the other way and resumes its resting pose.
                if (animDone) { mirrored = !mirrored; chooseDirection(); }
                break;

            case 4:
                // Standing guard (4) aims during the alarm. When calm, pose-5 guards return to 5,
                // and pose-6 NPCs return to 6 with their start facing after about 50 ticks. Others
                // turn after params[6] ticks, or with params[6] == 0 as soon as they face away
                // from their start direction.
                if (Game.alarmTimer > 0) { playAnimation(8, 0, (byte) 2); break; }
                if (!engaged && alertTimer <= 0) {
                    if (lastAnim == 5) { setAnimation(5); break; }
                    if (lastAnim == 6 && angle++ > 50) {
                        mirrored = startMirrored;
                        setAnimation(6);
                        angle = 0;
                        break;
                    }
                    if ((params[6] > 0 && tickDelay(params[6]))
                            || (params[6] == 0 && mirrored != startMirrored && alertTimer == 0))
                        setAnimation(3);
                    break;
                }
                // Still alert: it faces the remembered noise or, if none, the target.
                turnToward(prevPlayerX > 0 ? prevPlayerX : Game.controlled.posX);
                break;

            case 5:
                // Guard pairs take turns. The one with turned waits angle ticks, spawns type 14
                // pose 0, and hands the turn over with a new wait of 0..49 taken from Game.now.
                if (Game.alarmTimer <= 0 && alertTimer <= 0) {
                    turnToward(partner.posX);
                    if (turned && tickDelay(angle)) {
                        spawnChild(14, 0, 0);
                        turned = false;
                        partner.turned = true;
                        partner.angle = (int)(Game.now & 0xFFL) % 50;
                    }
                    break;
                }
                // Alarm: it turns away from its partner (toward the mirror point) and stands in 4.
                turnToward(posX * 2 - partner.posX);
                setAnimation(4);
                break;

            case 6:
                if (Game.alarmTimer > 0) {
                    setAnimation(4);
                    break;
                }
                // Pose 6 spawns type 14 pose 1 every 20 ticks until the alarm.
                if (tickDelay(20))
                    spawnChild(14, 1, 0);
                break;

            case 7:
            case 8:
            case 9:
            case 10: {
                boolean seen;
                // Aiming poses 7..10 with the target lost and not touched: during the alarm it
                // turns round every 8..12 ticks. Otherwise it spawns type 14 pose 3 and returns to
                // rest.
                if (!(seen = canSee(Game.controlled)) && (Game.player.animation == 28 || !overlaps(Game.controlled))) {
                    if (Game.alarmTimer != 0 && (lastAnim != 0 || !engaged || isEdgeAhead(0, -1))) {
                        if (tickDelay(index % 5 + 8)) flipTo(!mirrored);
                        break;
                    }
                    spawnChild(14, 3, 0);
                    chooseDirection();
                    break;
                }
                engaged = true;
                Game.raiseAlarm();
                if (otherPlane != Game.controlled.otherPlane) {
                    seekTarget();
                    break;
                }
                // Within 12 pixels of the player it backs off (1 backwards, speed reversed). With
                // a wall, the screen edge (20 pixels) or a drop behind it, it stands cornered
                // instead.
                if (Math.abs(Game.player.posX + (Game.player.hitBox[4] << 8) - posX) <= 3072) {
                    /* too close — back off, or stand if cornered */
                    if (mirrored && (isSolidKind(tileRight) || posX >> 8 > Game.cameraX + 240 - 20)
                            || (!mirrored && (isSolidKind(tileLeft) || posX >> 8 < Game.cameraX + 20))
                            || canTurnAround()) {
                        cornered = true;
                        setAnimation(1);
                        break;
                    }
                    playAnimation(1, -1, (byte) 1);
                    velX = -velX;
                    break;
                }
                // Touching but not seeing: just face the target.
                if (!seen) {
                    turnToward(Game.controlled.posX);
                    break;
                }

                // Keyframe 2 is held for 10 ticks between shots.
                if (frameIndex == 2 && !tickDelay(10))
                    break;
                Actor held;
                // When the controlled actor carries a living NPC that faces the same way as this
                // one, it only aims, paused on keyframe 1.
                if ((held = Game.controlled.partner) != null && held.type == 7
                        && held.health > 0 && mirrored == held.mirrored) {
                    playAnimation(8 + steerDir, 1, (byte) 4);
                    break;
                }
                // Pose 10 restarts aiming level from keyframe 0.
                int firstFrame = 1;
                if (animation == 10) {
                    firstFrame = 0;
                    steerDir = 0;
                }
                playAnimation(8 + steerDir, firstFrame, (byte) 2);
                // On the player's floor with no step ahead, it fires from the low pose 10. This
                // happens for a pose-5 guard restarting, or when the player crouches (47 and up)
                // and this NPC has no shield.
                if (posY == Game.player.posY && !canStepOn(1, 0, 1)
                        && (lastAnim == 5 && firstFrame == 0
                        || Game.controlled == Game.player && Game.player.animation >= 47 && !equipped)) {
                    playAnimation(10, 1 - firstFrame, (byte) 2);
                    steerDir = 0;
                }
                // The shot leaves on keyframe 1 in pose steerDir + 1 (0..2), and every shot fired
                // is counted in stats[4].
                if (frameIndex == 1 && spawnChild(11, steerDir + 1, 0) != null)
                    Game.stats[4]++;
                break;
            }

            case 13:
                if (animDone)
                    chooseDirection();
                break;

            case 14:
                if (animDone)
                    playAnimation(10, 1, (byte) 2);
                break;

            case 15:
                // Death animation done: it lies down (16) on ground or falls (18).
                if (animDone) {
                    health = 0;
                    if (isSolidKind(tileDown)) {
                        snapToGround(false);
                        setAnimation(16);
                        break;
                    }
                    setAnimation(18);
                }
                break;

            case 17:
                // Animation 17 ends 20 pixels lower at the player's x, facing the other way and
                // falling (18). tileDown is cleared so the landing test waits for a fresh probe.
                if (animDone) {
                    posX = Game.player.posX;
                    posY += 5120;
                    tileDown = 0;
                    setAnimation(18);
                    mirrored = !mirrored;
                }
                /* fall through */
            case 16:
                /* Call the other NPCs */
                for (int i = Game.typeOffsets[7]; i < Game.typeOffsets[8]; i++) {
                    Actor other;
                    // Every other living, visible, unengaged NPC not in pose 6 gets event 8 each
                    // tick this one lies in pose 16 or 17.
                    if ((other = Game.actors[i]) != this && other != null && other.health > 0
                            && other.visible && !other.engaged && other.animation != 6)
                        other.onEvent(this, 8);
                }
                break;

            case 18:
                // Falling: it may splash. On landing it snaps to the ground first facing one way
                // and then the other, plays 19, and NPCs it lands on get event 6.
                checkSplash();
                if (isSolidKind(tileDown)) {
                    health = 0;
                    snapToGround(false);
                    mirrored = !mirrored;
                    snapToGround(false);
                    mirrored = !mirrored;
                    setAnimation(19);
                    for (int i = Game.typeOffsets[7]; i < Game.typeOffsets[8]; i++) {
                        Actor other;
                        if ((other = Game.actors[i]) != null && other != this && other.health > 0
                                && other.visible && overlaps(other))
                            other.onEvent(this, 6);
                    }
                }
                break;

            case 19:
                // Impact done: a noise of 3, then it lies in 16.
                if (animDone) {
                    alertNearby(3);
                    setAnimation(16);
                }
                break;

            case 24:
                // A carried NPC in 24 ends paused in 22 if alive or 23 if dead.
                if (animDone)
                    playAnimation(health > 0 ? 22 : 23, -1, (byte) 4);
                break;

            case 25:
                // Being put down (25): played backwards it ends lying (16), forwards in 23.
                if (animDone)
                    setAnimation(reversed ? 16 : 23);
                break;

            case 26:
                // On keyframe 0 it spawns a type 11 child (pose 5, or 6 in the other plane) and
                // its health drops to 0.
                if (frameIndex == 0) {
                    spawnChild(11, otherPlane ? 6 : 5, 0);
                    health = 0;
                }
                break;

            case 27:
                if (animDone) {
                    health  = 0;
                    visible = false;
                }
                break;

            default:
                break;
        }

        // Living NPCs are hidden while the rising water exists.
        if (health > 0) {
            if (waterLevel != null)
                visible = false;
        } else {
            // Each death is counted once in stats[3]; lastAnim 16 marks it, and save then stores
            // that pose.
            if (lastAnim != 16) {
                Game.stats[3]++;
                lastAnim = 16;
            }
            Game.levelFlags[index] = 1;
        }

        // Engagement ends once neither the alarm nor its own alert is running.
        if (Game.alarmTimer == 0 && alertTimer == 0)
            engaged = false;
    }

    /** Face toward x. */
    final void turnToward(int x) {
        // Equal x keeps the current facing.
        if (posX != x) flipTo(posX > x);
    }

    /** Returns to the resting animation for this NPC. */
    final void chooseDirection() {
        // Patrollers (level pose 0) walk on, or turn (2) at a drop; all others stand in pose 4.
        setAnimation(lastAnim == 0 ? (isEdgeAhead(0, -1) ? 2 : 0) : 4);
    }

    /** Looks for the nearest type 2 actor with animation 15 on the same row and heads for it. */
    final void seekTarget() {
        // Picks among type 2 actors in animation 15 with exactly the same posY: an on-screen one
        // beats an off-screen current pick, otherwise the nearer one wins.
        partner = null;
        Actor candidate;

        for (int i = Game.typeOffsets[2]; i < Game.typeOffsets[3]; i++) {
            if ((candidate = Game.actors[i]) != null && candidate.posY == posY && candidate.animation == 15
                    && (partner == null || candidate.isOnScreen() && !partner.isOnScreen()
                    || Math.abs(candidate.posX - posX) < Math.abs(partner.posX - posX)))
                partner = candidate;
        }
        // No hook found: type 14 pose 3 and a turn (2), unless it is already in 2.
        if (partner == null) {
            if (animation != 2) {
                spawnChild(14, 3, 0);
                setAnimation(2);
                return;
            }
        } else {
            turnToward(partner.posX);
            // Runs (1) toward the hook unless a wall blocks on the facing side.
            if (animation != 1 && !isSolidKind(mirrored ? tileLeft : tileRight))
                setAnimation(1);
        }
    }

    /** Returns true if there is a drop behind the actor. */
    final boolean canTurnAround() {
        // Flips facing without flipTo, so the boxes and speed stay unchanged. isEdgeAhead
        // overwrites targetX/targetY.
        mirrored = !mirrored;
        boolean edge = isEdgeAhead(0, -1);
        mirrored = !mirrored;
        return edge;
    }

    /** Check if the actor's hitbox is on screen. */
    final boolean isOnScreen() {
        // The view is 240 by 260 pixels from cameraX, cameraY. Any overlap of the box counts,
        // edges included.
        if (Game.cameraX + 240 >= (posX >> 8) + hitBox[0]
                && Game.cameraY + 260 >= (posY >> 8) + hitBox[1]
                && Game.cameraX <= (posX >> 8) + hitBox[2]
                && Game.cameraY <= (posY >> 8) + hitBox[3])
            return true;
        return false;
    }

    /**
     * Returns the first static actor of the given type that matches the animation range and
     * health filter and lies in the given direction:
     * 1/2 = beside (left/right of facing), 3/4 = above/below, 5/6 = diagonally above, else overlapping.
     */
    public final Actor findNearestOf(int wantedType, int dir, int condition, int minAnim, int maxAnim) {
        Actor[] all = Game.actors;
        int i = -1;
        while (true) {
            i++;
            if (i >= Game.staticCount) return null;
            Actor other;
            // Candidates are visible static actors of the type in this plane (type 2 animation 15
            // in either plane), with matching animation and health. condition > 0 means alive, < 0
            // dead, 0 any.
            if ((other = all[i]) != null && other.type == wantedType && other.visible
                    && (wantedType == 2 && other.animation == 15 || other.otherPlane == otherPlane)
                    && (minAnim < 0 || other.animation == minAnim && maxAnim < 0
                    || other.animation >= minAnim && other.animation <= maxAnim)
                    && (condition == 0 || condition > 0 && other.health > 0
                    || condition < 0 && other.health <= 0)) {
                int pY = other.posY + (other.hitBox[5] << 8);
                if (dir <= 2) {
                    // dir 2 and below: within 3 pixels vertically and -10..24 pixels ahead. dir 1
                    // counts ahead as leftwards.
                    if (Math.abs(posY - other.posY) < 768) {
                        int off = other.posX - posX;
                        if (dir == 1) off = -off;
                        if (off > -2560 && off < 6144)
                            return other;
                    }
                    continue;
                }
                // dir 3 and 4: within 10 pixels horizontally, with the other's center 0..43 pixels
                // above this box top (3) or below its bottom (4).
                int off = posY + (hitBox[1] << 8) - pY;
                if (dir <= 4) {
                    if (Math.abs(posX - other.posX) < 2560) {
                        if (dir == 4)
                            off = pY - (posY + (hitBox[3] << 8));
                        if (off > 0 && off < 11008) return other;
                    }
                    continue;
                }
                // dir 5 and 6: 0..43 pixels above and 0..24 pixels to the side, leftwards for 5.
                if (dir <= 6) {
                    if (off > 0 && off < 11008) {
                        int off2 = other.posX - posX;
                        if (dir == 5) off2 = -off2;
                        if (off2 > 0 && off2 < 6144) return other;
                    }
                    continue;
                }
                // Other dirs: within 3 pixels vertically and closer than half the summed box
                // widths. << 7 is the sum times 128, which is half of it in fixed point.
                if (Math.abs(posY - other.posY) < 768
                        && Math.abs(other.posX - posX) < hitBox[2] - hitBox[0] + (other.hitBox[2] - other.hitBox[0]) << 7)
                    return other;
            }
        }
    }

    /** Starts climbing when walking onto a ladder (tile 2). */
    protected final boolean tryClimbLadder() {
        // Only while moving sideways with the center on a ladder. It climbs (38) centred on the
        // ladder tile, 20 pixels above the tile's bottom, and another 20 pixels higher when the
        // floor below blocks.
        if (velX != 0 && isOnTile(2)) {
            mode = 0;
            setAnimation(38);
            posX = targetX;
            posY = targetY - (hitBox[1] << 8) - 5120;
            if (isSolidKind(probeFloor(false)))
                posY -= 5120;
            return true;
        }
        return false;
    }

    /** Jumps up to a hook (tile 4/5) three tiles above, or to the fixed target of tile 3. */
    protected final boolean tryJumpToHook() {
        // The tile three rows above the feet decides: 4 or 5 always qualify; 3 only when facing
        // right and left of column 20.
        int col = (posX >> 8) / 20;
        int row = (posY >> 8) / 20 - 3; /* probe 3 tiles above feet */

        int tid;
        if ((tid = Game.tileAt(col, row)) != 4 && tid != 5 &&
                (mirrored || tid != 3 || col >= 20))
            return false;
        // The jump (37, then 11 through phase 11) ends in 46 for tile 3 and 34 for the others.
        // Tile 3 uses a fixed target point instead of the tile.
        jumpEndAnim = tid == 3 ? 46 : 34;
        phase = 11;
        setAnimation(37);
        targetX = col * 20 + 10;
        targetY = row * 20 + 10 << 8;
        if (tid == 3) {
            targetX = 80640;
            targetY = 29184;
        }
        return true;
    }

    /** Climbs onto a box-sized step ahead if there is room behind it. */
    final boolean tryClimbBox() {
        // Needs a ledge one or two tiles up ahead; canStepOn sets targetX/targetY. The two tiles
        // below, in the column next to the ledge edge, must be open. The tile beyond the ledge
        // decides between a full climb (16) and a pull-up (17).
        if (canStepOn(2, 1, 1)) {
            int x1 = ((targetX >> 8) + (mirrored ? 1 : -1)) / 20;
            int y1 = (targetY >> 8) / 20;
            int count = 0;
            while (count++ < 2) {          /* the two tiles below must be open */
                y1++;
                int t = Game.tileAt(x1, y1);
                if (isSolidKind(t) || t == 2)
                    return false;
            }
            boolean roomBeyond = true;
            if (mirrored)
                x1--;
            else x1++;
            if (isSolidKind(Game.tileAt(x1, y1 - 1)))
                roomBeyond = false;
            // The box top is placed on the ledge and the facing edge on targetX.
            posX = targetX;
            setAnimation(roomBeyond ? 16 : 17);
            posY = targetY - (hitBox[1] << 8);
            posX -= getSideOffset(true) << 8;
            return true;
        }
        return false;
    }

    /**
     * Looks for a ledge of tile {@code tid} in front, between {@code limit} and {@code first}
     * tiles above the feet. For the player, sets targetX/targetY to the ledge.
     */
    final boolean canStepOn(int limit, int first, int tid) {
        // Ledge test: for heights from limit down to first (in tiles above the feet row), the tile
        // ahead must be tid, the tile above it open, and this column open at that height.
        int aheadCol = (posX >> 8);
        aheadCol += getSideOffset(true);
        int col;
        int row = posY >> 8;

        aheadCol /= 20;
        col = aheadCol;
        row /= 20;
        if (mirrored) aheadCol--;
        else          aheadCol++;
        for (int i = limit; i >= first; i--) {
            if (!(isWalkable(Game.tileAt(aheadCol, row - i - 1)) && isWalkable(Game.tileAt(col, row - i))
                    && Game.tileAt(aheadCol, row - i) == tid))
                continue;
            // Only the player gets targetX/targetY: the ledge row's top, and the near border of
            // the tile ahead.
            if (this == Game.player) {
                targetY = (row - i) * 20 << 8;
                targetX = aheadCol * 20 << 8;
                if (mirrored)
                    targetX += 5120;
            }
            return true;
        }
        return false;
    }

    /** Looks for a ledge here, one tile ahead or one tile behind. */
    final boolean findClimbSpot() {
        // Tries a ledge 2..3 tiles up from here. It then tries one tile ahead (end pose 16,
        // position restored), then one tile behind (end pose 17, position moved to the ledge). If
        // none is found the position is restored.
        boolean found = canStepOn(3, 2, 1);
        if (!found) {
            int horiz = 5120;
            if (mirrored)
                horiz = -horiz;
            posX += horiz;
            if (canStepOn(3, 2, 1)) {
                found = true;
                jumpEndAnim = 16;
                posX -= horiz;
            } else {
                posX -= horiz << 1;
                if (canStepOn(3, 2, 1)) {
                    found = true;
                    jumpEndAnim = 17;
                    posX = targetX;
                } else {
                    posX += horiz; /* revert */
                }
            }
        } else found = true;
        return found;
    }

    /** Stands up, or stays crouched (47) when there is no headroom. Returns true if standing. */
    final boolean standUp() {
        // Takes the crouch frame first, so the side probes push that box out of walls. It then
        // tries to stand and stays crouched when the tile above the head blocks. The final probes
        // fit whichever box is left.
        playAnimation(47, -1, (byte) 2);
        probeHorizontal(-11, true);
        probeHorizontal(1, true);
        setAnimation(0);
        if (isSolidKind(probeFloor(true)))
            playAnimation(47, -1, (byte) 2);

        probeHorizontal(-11, true);
        probeHorizontal(1, true);
        return animation == 0;
    }

    /** Returns the hitbox edge on the facing side (facing = true) or the other side. */
    final int getSideOffset(boolean facing) {
        // The box is already mirrored, so the facing edge is index 2 when facing right and index 0
        // when facing left.
        return hitBox[facing ^ mirrored ? 2 : 0];
    }

    /** Fire/aim handling for the given key. */
    final void processKeys(int key) {
        if (throwMode == 0) {
            // Normal mode with rounds loaded: key 1048576 fires from the hip (1, or 48 crouched).
            // Other keys start aiming (3 or 50) in the normal plane at 45, 90 or 135 degrees,
            // unless key mask 8320 (facing left) or 2080 (facing right) is pressed.
            if (equipped && ammo > 0) {
                if (key == 1048576) {
                    // steerDir is the shot step counter of poses 1 and 48.
                    if (animation == 0 || animation == 47) steerDir = 0;
                    playAnimation(animation == 47 ? 48 : 1, 0, (byte) 2);
                    return;
                }

                if (!otherPlane) {
                    if ((mirrored && Game.keyHit(8320))
                            || (!mirrored && Game.keyHit(2080)))
                        return;
                    mode = 0;
                    playAnimation(animation == 0 ? 3 : 50, 3, (byte) 4);
                    if (key != 32 && key != 128) {
                        if (key == 16)
                            aimAngle = 90;
                        else
                            aimAngle = 135;
                    } else
                        aimAngle = 45;
                    aimShot();
                    return;
                }
            }
        } else if (key == 1048576 && Game.now - lastThrowTime > 5000L) {
            /* Throw a grenade */
            lastThrowTime = Game.now;
            // Running out of grenades leaves throw mode.
            grenades--;
            if (grenades <= 0) toggleThrowMode();
            Game.redrawFlags |= 1;
            phase = 0;
            // Throw pose 36, or 54 crouched; the grenade leaves on keyframe 1 and is counted in
            // stats[2].
            playAnimation(animation == 47 ? 54 : 36, 0, (byte) 2);
            Game.stats[2]++;
        }
    }

    /** Clamps the aim angle, picks the aiming frame and traces the aim line. */
    final void aimShot() {
        // The aim is clamped to 30..150 degrees. The barrel direction is (sine, -cosine) scaled by
        // 8100 and mirrored when facing left: 30 points mostly up, 90 straight ahead, 150 mostly
        // down.
        if (aimAngle < 30) aimAngle = 30;
        if (aimAngle > 150) aimAngle = 150;
        int barrelX = trigScaled(0, aimAngle), barrelY = -trigScaled(1, aimAngle);
        if (mirrored) barrelX = -barrelX;
        // Aim frame (angle - 20) / 20, so 30 gives keyframe 0, 90 gives 3 and 150 gives 6; the
        // animation is held paused there.
        playAnimation(animation, (aimAngle - 20) / 20, (byte) 4);
        // mode alternates between 0 and 1 on each call, which alternates the beam colour.
        mode = 1 - mode;
        aimTarget = findTargetAt(barrelX << 8, barrelY << 8, false,
                mode == 0 ? 11022384 : 16265264);
    }

    /** Starts pushing (animation 8/55) when a wall is right in front. */
    final boolean pushSideways() {
        // Probes with the facing edge widened by 4 pixels. A wall within reach snaps the widened
        // box to it, and the 4-pixel shift then puts the real edge against the wall. The push pose
        // follows (8, or 55 crouched).
        boolean ret = false;
        if (mirrored) {
            hitBox[0] -= 4;
            if (probeHorizontal(-11, true)) {
                posX -= 4 << 8;
                ret = true;
            }
            hitBox[0] += 4;
        } else {
            hitBox[2] += 4;
            if (probeHorizontal(1, true)) {
                posX += 4 << 8;
                ret = true;
            }
            hitBox[2] -= 4;
        }

        if (ret)
            setAnimation(animation >= 47 ? 55 : 8);
        return ret;
    }

    /** Switches grenade-throw mode on or off (only on when grenades are left). */
    final void toggleThrowMode() {
        // Flips between 0 and 1. Entering throw mode needs grenades and resets the throw power
        // (lastAnim) and ascentTracker.
        throwMode = ++throwMode & 1;
        Game.redrawFlags |= 1;

        if (throwMode != 0) {
            if (grenades <= 0) {
                throwMode = 0;
                return;
            }
            lastAnim = -1536;
            ascentTracker = 51200;
        }
    }

    /** Stops at the edge of a drop ahead, playing the given animation. */
    final boolean stopAtEdge(int anim) {
        int edgeX;
        // At a drop ahead, the facing edge is put on targetX (the last ground pixel) and anim is
        // played held at its end. This is skipped when that position equals posX - velX.
        if (isEdgeAhead(0, -1) && (edgeX = targetX - (getSideOffset(true) << 8)) != posX - velX) {
            playAnimation(anim, -1, (byte) 2);
            posX = edgeX;
            return true;
        }
        return false;
    }

    /** Player control, run every frame for the player. */
    public final void updateInput() {

        /* Key state for this tick: pressed this tick / held */
        boolean pressLeft  = Game.keyHit(4);
        boolean pressRight = Game.keyHit(8);
        boolean pressUp    = Game.keyHit(1);
        boolean pressDown  = Game.keyHit(2);
        boolean holdLeft   = Game.keyHeld(4);
        boolean holdRight  = Game.keyHeld(8);
        boolean holdUp     = Game.keyHeld(1);
        boolean holdDown   = Game.keyHeld(2);

        /* Air supply below the water surface */
        boolean wasUnderwater = underwater;
        // Underwater once the box top reaches the surface. Air starts at 43 and drops one unit
        // every two ticks, about 86 ticks in all, and at 0 the player drowns.
        underwater = waterLevel != null
                && posY + (hitBox[1] << 8) >= waterLevel.posY;
        if (underwater) {
            if (!wasUnderwater) {
                air     = 43;
                airTick = 2;
            } else if ((--airTick) == 0) {
                if (air > 0) air--;
                airTick = 2;
                if (air == 0) health = 0; /* drowned */
                Game.redrawFlags |= 0x10;
            }
        } else if (wasUnderwater)
            Game.redrawFlags |= 0x2;

        // With cheats enabled, key 0x800 toggles god mode.
        if (Game.cheatsEnabled && Game.keyTyped(0x800)) {
            Game.godMode = !Game.godMode;
            Game.messageTimer = 30;
        }

        // While another actor is controlled, a living player only runs the air logic.
        if (Game.controlled != this && health > 0)
            return;

        if (health <= 0) {
            // On death, a carried NPC drops (15).
            if (partner != null && partner.type == 7) {
                partner.setAnimation(15);
                partner = null;
            }

            // Unless already in a death pose and while not rising, the feet decide: animation 31
            // on solid ground, otherwise the falling death 32 at 16 pixels per tick, or 0 when
            // drowned.
            if (velY <= 0 && animation != 31 && animation != 32) {
                posY += hitBox[3] << 8;
                if (isSolidKind(probeFloor(false))) {
                    setAnimation(31);
                } else {
                    setAnimation(32);
                    velX   = 0;
                    accelX = 0;
                    velY   = underwater && air == 0 ? 0 : 4096;
                    accelY = 0;
                }
            }
        }

        // After touching the type 2 animation 9 actor, he moves 8 pixels down each tick and dies
        // within the top 32 pixels of a 260-pixel screen.
        if (aimAngle == -48879 && animation != 31) {
            posY += 2048;
            if ((posY >> 8) % 260 < 32) {
                health = 0;
                posY += hitBox[3] << 8;
                playAnimation(31, -1, (byte) 2);
            }
            return;
        }

        // Input lock: no motion and no input until it is released.
        if (mode == -48879) {
            velX = 0;
            velY = 0;
            return;
        }

        /* Grab a type 2 actor (animation 15) in reach */
        Actor hook;
        // Up while standing or carrying grabs a free hook in reach. His box must lie within the
        // hook's box, or the hook must be at or ahead of him in his facing, which is reversed
        // while carrying.
        if (throwMode != 1 && pressUp
                && (animation == 0 || animation == 25)
                && (hook = findNearestOf(2, 7, 0, 15, -1)) != null) {
            if (hook.partner != null) return;

            byte left  = hitBox[0];
            byte right = hitBox[2];
            int x      = posX >> 8;
            boolean mirror = mirrored;
            if (animation == 25) mirror = !mirror;

            if (x + left >= (hook.posX >> 8) + hook.hitBox[0] && x + right <= (hook.posX >> 8) + hook.hitBox[2]
                    || mirror && hook.posX <= posX || !mirror && hook.posX >= posX) {
                // Grabbing locks input, starts the hook, and stores in aimAngle the x to return to
                // after the plane switch. That is his own x, or a spot beside a tile 9 at head
                // height, on the side chosen by the hook's position.
                hook.partner = this;
                hook.setAnimation(15);
                mode     = -48879;
                aimAngle = posX;
                int row = ((posY >> 8) - 4) / 20;
                for (int col = ((posX >> 8) + hitBox[0]) / 20; col <= ((posX >> 8) + hitBox[2]) / 20; col++) {
                    if (Game.tileAt(col, row) == 9) {
                        aimAngle = col * 20 + (hook.posX <= posX ? -hitBox[2] - 1 : 21 - hitBox[0]) << 8;
                        if (hook.posX <= posX) return;
                    }
                }
                return;
            }
        }

        // Throw mode ends in the other plane, or in any animation except 0, 7, 6, 47 and 52.
        if (throwMode != 0 && (otherPlane || (animation != 0 && animation != 7
                && animation != 6 && animation != 47 && animation != 52))) {
            throwMode = 0;
            Game.redrawFlags |= 1;
        }

        /* Standing or crouching */
        if (animation == 0 || animation == 47) {
            // Key 16384 toggles throw mode, in the normal plane only.
            if (Game.keyHit(16384) && !otherPlane)
                toggleThrowMode();

            // Throw mode: up and down change the throw power in steps of 0x300 within
            // -0xF00..0x3600 and use up the tick. Key 1048576 throws and key 16 leaves the mode.
            if (throwMode != 0) {
                if (holdUp) {
                    if (lastAnim < 0x3600) lastAnim += 0x300;
                    return;
                }
                if (holdDown) {
                    if (lastAnim > -0xF00) lastAnim -= 0x300;
                    return;
                }
                if (Game.keyHit(1048576)) processKeys(1048576);
                else if (Game.keyHit(16)) toggleThrowMode();
            }

            // A key away from the facing normally turns (9 or 53). In throw mode, with no wall
            // behind, a drop behind also turns; otherwise he walks backwards (6 or 52 reversed)
            // with his speed reversed.
            if ((!mirrored && holdLeft) || (mirrored && holdRight)) {
                if (throwMode != 0) {
                    if ((holdLeft && !probeHorizontal(-11, true))
                            || (holdRight && !probeHorizontal(1, true))) {
                        mirrored = !mirrored;
                        boolean edge = isEdgeAhead(0, -1);
                        mirrored = !mirrored;
                        if (edge) {
                            setAnimation(animation == 0 ? 9 : 53);
                            return;
                        }
                        playAnimation(animation == 0 ? 6 : 52, -1, (byte) 1);
                        velX = -velX;
                        return;
                    }
                } else {
                    setAnimation(animation == 0 ? 9 : 53);
                }
                return;
            }

            // Key mask 10416 fires or aims using the last key.
            if (Game.keyHit(10416)) {
                processKeys(Game.lastKey);
                return;
            }
        }

        switch (animation) {

            case 0:
                // Standing still.
                velX = 0;
                // On a waiting drone, the action key opens it and crouches (47); the crouch then
                // hands control to the drone.
                if (partner != null && partner.type == 4 && Game.keyHit(1048576)) {
                    partner.setAnimation(2);
                    setAnimation(47);
                    return;
                }
                // pushSideways is skipped during a pass that pendingAction marks.
                if (pendingAction != -48879 && pushSideways()) break;

                // 30 ticks without any key leads to the idle pose 7.
                if (tickDelay(30) && !Game.anyKey()) { /* idle */
                    setAnimation(7);
                    break;
                }

                // Action key: use an unused type 2 item (29) ahead, marking it; otherwise pick up
                // a living NPC beside him (39); otherwise fire.
                if (Game.keyHit(1048576)) {
                    Actor item;
                    if ((item = findNearestOf(2, 7, 0, 29, 29)) != null
                            && item.health != -48879) {
                        Game.levelFlags[item.index] = 1;
                        partner = item;
                        item.health = -48879;
                        // mode 1 and angle 10 make animation 38 wait about 10 more ticks before
                        // the item takes effect (see case 38).
                        mode = 1;
                        angle = 10;
                        setAnimation(38);
                        break;
                    }
                    Actor carried;
                    if ((carried = findNearestOf(7, mirrored ? 1 : 2, 1, -1, -1)) == null) {
                        processKeys(1048576);
                        break;
                    }
                    partner = carried;
                    setAnimation(39);
                    // He turns round, and the NPC takes his facing and position and plays 20.
                    mirrored = !mirrored;
                    carried.mirrored = mirrored;
                    carried.setAnimation(20);
                    carried.posX = posX;
                    break;
                }

                if (!pressLeft && !holdLeft && !pressRight && !holdRight) {
                    // Up tries, in order: tile 8 (28), a ladder (38), a hook jump, a one-tile step
                    // (35), a two-tile step (18), a ledge near him (37 then jump), the push pose
                    // after a blocked push, and finally a plain jump.
                    if (pressUp) {
                        /* Check both sides for tile 8 */
                        posX -= 1536;
                        // Probes 6 pixels left and then 6 pixels right; isOnTile leaves the found
                        // tile in targetX.
                        boolean foundTile8 = isOnTile(8);
                        posX += 1536;
                        if (!foundTile8) {
                            posX += 1536;
                            foundTile8 = isOnTile(8);
                            posX -= 1536;
                        }
                        if (foundTile8) {
                            playAnimation(28, 0, (byte) 2);
                            posX = targetX;
                            Actor trigger;
                            // Hides the first trigger showing its prompt (animation 1).
                            if ((trigger = findEntityInRange(17, 1, 1)) != null)
                                trigger.visible = false;
                            break;
                        }

                        /* Then for a ladder */
                        posX -= 1536;
                        boolean foundTile2 = isOnTile(2);
                        posX += 1536;
                        if (!foundTile2) {
                            posX += 1536;
                            foundTile2 = isOnTile(2);
                            posX -= 1536;
                        }
                        if (foundTile2) {
                            mode = 0;
                            setAnimation(38);
                            posX = targetX;
                            break;
                        }

                        if (tryJumpToHook()) break;
                        if (canStepOn(1, 1, 1)) {
                            posX = targetX - (getSideOffset(true) << 8);
                            playAnimation(35, 0, (byte) 2);
                            break;
                        }
                        if (canStepOn(2, 2, 1)) {
                            posX = targetX - (getSideOffset(true) << 8);
                            playAnimation(18, 0, (byte) 2);
                            break;
                        }
                        jumpEndAnim = 17;
                        if (findClimbSpot()) {
                            phase = 11;
                            setAnimation(37);
                            posX += hitBox[2];
                            break;
                        }
                        if (pendingAction == -48879) {
                            setAnimation(8);
                            break;
                        }
                        // Plain jump: minX keeps the take-off height; animation 37 moves on to 13
                        // through phase.
                        jumpEndAnim = -1;
                        phase = 13;
                        minX = posY;
                        setAnimation(37);
                        break;
                    }

                    // Down crouches only on solid ground or a ladder.
                    if (pressDown) {
                        int floor = probeFloor(false);
                        if (!isSolidKind(floor) && floor != 2) break;
                        playAnimation(47, 0, (byte) 2);
                    }
                    break;
                }
                // Any sideways key starts walking (6).
                setAnimation(6);
                break;

            case 1:
                // The hip-fire pose falls back to idle after 50 ticks.
                if (tickDelay(50)) {
                    setAnimation(7);
                    break;
                }
                // The action key next to a living NPC stands him up and runs the update again, so
                // the NPC is picked up.
                if (Game.keyHit(1048576) && findNearestOf(7, mirrored ? 1 : 2, 1, -1, -1) != null) {
                    setAnimation(0);
                    update();
                    return;
                }
                /* fall through */
            case 48:
                // Between shots (paused): the action key fires again; down and up switch between 1
                // and 48; any other key leaves the pose and runs input again.
                if (frameTimer < 0) {
                    if (Game.keyHit(1048576)) {
                        steerDir = 0;
                        playAnimation(animation, 1, (byte) 2);
                    } else if (animation == 1 && pressDown) {
                        playAnimation(48, 1, (byte) 4);
                    } else if (animation == 48 && pressUp) {
                        playAnimation(standUp() ? 1 : 48, 1, (byte) 4);
                    } else if (Game.anyKey()) {
                        if (!mirrored && Game.keyHit(2080) || mirrored && Game.keyHit(8320))
                            break;
                        if (animation == 1)
                            standUp();
                        else
                            playAnimation(47, -1, (byte) 2);
                        updateInput();
                        break;
                    }
                }
                /* fall through */
            case 4:
            case 51: {
                // Hip shots (1 and 48) and aimed shots (4 and 51) share the shot counter steerDir.
                boolean shooting = animation == 1 || animation == 48;

                // An odd keyframe while running fires one round, counted in ammo and stats[1]. Hip
                // shots spawn the bullet here; aimed shots spawned it when the aim was fired.
                if ((frameIndex & 1) != 0
                        && (shooting || steerDir < 2)
                        && frameTimer >= 0) {
                    ammo--;
                    Game.stats[1]++;
                    if (shooting)
                        spawnChild(11, 3, 3);
                    Game.redrawFlags |= 1;
                    steerDir++;
                } else {
                    // Setting cooldown to -1 restarts the idle delay of pose 1.
                    cooldown = -1;
                    // After the animation, or the second counter step of an aimed shot: empty
                    // means reload (7 rounds from a magazine, pose 2 or 49), or lowering the
                    // weapon when none are left. Aimed poses otherwise return to aiming.
                    if (animDone || steerDir++ == 2 && !shooting) {
                        if (ammo == 0) {
                            if (magazines > 0) { /* reload */
                                Game.redrawFlags |= 1;
                                phase = 0;
                                ammo  = 7;
                                magazines--;
                                setAnimation(animation != 48 && animation != 51 ? 2 : 49);
                            } else {
                                playAnimation(animation != 48 && animation != 51 ? 0 : 47, -1, (byte) 2);
                            }
                        } else if (!shooting) {
                            playAnimation(animation == 4 ? 3 : 50, frameIndex >> 1, (byte) 4);
                            aimShot();
                        }

                        // Hip fire rests paused on keyframe 1 for the next shot.
                        if (shooting && animDone)
                            playAnimation(animation, 1, (byte) 4);
                    }
                }
                break;
            }

            case 2:
            case 49:
                // Reload done: back to the shooting pose after a reload (phase 0), or to standing
                // after the weapon pickup (phase 1).
                if (animDone) {
                    if (phase == 0)
                        playAnimation(animation == 49 ? 48 : 1, 1, (byte) 4);
                    else
                        playAnimation(animation == 49 ? 47 : 0, -1, (byte) 2);
                    Game.redrawFlags |= 1;
                }
                break;

            case 3: /* aiming */
            case 50:
                // Key mask 26812 while aiming: the diagonal keys set 45 or 135 degrees. Other keys
                // leave aiming and run the update again, unless a fire or aim key is pressed.
                if (Game.keyHit(26812)) {
                    if (mirrored && Game.keyHit(8320)
                            || (!mirrored && Game.keyHit(2080)))
                        return;
                    if (Game.keyHit(160)) {
                        aimAngle = 45;
                        break;
                    }
                    if (Game.keyHit(10240)) {
                        aimAngle = 135;
                        break;
                    }
                    playAnimation(animation == 3 ? 0 : 47, -1, (byte) 2);
                    if (!Game.keyHit(10416))
                        update();
                    break;
                }
                // Fire: a bullet on the current aim frame, then the firing pose 4 or 51 at twice
                // that keyframe.
                if (Game.keyHit(1048576)) {
                    Actor shot = spawnChild(11, 3, 0);
                    if (shot != null) /* null when every dynamic slot is taken */
                        shot.playAnimation(3, frameIndex, (byte) 4);
                    steerDir = 0;
                    playAnimation(animation == 3 ? 4 : 51, frameIndex << 1, (byte) 0);
                    break;
                }
                // Up lowers the angle (aims higher) and down raises it, 2 degrees per tick.
                if (holdUp || holdDown)
                    aimAngle += holdUp ? -2 : 2;
                aimShot();
                break;

            case 5:
                // Running makes a noise of 1.
                alertNearby(1);
                // Stops at a drop (10), falls off a drop (33), or pushes against a wall.
                if (Game.gameState != 20 && stopAtEdge(10) || isEdgeAhead(0, 33) || pushSideways()) break;

                if (Game.gameState == 20) {
                    if (animDone) setAnimation(5);
                    break;
                }
                // Stops (10) at the end or at keyframe 3 once the forward key is released.
                if (!animDone && frameIndex != 3 || (holdLeft || !mirrored) && (holdRight || mirrored))
                    break;
                setAnimation(10);
                break;

            case 6:
                if (Game.gameState != 20 && stopAtEdge(0) || isEdgeAhead(0, 33) || pushSideways()) break;

                // Walking backwards in throw mode also stops at drops behind him.
                if (throwMode != 0) {
                    mirrored = !mirrored;
                    boolean stopped = stopAtEdge(0);
                    boolean edge = isEdgeAhead(0, -1);
                    mirrored = !mirrored;
                    if (edge || stopped) {
                        if (edge) setAnimation(9);
                        break;
                    }
                }

                // At keyframe 3 the step ends. Fire, aim or action keys return to standing.
                // Otherwise the step loops while a key is kept, pauses when released, and a
                // reverse key turns (9).
                if (frameIndex == 3) {
                    if (!Game.keyHit(1097731) && (!equipped || ammo <= 0 || !Game.keyHit(10416))) {
                        if (Game.gameState != 20
                                && (!pressLeft && !holdLeft || !mirrored)
                                && (!pressRight && !holdRight || mirrored)) {
                            if (!holdLeft && !holdRight) {
                                playAnimation(6, frameIndex, (byte) 4);
                                velX = 0;
                                break;
                            }
                            if (throwMode != 0) {
                                playAnimation(6, frameIndex, (byte) 2);
                                velX = -velX;
                                break;
                            }
                            setAnimation(9);
                            break;
                        }
                        playAnimation(6, frameIndex, (byte) 2);
                        break;
                    }
                    setAnimation(0);
                    update();
                    return;
                }

                // Step done: run (5) while forward is held, otherwise stand.
                if (animDone) {
                    if (Game.gameState == 20) {
                        setAnimation(6);
                        break;
                    }
                    setAnimation(holdLeft && mirrored || holdRight && !mirrored ? 5 : 0);
                }
                break;

            case 7: /* idle */
                // Idle ends on any key or when the animation finishes.
                if (!animDone && !Game.anyKey())
                    break;
                setAnimation(0);
                update();
                break;

            case 8:  /* pushing */
            case 55: {
                boolean up = animation == 8;
                // A key away from the wall turns round.
                if ((mirrored && holdRight) || (!mirrored && holdLeft)) {
                    setAnimation(up ? 9 : 53);
                    break;
                }

                // Down: a standing push crouches; a crouched push runs again as a crouch with
                // pendingAction set.
                if (pressDown) {
                    if (up) {
                        setAnimation(47);
                        break;
                    }
                    pendingAction = -48879;
                    animation = 47;
                    update();
                    break;
                }

                boolean hasItemNearby = Game.keyHit(1048576)
                        && findNearestOf(7, mirrored ? 1 : 2, 1, -1, -1) != null;

                // Up or a pick-up in the standing push, or fire and aim keys with ammo left: leave
                // the push, step back 6 pixels for shots, and run the update again.
                if (up && (pressUp || hasItemNearby)
                        || (((Game.keyHit(16) || Game.keyHit(2080) && mirrored
                        || Game.keyHit(8320) && !mirrored) && !otherPlane)
                        | Game.keyHit(1048576)) && (ammo > 0 || magazines > 0)) {
                    pendingAction = -48879;
                    // Without the pistol, or with no ammo at all, nothing more happens.
                    if (!pressUp && !hasItemNearby && (!equipped || ammo <= 0 && magazines <= 0))
                        break;
                    playAnimation(animation == 8 ? 0 : 47, -1, (byte) 2);
                    if (!pressUp && !hasItemNearby) posX += mirrored ? 1536 : -1536;
                    animDone = true;
                    update();
                    break;
                }
                // Crouched push with up: take a ladder if standing on one, otherwise stand.
                if (!up && pressUp) {
                    if (isOnTile(2)) {
                        pendingAction = -48879;
                        animation = 47;
                        update();
                        break;
                    }
                    standUp();
                }
                break;
            }

            case 9:  /* turning */
            case 53:
                // The facing flips mid-turn (keyframe 1, or 2 when crouched); at the end he stands
                // or crouches.
                if (frameIndex == (animation == 9 ? 1 : 2))
                    mirrored = !mirrored;
                if (animDone)
                    playAnimation(animation == 9 ? 0 : 47,
                            animation == 9 ? 0 : 1, (byte) 2);
                break;

            case 10:
                if (animDone) setAnimation(0);
                break;

            case 11: /* jump to targetX/targetY, then play jumpEndAnim */
                // Moving to the jump target. For ledges (16 and 17) the facing edge follows
                // targetX and the box top follows targetY minus the speed. For hooks targetX is in
                // pixels, so it is shifted into fixed point here.
                if (jumpEndAnim == 17 || jumpEndAnim == 16) {
                    posX = targetX - (getSideOffset(true) << 8);
                    posY = targetY - velY - (hitBox[1] << 8);
                }
                if (jumpEndAnim == 34) {
                    posX = targetX << 8;
                }
                // Within 16 pixels of the target height he lands in jumpEndAnim with his box top
                // on the target, 2 pixels higher for 34; 46 snaps to its fixed point.
                if (posY + (hitBox[1] << 8) - targetY < 4096) {
                    // A low ledge (17) still at keyframe 0 first continues the jump.
                    if (jumpEndAnim == 17 && frameIndex == 0) {
                        playAnimation(11, 1, (byte) 2);
                    } else {
                        setAnimation(jumpEndAnim);
                    }
                    posY = targetY - (hitBox[1] << 8);
                    if (jumpEndAnim == 34)
                        posY -= 512;

                    if (jumpEndAnim == 46) {
                        posX = targetX;
                        posY = targetY;
                        break;
                    }
                    velY = 0;
                }
                break;

            case 13: /* jumping up */
            case 14:
            case 15:
                checkSplash();
                // In the air he catches a ladder or a box edge. Otherwise moving onto a blocking
                // floor lands (37), and 13, 14 and 15 follow each other. From 6 pixels above the
                // take-off height he falls at 21 pixels per tick. 16 pixels further down he
                // switches to the fall 33, drifting 8 pixels per tick forward.
                if (!tryClimbLadder() && !tryClimbBox()) {
                    if (velY != 0 && isSolidKind(tileDown)) {
                        phase = 0;
                        setAnimation(37);
                        break;
                    }
                    if (animation != 15 && animDone)
                        playAnimation(animation + 1, 0, (byte) 2);
                    if (posY > minX + 1536)
                        velY = 5376;
                    if (posY > minX + 1536 + 4096) {
                        int savedY = minX;
                        playAnimation(33, -1, (byte) 2);
                        posX -= hitBox[4] << 8;
                        minX = savedY;
                        posY -= hitBox[3] << 8;
                        velY = 3072;
                        velX = mirrored ? -2048 : 2048;
                    }
                }
                break;

            case 16:
                // Pull-up: it ends early on keyframe 1 when the tile ahead, 30 pixels below the
                // box top, blocks. Then he hangs (17). With ascentTracker at 0xDEAD, the hang is
                // finished at once with input flag 2 set.
                holdAtEnd = true;
                if (frameIndex == 1 && isSolidKind(Game.tileAt(
                        ((posX >> 8) + (mirrored ? hitBox[0] - 1 : hitBox[2] + 1)) / 20,
                        ((posY >> 8) + hitBox[1] + 30) / 20)))
                    animDone = true;
                if (animDone) {
                    setAnimation(17);
                    if (ascentTracker == 0xDEAD) {
                        animDone = true;
                        Game.inputFlags |= 0x2;
                        update();
                    }
                }
                break;

            case 17:
                holdAtEnd = true;
                if (!animDone) break;

                // Hanging: down drops into the fall 33 from keyframe 4, with minX set from the box
                // position.
                if (pressDown) {
                    int saveY = posY - (hitBox[3] << 8);
                    playAnimation(33, 4, (byte) 2);
                    minX = saveY;
                    posX -= hitBox[mirrored ? 4 : 2] << 8;
                    posY -= hitBox[3] << 8;
                    ascentTracker = 0;
                    break;
                }
                // Up climbs (18) when the tile above the ledge ahead is open.
                if (pressUp) {
                    if (isWalkable(Game.tileAt(((posX >> 8) + (mirrored ? hitBox[0] - 1 : hitBox[2] + 1)) / 20,
                            ((posY >> 8) + hitBox[1] - 1) / 20 - 1)))
                        setAnimation(18);
                    break;
                }
                // A living NPC diagonally above shows prompt 0x5B, and the action key attacks
                // (24).
                if (findNearestOf(7, mirrored ? 5 : 6, 1, -1, -1) != null) {
                    Game.showMessage(0x5B);
                    if (Game.keyHit(1048576)) {
                        playAnimation(24, 0, (byte) 2);
                        Game.playSound(4);
                    }
                    break;
                }
                Game.hintTimer = 0;
                break;

            case 18:
                // Climbing up: the alternate box bottom follows targetY. Forwards he ends standing
                // on the ledge, or crouched without headroom; backwards he hangs again.
                posY = targetY - (hitBoxAlt[3] << 8);
                holdAtEnd = true;
                if (animDone) {
                    if (reversed) {
                        setAnimation(17);
                        posY = targetY - (hitBox[1] << 8);
                        break;
                    }
                    playAnimation(47, -1, (byte) 1);
                    posY = targetY - 1;
                    posX = targetX - (getSideOffset(false) << 8);
                    holdAtEnd = !standUp();
                }
                break;

            case 19:
                // Leaving a ladder at the top: backwards returns onto the ladder (21, reversed and
                // paused); forwards stands up.
                if (animDone) {
                    if (reversed) {
                        phase = 1;
                        playAnimation(21, 0, (byte) 5);
                        posY = targetY - (hitBox[1] << 8);
                        break;
                    }
                    if (Game.levelId == 0 && posX / 5120 == 40)
                        mirrored = false;
                    standUp();
                }
                break;

            case 20: {
                // Moving along tiles 4 and 5 at 3 pixels per tick from keyframe 2. When the tile
                // ahead is no longer 4 or 5 the move ends.
                velX = 0;
                if (findNearestOf(7, 3, 1, -1, -1) != null) {
                    Game.showMessage(0x5B);
                } else {
                    Game.hintTimer = 0;
                }

                if (frameIndex >= 2) {
                    velX = mirrored ? -768 : 768;
                }

                int tile;
                if ((tile = Game.tileAt(((posX >> 8) + (mirrored ? hitBoxAlt[0] - 1 : hitBoxAlt[2] + 1)) / 20,
                        ((posY >> 8) + hitBoxAlt[1]) / 20)) != 4 && tile != 5) {
                    animDone = true;
                }

                // Holding forward repeats the move, otherwise he hangs (34); x moves to the center
                // of the alternate box.
                if (animDone) {
                    if (holdLeft && mirrored || holdRight && !mirrored) {
                        playAnimation(20, 0, (byte) 2);
                    } else {
                        setAnimation(34);
                    }
                    posX += hitBoxAlt[0] + hitBoxAlt[2] << 7;
                    velX = 0;
                }
                break;
            }

            case 21: { /* on a ladder */
                // Down typed while not climbing up drops off the ladder (23) from here.
                if (Game.keyTyped(2) && velY >= 0) {
                    minX = posY;
                    playAnimation(23, 0, (byte) 2);
                    break;
                }
                // phase 1 (just arrived) skips the first wait.
                if (phase == 1) {
                    animDone = true;
                    phase = 0;
                }

                // Climbing up with open space above: leave at the top (19).
                if (velY < 0 && isWalkable(probeFloor(true))) {
                    playAnimation(19, 0, (byte) 2);
                    posX = targetX;
                    posY = targetY;
                    break;
                }

                // Climbing down onto the floor counts as holding down, so he steps off.
                if (velY > 0 && isSolidKind(probeFloor(false))) {
                    holdDown = true;
                    animDone = true;
                }
                if (!animDone) break;

                // Climbs 4 pixels per tick, playing forwards from keyframe 0 or backwards from the
                // last. At the bottom he steps off (38 backwards). If no ladder remains below, he
                // drops (23).
                if ((holdUp && velY <= 0) || (holdDown && velY >= 0)) {
                    if (!holdUp || !isSolidKind(probeFloor(true))) {
                        if (frameIndex == 0)
                            playAnimation(21, 0, (byte) 2);
                        else
                            playAnimation(21, -1, (byte) 3);
                        velY = holdUp ? -1024 : 1024;
                    }
                    if (holdDown) {
                        if (isSolidKind(probeFloor(false))) {
                            playAnimation(38, 0, (byte) 1);
                            posY = targetY;
                            break;
                        }
                        if (probeFloor(false) != 2) {
                            setAnimation(23);
                        }
                    }
                    break;
                }

                // Stopped: a living NPC above shows the prompt. The action key attacks (22) and
                // remembers to return to 21 on keyframe minX.
                Actor nearby = findNearestOf(7, 3, 1, -1, -1);
                if (velY != 0) nearby = null;

                if (nearby != null) {
                    if (Game.keyHit(1048576)) {
                        phase = 21;
                        minX = frameIndex;
                        mirrored = frameIndex != 0;
                        playAnimation(22, 0, (byte) 2);
                        break;
                    }
                    if (nearby.animation < 17 && mode != -48879) {
                        Game.showMessage(0x5B);
                        break;
                    }
                    Game.hintTimer = 0;
                    break;
                }
                // Without a side key, he pauses on the ladder.
                if (!pressLeft && !pressRight) {
                    frameTimer = -1;
                    velY = 0;
                    break;
                }
                /* Step off sideways if there is no wall */
                hitBox[0] -= 4;
                hitBox[2] += 4;
                // The box is widened by 4 pixels each side for the wall test; x is restored
                // afterwards because the probes snap it.
                int savedX = posX;
                boolean free = pressLeft && !probeHorizontal(-11, true)
                        || pressRight && !probeHorizontal(1, true);
                hitBox[0] += 4;
                hitBox[2] -= 4;
                posX = savedX;
                // A free side steps off through 38 played backwards; phase -48879 makes case 38
                // turn this into a fall.
                if (free) {
                    mirrored = pressLeft;
                    playAnimation(38, -1, (byte) 1);
                    phase = -48879;
                    velY = 1024;
                }
                break;
            }

            case 22:
                // Attack from a hang or ladder: sound on keyframe 2. When done, he returns to the
                // pose in phase at keyframe minX, paused and marked done.
                if (frameIndex == 2) {
                    Game.playSound(4);
                }
                if (animDone) {
                    mirrored = false;
                    playAnimation(phase, minX, (byte) 4);
                    animDone = true;
                }
                break;

            case 23:
                // Dropping ends when the floor blocks.
                if (isSolidKind(probeFloor(false))) {
                    posY = targetY;
                    setAnimation(0);
                }
                break;

            case 24:
                if (animDone)
                    setAnimation(17);
                break;

            case 25: /* carrying the partner */
                // The carried NPC follows his x every tick.
                partner.posX = posX;
                if (velX != 0 && stopAtEdge(25) || !animDone)
                    break;
                velX = 0;
                playAnimation(25, -1, (byte) 2);

                // Standing still: the action key puts down a living NPC (26, phase 0) and counts
                // as down for a dead one. Down drops it: 26 with phase 1 for a living NPC, 27
                // backwards for a dead one. steerDir keeps the pose to end in: 0 after the action
                // key, 47 otherwise.
                if (!holdLeft && !holdRight) {
                    if (Game.keyHit(1048576)) {
                        if (partner.health > 0) {
                            phase = 0;
                            playAnimation(26, 0, (byte) 2);
                            partner.setAnimation(26);
                            break;
                        }
                        pressDown = true;
                    }
                    if (pressDown) {
                        steerDir = Game.keyHit(1048576) ? 0 : 47;
                        if (partner.health > 0) {
                            phase = 1;
                            playAnimation(26, 0, (byte) 2);
                            partner.setAnimation(26);
                            break;
                        }
                        playAnimation(27, -1, (byte) 1);
                        partner.playAnimation(25, -1, (byte) 1);
                    }
                    break;
                }
                // A key away from the facing turns round with the body (40, phase 0).
                if (mirrored && holdRight || !mirrored && holdLeft) {
                    int offX = hitBox[2] + hitBox[0];
                    posX += offX << 8;
                    phase = 0;
                    setAnimation(40);
                    partner.setAnimation(24);
                    break;
                }
                // A drop ahead leads to 40 with phase 1, which puts the body down over the edge.
                if (isEdgeAhead(0, 33)) {
                    phase = 1;
                    setAnimation(40);
                    break;
                }
                // Walks on at 2 pixels per tick when there is no wall or drop ahead.
                if ((holdLeft && !probeHorizontal(-11, true)
                        || holdRight && !probeHorizontal(1, true)) && !stopAtEdge(25)) {
                    playAnimation(25, 0, (byte) 2);
                    partner.playAnimation(partner.health > 0 ? 22 : 23, 0, (byte) 2);
                    velX = 512;
                    if (holdLeft) velX = -velX;
                }
                break;

            case 26:
                // Done: phase 0 carries again (25, NPC 21); otherwise the body is dropped (27 and
                // 25 backwards).
                if (animDone) {
                    if (phase == 0) {
                        playAnimation(25, -1, (byte) 2);
                        partner.setAnimation(21);
                        break;
                    }
                    playAnimation(27, -1, (byte) 1);
                    partner.playAnimation(25, -1, (byte) 1);
                }
                break;

            case 27:
                // Played backwards he lets go, turns and ends in pose steerDir; forwards he
                // carries it (25).
                if (animDone) {
                    if (reversed) {
                        partner  = null;
                        mirrored = !mirrored;
                        playAnimation(steerDir, -1, (byte) 2);
                        break;
                    }
                    playAnimation(25, -1, (byte) 2);
                    partner.setAnimation(21);
                }
                break;

            case 28:
                // In tile 8: the action key grabs a living NPC in reach (29). Input flags 0xE
                // leave the tile (28 backwards), facing the pressed side unless down is pressed.
                if (animDone) {
                    if (reversed) {
                        setAnimation(0);
                        break;
                    }
                    if (Game.keyHit(1048576)) {
                        Actor grabbed;
                        if ((grabbed = findNearestOf(7, 7, 1, -1, -1)) != null) {
                            setAnimation(29);
                            partner = grabbed;
                            grabbed.playAnimation(grabbed.animation, grabbed.frameIndex, (byte) 4);
                            grabbed.velX = 0;
                            grabbed.posX = posX;
                        }
                        break;
                    }
                    if ((Game.inputFlags & 0xE) != 0) {
                        if (!pressDown)
                            mirrored = pressLeft;
                        playAnimation(28, -1, (byte) 1);
                    }
                }
                break;

            case 29:
                // Keyframe 4 hits the grabbed NPC (27).
                if (frameIndex == 4) {
                    partner.playAnimation(27, 0, (byte) 2);
                    break;
                }
                if (animDone) {
                    playAnimation(28, -1, (byte) 2);
                    partner = null;
                }
                break;

            case 30: /* hurt */
            case 57:
                // Hurt pose done: back to lastAnim on its last keyframe.
                if (animDone)
                    playAnimation(lastAnim, -1, (byte) 2);
                break;

            case 31: /* dead */
                // Dead: keep falling while in the air (phase 0), then gameState 13 unless a
                // sequence runs.
                health = 0;
                holdAtEnd = true;
                if (animDone) {
                    if (phase == 0 && !isSolidKind(tileDown)) {
                        velY = 2048;
                        break;
                    }
                    if (Game.gameState != 20) {
                        Game.gameState = 13;
                        Game.frameCount = -1;
                    }
                }
                break;

            case 32:
                holdAtEnd = true;
                // The falling death ends on the ground or underwater.
                if (animDone && (isSolidKind(tileDown) || underwater)) {
                    Game.frameCount = -1;
                    Game.gameState = 13;
                }
                break;

            case 33: { /* falling */
                // A fall of more than 64 pixels from minX allows catching a box edge (mode 1).
                if (posY + (hitBox[3] << 8) - minX > 16384)
                    mode = 1;
                // The climb test runs with him moved 4 pixels backwards, and the move is undone
                // afterwards.
                posX += mirrored ? 1024 : -1024;
                int savedVelX = velX;
                boolean climbed = mode != 0 && tryClimbBox();
                posX -= mirrored ? 1024 : -1024;
                if (climbed) {
                    setAnimation(savedVelX == 0 ? 17 : 16);
                    posY = targetY - (hitBox[1] << 8);
                    posX = targetX - (getSideOffset(true) << 8);
                    break;
                }
                // A ladder can be caught at any time; the rest waits for keyframe 4.
                if (tryClimbLadder() || frameIndex != 4) break;

                checkSplash();
                // He falls at least 32 pixels per tick with a gravity of 4 pixels per tick
                // squared.
                if (velY <= 8192 || accelY == 0) {
                    velY = 8192;
                    accelY = 1024;
                }
                probeVertical(2, true);
                if (isSolidKind(tileDown)) {
                    /* Landed: the fall height decides the damage */
                    posY += hitBox[3] << 8;
                    posX += hitBox[4] << 8;
                    // Landing height below minX: under 64 pixels is a normal landing (37), over
                    // 140 kills, and over 100 costs one health in state 11. The result is 31 when
                    // dead, otherwise the hard landing 42.
                    if (posY < minX + 16384) {
                        phase = 0;
                        setAnimation(37);
                        break;
                    }
                    if (posY > minX + 35840) {
                        phase = 0;
                        health = 0;
                    } else if (posY > minX + 25600 && Game.gameState == 11) {
                        health--;
                        if (health == 0)
                            phase = 1;
                    }
                    Game.redrawFlags |= 2;
                    setAnimation(health == 0 ? 31 : 42);
                }
                break;
            }

            case 34:
                // Hanging from tiles 4 and 5: down falls (33) with minX at the feet.
                if (pressDown) {
                    int saveY = posY + (hitBox[3] << 8);
                    playAnimation(33, -1, (byte) 2);
                    posX -= hitBox[4] << 8;
                    minX = saveY;
                    posY -= hitBox[3] << 8;
                    break;
                }
                // Without side keys, a living NPC above (not in 18) shows the prompt and the
                // action key attacks it. Side keys move along the tiles (20).
                if (!pressLeft && !pressRight) {
                    Actor nearby;
                    if ((nearby = findNearestOf(7, 3, 1, -1, -1)) != null && nearby.animation != 18) {
                        Game.showMessage(0x5B);
                        if (Game.keyHit(1048576)) {
                            phase = 34;
                            minX = frameIndex;
                            playAnimation(22, 0, (byte) 2);
                        }
                        break;
                    }
                    Game.hintTimer = 0;
                    break;
                }
                mirrored = pressLeft;
                playAnimation(20, 0, (byte) 2);
                break;

            case 35:
                if (animDone) {
                    if (reversed) {
                        setAnimation(0);
                        if (mirrored)
                            posX = targetX - (hitBox[0] << 8) + 256;
                        else posX = targetX - (hitBox[2] << 8) - 256;
                        posY = (512 + targetY / 20) * 20 - 256;
                        walkAndCollide();
                        break;
                    }
                    playAnimation(47, -1, (byte) 1);
                    posY = targetY - 256;
                    posX = targetX - (getSideOffset(false) << 8);
                    holdAtEnd = !standUp();
                }
                break;

            case 36: /* throwing a grenade */
            case 54:
                if (frameIndex == 1) {
                    spawnChild(13, 1, 1);
                    Game.redrawFlags |= 1;
                }
                if (animDone)
                    playAnimation(animation == 36 ? 0 : 47, -1, (byte) 2);
                break;

            case 37: /* landing */
                if (animDone) {
                    playAnimation(phase, 0, (byte) 2);
                    if (animation == 0) {
                        /* the higher the fall, the louder */
                        alertNearby((posY + (hitBox[3] << 8) - minX) / 8192 + 1);
                        snapToGround(true);
                    }
                }
                break;

            case 38:
                holdAtEnd = true;
                if (animDone) {
                    if (reversed) {
                        if (phase == -48879) {
                            playAnimation(33, -1, (byte) 2);
                            minX = posY;
                            mode = 1;
                            posY -= hitBox[3] << 8;
                            velX = mirrored ? -768 : 768;
                            break;
                        }
                        standUp();
                        break;
                    }
                    if (mode == 0) {
                        phase = 1;
                        playAnimation(21, -1, (byte) 4);
                        break;
                    }
                    angle--;
                    if (angle >= 0) break;
                    playAnimation(38, -1, (byte) 1);
                    if (partner.params[2] >= 0) {
                        Actor linked;
                        if ((linked = Game.actors[partner.params[2]]).type == 2 && linked.animation == 11)
                            linked.playAnimation(13, 0, (byte) 2);
                    } else {
                        if (findEntityInRange(18, 9, 100) != null)
                            Game.eventState = 4;
                    }
                    Actor sw;
                    if ((sw = findEntityInRange(2, 5, -1)) != null && Game.levelId != 7) {
                        sw.frozen = false;
                        Game.levelFlags[sw.index] = 1;
                    }
                    partner.playAnimation(30, 0, (byte) 2);
                    partner = null;
                }
                break;

            case 39:
                if (animDone) {
                    if (partner == null) {
                        mirrored = !mirrored;
                        playAnimation(0, 0, (byte) 2);
                        if (!canTurnAround())
                            velX = mirrored ? 2048 : -2048;
                        break;
                    }
                    Game.playSound(4);
                    playAnimation(25, -1, (byte) 2);
                    partner.setAnimation(21);
                }
                break;

            case 40:
                if (phase == 0)
                    partner.posX = posX;
                if (frameTimer == 0)
                    mirrored = !mirrored;
                if (animDone) {
                    partner.mirrored = mirrored;
                    if (phase == 0) {
                        playAnimation(25, -1, (byte) 2);
                        velX = 0;
                        break;
                    }
                    mirrored = !mirrored;
                    setAnimation(0);
                    partner.mirrored = mirrored;
                    partner.setAnimation(18);
                    if (mirrored) {
                        posX = targetX + (hitBox[2] << 8);
                        partner.posX = targetX - (partner.hitBox[2] << 8) - 256;
                    } else {
                        posX = targetX + (hitBox[0] << 8);
                        partner.posX = targetX - (partner.hitBox[0] << 8) + 256;
                    }
                    partner = null;
                }
                break;

            case 41:
                if (animDone) {
                    posY = targetY;
                    int savedX = targetX;
                    standUp();
                    posX = savedX - (getSideOffset(false) << 8);
                }
                break;

            case 42: /* hard landing */
                holdAtEnd = true;
                if (frameIndex == 1 && posY + (hitBox[3] << 8) > minX + 4096) {
                    alertNearby((posY + (hitBox[3] << 8) - minX) / 8192 + 1);
                    hardLanding = true;
                }
                if (animDone) {
                    hardLanding = false;
                    setAnimation(0);
                    snapToGround(true);
                }
                break;

            case 46: {
                int col = ((posX >> 8) + hitBox[4]) / 20;
                int row = ((posY >> 8) + hitBox[1] + 4) / 20;
                if (Game.tileAt(col, row - 1) != 3 && Game.tileAt(col, row) != 3 && Game.tileAt(col, row + 1) != 3) {
                    ascentTracker = 0xDEAD;
                    setAnimation(16);
                }
                break;
            }

            case 47: /* crouching */
                holdAtEnd = true;
                if (animDone) {
                    if (reversed) {
                        standUp();
                        break;
                    }
                    if (partner != null && partner.type == 4 && (partner.animation != 1
                            || partner.animation == 1 && Game.keyHit(1048576))) {
                        partner.setAnimation(2);
                        Game.controlled = partner;
                        Game.cameraLocked = 1;
                        setAnimation(58);
                        break;
                    }
                    if (Game.keyHit(1048576)) {
                        if (standUp())
                            partner = findNearestOf(7, 7, -1, -1, -1);
                        playAnimation(47, -1, (byte) 2);
                        if (partner != null) {
                            mirrored = partner.mirrored;
                            setAnimation(27);
                            partner.setAnimation(25);
                            break;
                        }
                        processKeys(1048576);
                        break;
                    }
                    if (!holdLeft && !holdRight) {
                        if (pressUp) {
                            if (isOnTile(2)) {
                                mode = 0;
                                setAnimation(38);
                                posX = targetX;
                                break;
                            }
                            if (standUp())
                                playAnimation(47, 0, (byte) 1);
                            break;
                        }
                        if (holdDown) {
                            /* Ladder below on either side */
                            posX -= 1536;
                            boolean ladder = probeFloor(false) == 2;
                            posX += 1536;
                            if (!ladder) {
                                posX += 1536;
                                ladder = probeFloor(false) == 2;
                                posX -= 1536;
                            }
                            if (ladder) {
                                playAnimation(19, -1, (byte) 1);
                                posX = targetX;
                                break;
                            }
                            /* Otherwise climb down over the edge behind */
                            flipTo(!mirrored);
                            posX += mirrored ? -1024 : 1024;
                            boolean deep = isEdgeAhead(4, 33);
                            boolean shallow = !deep && isEdgeAhead(0, 33);
                            posX -= mirrored ? -1024 : 1024;
                            flipTo(!mirrored);
                            if (!deep && !shallow) break;
                            playAnimation(deep ? 18 : 35, -1, (byte) 1);
                            if (deep) {
                                posX = targetX - (hitBoxAlt[0] << 8);
                                if (!mirrored)
                                    posX -= 768;
                            } else {
                                posX = targetX - (getSideOffset(false) << 8);
                            }
                            posY -= hitBox[3] << 8;
                            break;
                        }
                        if (pendingAction != -48879 && !pushSideways()) break;
                        setAnimation(55);
                        break;
                    }
                    setAnimation(52);
                }
                break;

            case 52: /* crawling */
                if ((velX < 0 && !mirrored || velX > 0 && mirrored) && canTurnAround())
                    playAnimation(47, -1, (byte) 2);
                if (!stopAtEdge(47) && !isEdgeAhead(0, 33) && !pushSideways()) {
                    if ((mirrored && Game.keyTyped(4) || !mirrored && Game.keyTyped(8)) && !isOnTile(6))
                        setAnimation(56);
                    if (animDone && (!holdLeft || !mirrored || velX >= 0) && (!holdRight || mirrored || velX <= 0))
                        playAnimation(47, -1, (byte) 2);
                }
                break;

            case 56:
                if (!isEdgeAhead(0, 33) && !pushSideways() && animDone)
                    playAnimation(47, -1, (byte) 2);
                break;

            default:
                break;
        }

        pendingAction = 0;
    }

}
