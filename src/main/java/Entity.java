import javax.microedition.lcdui.Graphics;

/**
 * One object of the level. Only what the screens outside a level run has a body yet.
 */
class Entity {
    int index;
    int objectIndex;
    int spriteId;
    int posX;
    int posY;
    int depth;
    int flags;
    short[] values = new short[16];
    int action;
    int direction;
    int cutsceneSlot;
    int cutsceneState;

    static int scoreCounter;
    static int comboCounter;
    static short[] tempRect = new short[4];
    static short[] collisionRect = new short[4];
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
        return entity;
    }

    final boolean hasFlag(int mask) {
        return false;
    }

    final void setFlag(int mask) {
    }

    final void clearFlag(int mask) {
    }

    final int getValue(short key) {
        return 0;
    }

    final void setValue(short key, int value) {
    }

    final void getRect(int kind, short[] rect) {
    }

    final int getOffset() {
        return 0;
    }

    boolean spawn(int slot, int objectIndex, boolean forced) {
        return false;
    }

    void init() {
    }

    boolean release() {
        return true;
    }

    void remove() {
    }

    void preUpdate() {
    }

    void update() {
    }

    void updateCutscene() {
    }

    void draw(Graphics g) {
    }

    final void setDirection(int d) {
    }

    final void setState(int s) {
    }

    final void refreshState() {
    }

    final void setEnabled(boolean enabled) {
    }

    static final int tileAt(int tx, int ty) {
        return 0;
    }

    static final void resetAll() {
    }

    static final void resolveCollision(Entity entity, short[] rect, boolean flag) {
    }

    static final void offsetRect(short[] rect, int dx, int dy) {
    }

    static final void addBoostEffect() {
    }
}
