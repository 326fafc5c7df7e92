/*
 * Plays through level objects with Phone, key by key and frame by frame, and checks cutscenes,
 * signs, the stun and time attack. It does so by reading GameCanvas statics and counting colours
 * in the painted screen. startScene raises levelCount only long enough to reach the level list. It
 * then saves levelCount back to 1, so the shared record is left as other tests expect. Positions
 * carry eight fraction bits, as walkOnto's shifts show, so 12 << 8 is twelve whole units.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * What only objects of a level start: cutscenes, in-level text, the stun and time attack.
 */
@RunWith(PhoneRunner.class)
public class SceneTest {
    /** The last story level, from the level list, with its scene started by walking onto the trigger. */
    static Entity startScene() {
        Phone.boot(false);
        // With a second level unlocked the menu gains an item, so the keys below can reach the
        // level list and pick a level.
        GameCanvas.levelCount = 2;
        Phone.press('3');
        Phone.keys(-2, -5, -2, -5, -5);
        Phone.until(10);
        // Restored and saved at once, so the record shows one level even while this one plays.
        GameCanvas.levelCount = 1;
        GameCanvas.levelCurrent = 0;
        GameCanvas.saveRecords();
        assertEquals(GameCanvas.totalLevels - 2, GameCanvas.level);
        // Standing on the level's first trigger starts the scene. The actor returned is the entity
        // spawned for the first actor object.
        Phone.walkOnto(Phone.object(Entity.TRIGGER, 0));
        assertTrue(GameCanvas.cutsceneId >= 0);
        Phone.frame();
        return GameCanvas.entities[GameCanvas.objectEntities[Phone.object(Entity.ACTOR, 0)]];
    }

    @Test
    public void aCutsceneRunsItsActorsScriptsUnderTheLetterboxAndGivesControlBack() {
        Entity actor = startScene();
        assertTrue(GameCanvas.overlay);
        assertEquals(1, GameCanvas.player.cutsceneSlot);
        int x = actor.posX;
        Phone.frames(6);
        // Six frames move the actor twelve whole units toward lower x.
        assertEquals(x - (12 << 8), actor.posX);
        assertEquals(1, actor.direction);
        assertSame(GameCanvas.levelStrings[1], GameCanvas.currentText);
        // the scene's first line sits in the top bar
        assertTrue(Phone.count(0, 0, 176, 40, 0xF0D020) > 20);
        int player = GameCanvas.player.posX;
        // During the scene a held key leaves the player where it was.
        Phone.hold(-4, 10);
        assertEquals(player, GameCanvas.player.posX);
        // the letterbox closes with its icon and, on this last story level, its line
        while (GameCanvas.cutsceneStep < 79) {
            Phone.frame();
        }
        assertTrue(GameCanvas.letterboxIcon && GameCanvas.letterboxPos > 32);
        assertTrue(Phone.count(0, 130, 176, 20, 0xFFFFFF) > 20);
        // a key held through the end of the scene is ignored until let go
        Phone.canvas.keyPressed(-4);
        Phone.frames(20);
        // Twenty frames end the scene while the key is still down.
        assertEquals(-1, GameCanvas.cutsceneId);
        assertFalse(GameCanvas.overlay);
        assertNull(GameCanvas.currentText);
        assertTrue(GameCanvas.player.hasFlag(0x42000000));
        assertEquals(player, GameCanvas.player.posX);
        Phone.canvas.keyReleased(-4);
        // Once the scene has played, the trigger spawns nothing, so it cannot start again.
        assertNull(GameCanvas.spawnEntity(Phone.object(Entity.TRIGGER, 0), false));
        Phone.hold(-4, 10);
        // After the release, a fresh hold moves the player to higher x.
        assertTrue(GameCanvas.player.posX > player);
    }

    @Test
    public void backEndsTheLineSelectSkipsTheSceneAndAKeyEndsItsLastPart() {
        startScene();
        Phone.frames(6);
        assertNotNull(GameCanvas.currentText);
        // BACK clears only the current line; the scene goes on until SELECT skips it whole.
        Phone.press(-7);
        assertNull(GameCanvas.currentText);
        assertTrue(GameCanvas.cutsceneId >= 0);
        Phone.press(-5);
        assertEquals(-1, GameCanvas.cutsceneId);
        // A second run is needed because the first was skipped.
        startScene();
        while (GameCanvas.cutsceneStep < 82) {
            Phone.frame();
        }
        // At step 82 a direction key leaves the scene running, while '3' ends it and leaves a
        // negative step.
        assertEquals(3, GameCanvas.cutsceneEntity.action);
        Phone.press(-2);
        assertTrue(GameCanvas.cutsceneId >= 0);
        Phone.press('3');
        assertEquals(-1, GameCanvas.cutsceneId);
        assertTrue(GameCanvas.cutsceneStep < 0);
    }

    @Test
    public void aSignShowsItsLineAtTheTopOfTheViewAndClearsIt() {
        Phone.boot(false);
        Phone.newGame(0);
        // The first TEXT object's line is levelStrings[0] and advances without a key.
        Phone.walkOnto(Phone.object(Entity.TEXT, 0));
        assertSame(GameCanvas.levelStrings[0], GameCanvas.currentText);
        assertTrue(GameCanvas.autoAdvance);
        Phone.frame();
        // One frame later the line is drawn over a black band at the top of the view.
        assertEquals(0, Phone.pixel(2, 30));
        assertTrue(Phone.count(0, 0, 176, 44, 0xF0D020) > 20);
        // Forty-five frames are enough for the line to clear on its own.
        Phone.frames(45);
        assertNull(GameCanvas.currentText);
        assertEquals(0x11727E, Phone.pixel(30, 10));
    }

    @Test
    public void aStunBlacksTheViewWithStarsRoundThePlayerUntilAKeyOrTheTimeout() {
        Phone.boot(false);
        Phone.newGame(0);
        // The index is kept because the player walks onto the stunner twice.
        int stunner = Phone.object(Entity.STUN, 0);
        Phone.walkOnto(stunner);
        assertEquals(15, GameCanvas.state);
        assertSame(GameCanvas.player, PlayerEntity.focus);
        // Eight frames in, level drawing is off: white stars show on black, and (20,60) stays
        // black.
        Phone.frames(8);
        assertFalse(GameCanvas.drawEnabled);
        assertTrue(GameCanvas.player.hasFlag(0x40000100));
        assertTrue(Phone.count(0, 40, 176, 180, 0xFFFFFF) > 0);
        assertEquals(0, Phone.pixel(20, 60));
        // '3' ends the stun early, turning drawing back on and clearing the flag.
        Phone.press('3');
        assertEquals(10, GameCanvas.state);
        assertTrue(GameCanvas.drawEnabled);
        assertFalse(GameCanvas.player.hasFlag(0x40000100));
        // out of view and back it stuns again; this time it wears off
        Phone.walkOnto(Phone.object(Entity.COIN, 8));
        Phone.walkOnto(stunner);
        assertEquals(15, GameCanvas.state);
        // With no key pressed, 21 frames are enough for the stun to wear off.
        Phone.frames(21);
        assertEquals(10, GameCanvas.state);
        assertTrue(GameCanvas.drawEnabled);
    }

    @Test
    public void timeAttackScoresTargetsAndCombosShowsResultsSavesTheHighScoreAndPlaysAgain() {
        Phone.boot(false);
        Phone.press('3');
        // From the first menu item, down and select start time attack on the last level.
        Phone.keys(-2, -5);
        Phone.until(10);
        assertTrue(GameCanvas.timeAttack);
        assertEquals(GameCanvas.totalLevels - 1, GameCanvas.level);
        Phone.walkOnto(Phone.object(Entity.TARGET, 0));
        Phone.walkOnto(Phone.object(Entity.TARGET, 1));
        Phone.walkOnto(Phone.object(Entity.COIN, 0));
        // Two targets and a coin: scoreB rises by 10 for each of the three.
        assertEquals(2, GameCanvas.scoreA);
        assertEquals(1, GameCanvas.scoreC);
        assertEquals(10 + 10 + 10, GameCanvas.scoreB);
        assertEquals(10, GameCanvas.bonusExtra);
        // 400 frames run the clock down to the results, state 19.
        Phone.frames(400);
        assertEquals(19, GameCanvas.state);
        int[] stats = GameCanvas.timeAttackStats;
        assertEquals(2, stats[0]);
        assertEquals(1, stats[1]);
        assertEquals(1, stats[2]);
        // The total is 10 per stats[0], 20 per stats[1], 10 per stats[2], plus stats[3]. Here that
        // is 2*10 + 1*20 + 1*10 + stats[3].
        assertEquals(stats[0] * 10 + stats[1] * 20 + stats[2] * 10 + stats[3], stats[4]);
        // The result was already saved, so reading the record back gives the same high score.
        GameCanvas.syncRecords(false);
        assertEquals(stats[4], GameCanvas.highScore);
        Phone.frames(30);
        Phone.press('3');
        // The left soft key starts another run with the scores reset. BACK instead returns to the
        // menu.
        Phone.press(-6);
        assertEquals(9, GameCanvas.state);
        Phone.until(10);
        assertEquals(0, GameCanvas.scoreA);
        Phone.frames(400);
        Phone.frames(30);
        Phone.press('3');
        Phone.press(-7);
        assertEquals(7, GameCanvas.state);
        // Cleared and saved so later tests start with no high score.
        GameCanvas.highScore = 0;
        GameCanvas.saveRecords();
    }
}
