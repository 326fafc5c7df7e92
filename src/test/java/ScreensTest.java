/*
 * Walks the screens outside a level as a player would, pressing keys through Phone. It checks
 * GameCanvas state numbers, flags and counted pixels. The named key codes are the phone's select,
 * back, left soft, up and down keys. openMenuItem goes from the title through the main menu to one
 * item. Tests that change saved progress write it back and save, because every test class shares
 * one GameCanvas and one in-memory record store.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The screens outside a level, each reached the way a player reaches it.
 */
@RunWith(PhoneRunner.class)
public class ScreensTest {
    /**
     * Negative codes are the phone's own keys; digit keys are passed as their characters.
     */
    static final int SELECT = -5;
    static final int BACK = -7;
    static final int LEFT_SOFT = -6;
    static final int UP = -1;
    static final int DOWN = -2;

    /** From the title into the main menu, then down to an item of the short list and select. */
    static void openMenuItem(int row) {
        // '3' opens the main menu from the title.
        Phone.press('3');
        assertEquals(7, GameCanvas.state);
        // The menu opens on item 0, so row presses of DOWN land on item row.
        for (int i = 0; i < row; i++) {
            Phone.press(DOWN);
        }
        Phone.press(SELECT);
    }

    @Test
    public void startLoadsStringsFontSoundsSpritesAndRecords() {
        // Strings, font and sound players are ready right after launch. Sprites and records arrive
        // over the next frames.
        Phone.launch();
        assertEquals(0, GameCanvas.state);
        assertEquals("New game", GameCanvas.strings[0]);
        assertNotNull(GameCanvas.font);
        assertNotNull(GameCanvas.soundPlayers[6]);
        // the logo shows while the common sprites load behind it
        Phone.frame();
        assertTrue(Phone.count(0, 0, 176, 220, 0x3050E0) > 1000);
        // Forty frames are enough for loading to reach 100.
        Phone.frames(40);
        assertEquals(100, GameCanvas.loadProgress);
        assertNotNull(GameCanvas.sprites[GameCanvas.spriteIds[10]]);
        assertNotNull(GameCanvas.spriteImages[GameCanvas.spriteIds[20]][3]);
        assertNotNull(GameCanvas.bestScores);
    }

    @Test
    public void soundPromptSelectTurnsSoundOnAndBackTurnsItOff() {
        // Both answers land on state 26 and differ only in the toggles.
        Phone.boot(true);
        assertEquals(26, GameCanvas.state);
        assertTrue(GameCanvas.soundOn && GameCanvas.musicOn);
        Phone.boot(false);
        assertEquals(26, GameCanvas.state);
        assertFalse(GameCanvas.soundOn || GameCanvas.musicOn);
    }

    @Test
    public void titleShowsSplashAndMusicAndBlinksUntilAKeyOpensTheMenu() {
        Phone.boot(true);
        // 400 is Player.STARTED in MMAPI, the state of a playing player.
        assertEquals(400, GameCanvas.soundPlayers[6].getState());
        assertEquals(0x80C8FF, Phone.pixel(4, 4));
        int shown = 0;
        // Over eight frames the white prompt near the bottom shows in four, so it blinks.
        for (int i = 0; i < 8; i++) {
            Phone.frame();
            shown += Phone.count(0, 180, 176, 16, 0xFFFFFF) > 0 ? 1 : 0;
        }
        assertEquals(4, shown);
        Phone.press('3');
        assertEquals(7, GameCanvas.state);
    }

    @Test
    public void menuCursorWrapsAndTheListGrowsWithUnlockedLevelsOrTheSecretKeys() {
        Phone.boot(false);
        Phone.press('3');
        // Six items: UP from 0 wraps to 5, and DOWN from 5 wraps back to 0.
        Phone.press(UP);
        assertEquals(5, GameCanvas.menuCursor);
        Phone.press(DOWN);
        assertEquals(0, GameCanvas.menuCursor);
        // A second unlocked level adds a seventh item, so UP from 0 reaches 6.
        GameCanvas.levelCount = 2;
        Phone.press(UP);
        assertEquals(6, GameCanvas.menuCursor);
        GameCanvas.levelCount = 1;
        // The 7-9-7-9 sequence sets showAllLevels, which also adds the seventh item.
        Phone.keys('7', '9', '7', '9');
        assertTrue(GameCanvas.showAllLevels);
        Phone.press(DOWN);
        assertEquals(0, GameCanvas.menuCursor);
        Phone.press(UP);
        assertEquals(6, GameCanvas.menuCursor);
        // a wrong key starts the sequence again
        Phone.keys('7', '9', '3', '7', '9');
        assertTrue(GameCanvas.showAllLevels);
    }

    @Test
    public void optionsToggleSoundAndMusicAndBackReturns() {
        Phone.boot(true);
        // Item 2 opens options (state 18). SELECT flips the row under the cursor: row 0 is sound,
        // row 1 is music.
        openMenuItem(2);
        assertEquals(18, GameCanvas.state);
        Phone.press(SELECT);
        assertFalse(GameCanvas.soundOn);
        assertTrue(GameCanvas.musicOn);
        Phone.keys(DOWN, SELECT);
        assertFalse(GameCanvas.musicOn);
        Phone.press(SELECT);
        assertTrue(GameCanvas.musicOn);
        Phone.press(BACK);
        assertEquals(7, GameCanvas.state);
    }

    @Test
    public void creditsCarryTheVersionAndScroll() {
        Phone.boot(false);
        // Requiring an index above 0 also requires text before the version.
        assertTrue(GameCanvas.strings[31].indexOf("|VERSION 1.0.0|") > 0);
        openMenuItem(3);
        assertEquals(6, GameCanvas.state);
        Phone.frames(30);
        // The first yellow row rises 20 pixels in 10 frames, so the credits scroll up about 2
        // pixels a frame.
        int top = Phone.firstRow(0xF0D020);
        Phone.frames(10);
        assertEquals(top - 20, Phone.firstRow(0xF0D020));
        Phone.press(BACK);
        assertEquals(7, GameCanvas.state);
    }

    @Test
    public void helpPagesTurnBothWaysAndBackReturns() {
        Phone.boot(false);
        openMenuItem(4);
        assertEquals(22, GameCanvas.state);
        assertEquals(0, GameCanvas.tutorialPage);
        // Pages run 0 to 2. -4 moves forward and wraps from 2 to 0; -3 moves back and wraps from 0
        // to 2.
        Phone.keys(-4, -4);
        assertEquals(2, GameCanvas.tutorialPage);
        Phone.press(-4);
        assertEquals(0, GameCanvas.tutorialPage);
        Phone.press(-3);
        assertEquals(2, GameCanvas.tutorialPage);
        Phone.press(BACK);
        assertEquals(7, GameCanvas.state);
    }

    @Test
    public void quitNoReturnsToTheSameItemAndYesEndsTheGame() {
        Phone.boot(false);
        openMenuItem(5);
        assertEquals(3, GameCanvas.state);
        // BACK on the quit prompt returns to the menu with the cursor still on item 5.
        Phone.press(BACK);
        assertEquals(7, GameCanvas.state);
        assertEquals(5, GameCanvas.menuCursor);
        Phone.press(SELECT);
        // LEFT_SOFT confirms the quit.
        Phone.press(LEFT_SOFT);
        assertTrue(GameCanvas.quitRequested);
        // the game loop stops and ends the MIDlet; a new one keeps the phone for the other tests
        Phone.canvas.run();
        CMidlet.instance = new CMidlet();
    }

    @Test
    public void savedProgressIsReadAtStart() {
        Phone.launch();
        // The frames let start load the records, so bestScores exists before it is written.
        Phone.frames(30);
        GameCanvas.levelCount = 2;
        GameCanvas.bestScores[1] = 1234;
        GameCanvas.saveRecords();
        GameCanvas.levelCount = 1;
        // Cleared in memory so the boot below can only get these values from the record.
        GameCanvas.bestScores = null;
        Phone.boot(false);
        assertEquals(2, GameCanvas.levelCount);
        assertEquals(1234, GameCanvas.totalScore);
        // Restored and saved so the record is left with one level and no score.
        GameCanvas.levelCount = 1;
        GameCanvas.bestScores[1] = 0;
        GameCanvas.saveRecords();
    }

    @Test
    public void musicAndEffectsPlayOnlyAsTheTogglesAllow() {
        Phone.boot(false);
        // boot(false) leaves music off, so the title track never starts.
        assertFalse(GameCanvas.soundPlayers[6].getState() == 400);
        GameCanvas.musicOn = true;
        // Track 6 follows musicOn and track 7 follows soundOn, which is still off here.
        GameCanvas.playTrack(6);
        assertEquals(400, GameCanvas.soundPlayers[6].getState());
        GameCanvas.playTrack(7);
        assertFalse(GameCanvas.soundPlayers[7].getState() == 400);
        GameCanvas.soundOn = true;
        GameCanvas.playTrack(7);
        assertEquals(400, GameCanvas.soundPlayers[7].getState());
        // an effect stops the music
        assertFalse(GameCanvas.soundPlayers[6].getState() == 400);
    }
}
