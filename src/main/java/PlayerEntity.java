import javax.microedition.lcdui.Graphics;

/**
 * The player, always in slot 0: runs with left and right, jumps with up or fire, stands on the
 * collision layer and takes the camera along. Its action is 0 standing, 1 running, 2 in the air.
 */
final class PlayerEntity
        extends Entity {
    static int collected;
    static int powerTimer;
    static final int maxHealth = 60;
    static Entity focus;
    static Entity grabbed;

    int health;
    int hurtTimer;

    /**
     * The camera aims 16 px above the feet.
     */
    final void init() {
        health = maxHealth;
        hurtTimer = 0;
        GameCanvas.setCameraTarget(posX >> 8, (posY >> 8) - 16);
    }

    /** Called when a key ends the stun: the player shakes it off with a hop. */
    final void recover() {
        // The top bit only tags the flag; 0x100, frozen, is what is cleared.
        clearFlag(0x40000100);
        velY = -0x600;
    }

    /** Takes health unless just hurt or powered up; health gone ends the game. */
    final void hurt(int damage) {
        // Both hurtTimer and powerTimer give invulnerability, so one touch costs health once per
        // 15 frames at most.
        if (hurtTimer > 0 || powerTimer > 0) {
            return;
        }
        health -= damage;
        // Draw shows the hurt pose for the first 7 of these frames.
        hurtTimer = 15;
        velY = -0x600;
        GameCanvas.hudSprite.setFlag(0x40004000);
        GameCanvas.hudNeedsRedraw = true;
        GameCanvas.playTrack(8);
        if (health <= 0) {
            // Health is clamped at 0 so the HUD never shows a negative value.
            health = 0;
            GameCanvas.setScreen(24);
        }
    }

    final void update() {
        // a stunned player stays where it is until the stun ends
        if (hasFlag(0x40000100)) {
            clearFlag(0x40000100);
            return;
        }
        // back from a cutscene, the keys that were held are ignored until let go
        if (hasFlag(0x42000000) && GameCanvas.keysHeld == 0) {
            clearFlag(0x42000000);
        }
        boolean keys = !hasFlag(0x42000000);
        // Speeds are 8.8: 6 px a frame while boosted, 4 otherwise.
        int speed = GameCanvas.boostActive ? 0x600 : 0x400;
        velX = keys && GameCanvas.isKeyHeld(4) ? -speed : keys && GameCanvas.isKeyHeld(8) ? speed : 0;
        if (velX != 0) {
            direction = velX < 0 ? 1 : 0;
        }
        // A jump starts only from the ground, at 11 px a frame upward.
        if (keys && onGround && GameCanvas.keyPressedNow(16385)) {
            velY = -0xb00;
            GameCanvas.playTrack(13);
        }
        // Gravity adds 1 px a frame each frame, capped at 10 px a frame. A jump therefore rises 55
        // px over 10 frames.
        velY = Math.min(velY + 0x100, 0xa00);
        move();
        action = !onGround ? 2 : velX != 0 ? 1 : 0;
        if (hurtTimer > 0) {
            hurtTimer--;
        }
        // a fall out of the map takes what health is left
        if ((posY >> 8) > GameCanvas.layerPixelHeights[2] + 32) {
            // Both timers are cleared so hurt cannot refuse the fatal damage.
            hurtTimer = 0;
            powerTimer = 0;
            hurt(health);
        }
        GameCanvas.setCameraTarget(posX >> 8, (posY >> 8) - 16);
    }

    /** Poses: 0 standing, 1-3 running, 4 in the air, 5 hurt; the second palette while boosted. */
    final void draw(Graphics g) {
        Animation animation = GameCanvas.sprites[GameCanvas.spriteIds[0]];
        animation.image = GameCanvas.spriteImages[GameCanvas.spriteIds[0]][GameCanvas.boostActive ? 1 : 0];
        // Running cycles poses 1-3 with the tick; the hurt pose shows while hurtTimer is above 8.
        int pose = hurtTimer > 8 ? 5 : action == 2 ? 4 : action == 1 ? 1 + GameCanvas.tick % 3 : 0;
        animation.drawFrame(pose, (posX >> 8) - GameCanvas.viewX, (posY >> 8) - GameCanvas.viewY, direction == 1);
    }
}
