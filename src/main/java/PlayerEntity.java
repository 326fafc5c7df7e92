/**
 * The player, always in slot 0.
 */
final class PlayerEntity
        extends Entity {
    static int collected;
    static int powerTimer;
    static final int maxHealth = 60;
    static Entity focus;
    static Entity grabbed;

    int health;

    final void init() {
    }

    final void recover() {
    }
}
