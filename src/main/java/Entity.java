import javax.microedition.lcdui.Graphics;

/**
 * One object of the level, made from its record in GameCanvas.objectData: word 0 the sprite id
 * (whose spriteParams entry is the object's kind), 1 the flags, 2 and 3 its place (the point its
 * feet stand on), 4 and 5 the kind's parameters, 6-9 the rect it is active in, then extras.
 * Positions are 8.8 fixed point. Flag bits: 0x01 taken, 0x02 used (cleared at a checkpoint),
 * 0x04 always active, 0x08 drawn, 0x10 re-armed out of view, 0x20 reached; 0x100 frozen,
 * 0x4000 HUD flash, 0x2000000 back from a cutscene. The low byte is kept in the record.
 */
class Entity {
    /**
     * Kinds come from spriteParams by sprite id, and draw uses frame 2 * kind.
     */
    static final int PLAYER = 0;
    static final int COIN = 1;
    static final int POWER = 2;
    static final int BOOST = 3;
    static final int BONUS = 4;
    static final int SPIKES = 5;
    static final int CHECKPOINT = 6;
    static final int EXIT = 7;
    static final int TEXT = 8;
    static final int STUN = 9;
    static final int TRIGGER = 10;
    static final int ACTOR = 11;
    static final int TARGET = 12;
    static final int SPARKLE = 13;

    int index;
    int objectIndex;
    int spriteId;
    int posX;
    int posY;
    int depth;
    int flags;
    /** Values by key & 0xff; 24 + 4 * kind holds the box of getRect(kind, ...) about the place. */
    short[] values = new short[32];
    int action;
    int direction;
    int cutsceneSlot;
    int cutsceneState;

    int kind;
    int velX;
    int velY;
    int timer;
    boolean onGround;

    /**
     * scoreCounter is the clock of the last target hit, and comboCounter is the length of the
     * chain so far.
     */
    static int scoreCounter;
    static int comboCounter;
    /**
     * These are scratch rects shared by every entity: getRect overwrites them, so each result must
     * be used before the next call.
     */
    static short[] tempRect = new short[4];
    static short[] collisionRect = new short[4];
    /**
     * These are the results of the last resolveCollision, in 8.8, and are read straight after it.
     */
    static int pushX;
    static int pushY;

    /** The player's run frames, shown one a frame on the loading screen. */
    static final int[] loadingFrames = {1, 2, 3, 2};

    static final void drawLoading(Graphics g, int frame, int x, int y) {
        GameCanvas.sprites[GameCanvas.spriteIds[0]].drawFrame(frame, x, y, false);
    }

    static final Entity create(int spriteId, int action, int posX, int posY, boolean flip) {
        Entity entity = new Entity();
        entity.spriteId = spriteId;
        entity.action = action;
        entity.posX = posX;
        entity.posY = posY;
        entity.direction = flip ? 1 : 0;
        return entity;
    }

    /** The top two bits of a mask only say which kind of flag it is; the rest are the bits. */
    final boolean hasFlag(int mask) {
        // Only the low 30 bits are tested, so hasFlag(0x40000100) tests 0x100 alone.
        return (flags & mask & 0x3fffffff) != 0;
    }

    final void setFlag(int mask) {
        flags |= mask & 0x3fffffff;
    }

    final void clearFlag(int mask) {
        flags &= ~(mask & 0x3fffffff);
    }

    /** Sets a flag and keeps it in the record, so the object comes back with it. */
    final void mark(int mask) {
        setFlag(mask);
        // 16385 is 0x4001, word 1 of the record. Only the low byte and bits 0x30000000 go there,
        // so 0x100, 0x4000 and the like stay on the live entity.
        setValue((short) 16385, flags & 0x300000ff);
    }

    final int getValue(short key) {
        // Bit 0x4000 selects the level record, and the low byte is the word. For example, 16388
        // (0x4004) is word 4, the kind's first parameter.
        if ((key & 0x4000) != 0) {
            return GameCanvas.objectData[GameCanvas.objectOffsets[objectIndex] + (key & 0xff)];
        }
        return values[key & 0xff];
    }

    final void setValue(short key, int value) {
        if ((key & 0x4000) != 0) {
            GameCanvas.setObjectValue(objectIndex, key, value);
        } else {
            // Local values are kept as shorts, so larger values wrap.
            values[key & 0xff] = (short) value;
        }
    }

    final void getRect(int kind, short[] rect) {
        for (int i = 0; i < 4; i++) {
            // Even indices take x and odd ones y, giving left, top, right, bottom in pixels. For
            // example, a player standing at (100, 208) has box 1 = {94, 186, 106, 208}.
            rect[i] = (short) (((i & 1) == 0 ? posX : posY) >> 8);
            rect[i] += values[24 + kind * 4 + i];
        }
    }

    /** The step ahead in the direction faced. */
    final int getOffset() {
        return direction == 0 ? 16 : -16;
    }

    /**
     * Takes the object's record (an object of -1 is a sparkle of the boost); false refuses an
     * object already taken.
     */
    boolean spawn(int slot, int objectIndex, boolean forced) {
        // An entity with no object gets the sparkle's sprite id, and its kind still comes from
        // spriteParams below.
        spriteId = 40 + SPARKLE;
        flags = 0x08;
        if (objectIndex >= 0) {
            int record = GameCanvas.objectOffsets[objectIndex];
            // Bit 1 of the record marks the object as taken; only a forced spawn ignores it.
            if ((GameCanvas.objectData[record + 1] & 1) != 0 && !forced) {
                return false;
            }
            spriteId = GameCanvas.objectData[record];
            // Only the low byte is read, which matches what mark stores.
            flags = GameCanvas.objectData[record + 1] & 0xff;
            posX = GameCanvas.objectData[record + 2] << 8;
            posY = GameCanvas.objectData[record + 3] << 8;
        }
        index = slot;
        this.objectIndex = objectIndex;
        kind = GameCanvas.spriteParams[spriteId];
        depth = kind == PLAYER ? 10 : kind == SPARKLE ? 20 : 5;
        action = 0;
        direction = 0;
        cutsceneSlot = -1;
        cutsceneState = 0;
        velX = 0;
        velY = 0;
        timer = 0;
        // The sign countdown is cleared so a reused slot does not inherit one.
        values[0] = 0;
        // Box 1 is 12x22 for the player and 16x16 for others, with its bottom on the place, so the
        // feet stand on it.
        int half = kind == PLAYER ? 6 : 8;
        values[28] = (short) -half;
        values[29] = (short) (kind == PLAYER ? -22 : -16);
        values[30] = (short) half;
        values[31] = 0;
        return true;
    }

    void init() {
        if (kind == SPARKLE) {
            // The sparkle starts up to 12 px to either side and 4-24 px above the feet, rising
            // 0.5-1.5 px a frame. Its timer starts partway, so lifetimes vary before update
            // removes it past 16.
            posX = GameCanvas.player.posX + (GameCanvas.randomRange(-12, 12) << 8);
            posY = GameCanvas.player.posY - (GameCanvas.randomRange(4, 24) << 8);
            velY = -GameCanvas.randomRange(0x80, 0x180);
            timer = GameCanvas.randomRange(6, 12);
        }
    }

    boolean release() {
        return true;
    }

    /** A sign that leaves the view takes its text along. */
    void remove() {
        // A positive values[0] means the sign's text is still counting down.
        if (kind == TEXT && values[0] > 0) {
            GameCanvas.currentText = null;
        }
    }

    void preUpdate() {
        timer++;
    }

    /** What the kind does when the player touches it. */
    void update() {
        if (kind == SPARKLE) {
            // A sparkle only rises; it never collides or touches the player.
            posY += velY;
            if (timer > 16) {
                GameCanvas.despawnEntity(index);
            }
            return;
        }
        if (kind == ACTOR) {
            // stands where it falls to
            posY += 0x400;
            GameCanvas.snapCurrentEntity(0);
        }
        // a sign's text goes again after its time
        if (kind == TEXT && values[0] > 0 && --values[0] == 0) {
            GameCanvas.currentText = null;
        }
        // Both sides use box 1, the one move and the collision code use.
        getRect(1, tempRect);
        GameCanvas.player.getRect(1, collisionRect);
        if (!GameCanvas.rectsOverlap(tempRect, collisionRect)) {
            return;
        }
        PlayerEntity player = GameCanvas.player;
        switch (kind) {
            case COIN:
                if (PlayerEntity.collected < 99) {
                    PlayerEntity.collected++;
                }
                take(7);
                break;
            case POWER:
                // Power runs for word 4 of the record.
                PlayerEntity.powerTimer = 1;
                GameCanvas.powerTimeLeft = getValue((short) 16388);
                // statValues[3] counts both power and boost pickups, and statValues[2] counts
                // bonuses.
                GameCanvas.statValues[3]++;
                take(9);
                break;
            case BOOST:
                GameCanvas.setBoostActive(true);
                GameCanvas.statValues[3]++;
                take(10);
                break;
            case BONUS:
                GameCanvas.showBonus(getValue((short) 16388));
                GameCanvas.statValues[2]++;
                take(11);
                break;
            case SPIKES:
                player.hurt(getValue((short) 16388));
                break;
            case CHECKPOINT:
                // Bit 0x20 makes the checkpoint act only once and also switches draw to its next
                // frame.
                if (!hasFlag(0x20)) {
                    mark(0x20);
                    // a retry spawns the player from its record, so the record moves here
                    GameCanvas.setObjectValue(GameCanvas.playerObject, (short) 16386, posX >> 8);
                    GameCanvas.setObjectValue(GameCanvas.playerObject, (short) 16387, posY >> 8);
                    GameCanvas.saveCheckpoint();
                    GameCanvas.playTrack(12);
                }
                break;
            case EXIT:
                GameCanvas.setScreen(19);
                break;
            case TEXT:
                // Each sign shows its text once, for 40 updates.
                if (!hasFlag(0x02)) {
                    mark(0x02);
                    GameCanvas.currentText = GameCanvas.levelStrings[getValue((short) 16388)];
                    GameCanvas.autoAdvance = true;
                    values[0] = 40;
                }
                break;
            case STUN:
                if (!hasFlag(0x02)) {
                    mark(0x02);
                    PlayerEntity.focus = player;
                    GameCanvas.playTrack(8);
                    GameCanvas.setScreen(15);
                }
                break;
            case TRIGGER:
                // A trigger only starts a scene when none is running; until then it stays unused
                // and fires on a later touch.
                if (!hasFlag(0x02) && GameCanvas.cutsceneId < 0) {
                    mark(0x02);
                    GameCanvas.cutsceneObject = objectIndex;
                    GameCanvas.cutsceneEntity = this;
                    GameCanvas.cutsceneId = GameCanvas.findCutscene(objectIndex);
                    GameCanvas.autoAdvance = false;
                }
                break;
            case TARGET:
                hitTarget();
                break;
        }
    }

    /**
     * Time attack: a target is a point (scoreA) worth its word 4 (scoreB); one hit within 25
     * ticks of the last (bonusCounter is the clock, scoreCounter the last hit's time) adds to the
     * chain (comboCounter), and every hit of a chain is a combo (scoreC) worth 5 per hit so far
     * (bonusExtra).
     */
    final void hitTarget() {
        int clock = GameCanvas.bonusCounter;
        // For example, hits at clock 100 and 120 are 20 apart, under 25, so the chain becomes 2
        // and 10 is added twice over. The first hit is measured from clock 0.
        comboCounter = clock - scoreCounter < 25 ? comboCounter + 1 : 1;
        scoreCounter = clock;
        GameCanvas.scoreA++;
        GameCanvas.scoreB += getValue((short) 16388);
        if (comboCounter > 1) {
            GameCanvas.scoreC++;
            GameCanvas.bonusExtra += 5 * comboCounter;
            GameCanvas.scoreB += 5 * comboCounter;
            GameCanvas.showBonus(14);
        }
        take(7);
    }

    /** An item is taken for good: it leaves the level and its record refuses it from now on. */
    final void take(int sound) {
        // The record is marked before the despawn, so the object is refused from then on.
        mark(0x01);
        GameCanvas.hudNeedsRedraw = true;
        GameCanvas.playTrack(sound);
        GameCanvas.despawnEntity(index);
    }

    /**
     * Runs this actor's step of the scene. A step is 8 bytes: the action, the move in pixels on
     * x and y, the line of the level's strings to show (-1 none, -2 clears it), the direction
     * (-1 kept), a shake of that many frames, the letterbox (-1 closes it with its icon, 1 opens
     * it) and the cutscene state (0: the camera glides to the scene, 1: it jumps there).
     */
    void updateCutscene() {
        byte[] script = GameCanvas.cutsceneScripts[GameCanvas.cutsceneId][cutsceneSlot];
        int step = GameCanvas.cutsceneStep * 8;
        // A step past the end of the script does nothing, so the script length should be a
        // multiple of 8.
        if (step + 8 > script.length) {
            return;
        }
        action = script[step];
        // Moves are signed bytes in whole pixels, so -128 to 127 per step.
        posX += script[step + 1] << 8;
        posY += script[step + 2] << 8;
        // -1 leaves the current text as it is.
        if (script[step + 3] >= 0) {
            GameCanvas.currentText = GameCanvas.levelStrings[script[step + 3]];
        } else if (script[step + 3] == -2) {
            GameCanvas.currentText = null;
        }
        if (script[step + 4] >= 0) {
            setDirection(script[step + 4]);
        }
        // Zero or negative leaves any running shake alone.
        if (script[step + 5] > 0) {
            GameCanvas.shaking = true;
            GameCanvas.shakeCount = script[step + 5];
        }
        if (script[step + 6] != 0) {
            GameCanvas.letterboxDir = script[step + 6];
            GameCanvas.letterboxIcon = true;
        }
        cutsceneState = script[step + 7];
    }

    /** Objects draw frame 2 * kind of the objects' sprite, or the next frame once reached. */
    void draw(Graphics g) {
        GameCanvas.sprites[GameCanvas.spriteIds[spriteId]].drawFrame(kind * 2 + (hasFlag(0x20) ? 1 : 0),
                (posX >> 8) - GameCanvas.viewX, (posY >> 8) - GameCanvas.viewY, direction == 1);
    }

    final void setDirection(int d) {
        // A negative direction becomes 0, facing right.
        direction = d < 0 ? 0 : d;
    }

    final void setState(int s) {
        action = s;
    }

    /** Stops what the last state was doing, so the new one starts from rest. */
    final void refreshState() {
        velX = 0;
        velY = 0;
        timer = 0;
    }

    /** A disabled object is taken for good, as its record says from now on. */
    final void setEnabled(boolean enabled) {
        if (enabled) {
            clearFlag(0x01);
            // The cleared bit is written back so the record lets the object spawn again.
            setValue((short) 16385, flags & 0x300000ff);
        } else {
            mark(0x01);
        }
    }

    /**
     * Moves by the velocity one axis at a time, pushed out of the collision layer after each;
     * landing stops the fall.
     */
    final void move() {
        // X and y are resolved separately, so running into a wall does not cancel the fall and
        // landing does not stop the run.
        posX += velX;
        getRect(1, collisionRect);
        resolveCollision(this, collisionRect, false);
        posX += pushX;
        posY += velY;
        getRect(1, collisionRect);
        resolveCollision(this, collisionRect, true);
        posY += pushY;
        // Only an upward push means the feet landed; a push down from a ceiling also zeroes velY
        // but is not ground.
        onGround = pushY < 0;
        if (pushY != 0) {
            velY = 0;
        }
    }

    /** The collision layer at a tile: 0 free, 10 solid; beyond the sides is solid, above and below free. */
    static final int tileAt(int tx, int ty) {
        // Tiles are 16 px, as resolveCollision's shifts by 4 show.
        if (tx < 0 || tx >= GameCanvas.layerWidths[2]) {
            return 10;
        }
        if (ty < 0 || ty >= GameCanvas.layerHeights[2]) {
            return 0;
        }
        return GameCanvas.layerTiles[2][ty * GameCanvas.layerWidths[2] + tx];
    }

    static final void resetAll() {
        PlayerEntity.focus = null;
        PlayerEntity.grabbed = null;
    }

    /**
     * Sets pushX (or pushY when vertical) to the push, in 8.8, that frees the rect from the solid
     * tiles it covers: against the entity's motion, or with no entity toward the nearer side.
     */
    static final void resolveCollision(Entity entity, short[] rect, boolean vertical) {
        pushX = 0;
        pushY = 0;
        int left = 32767;
        int top = 32767;
        int right = -32768;
        int bottom = -32768;
        // Using rect[3] - 1 keeps an edge lying on a tile line out of the next tile. For example,
        // a bottom of 208 covers row 12 and not row 13.
        for (int ty = rect[1] >> 4; ty <= rect[3] - 1 >> 4; ty++) {
            for (int tx = rect[0] >> 4; tx <= rect[2] - 1 >> 4; tx++) {
                if (tileAt(tx, ty) != 0) {
                    left = Math.min(left, tx << 4);
                    top = Math.min(top, ty << 4);
                    right = Math.max(right, tx + 1 << 4);
                    bottom = Math.max(bottom, ty + 1 << 4);
                }
            }
        }
        // When no solid tile is covered, left stays above right and both pushes stay 0.
        if (left > right) {
            return;
        }
        if (vertical) {
            // Falling or resting (velY >= 0) pushes up to the solid's top, and rising pushes down
            // below its bottom. With no entity, the rect's centre against the solid's centre
            // decides.
            boolean up = entity != null ? entity.velY >= 0 : top + bottom > rect[1] + rect[3];
            pushY = (up ? top - rect[3] : bottom - rect[1]) << 8;
        } else {
            // Moving right or standing still pushes left to the solid's left edge; moving left
            // pushes right past its right edge.
            boolean back = entity != null ? entity.velX >= 0 : left + right > rect[0] + rect[2];
            pushX = (back ? left - rect[2] : right - rect[0]) << 8;
        }
    }

    static final void offsetRect(short[] rect, int dx, int dy) {
        GameCanvas.moveRect(rect, dx, dy);
    }

    /** A sparkle rises from the player. */
    static final void addBoostEffect() {
        // Object -1 with forced spawn needs no record; null means no slot was free.
        Entity sparkle = GameCanvas.spawnEntity(-1, true);
        if (sparkle != null) {
            sparkle.init();
        }
    }
}
