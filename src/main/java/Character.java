/*
 * Runs one game actor, which may be the player, an AI unit or the boss. Each update, `update` gets
 * an input bitmask and turns it into movement and firing. For role 0 the mask comes from the
 * canvas state. For other roles it comes from `chooseAction`'s per-type AI, which for some types
 * sums rule-table weights in `computeFlags`. While fleeing, a walk back to `homeX` supplies it.
 * Bits 8, 16 and 2 become left, right and jump velocity. The whole mask goes to `updateAnimation`,
 * whose fire-state machine uses the tables loaded by `setAnimation` and calls `advanceFrame` and
 * `spawnEffect` to shoot. Static fields hold the shared boss timers and the condition flags used
 * by every unit.
 */
import javax.microedition.lcdui.Graphics;

public class Character extends GameObject {
    public SceneNode spawner;
    public SceneNode group;

    public boolean visible = true;

    /**
     * Role 0 reads the canvas input. The AI constructor sets 2, and the boss path raises it to 4.
     * The player constructor takes the role as an argument.
     */
    public byte role = 0;
    public byte animId = 0;
    public byte variant = 0;

    /**
     * Besides driving this character's own weapon, other units read it: `computeFlags` sets flag
     * 17 when a target's `fireState` is 2.
     */
    public byte fireState = 0;
    public boolean hasJitter = true;
    /**
     * The AI constructor stores `rawKind` minus 3 here. A value of 7 or more takes the boss path.
     */
    public byte unitType;
    /**
     * For AI units this picks the row of `unitStats` and `unitRanges`. For other roles `update`
     * treats 1 and 3 as falling until landing and 2 as waiting to respawn.
     */
    public byte phase;
    /**
     * Nonzero while the timed effect in `update` runs. Mode 1 lasts 10000 ms and any other nonzero
     * mode lasts 5000 ms, after which `reset` returns it to 0.
     */
    public byte mode;
    public byte speed;
    public byte pulse;
    public byte lastState;
    public byte nextState;
    public boolean fast;
    public byte offset;
    public byte bobHeight;
    /**
     * Advanced by 10 on every 30 ms tick of the timed effect and kept below 360.
     */
    public short angle;

    /**
     * `respawn` sets this to 2. When the waiting phase ends with `lives` at 0, the level-complete
     * screen is shown instead of another respawn.
     */
    public int lives;
    /**
     * The nearest other member of the same list. `chooseAction` records it for both members of a
     * pair, and `computeFlags` reads it for flags 33 and 34.
     */
    public Character rival;
    public int rivalDist;
    /**
     * Cleared on the rival that another unit finds, so that one scan pairs both characters.
     */
    public boolean searching = true;
    public Character target;
    public int targetX;
    public int targetY;
    public boolean attacking;
    public boolean hasTarget;
    public int targetDist;
    /**
     * Handed to `releaseSpawn` once a fleeing character reaches `homeX`, then set to -1.
     */
    public byte pendingKey;
    public boolean fleeing;
    public int homeX;
    /**
     * True during an attack window that lasts `chaseTime` ms. After it ends, `pauseTime` ms must
     * pass before a new window can open.
     */
    public boolean inChase;
    public boolean loops;
    public boolean waiting;

    public int moveX;
    public int moveY;
    public int detectRange;
    public int attackRange;
    public int chaseTime;
    public int pauseTime;
    public int cooldown;
    public int hitPoints;
    /**
     * Step direction for the walker's bob; `frameOffset` moves by this each 70 ms between -3 and
     * -8.
     */
    public int animDir = -1;
    /**
     * Jump gate: 0 after a jump starts, and set back to 1 on the ground, so each landing allows
     * one jump.
     */
    public int moveFlag = 1;

    public long lastBlinkTime;
    public long lastTickTime;
    public long lastMoveTime;
    public long chaseStartedAt;
    public long lastSeenTime;
    public long lastStateTime;
    public long lastSoundTime;
    public long lastAnimTime;

    // condition flags evaluated against the AI rule tables
    public static final boolean[] flags = new boolean[35];
    /**
     * Each of these three lists is indexed by flip, 0 for facing right and 1 for facing left, to
     * pick a sprite from `sprites`.
     */
    public byte[] startFrames;
    public byte[] fireFrames;
    public byte[] endFrames;
    /**
     * Shots left in the current animation. A value of -1 is never decremented by `advanceFrame`,
     * so it allows unlimited shots.
     */
    public int repeats = -1;
    /**
     * Chooses the follow-up when no burst can start: 0 loads animation 0, and any other value
     * calls `setAnimation(variant, nextAction)`.
     */
    public int nextAction = -1;
    public long lastFrameTime;
    /**
     * Shots left in the current burst. State 0 refills it from `frameStep` before each burst, and
     * `advanceFrame` fails once it reaches 0.
     */
    public long framesLeft;

    public long lastFrameAdvance;
    /**
     * Step of the overlay sequence used by animation ids 8 to 17 and 19, or -1 when no sequence is
     * playing.
     */
    public int frameNum = -1;

    /**
     * Once set, the boss's update stops its spawn cycle, falls under gravity and calls `onDeath`.
     */
    public static boolean gameOver;
    /**
     * `update` freezes this unit in place while the engine is not tracking the boss or a cutscene
     * is active.
     */
    public static GameObject bossGuard;
    /**
     * The single flying unit the boss creates. It is shared through this static field, so later
     * spawn cycles reuse it.
     */
    public static GameObject carrier;
    /**
     * These four tile values are what `findFloor` and `findWall` look for when they find the span
     * a walker can move along.
     */
    public static int floorTile;
    public static int ceilTile;
    public static int edgeTile;
    public static int wallTile;

    public Sprite[] sprites;
    /**
     * The frame pair in use. State changes switch it between the start, fire and end lists, and 0
     * means nothing is drawn.
     */
    public byte[] fireStateFrames;

    /**
     * `jitterRange` and `jitterLimit` bound the random horizontal jitter and vertical
     * `stepOffset`. Both are rerolled each update while firing.
     */
    public int jitterRange;
    public int jitterLimit;
    public int jitter;
    public int stepOffset;
    public long startDelay;
    public long frameDelay;
    public long endDelay;
    public long repeatDelay;

    /**
     * Number of shots per burst, copied into `framesLeft` when state 0 starts a burst.
     */
    public long frameStep = 1;

    /**
     * `cellX` and `cellXEnd` hold the column span found by `findFloor` and `findWall`. This flag
     * keeps them until the unit leaves the ground.
     */
    public boolean pathCached;
    public int cellX;
    public int cellXEnd;

    /**
     * The boss's spawn cycle: 0 waits for `nextSpawnTime`, and 1 or -1 moves the boss vertically
     * in that direction.
     */
    public static byte spawnState;
    public static long nextSpawnTime;
    public static long nextCallTime;

    /**
     * Stops any rising effect and starts timed effect `mode`. The three timers are backdated by
     * 100 ms so the 30 ms tick fires on the next update, and the 100 ms pulse follows once any
     * more time has passed. `speed` starts at 1 and `pulse` at 0.
     */
    public void reset(byte mode) {
        GameObject.engine.stopRising();
        this.mode = mode;
        long start = GameEngine.totalPlayTime - 100L;
        lastMoveTime = start;
        lastTickTime = start;
        lastBlinkTime = start;
        pulse = 0;
        speed = 1;
    }

    /**
     * Builds an AI unit or the boss and adds it to the list `cell` with team 1. The boss path
     * returns early with fixed stats. Other kinds load their hitbox, muzzle, movement and AI
     * ranges from the per-kind tables, then apply per-type setup.
     */
    public Character(SceneNode actors, SceneNode neighborList, byte rawKind, byte phase, int pixelX, int pixelY, SceneNode cell) {
        this.role = 2;
        // For example, raw kind 9 gives `unitType` 6, which is the flying chaser the boss creates.
        byte kindIdx = (byte) (rawKind - 3);
        this.unitType = kindIdx;

        this.phase = phase;
        this.spawner = actors;
        this.group = neighborList;
        this.cell = cell;
        cell.addChild(this, null);
        team = 1;
        if (unitType >= 7) {
            spawnState = 0;
            nextCallTime = 0;
            nextSpawnTime = 0;
            role = 4;
            gameOver = false;
            frameImages = Sprite.miscSprites[6];
            animated = false;
            affectedByGravity = false;
            visible = true;
            moveY = 0;
            moveX = 0;
            stunDuration = 230L;
            frameDuration = 70L;
            hitPoints = 2;
            // Coordinates here are in position units and are shifted down by 10 before
            // `setBounds`, unlike `respawn`, which passes them through unchanged.
            setBounds((byte) 12, pixelX >> 10, pixelY >> 10, 38, 0x29, true);
            maxHealth = 3000;
            health = 3000;
            cooldown = 1000;
            offset = 0;
            bobHeight = 23;
            setAnimation((byte) 6, -1);
            GameObject.engine.boss = this;
            // Pins the boss to the right edge of the level, with its bottom 50 pixels above the
            // map's lower edge.
            posX = levelWidth - width;
            posY = ((GameObject.engine.mapHeight - 50) << 10) - height;
            return;
        }
        // The hitbox is the table width minus 3 by the table height.
        setBounds((byte) 5, pixelX >> 10, pixelY >> 10, GameObject.unitBoxes[kindIdx * 2] - 3, GameObject.unitBoxes[(kindIdx * 2) + 1], false);
        animated = false;
        offset = GameObject.unitMuzzles[kindIdx * 2];
        bobHeight = GameObject.unitMuzzles[(kindIdx * 2) + 1];
        // unitStats per kind and phase holds animation, moveX, moveY, the fast flag and the rule
        // index; unitRanges holds detect range, attack range, chase time, pause time and health.
        // The ranges are shifted to match position units.
        moveX = GameObject.unitStats[kindIdx][phase][1] << 10;
        moveY = GameObject.unitStats[kindIdx][phase][2] << 10;
        fast = GameObject.unitStats[kindIdx][phase][3] == 1;
        detectRange = GameObject.unitRanges[kindIdx][phase][0] << 10;
        attackRange = GameObject.unitRanges[kindIdx][phase][1] << 10;
        chaseTime = GameObject.unitRanges[kindIdx][phase][2];
        pauseTime = GameObject.unitRanges[kindIdx][phase][3];
        maxHealth = GameObject.unitRanges[kindIdx][phase][4];
        health = maxHealth;
        setAnimation(GameObject.unitStats[kindIdx][phase][0], -1);
        // The initial `velX` of +1 or -1 points toward the player when one exists.
        if (GameObject.engine.player != null) {
            if (posX < GameObject.engine.player.posX) { velX = 1; } else { velX = -1; }
        }
        // Types 0 and 1 are frame-stepping walkers, and 2 and 3 are animated rule-driven units.
        // Type 5 is a hidden turret and 6 is the flyer. Type 4 keeps the table defaults.
        switch (unitType) {
            case 0:
            case 1:
                cooldown = 200;
                setAnimationSet((byte) 6);
                visible = false;
                stunDuration = 250L;
                if (unitType == 1) {
                    frameImages = Sprite.hudSprites[2];
                } else {
                    frameImages = Sprite.itemSprites[2];
                }
                animIndex = 2;
                frameOffset = -3;
                // For walkers `moveY` becomes a step interval in ms, compared against
                // `lastAttackTime` in `chooseAction`. For example, a table value of 3 gives (3072
                // * 20) >> 10 = 60 ms per frame step.
                moveY = ((moveY * 20) >> 10);
                break;
            case 2:
                animated = true;
                frameImages = Sprite.miscSprites[8];
                setAnimationSet((byte) 7);
                currentFrames = animationSet[0];
                frameIndex = 0;
                frameDuration = 70L;
                break;
            case 3:
                animated = true;
                frameImages = Sprite.miscSprites[7];
                setAnimationSet((byte) 7);
                currentFrames = animationSet[0];
                frameIndex = 0;
                frameDuration = 70L;
                break;
            case 5:
                affectedByGravity = false;
                fixedPosition = true;
                frameImages = Sprite.hudSprites[3];
                stunDuration = 150L;
                // Lifts the turret by 2048 units, which is 2 pixels.
                posY -= 2048;
                visible = false;
                // On level 9 this kind is stored as boss with health -1.
                if (GameEngine.currentLevel == 9) {
                    maxHealth = -1;
                    health = -1;
                    bossGuard = this;
                }
                break;
            case 6:
                cooldown = 200;
                affectedByGravity = false;
                fixedPosition = true;
                visible = false;
                stunDuration = 250L;
                frameImages = Sprite.miscSprites[9];
                moveY = 0;
                moveX = 0;
                stunDuration = 230L;
                frameDuration = 70L;
                break;
        }
    }

    /**
     * Builds a player-side character on team 0 and hands placement, stats and list insertion to
     * `respawn` with bounds kind 1.
     */
    public Character(byte role, int pixelX, int pixelY, SceneNode cell, byte type) {
        this.role = role;
        team = 0;
        respawn((byte) 1, pixelX, pixelY, cell, type);
    }

    /**
     * Scans left along row `cellY` from `startX`. It returns a `floorTile` column itself or the
     * column after a `ceilTile`. If neither is found, or the unit is airborne, it returns 0.
     * Column 0 is never inspected.
     */
    public int findFloor(int startX, int cellY) {
        if (!onGround) {
            return 0;
        }
        int x = startX;
        while (x > 0) {
            if (GameObject.terrain[x][cellY] == floorTile) {
                return x;
            }
            if (GameObject.terrain[x][cellY] == ceilTile) {
                return x + 1;
            }
            x--;
        }
        return 0;
    }

    /**
     * Scans right along row `cellY`. It returns an `edgeTile` column itself or the column before a
     * `wallTile`. If neither is found, or the unit is airborne, it returns the last map column.
     */
    public int findWall(int startX, int cellY) {
        if (!onGround) {
            return GameObject.engine.mapColumns - 1;
        }
        int x = startX;
        while (x < GameObject.engine.mapColumns - 1) {
            if (GameObject.terrain[x][cellY] == edgeTile) {
                return x;
            }
            if (GameObject.terrain[x][cellY] == wallTile) {
                return x - 1;
            }
            x++;
        }
        return GameObject.engine.mapColumns - 1;
    }

    /**
     * Fills the static `flags` array from this unit's state, its target, its rival and the
     * terrain. It then applies the unit's rule set and turns the summed weights into an input
     * mask. The mask uses 2 for jump, 8 for left, 16 for right and 32 for attack.
     */
    public int computeFlags() {
        int a = 0;
        int b = 0;
        int c = 0;
        int d = 0;
        int inputMask = 0;
        // Positions carry 10 fractional bits, so dividing by 0x4000 gives 16-pixel cells. For
        // example, `posX` 40960 (40 px) is column 2.
        int leftCol = (posX + halfWidth) / 0x4000;
        int rightCol = (posX + width) / 0x4000;
        int col     = posX / 0x4000;
        int row     = posY / 0x4000;

        if (!onGround) {
            pathCached = false;
        }
        // The span is recomputed whenever the unit is airborne. At those times `findFloor` and
        // `findWall` return the whole row, 0 to the last column.
        if (!pathCached) {
            cellX = findFloor(leftCol, row);
            cellXEnd = findWall(rightCol, row);
            pathCached = true;
        }
        flags[1] = velX < 0;
        flags[2] = velX > 0;
        flags[3] = velX == 0;
        flags[4] = hitBlocked;
        flags[5] = GameObject.abs(leftCol - cellX) < 1;
        flags[6] = GameObject.abs(rightCol - cellXEnd) < 1;
        flags[7] = leftCol == cellX;
        flags[8] = rightCol == cellXEnd;
        // Flags 9 to 13 describe this unit: health under 30, stunned, standing on the row in
        // `groundHeights`, attacking, and having a target.
        flags[9] = health < 30;
        flags[10] = stunned;
        flags[11] = GameObject.groundHeights[col] == row;
        flags[12] = attacking;
        flags[13] = hasTarget;
        // Flags 14 to 27 describe the target: its health, motion, fire and stun state, its side
        // and height relative to this unit, and its attack distance.
        if (hasTarget) {
            flags[14] = target.health < 30;
            flags[15] = target.velX < 0;
            flags[16] = target.velX > 0;
            flags[17] = target.fireState == 2;
            flags[18] = target.hitBlocked;
            flags[19] = target.stunned;
            flags[20] = targetX <= posX;
            flags[21] = targetX >= posX;
            flags[22] = targetY > posY;
            flags[23] = targetY < posY;
            boolean sameRow = GameObject.groundHeights[targetX / 0x4000] == (targetY / 0x4000);
            // True when both units, or neither, stand on their column's ground-height row.
            flags[24] = (flags[11] && sameRow) || (!flags[11] && !sameRow);
            flags[25] = targetDist < attackRange;
            flags[26] = targetDist < (attackRange / 2);
            flags[27] = sameRow;
        } else {
            // Clears flags 14 to 27 so that values left from an earlier target cannot satisfy
            // rules.
            for (int i = 14; i <= 0x1b; i++) {
                flags[i] = false;
            }
        }
        // Facing 2 is left, as the drawing and shooting code show, and facing 5 is right.
        flags[28] = facing == 2;
        flags[29] = facing == 5;
        int edgeTolA = 0;
        int edgeTolB = 0;
        // When the unit faces its target, the active-area edge on that side is widened by 20000
        // units for flags 30 and 31.
        if (flags[28] && flags[20]) {
            edgeTolA = 20000;
        } else if (flags[29] && flags[21]) {
            edgeTolB = 20000;
        }
        flags[30] = posX > GameObject.engine.activeLeft - edgeTolA;
        flags[31] = (posX + width) < GameObject.engine.activeRight + edgeTolB;
        flags[32] = false;
        // Flag 32 looks at the tile under the unit. If that tile is empty or not solid, it looks
        // one column ahead in the facing direction. It is set when the tile's `themeTiles` value
        // is 4 to 6 while facing left, or 1 to 3 while facing right.
        if (onGround) {
            byte tile = GameObject.engine.tileMap[col][row];
            if (tile == -1 || !GameObject.engine.solidTiles[tile]) {
                int nextCol = col + (flags[28] ? -1 : 1);
                if (nextCol < 0) {
                    nextCol = 0;
                }
                tile = GameObject.engine.tileMap[nextCol][row];
            }
            if (tile != -1 && GameObject.engine.solidTiles[tile]) {
                if (flags[28]) {
                    byte tk = GameObject.engine.themeTiles[tile];
                    flags[32] = tk >= 4 && tk <= 6;
                } else {
                    byte tk = GameObject.engine.themeTiles[tile];
                    flags[32] = tk >= 1 && tk <= 3;
                }
            }
        }
        for (int i = 34; i >= 33; i--) {
            flags[i] = false;
        }
        // When the rival is within `halfWidth` and faces the same way, flag 33 marks this unit as
        // behind the rival in its direction of travel. Flag 34 marks it as level with or ahead of
        // the rival.
        if (rival != null && rivalDist <= halfWidth && rival.facing == facing) {
            if (facing == 2) {
                if (posX > rival.posX) {
                    flags[33] = true;
                } else {
                    flags[34] = true;
                }
            } else {
                if (posX < rival.posX) {
                    flags[33] = true;
                } else {
                    flags[34] = true;
                }
            }
        }
        // each rule whose conditions all hold adds its weights
        byte rule = GameObject.unitStats[unitType][phase][4];
        // The rule set index comes from `unitStats` entry 4 for this kind and phase.
        byte[][] conds = GameObject.ruleConditions[rule];
        short[][] effects = GameObject.ruleWeights[rule];
        int ruleCount = conds.length;
        for (int r = 0; r < ruleCount; r++) {
            boolean match = true;
            // A null condition list matches every time.
            if (conds[r] != null) {
                int condCount = conds[r].length;
                for (int j = 0; j < condCount && match; j++) {
                    byte cond = conds[r][j];
                    // A positive entry requires that flag to be true, and a negative entry
                    // requires it to be false. For example, -9 matches only while health is at
                    // least 30.
                    if (cond > 0) {
                        match &= flags[cond];
                    } else {
                        match &= !flags[-cond];
                    }
                }
            }
            if (match) {
                a += effects[r][0];
                b += effects[r][1];
                c += effects[r][2];
                d += effects[r][3];
                // Weight entry 4 equal to 1 cancels the attack. Clearing flag 12 lets later rules
                // in the same pass see the change.
                if (effects[r][4] == 1) {
                    attacking = false;
                    flags[12] = false;
                }
            }
        }
        inputMask |= (attacking ? 32 : 0);
        if (d > 0) {
            inputMask |= 2;
        }
        // Weights `a` and `b` compete, and `c` is the bar to beat. For example, a=2, b=6, c=4
        // gives right (0x10); a=5, b=3, c=4 gives left (8); a=2, b=3, c=4 gives neither. Ties
        // between `a` and `b` fall to the left test.
        if (a < b) {
            if (b > c) {
                inputMask |= 0x10;
            }
        } else if (a > c) {
            inputMask |= 8;
        }
        return inputMask;
    }

    /**
     * Returns this update's input mask, or -1 to idle. Role 0 takes `GameCanvas.state`, or 0 while
     * `gameState` is 5. Other roles first find a target and a rival and update the chase window,
     * then branch on `unitType`.
     */
    public int chooseAction() {
        if (role == 0) {
            int action;
            if (GameObject.engine.gameState == 5) {
                action = 0;
            } else {
                action = GameCanvas.state;
            }
            return action;
        }
        if (GameObject.engine.player == null) {
            return -1;
        }
        hasTarget = false;
        attacking = false;
        // Scans the opposite side: a unit in `allyList` looks through `enemyList`, and any other
        // unit looks through `allyList`. Both lists are walked from `next`, skipping the head
        // node.
        SceneNode node = (cell == GameObject.engine.allyList ? GameObject.engine.enemyList : GameObject.engine.allyList).next;
        targetDist = Integer.MAX_VALUE;
        while (node != null) {
            Character other = (Character) node.item;
            node = node.next;
            int dist = GameObject.approxDistance(other.posX - posX, other.posY - posY);
            // Keeps the nearest candidate within `detectRange`. Its position is copied into
            // `targetX` and `targetY` for the flag tests.
            if (dist < targetDist && dist <= detectRange) {
                targetDist = dist;
                targetX = other.posX;
                targetY = other.posY;
                target = other;
                targetDist = dist;
                hasTarget = true;
            }
        }
        if (searching) {
            SceneNode scan = cell.next;
            rival = null;
            rivalDist = Integer.MAX_VALUE;
            while (scan != null) {
                Character other = (Character) scan.item;
                scan = scan.next;
                if (other != this) {
                    int dist = GameObject.approxDistance(other.posX - posX, other.posY - posY);
                    if (dist < rivalDist) {
                        rivalDist = dist;
                        rival = other;
                    }
                }
            }
            // Pairing is mutual, so the rival skips its own scan and reuses this distance.
            if (rival != null) {
                rival.searching = false;
                rival.rival = this;
                rival.rivalDist = rivalDist;
            }
        }
        // Example with `chaseTime` 2000 and `pauseTime` 1000: while a window is open, the unit
        // attacks whenever the target is within `attackRange`. After 2000 ms the window closes.
        // Once 1000 more ms pass, a new window opens only if a target is in range at that moment.
        boolean inRange = hasTarget && targetDist < attackRange;
        if (inChase) {
            if (currentTime - chaseStartedAt > chaseTime) {
                inChase = false;
                lastSeenTime = currentTime;
            } else if (inRange) {
                attacking = true;
            }
        } else if (currentTime - lastSeenTime > pauseTime) {
            chaseStartedAt = currentTime;
            attacking = inRange;
            inChase = inRange;
        }
        int action = 0;
        switch (unitType) {
            case 0:
            case 1:
                // Walker frame table, as used below: [0] and [1] are stun frames, [2] to [3] the
                // left-walking range, [8] to [9] the right-walking range, [4] and [5] the frames
                // used in place of [0] or [1] when a step lands on them, and [6] and [7] the
                // frames after recovery.
                byte[] frames = GameObject.walkerFrames;
                if (currentTime - lastAnimTime > 70L) {
                    lastAnimTime = currentTime;
                    frameOffset += animDir;
                    if (frameOffset == -3) {
                        animDir = -1;
                    } else if (frameOffset == -8) {
                        animDir = 1;
                    }
                }
                // `onGround` is set from the terrain under the walker only so that `computeFlags`
                // gets a span. The real value is restored right afterwards.
                boolean wasOnGround = onGround;
                int col = posX / 0x4000;
                int row = posY / 0x4000;
                byte tile = GameObject.terrain[col][row];
                // Without a cached span this forces true, so the first call scans the row instead
                // of returning the whole map width.
                onGround = pathCached && tile != -1 && GameObject.slopeTypes[tile];
                if (!pathCached) {
                    onGround = true;
                }
                int flagMask = computeFlags();
                onGround = wasOnGround;
                int dir = ((flagMask & 8) != 0) ? -1 : 1;
                // When the stun expires, the walker switches to its recovery frame and skips this
                // update.
                if (stunned && (currentTime - stunStartTime) > stunDuration) {
                    stunned = false;
                    if (frameIndex == frames[0]) {
                        frameIndex = frames[6];
                    } else {
                        frameIndex = frames[7];
                    }
                    return 0;
                }
                if (stunned) {
                    if (frameIndex <= frames[0]) {
                        frameIndex = frames[0];
                    } else {
                        frameIndex = frames[1];
                    }
                    return 0;
                }
                // While in the left range and still heading left, the frame steps once per `moveY`
                // ms and wraps from below [2] back to [3]. The right range does the same from
                // above [9] back to [8].
                if (frameIndex <= frames[3] && dir == -1) {
                    if (currentTime - lastAttackTime >= moveY) {
                        lastAttackTime = currentTime;
                        frameIndex += dir;
                        if (frameIndex < frames[2]) {
                            frameIndex = frames[3];
                        }
                    }
                    return flagMask;
                }
                if (frameIndex >= frames[8] && dir == 1) {
                    if (currentTime - lastAttackTime >= moveY) {
                        lastAttackTime = currentTime;
                        frameIndex += dir;
                        if (frameIndex > frames[9]) {
                            frameIndex = frames[8];
                        }
                    }
                    return flagMask;
                }
                // For 100 ms after a stun's duration, the walker keeps pushing left or right
                // depending on which side of frame [0] it is on.
                if (currentTime - stunStartTime <= (stunDuration + 100L)) {
                    if (frameIndex <= frames[0]) {
                        return 8;
                    }
                    return 16;
                }
                if (!stunned && currentTime - lastAttackTime >= moveY) {
                    lastAttackTime = currentTime;
                    frameIndex += dir;
                    if (frameIndex < frames[2]) {
                        frameIndex = frames[3];
                    } else if (frameIndex > frames[9]) {
                        frameIndex = frames[8];
                    }
                    if (frameIndex == frames[0] || frameIndex == frames[1]) {
                        if (dir == -1) {
                            frameIndex = frames[4];
                        } else {
                            frameIndex = frames[5];
                        }
                    }
                }
                // Walkers move by stepping frames rather than by velocity, so this path returns no
                // input bits.
                return 0;
            case 2:
            case 3:
                return computeFlags();
            case 5:
                // Cycle 0 to 1 to 2 to 3 to 0. The state changes at most once per
                // gunStateDelays[phase], and attacks are allowed only in state 2.
                if (lastState == 1) {
                    nextState = 2;
                }
                if (lastState == 3) {
                    nextState = 0;
                }
                // An attack request in state 0 starts the cycle toward state 2 and is dropped
                // until then. In state 2 the turret holds that state and turns toward the target.
                if (attacking) {
                    if (lastState != 2) {
                        attacking = false;
                        if (lastState == 0) {
                            nextState = 1;
                        }
                    } else {
                        nextState = 2;
                        if (targetX < posX) {
                            facing = 2;
                        } else {
                            facing = 5;
                        }
                    }
                } else if (lastState == 2 && !inChase) {
                    nextState = 3;
                }
                // Only this delayed commit changes `lastState`, so `nextState` can be overwritten
                // several times before a change takes effect.
                if ((currentTime - lastStateTime) > GameObject.gunStateDelays[phase]) {
                    lastStateTime = currentTime;
                    lastState = nextState;
                }
                if (stunned && (currentTime - stunStartTime) > stunDuration) {
                    stunned = false;
                }
                // The turret shows and uses sprite 1 only in state 2; `intersects` also ignores it
                // while in state 0.
                animIndex = (byte) (lastState == 2 ? 1 : 0);
                visible = (animIndex == 1);
                return attacking ? 32 : 0;
            case 6:
                // The flyer steers so that its `posY` minus the target's bottom edge settles at
                // 32768 units. It accelerates 100 per update vertically and 150 horizontally
                // toward the target.
                int accelX = 0;
                int accelY = 0;
                int yGap = 0;
                int xGap = Integer.MAX_VALUE;
                if (hasTarget) {
                    int targetBottom = target.posY + target.height;
                    yGap = posY - targetBottom;
                    xGap = posX + halfWidth - (targetX + target.halfWidth);
                    // Steering stops only when the flyer is within 10000 units of the target and
                    // the vertical gap is exactly 32768.
                    if (GameObject.distance(this, target) > 10000 || yGap != 32768) {
                        if (yGap < 32768) {
                            accelY = 100;
                        } else if (yGap > 32768) {
                            accelY = -100;
                        }
                        if (posX < target.posX) {
                            accelX = 150;
                        } else {
                            accelX = -150;
                        }
                    }
                }
                boolean wasLeft = moveX < 0;
                moveX += accelX;
                // Speed is clamped to 2048 units horizontally and 1024 vertically per update.
                if (moveX < -2048) {
                    moveX = -2048;
                }
                if (moveX > 2048) {
                    moveX = 2048;
                }
                moveY += accelY;
                if (moveY < -1024) {
                    moveY = -1024;
                }
                if (moveY > 1024) {
                    moveY = 1024;
                }
                // Forced on the ground so that `move` and the jump gate treat the flyer as
                // grounded.
                onGround = true;
                moveFlag = 1;
                move(moveX, moveY);
                if (stunned && (currentTime - stunStartTime) > stunDuration) {
                    stunned = false;
                    animIndex = 0;
                } else if (stunned) {
                    animIndex = 2;
                } else if ((currentTime - lastAttackTime) > frameDuration) {
                    lastAttackTime = currentTime;
                    animIndex = (byte) ((animIndex + 1) % 2);
                }
                // Fires only when it is past the hover gap, inside an attack window, and within
                // 26000 units horizontally of the target's centre.
                if (yGap > 32768 && attacking && GameObject.abs(xGap) < 26000) {
                    return 32;
                }
                return 0;
        }
        // Type 4 and any other type not listed return -1, so `update` only animates and holds it
        // still.
        return -1;
    }

    /**
     * Places this player-side character in list `cell` with two lives and a 23 by 20 hitbox.
     * Health and `maxHealth` come from `playerStats`, then `setDefaults` loads its movement and
     * sprites.
     */
    public void respawn(byte kind, int pixelX, int pixelY, SceneNode cell, byte type) {
        this.cell = cell;
        typeId = type;
        lives = 2;
        setBounds(kind, pixelX, pixelY, 23, 0x14, false);
        // Each playerStats row has 4 entries per type: [0] is health, [1] moveX and [2] moveY.
        health = GameObject.playerStats[(4 * typeId) + 0];
        maxHealth = health;
        setDefaults();
        animated = true;
        cell.addChild(this, null);
    }

    /**
     * Steps the character once per frame. It handles the boss guard freeze, the jump gate, the
     * timed effect, the clock choice and cutscenes first. For non-AI roles it runs the death and
     * respawn phases, and for AI roles it skips them. Finally it gets an action mask, converts it
     * to velocity, moves and animates.
     */
    public void update() {
        if (this == bossGuard && (!GameObject.engine.trackBoss || GameObject.engine.cutsceneActive)) {
            move(0, 0);
            return;
        }
        if (moveFlag == 0 && onGround) {
            moveFlag = 1;
        }
        // A copy taken before `chooseAction` can change the field. The flee and velocity steps
        // below use this copy.
        int moveX = this.moveX;
        if (mode != 0) {
            long sinceBlink = GameEngine.totalPlayTime - lastBlinkTime;
            long sinceTick = GameEngine.totalPlayTime - lastTickTime;
            long sinceMove = GameEngine.totalPlayTime - lastMoveTime;
            long period = 5000L;
            if (mode == 1) {
                period = 10000L;
            }
            long half = period >> 1;
            // `pulse` counts up once per 100 ms.
            if (sinceMove > 100L) {
                lastMoveTime = GameEngine.totalPlayTime;
                pulse++;
            }
            // Every 30 ms `speed` rises by 1 up to 20 during the first half of the period, then
            // falls linearly. For example, with a 10000 ms period at 7500 ms, speed is (2500 * 20)
            // / 5000 = 10.
            if (sinceTick > 30L) {
                lastTickTime = GameEngine.totalPlayTime;
                angle = (short) ((angle + 10) % 360);
                if (sinceBlink <= half) {
                    speed++;
                    if (speed > 20) {
                        speed = 20;
                    }
                } else {
                    speed = (byte) (((period - sinceBlink) * 20L) / half);
                }
            }
            if (sinceBlink > period) {
                reset((byte) 0);
            }
        }
        // team picks the clock: 0 uses realTime, 1 uses gameTime.
        if (team == 0) {
            this.currentTime = GameObject.engine.realTime;
        } else {
            this.currentTime = GameObject.engine.gameTime;
        }
        // During a cutscene only a fleeing character keeps acting. In `gameState` 5 the others
        // still animate and settle in place.
        if (GameObject.engine.cutsceneActive && !fleeing) {
            if (GameObject.engine.gameState == 5) {
                updateAnimation(0);
                move(0, 0);
            }
            return;
        }
        if ((role != 2 && role != 4) && phase != 0) {
            // Phase 3 ends at landing with phase 0. The phase 1 and 2 checks below then do
            // nothing, and this update returns without acting.
            if (phase == 3) {
                move(velX, velY);
                if (onGround) {
                    phase = 0;
                }
            }
            if (phase == 1) {
                move(velX, velY);
                if (onGround) {
                    phase = 2;
                    frameIndex = 1;
                    animIndex = 1;
                    lastSeenTime = currentTime;
                }
            } else if (phase == 2 && currentTime - lastSeenTime > 1000L) {
                if (lives == 0) {
                    GameObject.engine.showLevelComplete();
                    return;
                }
                retarget();
                lives--;
                if (this == GameObject.engine.player) {
                    GameEngine.lives--;
                }
                GameObject.engine.showLevelStart();
            }
            return;
        }
        int action = 0;
        int pad = 0;
        boolean canAct;
        // AI and the boss act in `gameState` 1, 3 or 5. Player roles act only in state 1 and only
        // while not fleeing.
        if (role == 2 || role == 4) {
            canAct = GameObject.engine.gameState == 3 || GameObject.engine.gameState == 1 || GameObject.engine.gameState == 5;
        } else {
            canAct = !fleeing && GameObject.engine.gameState == 1;
        }
        if (canAct) {
            if (role == 4) {
                if (!GameObject.engine.trackBoss) {
                    return;
                }
                updateAnimation(0);
                if (!gameOver) {
                    long now = currentTime;
                    if (stunned && (now - stunStartTime) > stunDuration) {
                        stunned = false;
                        animIndex = 0;
                    } else if (stunned) {
                        animIndex = 1;
                    }
                    if (spawnState == 0) {
                        // The boss idles until `nextSpawnTime`, then sets the next deadline to
                        // `randomMod(8000)` plus 8000 ms and starts moving.
                        if (now > nextSpawnTime) {
                            nextSpawnTime = now + (GameObject.randomMod(8000) + 8000L);
                            spawnState = 1;
                        }
                    } else if (spawnState == 1 || spawnState == -1) {
                        // The boss moves 1200 units per update in the direction of `spawnState`.
                        // It bounces between 32768 units from the top and the map's bottom.
                        move(0, 1200 * spawnState);
                        if (posY <= 32768) {
                            spawnState = 1;
                        } else if (posY > GameObject.engine.mapHeight << 10) {
                            spawnState = -1;
                        }
                        // At the deadline the boss returns to idling and creates the flyer if none
                        // exists yet. It then keeps the flyer on team 1.
                        if (now > nextSpawnTime) {
                            nextSpawnTime = now + (GameObject.randomMod(5000) + 1000L);
                            spawnState = 0;
                            if (carrier == null) {
                                // Raw kind 9 becomes unitType 6 after the -3 offset, so this builds
                                // the flying chaser. Only one is created while carrier is
                                // non-null.
                                carrier = new Character(null, null, (byte) 9, (byte) 2, posX, posY + (GameObject.engine.mapHeight << 10), GameObject.engine.enemyList);
                            }
                            carrier.team = 1;
                        }
                        // At random intervals the boss faces left and runs one update with the
                        // attack bit, which drives its weapon state machine.
                        if (now > nextCallTime) {
                            nextCallTime = now + (GameObject.randomMod(3000) + 1500L);
                            facing = 2;
                            updateAnimation(32);
                        }
                    }
                    return;
                }
                // After `gameOver` the boss falls under gravity and is removed once its row is at
                // or above the ground height of its column. `onDeath` is called on every such
                // update.
                affectedByGravity = true;
                move(0, 0);
                if ((posY / 0x4000) <= GameObject.groundHeights[posX / 0x4000]) {
                    affectedByGravity = false;
                    velY = 0;
                    velX = 0;
                    remove();
                }
                onDeath(null);
                action = 0;
            } else {
                action = chooseAction();
            }
        } else if (fleeing && GameObject.engine.gameState != 2) {
            // Walks toward `homeX` at `moveX`, pressing left or right. It stops when the next step
            // would reach or pass `homeX`.
            int stepX = moveX;
            boolean reached = false;
            // homeX is the x position to return to. The pending key is released only on arrival.
            if (posX > homeX) {
                stepX = -moveX;
                if ((posX + stepX) <= homeX) {
                    reached = true;
                }
            } else if ((posX + stepX) >= homeX) {
                reached = true;
            }
            if (stepX > 0) {
                action = 16;
            } else {
                action = 8;
            }
            if (reached) {
                fleeing = false;
                GameObject.engine.releaseSpawn(pendingKey);
                pendingKey = -1;
            }
        }
        if (action == -1) {
            updateAnimation(0);
            move(0, 0);
            return;
        }
        // Bits 0x100 and 0x200 each count as jump plus one direction, so 0x108 & 0x302 is nonzero
        // and the mask both jumps and goes left.
        boolean jump = (action & 0x302) != 0;
        boolean left = (action & 0x108) != 0;
        boolean right = (action & 0x210) != 0;
        // On the ground, `velX` is set directly from the move speed and any earlier `velY` is
        // dropped.
        if (onGround) {
            velY = 0;
            if (left) {
                velX = -moveX;
            } else if (right) {
                velX = moveX;
            } else {
                velX = 0;
            }
            if (jump) {
                // moveFlag 0 blocks a further jump. The start of update sets it back to 1 when the character
                // is on ground at the start of an update.
                if (moveFlag > 0) {
                    moveFlag = 0;
                    velY = moveY;
                }
            } else {
                moveFlag = 1;
                velY = 0;
            }
        } else if (left) {
            if (velX > -GameObject.maxSpeed) {
                velX -= GameObject.maxSpeed;
                if (velX < -GameObject.maxSpeed) {
                    velX = -GameObject.maxSpeed;
                }
            }
        } else if (right) {
            if (velX < GameObject.maxSpeed) {
                velX += GameObject.maxSpeed;
                if (velX > GameObject.maxSpeed) {
                    velX = GameObject.maxSpeed;
                }
            }
        }
        move(velX, velY);
        updateAnimation(action);
    }

    /**
     * Brings the character back after death. It faces away from `direction`, restores full health
     * and collision, reloads its animation and defaults, and starts the mode 2 timed effect. For
     * the player it also clears the engine's energy.
     */
    public void retarget() {
        facing = (direction == 2) ? (byte) 5 : (byte) 2;
        currentFrames = animationSet[(facing == 2) ? 0 : 1];
        frameIndex = 0;
        animated = true;
        phase = 0;
        health = maxHealth;
        collidable = true;
        if (nextAction == 0) {
            setAnimation((byte) 0, -1);
        } else {
            setAnimation(variant, nextAction);
        }
        velY = 0;
        velX = 0;
        setDefaults();
        reset((byte) 2);
        if (this == GameObject.engine.player) {
            GameObject.engine.energy = 0;
        }
    }

    /**
     * Loads movement speeds from `playerStats` for `typeId`, then the player sprite set, head
     * overlay, animation set and a 23 by 20 pixel body. Type 2 uses its own head offsets.
     */
    public void setDefaults() {
        moveX = GameObject.playerStats[(4 * typeId) + 1];
        moveY = GameObject.playerStats[(4 * typeId) + 2];
        // Computed from the old `width`. The value used later comes from the recomputation after
        // `width` is fixed to 23552.
        halfWidth = width >> 1;
        animIndex = 0;
        frameImages = Sprite.spriteTable[1];
        int spriteIdx = 3 + typeId;
        frameOffsets = GameObject.headOffsets;
        switch (typeId) {
            case 2:
                frameOffsets = GameObject.headOffsetsType2;
                break;
            default:
                break;
        }
        overlayImages = Sprite.miscSprites[spriteIdx];
        overlayIndex = GameObject.headFrames;
        setAnimationSet((byte) 28);
        currentFrames = animationSet[1];
        frameIndex = 0;
        frameDuration = 70L;
        bobHeight = 12;
        height = 20480;
        width = 23552;
        halfWidth = width >> 1;
        frameOffset = 0;
        setAnimation((byte) 0, -1);
    }

    /**
     * Bounds kind 1 is never hit by another kind 1 object. When this object is kind 1, its box
     * reaches 8192 units (8 px) lower than its height. The turret (type 5) is hittable only
     * outside state 0.
     */
    public boolean intersects(GameObject other) {
        if (other.kind == 1) {
            return false;
        }
        if (kind == 1) {
            if (other.boundLeft < posX + width && other.boundRight > posX && other.boundTop < posY + height + 8192 && other.boundBottom > posY) {
                return true;
            }
            return false;
        }
        switch (unitType) {
            case 0:
            case 1:
                return super.intersects(other);
            case 5:
                if (lastState != 0) {
                    return super.intersects(other);
                }
                return false;
            default:
                return super.intersects(other);
        }
    }

    /**
     * Draws the weapon overlay, and for the player also the HUD. The HUD shows the weapon icon,
     * the score with any pending bonus, the health bar, and the lives count with its icon.
     */
    public void paintExtra(Graphics graphics, int camX, int camY) {
        if (role != 2 && role != 4) {
            if (role == 0 && this == GameObject.engine.player) {
                byte icon = GameObject.weaponIcons[animId];
                Sprite.drawPlaceholder(graphics, 2, 12);
                if (icon != -1) {
                    Sprite.spriteTable[16][icon].draw(graphics, 4, 14);
                }
                long score = GameObject.totalScore;
                // The pending bonus is added to the shown score only while gameState is below 4
                // and not 3.
                long bonusNow = GameObject.engine.gameState < 4 && GameObject.engine.gameState != 3 ? GameObject.totalBonus : 0L;
                Sprite.drawNumber(graphics, (score + bonusNow) + "", 45, 3, 8);
                int barWidth = 34;
                // The health bar runs from red when empty to blue when full. For example, 50 of
                // 100 health gives ratio 127, red 128, blue 126 and a fill of (34 * 127 + 127) >>
                // 8 = 17 of 34 pixels.
                int ratio = (health * 255) / maxHealth;
                if (ratio < 0) {
                    ratio = 0;
                }
                if (ratio > 255) {
                    ratio = 255;
                }
                int red = 255 + ((-255 * ratio) >> 8);
                int green = 0 + ((0 * ratio) >> 8);
                int blue = 0 + ((255 * ratio) >> 8);
                graphics.setColor(0);
                graphics.drawRect(3, 3, barWidth + 3, 6);
                graphics.setColor(-1);
                graphics.fillRect(4, 4, barWidth + 2, 5);
                int fillWidth = ((barWidth * ratio) + 127) >> 8;
                graphics.setColor(red, green, blue);
                graphics.fillRect(5, 5, fillWidth, 3);
            }
            if (this == GameObject.engine.player) {
                Sprite.drawNumber(graphics, "" + lives, (GameObject.engine.screenWidth - 15), (((overlayImages[0].height - 9) >> 1) + 3) + 2, 1);
                overlayImages[0].draw(graphics, (GameObject.engine.screenWidth - 15) - overlayImages[0].width - 3, 3);
            }
        }
        // Animation ids 8 to 17 and 19 draw from the frameNum sequence. All other ids draw from
        // the fireState frame lists.
        if ((animId < 8 || animId > 17) && animId != 19) {
            if (!visible) {
                return;
            }
            // Animation 3 draws a random spark frame beside the muzzle and raises it by the
            // frame's index. It draws only for AI, the boss, or a character in phase 0.
            if (animId == 3) {
                int offX = jitter + offset;
                int baseY = ((stepOffset - bobHeight) - 4) + camY;
                int drawX;
                byte[] frames;
                if (facing == 2) {
                    drawX = (camX - offX) - 8;
                    if (fireState == 2) {
                        frames = GameObject.sparksLeft;
                    } else {
                        frames = GameObject.sparksLeft;
                    }
                } else {
                    drawX = camX + (width >> 10) + offX;
                    if (fireState == 2) {
                        frames = GameObject.sparksRight;
                    } else {
                        frames = GameObject.sparksRight;
                    }
                }
                int frameIdx = GameObject.abs(GameObject.nextRandom()) % frames.length;
                if (role == 2 || role == 4 || phase == 0) {
                    Sprite.spriteTable[13][frames[frameIdx]].draw(graphics, drawX, baseY - frameIdx);
                }
                return;
            }
            // Left-facing frames use flip index 1 and are shifted left by their width, so the
            // sprite ends at the muzzle.
            if (fireState != 0 && fireStateFrames != null) {
                int offX = jitter + offset;
                int baseY = stepOffset - bobHeight + camY;
                int drawX;
                int flip;
                if (facing == 2) {
                    drawX = camX - offX;
                    flip = 1;
                } else {
                    drawX = camX + (width >> 10) + offX;
                    flip = 0;
                }
                Sprite spr = sprites[fireStateFrames[flip]];
                if (flip == 1) {
                    drawX -= spr.width;
                }
                spr.draw(graphics, drawX, baseY - (spr.height >> 1));
            }
        } else {
            // `spriteTable[9]` is read as four left-facing frames followed by four right-facing
            // ones, so facing right adds 4 to `frameNum`.
            if (frameNum == -1) {
                return;
            }
            byte off = offset;
            int baseY = stepOffset - bobHeight + camY;
            GameObject.overlayFrame = frameNum;
            int drawX;
            int flip;
            if (facing == 2) {
                drawX = camX - off;
                flip = 1;
            } else {
                drawX = camX + (width >> 10) + off;
                flip = 0;
                GameObject.overlayFrame += 4;
            }
            // Animation 19 always draws at the right side of the body, whatever the facing.
            if (animId == 19) {
                Sprite spr = Sprite.spriteTable[19][GameObject.weapon19Frames[frameNum]];
                spr.draw(graphics, camX + (width >> 10) + offset, baseY - (spr.height >> 1));
            } else {
                // Any exception from the frame lookup or the draw is swallowed, so the rest of
                // painting continues.
                try {
                    Sprite spr = Sprite.spriteTable[9][GameObject.overlayFrame];
                    if (flip == 1) {
                        drawX -= spr.width;
                    }
                    spr.draw(graphics, drawX, baseY - (spr.height >> 1));
                } catch (Exception ex) {}
            }
        }
    }

    /**
     * Advances the overlay sequence every 100 ms, handles the rising toggle, then runs the
     * fire-state machine. Bit 0x20 of `flags` means fire is held. Overlay weapons spawn their shot
     * at step 2, or at the second-to-last step for animation 19, and end after step 3 or the last
     * step.
     */
    public void updateAnimation(int flags) {
        if (((animId >= 8 && animId <= 17) || animId == 19) && frameNum != -1 && (currentTime - lastFrameAdvance) > 100L) {
            lastFrameAdvance = currentTime;
            frameNum++;
            if (animId == 19) {
                if (frameNum >= GameObject.weapon19Frames.length) {
                    frameNum = -1;
                } else {
                    if (frameNum == GameObject.weapon19Frames.length - 2) {
                        spawnEffect();
                    }
                }
            } else {
                if (frameNum >= 4) {
                    frameNum = -1;
                } else if (frameNum == 2) {
                    spawnEffect();
                }
            }
        }
        // Clearing the bit in the canvas state makes one press toggle only once.
        if ((flags & 0x2000) != 0) {
            GameCanvas.state &= ~0x2000;
            // Rising can be started only by team 0 with energy of at least 100, and
            // risingTarget then records 0.
            if (GameObject.engine.risingTarget == -1) {
                if (team == 0 && GameObject.engine.energy >= 100) {
                    reset((byte) 0);
                    GameObject.engine.risingTarget = team;
                    GameObject.engine.rising = true;
                } else {
                    GameObject.engine.risingTarget = -1;
                }
            } else if (GameObject.engine.risingTarget == team) {
                GameObject.engine.stopRising();
            }
        }
        // Releasing fire sends firing (state 2) to the end delay at once. When idle, it clears
        // `waiting`, so a non-looping weapon can fire again only after the button is let go.
        if ((flags & 0x20) == 0) {
            if (fireState == 2) {
                fireState = 3;
                lastFrameTime = currentTime;
                fireStateFrames = endFrames;
            } else if (fireState == 0) {
                waiting = false;
                return;
            }
        }
        // While firing, jitter and `stepOffset` are rerolled every update. Any other state zeroes
        // them.
        if (hasJitter) {
            if (fireState == 2) {
                lastSoundTime = currentTime;
                if (jitterRange != 0) {
                    jitter = GameObject.randomMod(jitterRange);
                }
                if (jitterLimit != 0) {
                    stepOffset = GameObject.randomInt(jitterLimit);
                }
            } else {
                stepOffset = 0;
                jitter = 0;
            }
        }
        // fireState runs 0 idle, then 1 start delay, then 2 firing every frameDelay, then 3 end
        // delay, then back to 0. State 2 leaves when repeats reach 0 or advanceFrame fails.
        switch (fireState) {
            case 0:
                if (waiting) {
                    return;
                }
                // After `repeatDelay` a new burst starts if shots remain and the first shot
                // succeeds. Otherwise the follow-up animation is loaded.
                if (currentTime - lastFrameTime > repeatDelay) {
                    lastFrameTime = currentTime;
                    if (repeats != 0) {
                        framesLeft = frameStep;
                        if (advanceFrame()) {
                            fireState = 1;
                            lastFrameTime = currentTime;
                            fireStateFrames = startFrames;
                            if (!loops) {
                                waiting = true;
                            }
                            return;
                        }
                    }
                    if (nextAction == 0) {
                        setAnimation((byte) 0, -1);
                    } else {
                        setAnimation(variant, nextAction);
                    }
                }
                break;
            case 1:
                if (currentTime - lastFrameTime > startDelay) {
                    fireState = 2;
                    lastFrameTime = currentTime;
                    fireStateFrames = fireFrames;
                }
                break;
            case 2:
                // Fires once per `frameDelay`. The burst ends when `repeats` hits 0 or
                // `framesLeft` runs out.
                if (currentTime - lastFrameTime > frameDelay) {
                    lastFrameTime = currentTime;
                    if (repeats == 0 || !advanceFrame()) {
                        fireState = 3;
                        lastFrameTime = currentTime;
                        fireStateFrames = endFrames;
                    }
                }
                break;
            case 3:
                if (currentTime - lastFrameTime > endDelay) {
                    fireState = 0;
                    lastFrameTime = currentTime;
                    fireStateFrames = null;
                }
                break;
        }
    }

    /**
     * Uses up one shot. It returns false once `framesLeft` is 0 and decrements `repeats` unless it
     * is -1. Overlay weapons start their sequence here and shoot later from `updateAnimation`;
     * others shoot immediately. For example, a `frameStep` of 3 gives three shots per burst.
     */
    public boolean advanceFrame() {
        if (framesLeft == 0L) {
            return false;
        }
        if (repeats != -1) {
            repeats--;
        }
        framesLeft--;
        if ((animId >= 8 && animId <= 17) || animId == 19) {
            if (frameNum == -1) {
                frameNum = 0;
                lastFrameAdvance = currentTime;
                return true;
            }
            return true;
        }
        spawnEffect();
        return true;
    }

    /**
     * Spawns this weapon's shot from the muzzle in pixel coordinates, to the left with direction 1
     * or to the right with direction 0. For example, `posX` 102400 (100 px), width 23 px, offset
     * 4, jitter 0, facing right gives x = 100 + 23 + 4 = 127.
     */
    public void spawnEffect() {
        int offX = jitter + offset;
        int baseY = stepOffset + bobHeight;
        int spawnX;
        int dir;
        if (facing == 2) {
            spawnX = -offX;
            dir = 1;
        } else {
            spawnX = (width >> 10) + offX;
            dir = 0;
        }
        int bulletX = spawnX + (posX >> 10);
        int bulletY = baseY + (posY >> 10);
        if (fireFrames != null) {
            Sprite spr = sprites[fireFrames[dir]];
            if (dir == 1) {
                int alignX = bulletX - spr.width;
            }
        }
        // Animation 19 always shoots from the right edge with direction 0.
        if (animId == 19) {
            GameObject.spawnShot(this, GameObject.engine, GameObject.weaponShots[animId], ((posX + width) >> 10) + offset, bulletY, 0);
        } else {
            GameObject.spawnShot(this, GameObject.engine, GameObject.weaponShots[animId], bulletX, bulletY, dir);
        }
    }

    /**
     * Loads weapon `id` and resets the fire state to idle. Its tables are laid out per id: three
     * frame lists in `muzzleFrames`, two jitter bounds in `muzzleJitter`, five timings in
     * `timeTable` (start, frame, end, repeat delay and burst size), and a hold-to-fire flag in
     * `fireWhileHeld`.
     */
    public void setAnimation(byte id, int repeats) {
        variant = 0;
        animId = id;
        nextAction = -1;
        this.repeats = repeats;
        fireState = 0;
        lastFrameTime = currentTime;
        stepOffset = 0;
        jitter = 0;
        sprites = Sprite.spriteTable[13];
        fireStateFrames = null;
        startFrames = GameObject.muzzleFrames[(id * 3) + 0];
        fireFrames = GameObject.muzzleFrames[(id * 3) + 1];
        endFrames = GameObject.muzzleFrames[(id * 3) + 2];
        jitterRange = GameObject.muzzleJitter[(id * 2) + 0];
        jitterLimit = GameObject.muzzleJitter[(id * 2) + 1];
        // Jitter is rerolled only when at least one of its bounds is nonzero.
        hasJitter = jitterRange != 0 || jitterLimit != 0;
        startDelay = GameObject.timeTable[(id * 5) + 0];
        frameDelay = GameObject.timeTable[(id * 5) + 1];
        endDelay = GameObject.timeTable[(id * 5) + 2];
        repeatDelay = GameObject.timeTable[(id * 5) + 3];
        frameStep = GameObject.timeTable[(id * 5) + 4];
        loops = GameObject.fireWhileHeld[id];
        framesLeft = startDelay;
        waiting = false;
    }
}
