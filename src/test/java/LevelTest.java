/*
 * Drives the game through Phone on the shipped level data and checks GameCanvas's statics after
 * each key press or frame. Most tests begin with play, which boots, starts a new game in a mode
 * and requires state 10, the state a level is played in. From there a test walks the player onto
 * objects of a kind and checks counters, flags in the object records, HUD pixels and the state
 * numbers reached. Statics that outlive a test (mode, levelCount, levelCurrent, bestScores, sound
 * and music) are set back at its end, and saved where records were written, so later tests start
 * alike.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Playing a level, from the menu to the next level, on the shipped level data.
 */
@RunWith(PhoneRunner.class)
public class LevelTest {
    /**
     * Failing here stops a test at once if the new game never reaches play.
     */
    static void play(int mode) {
        Phone.boot(false);
        Phone.newGame(mode);
        assertEquals(10, GameCanvas.state);
    }

    @Test
    public void newGameChoosesTheModeLoadsAndPlaysLevelZero() {
        Phone.boot(false);
        // mode select starts on the saved mode: here the first
        GameCanvas.mode = 0;
        Phone.press('3');
        Phone.press(-5);
        assertEquals(21, GameCanvas.state);
        Phone.keys(-2, -5);
        assertEquals(1, GameCanvas.mode);
        assertEquals(9, GameCanvas.state);
        Phone.until(10);
        assertEquals(0, GameCanvas.level);
        // The player is always slot 0, and PlayerEntity.init has set its health to maxHealth, 60.
        assertSame(GameCanvas.player, GameCanvas.entities[0]);
        assertEquals(60, GameCanvas.player.health);
        // A frame is drawn before pixels are read, so the checks see a rendered screen.
        Phone.frame();
        // the HUD's bar and the level's sky
        assertEquals(0x11727E, Phone.pixel(30, 10));
        assertEquals(0x80C8FF, Phone.pixel(100, 60));
        GameCanvas.mode = 0;
    }

    @Test
    public void continueListsTheUnlockedLevelsAndPlaysTheChosenOne() {
        Phone.boot(false);
        // With two levels unlocked the continue list also offers level 1, which these keys pick.
        GameCanvas.levelCount = 2;
        Phone.press('3');
        Phone.keys(-2, -5);
        assertEquals(8, GameCanvas.state);
        Phone.keys(-2, -5);
        assertEquals(21, GameCanvas.state);
        Phone.press(-5);
        Phone.until(10);
        assertEquals(1, GameCanvas.level);
        // Setting back and saving keeps the unlock out of the records later boots read.
        GameCanvas.levelCount = 1;
        GameCanvas.levelCurrent = 0;
        GameCanvas.saveRecords();
    }

    @Test
    public void thePlayerRunsJumpsStandsOnTheGroundAndTakesTheCamera() {
        play(0);
        PlayerEntity player = GameCanvas.player;
        int x = player.posX;
        int y = player.posY;
        // Standing still leaves posY where it was: gravity adds 0x100 to velY each update, and
        // move pushes the box back onto the ground and zeroes velY.
        Phone.frames(3);
        assertEquals(y, player.posY);
        // Running adds 0x400, 4 pixels, a frame, so at least 60 pixels is asked of the 80 that
        // twenty frames could cover.
        Phone.hold(-4, 20);
        assertTrue(player.posX >= x + (60 << 8));
        assertTrue(GameCanvas.viewX > 0);
        // A jump sets velY to -0xb00, and gravity takes 0x100 before each move, so four frames
        // rise about 10+9+8+7 = 34 pixels, above the 16 checked.
        Phone.canvas.keyPressed(-1);
        Phone.frames(4);
        assertTrue(player.posY < y - (16 << 8));
        Phone.canvas.keyReleased(-1);
        // Landing on the same ground gives back the starting posY, because the vertical push sets
        // the box's bottom on the tile's top.
        Phone.frames(30);
        assertEquals(y, player.posY);
        // the left edge of the map stops the player
        Phone.hold(-3, 60);
        // The player's box reaches 6 pixels either side of its place (spawn puts -6 and 6 in
        // values[28] and [30]), and the columns beyond the map are solid, so the place stops at x
        // 6; the mask drops the sub-pixel byte.
        assertEquals(6 << 8, player.posX & ~0xff);
    }

    @Test
    public void objectsComeAndGoWithTheView() {
        play(0);
        int coin = Phone.object(Entity.COIN, 6);
        assertTrue(GameCanvas.objectEntities[coin] >= 0);
        // Walking to the object before the exit takes the view far from the coin, which loses its
        // entity; walking back brings it again.
        Phone.walkOnto(Phone.object(Entity.EXIT, 0) - 1);
        assertEquals(-1, GameCanvas.objectEntities[coin]);
        Phone.walkOnto(coin - 1);
        assertTrue(GameCanvas.objectEntities[coin] >= 0);
    }

    @Test
    public void itemsCountPowerAndBoostRunTheirBarsAndABonusShowsItsBanner() {
        play(0);
        Phone.walkOnto(Phone.object(Entity.COIN, 0));
        assertEquals(1, PlayerEntity.collected);
        int coin = Phone.object(Entity.COIN, 0);
        assertEquals(-1, GameCanvas.objectEntities[coin]);
        // take marks bit 0x01 in the coin's record, so the coin stays gone when the view comes
        // back.
        assertEquals(1, GameCanvas.objectData[GameCanvas.objectOffsets[coin] + 1] & 1);
        Phone.walkOnto(Phone.object(Entity.POWER, 0));
        assertEquals(1, PlayerEntity.powerTimer);
        // A powered player is shown by a different colour of the HUD bar.
        assertEquals(0x0AB7CD, Phone.pixel(30, 10));
        // The power lasts for the time in the object's word 4, which a hundred frames cover.
        Phone.frames(100);
        assertEquals(0, PlayerEntity.powerTimer);
        Phone.walkOnto(Phone.object(Entity.BOOST, 0));
        assertTrue(GameCanvas.boostActive);
        assertSame(GameCanvas.tilesetVariants[1][1], GameCanvas.tilesetImages[1]);
        Phone.frames(60);
        assertFalse(GameCanvas.boostActive);
        Phone.walkOnto(Phone.object(Entity.BONUS, 0));
        assertEquals(13, GameCanvas.bonusIndex);
        assertEquals(1, GameCanvas.statValues[2]);
        // Both power and boost add to statValues[3], so it holds 2 here.
        assertEquals(1, GameCanvas.statValues[3] - 1);
    }

    @Test
    public void spikesHurtAndDeathOffersARetryFromTheCheckpoint() {
        play(0);
        Phone.walkOnto(Phone.object(Entity.SPIKES, 0));
        // Spikes take their word 4 from health: 60 - 20 = 40.
        assertEquals(40, GameCanvas.player.health);
        assertTrue(GameCanvas.hudSprite.hasFlag(0x40004000));
        // hurtTimer, set to 15, must run out before spikes hurt again; the third touch takes the
        // last 20 and hurt sets state 24.
        Phone.frames(20);
        Phone.walkOnto(Phone.object(Entity.SPIKES, 0));
        Phone.frames(20);
        Phone.walkOnto(Phone.object(Entity.SPIKES, 0));
        assertEquals(24, GameCanvas.state);
        Phone.frame();
        Phone.press(-6);
        assertEquals(10, GameCanvas.state);
        assertEquals(1, GameCanvas.retries);
        // The retry spawns the player anew, so init gives back full health.
        assertEquals(60, GameCanvas.player.health);
    }

    @Test
    public void theCheckpointIsWhereARetryComesBackWithItsItemsAndStats() {
        play(0);
        Phone.walkOnto(Phone.object(Entity.COIN, 0));
        int flag = Phone.object(Entity.CHECKPOINT, 0);
        Phone.walkOnto(flag);
        // Touching the checkpoint copied its place into the player's record, so a retry spawns the
        // player at flagX.
        int flagX = GameCanvas.objectData[GameCanvas.objectOffsets[flag] + 2];
        int coin = Phone.object(Entity.COIN, 7);
        Phone.walkOnto(coin);
        assertEquals(2, PlayerEntity.collected);
        // falling out of the map takes all health
        GameCanvas.player.posY = 300 << 8;
        // A place more than 32 pixels below the collision layer makes update call hurt with all
        // health.
        Phone.frames(2);
        assertEquals(24, GameCanvas.state);
        Phone.frame();
        Phone.press(-6);
        assertEquals(flagX, GameCanvas.player.posX >> 8);
        // A coin taken after the checkpoint comes back untaken, while the checkpoint keeps its
        // reached flag 0x20.
        assertEquals(1, PlayerEntity.collected);
        assertEquals(0, GameCanvas.objectData[GameCanvas.objectOffsets[coin] + 1] & 1);
        assertEquals(0x20, GameCanvas.objectData[GameCanvas.objectOffsets[flag] + 1] & 0x20);
    }

    @Test
    public void theFourthRetryInHardModeRestartsTheLevel() {
        play(1);
        Phone.walkOnto(Phone.object(Entity.CHECKPOINT, 0));
        for (int i = 1; i <= 4; i++) {
            GameCanvas.player.posY = 300 << 8;
            Phone.frames(2);
            assertEquals(24, GameCanvas.state);
            Phone.frame();
            Phone.press(-6);
            // In hard mode the count goes up with each retry, and the fourth one sets it back to
            // 0.
            assertEquals(i < 4 ? i : 0, GameCanvas.retries);
        }
        // initialObjectData keeps the record as loaded, before the checkpoint moved the player's
        // place, so the player is back at the level's start.
        int start = GameCanvas.objectOffsets[GameCanvas.playerObject];
        assertEquals(GameCanvas.initialObjectData[start + 2], GameCanvas.player.posX >> 8);
        GameCanvas.mode = 0;
    }

    @Test
    public void theExitShowsResultsThenTheStoryThenTheNextLevel() {
        play(0);
        Phone.walkOnto(Phone.object(Entity.COIN, 0));
        Phone.walkOnto(Phone.object(Entity.EXIT, 0));
        assertEquals(19, GameCanvas.state);
        assertEquals(1, GameCanvas.statValues[4]);
        int sum = 0;
        for (int i = 0; i < 5; i++) {
            // The total in statValues[6] is the weighted sum of stats 0 to 4 plus the time bonus
            // of stat 5, and a first clear makes it level 0's best.
            sum += GameCanvas.statValues[i] * GameCanvas.statWeights[i];
        }
        assertEquals(sum + GameCanvas.timeBonus(GameCanvas.statValues[5]), GameCanvas.statValues[6]);
        assertEquals(GameCanvas.statValues[6], GameCanvas.bestScores[0]);
        Phone.frames(30);
        Phone.press('3');
        Phone.until(16);
        assertEquals(0, GameCanvas.textMode);
        assertNotNull(GameCanvas.textBackdrop);
        // The story's pages are pressed through, with a limit so a stuck state fails instead of
        // looping.
        for (int i = 0; i < 30 && GameCanvas.state == 16; i++) {
            Phone.press(-5);
        }
        assertEquals(9, GameCanvas.state);
        Phone.until(10);
        assertEquals(1, GameCanvas.level);
        assertEquals(2, GameCanvas.levelCount);
        // levelCount and levelCurrent must hold through syncRecords(false).
        GameCanvas.syncRecords(false);
        assertEquals(2, GameCanvas.levelCount);
        assertEquals(1, GameCanvas.levelCurrent);
        // the last story level leads to the credits, with every level listed
        Phone.walkOnto(Phone.object(Entity.EXIT, 0));
        Phone.frames(30);
        Phone.press('3');
        Phone.until(16);
        for (int i = 0; i < 30 && GameCanvas.state == 16; i++) {
            Phone.press(-5);
        }
        assertEquals(6, GameCanvas.state);
        assertEquals(GameCanvas.totalLevels - 1, GameCanvas.levelCount);
        GameCanvas.levelCount = 1;
        GameCanvas.levelCurrent = 0;
        GameCanvas.bestScores = new int[GameCanvas.totalLevels];
        GameCanvas.saveRecords();
    }

    @Test
    public void thePauseMenuRunsEachOfItsItems() {
        play(0);
        Phone.press(-6);
        assertEquals(11, GameCanvas.state);
        Phone.press(-5);
        assertEquals(10, GameCanvas.state);
        // hiding the game pauses it
        Phone.canvas.hideNotify();
        Phone.canvas.showNotify();
        assertEquals(11, GameCanvas.state);
        // hidden while in the pause menu: the menu's earlier 5 s still count as paused
        long paused = GameCanvas.pausedTime;
        // Moving pauseStart 5000 ms back makes the menu look open for five seconds before the
        // hide.
        GameCanvas.pauseStart -= 5000;
        Phone.canvas.hideNotify();
        Phone.canvas.showNotify();
        Phone.press(-5);
        assertEquals(10, GameCanvas.state);
        assertTrue(GameCanvas.pausedTime - paused >= 5000);
        Phone.press(-6);
        Phone.keys(-2, -2, -5, -7);
        assertEquals(11, GameCanvas.state);
        Phone.keys(-2, -2, -2, -5);
        assertTrue(GameCanvas.soundOn);
        Phone.press(-5);
        // Each confirm on this item flips soundOn.
        assertFalse(GameCanvas.soundOn);
        Phone.keys(-2, -5);
        assertTrue(GameCanvas.musicOn);
        Phone.keys(-2, -5);
        assertEquals(22, GameCanvas.state);
        Phone.press(-7);
        assertEquals(11, GameCanvas.state);
        Phone.keys(-1, -5);
        assertEquals(3, GameCanvas.state);
        Phone.press(-7);
        assertEquals(11, GameCanvas.state);
        // Back from state 3 the cursor stays on item 6, where the next three moves start from.
        assertEquals(6, GameCanvas.menuCursor);
        Phone.keys(-2, -2, -2, -5);
        assertEquals(12, GameCanvas.state);
        // Moving the player 40 pixels lets the check see the restart put it back at its record's
        // first place.
        GameCanvas.player.posX += 40 << 8;
        Phone.press(-6);
        Phone.frame();
        assertEquals(10, GameCanvas.state);
        assertEquals(GameCanvas.initialObjectData[GameCanvas.objectOffsets[GameCanvas.playerObject] + 2], GameCanvas.player.posX >> 8);
        Phone.press(-6);
        Phone.keys(-2, -5);
        assertEquals(27, GameCanvas.state);
        Phone.press(-6);
        assertEquals(7, GameCanvas.state);
        // The toggles above changed sound and music, which outlive the test.
        GameCanvas.soundOn = false;
        GameCanvas.musicOn = false;
    }
}
