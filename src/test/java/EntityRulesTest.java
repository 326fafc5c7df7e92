import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The rules a level rests on: the entity lists, the view's block masks and collision pushes.
 */
@RunWith(PhoneRunner.class)
public class EntityRulesTest {
    /**
     * Each test boots afresh but shares static state, so tests put back what they change.
     */
    static void playLevelZero() {
        Phone.boot(false);
        Phone.newGame(0);
    }

    /** Every slot is on exactly one of the two lists, and the active count matches. */
    static void assertListsPartitionTheSlots() {
        // There are 50 entity slots.
        boolean[] seen = new boolean[50];
        int active = 0;
        for (int i = GameCanvas.firstActive; i >= 0; i = GameCanvas.nextEntity[i]) {
            assertFalse(seen[i]);
            seen[i] = true;
            active++;
        }
        for (int i = GameCanvas.firstFree; i >= 0; i = GameCanvas.nextEntity[i]) {
            assertFalse(seen[i]);
            seen[i] = true;
        }
        for (int i = 0; i < 50; i++) {
            assertTrue(seen[i]);
        }
        assertEquals(GameCanvas.activeCount, active);
    }

    @Test
    public void spawnAndDespawnKeepTheListsWholeAndTakenObjectsAreRefused() {
        playLevelZero();
        assertListsPartitionTheSlots();
        int coin = Phone.object(Entity.COIN, 6);
        int slot = GameCanvas.objectEntities[coin];
        // despawnEntity returns the entity and unlinks it from its object.
        assertSame(GameCanvas.entities[slot], GameCanvas.despawnEntity(slot));
        assertEquals(-1, GameCanvas.objectEntities[coin]);
        assertListsPartitionTheSlots();
        // the next spawn takes the slot just freed
        assertSame(GameCanvas.entities[slot], GameCanvas.spawnEntity(coin, false));
        assertListsPartitionTheSlots();
        Phone.walkOnto(coin);
        // A coin taken by walking onto it is refused, because its record has bit 1 set.
        assertNull(GameCanvas.spawnEntity(coin, false));
        assertListsPartitionTheSlots();
        // the boost's sparkles are entities of no object that go by themselves
        GameCanvas.setBoostActive(true);
        // The boost adds five sparkles. Twenty frames outlast them, since update removes each once
        // its timer passes 16.
        assertEquals(5, GameCanvas.activeCount - countObjects());
        Phone.frames(20);
        assertEquals(0, GameCanvas.activeCount - countObjects());
        assertListsPartitionTheSlots();
    }

    static int countObjects() {
        int n = 0;
        for (int i = 0; i < GameCanvas.objectCount; i++) {
            n += GameCanvas.objectEntities[i] >= 0 ? 1 : 0;
        }
        return n;
    }

    @Test
    public void viewMasksHaveABitPerBlockOfTheMap() {
        playLevelZero();
        int[] widths = GameCanvas.layerPixelWidths;
        int[] heights = GameCanvas.layerPixelHeights;
        GameCanvas.layerPixelWidths = new int[] {0, 1024, 0};
        GameCanvas.layerPixelHeights = new int[] {0, 768, 0};
        // The map is cut into 256 px blocks, 4 columns by 3 rows here, with bit row * 4 + column.
        // The rect covers columns 1-2 of rows 0-1, giving bits 1, 2, 5 and 6, which is 0x66.
        assertEquals(0x66L, GameCanvas.tileMask(new short[] {300, 100, 600, 300}));
        GameCanvas.layerPixelWidths = widths;
        GameCanvas.layerPixelHeights = heights;
        // level 0 is one row of 256-pixel blocks
        assertEquals(0x3L, GameCanvas.tileMask(new short[] {0, 0, 300, 200}));
    }

    @Test
    public void collisionPushesGoAgainstTheMotionOrToTheNearerSide() {
        playLevelZero();
        // the ground's top is y 208; a box sunk 5 pixels into it
        short[] rect = {40, 191, 52, 213};
        Entity.resolveCollision(null, rect, true);
        assertEquals(-5 << 8, Entity.pushY);
        GameCanvas.player.velY = -0x100;
        Entity.resolveCollision(GameCanvas.player, rect, true);
        // Rising, the push goes down below the ground's bottom at 224: 224 - 191 = 33.
        assertEquals(33 << 8, Entity.pushY);
        // the map's left side is a wall
        short[] wall = {-3, 150, 9, 170};
        GameCanvas.player.velX = -0x400;
        Entity.resolveCollision(GameCanvas.player, wall, false);
        // Column -1 counts as solid and ends at x 0, so moving left the push is 0 - (-3) = 3.
        assertEquals(3 << 8, Entity.pushX);
        assertEquals(0, Entity.pushY);
        Entity.resolveCollision(null, new short[] {40, 150, 52, 170}, false);
        // With no solid tile under the rect, there is no push.
        assertEquals(0, Entity.pushX);
        assertFalse(GameCanvas.isClearPath(40, 200, 40, 220));
        assertTrue(GameCanvas.isClearPath(40, 150, 120, 150));
    }
}
