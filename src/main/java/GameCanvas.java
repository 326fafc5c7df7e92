/*
 * Runs a MIDP game on a Canvas. A background thread repaints about every 80 ms, and each paint
 * reads one frame of queued key input and then dispatches on the static state field to draw and
 * drive one screen, such as boot loading, menus, level loading, play, pause or results. Screens
 * change only through setScreen, which also scores a finished level and saves progress to a record
 * store. Resources are read through one shared dataStream, either plain or LZMA-decompressed, and
 * packed images are rebuilt into PNG bytes before Image.createImage. During play, tiles are drawn
 * into a wrapping off-screen buffer, and entities live in a fixed pool of 50 slots threaded on an
 * active list and a free list. Nearly all state is static and is driven from paint, while the key
 * and visibility callbacks also write some shared fields.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas
        extends Canvas
        implements Runnable {
    /**
     * Zeroes loadProgress before the thread starts, because the boot screen drives loadStep from
     * it. state starts at 1, so the first paint loads strings, font and sounds and then switches
     * to the boot screen.
     */
    final void start() {
        setFullScreenMode(false);
        loadProgress = 0;
        new Thread(this).start();
    }

    /**
     * Index of the level being played or loaded, used into levelMaps, levelSpriteMasks and
     * bestScores. Menu action 2 sets it to totalLevels - 1 with timeAttack on, and setScreen
     * stores that level's time attack total in highScore rather than bestScore.
     */
    static int level = 0;
    static boolean overlay = false;
    /**
     * Frames since the last setScreen. paint increments it before dispatching, so a screen's first
     * frame sees 1, and several screens use that frame to load their backdrop once.
     */
    static int frameCount = 0;

    /**
     * Raised by the first quit call and polled once per frame by run.
     */
    static boolean quitRequested = false;

    /**
     * Set while the canvas is hidden; run skips repaint then, so no game logic advances.
     */
    static boolean paused = false;

    /**
     * Selection from the mode menu (state 21), saved with the records. In mode 1 the game-over
     * screen allows three checkpoint continues, and the fourth restarts the level from its start.
     * In mode 2, auto-advancing text is not drawn during play.
     */
    static int mode = 0;

    /**
     * Continues taken since the level began. It is scored in results row 0 with weight -100 and
     * reset by restoreLevel(1).
     */
    static int retries = 0;

    /**
     * Holds a timestamp, not a duration. restoreLevel(1) sets it to the current time and each
     * pause adds its length, so currentTimeMillis() - pausedTime is the play time with pauses left
     * out. Example: a level started at 10000 with 3000 ms paused reads 57 seconds at 70000.
     */
    static long pausedTime = 0L;

    /**
     * Time the current pause began. It is read when the pause ends, either by showNotify or by
     * setScreen leaving state 11.
     */
    static long pauseStart = 0L;

    /**
     * Results rows for a story level: 0 continues, 1 health lost, 2 and 3 counters kept across
     * checkpoints by saveCheckpoint and restoreLevel, 4 items collected, 5 seconds played and 6
     * the total.
     */
    static int[] statValues = new int[7];

    /**
     * Multipliers for statValues rows 0 to 4. The seconds row is scored through timeBonus instead,
     * both in setScreen and on the results screen.
     */
    static final int[] statWeights = new int[] {
        -100, -5, 50, 100, 10, -1
    };

    /**
     * Two-step shutdown: the first call only raises the flag. The MIDlet is destroyed by the call
     * that finds the flag already set, which run makes after its loop ends, so a quit chosen
     * inside paint takes effect outside it.
     */
    final void quit() {
        if (!quitRequested) {
            quitRequested = true;

            return;
        }
        CMidlet.instance.notifyDestroyed();
    }

    /**
     * Marks the game paused and records when hiding began, so that showNotify can add the hidden
     * span to pausedTime.
     */
    protected final void hideNotify() {
        paused = true;
        // In the pause menu (11) its clock already runs, and leaving the menu adds all of it.
        if (state != 11) {
            pauseStart = System.currentTimeMillis();
        }
        System.gc();
    }

    /**
     * Resuming during play (state 10) opens the pause menu, and setScreen then starts a new pause
     * span. clearKeys discards key state gathered before and while the canvas was hidden.
     */
    protected final void showNotify() {
        paused = false;
        hudNeedsRedraw = true;
        if (state != 11) {
            pausedTime += System.currentTimeMillis() - pauseStart;
        }
        if (state == 10) {
            setScreen(11);
        }
        clearKeys();
        System.gc();
    }

    /**
     * Frame loop on its own thread. repaint plus serviceRepaints makes each iteration wait for one
     * paint to finish, then the thread yields until 80 ms have passed since frameStart.
     */
    public final void run() {
        long frameStart = System.currentTimeMillis();
        do {
            if (quitRequested) {
                break;
            }
            if (!paused) {
                repaint();
                serviceRepaints();
            }
            if (state == 9) {
                // On the loading screen, frameStart is set 75 ms in the past, so the wait below
                // lasts only about 5 ms and loadGameStep calls follow almost at once. Example: at
                // time 1000 frameStart becomes 925 and the wait ends at 1005.
                frameStart = System.currentTimeMillis() + 5L - 80L;
            }
            // run at roughly one frame every 80 ms
            do {
                if (System.currentTimeMillis() - frameStart >= 80L) {
                    break;
                }
                // Stops waiting if the clock reads earlier than frameStart, so a clock set
                // backwards cannot stall the loop.
                if (frameStart > System.currentTimeMillis()) {
                    break;
                }
                Thread.yield();
            } while (true);
            frameStart = System.currentTimeMillis();
        } while (true);
        // quitRequested is already set here, so this call destroys the MIDlet.
        quit();
    }

    /**
     * Every screen change passes through here. The steps run in order: stop the title music, reset
     * per-screen counters, account pause time, turn a time-attack game over into results, score a
     * finished level, switch state, and save progress when a story level starts loading.
     */
    static final void setScreen(int newState) {
        // Leaving the main menu stops track 6, the music that screen 26 starts.
        if (state == 7) {
            stopTrack(6);
        }
        frameCount = 0;
        // menuCursor survives only transitions into or out of the quit prompt (state 3), so
        // cancelling that prompt returns to the same item.
        if ((newState != 3 && state != 3)) {
            menuCursor = 0;
        }
        // A switch from game over (24) to the pause menu is dropped, after frameCount and
        // menuCursor were already reset. This case arises when updateGame ends the level inside
        // the play screen and the same frame then reads the pause key.
        if ((state == 24)
                && (newState == 11)) {
            return;
        }
        // Closing the pause menu adds its span to pausedTime, and opening it starts a new span.
        if (state == 11) {
            pausedTime += System.currentTimeMillis() - pauseStart;
        }
        if (newState == 11) {
            pauseStart = System.currentTimeMillis();
        }
        // In time attack, game over goes to the results screen instead. gameOverPending then makes
        // the play screen unload the level and enter 19 again later in the same frame.
        if ((timeAttack)
                && (newState == 24)) {
            newState = 19;
            gameOverPending = true;
        }
        // Entering results scores the level. In time attack the rows are scoreA, scoreC, collected
        // and seconds, with weights 10, 20, 10 and 1; for example 5, 2, 12 and 100 s give 50 + 40
        // + 120 + 100 = 310. The total is saved only when it beats highScore (level totalLevels -
        // 1) or bestScore (any other level).
        if (newState == 19) {
            if (timeAttack) {
                timeAttackStats[0] = scoreA;
                timeAttackStats[1] = scoreC;
                timeAttackStats[2] = PlayerEntity.collected;
                timeAttackStats[3] = ((int) ((System.currentTimeMillis() - pausedTime) / 1000L));
                timeAttackStats[4] = 0;
                for (int i = 0; i < 4; i++) {
                    timeAttackStats[4] += timeAttackStats[i] * timeAttackWeights[i];
                }
                if (level == totalLevels - 1) {
                    if (highScore < timeAttackStats[4]) {
                        highScore = timeAttackStats[4];
                        saveRecords();
                    }
                } else if (bestScore < timeAttackStats[4]) {
                    bestScore = timeAttackStats[4];

                    saveRecords();
                }
            } else {
                // Story level: rows 0 to 4 times statWeights, skipping the seconds row, plus
                // timeBonus. Example: 1 continue, 20 health lost, rows 2 and 3 at 3 and 2, 15
                // collected and 100 s with fastTime 90 and slowTime 200 give -100 - 100 + 150 +
                // 200 + 150 + 3000 = 3300.
                statValues[0] = retries;
                statValues[1] = (PlayerEntity.maxHealth - player.health);
                statValues[4] = PlayerEntity.collected;
                statValues[5] = ((int) ((System.currentTimeMillis() - pausedTime) / 1000L));
                statValues[6] = 0;
                for (int i = 0; i < 6; i++) {
                    if (i != 5) {
                        statValues[6] += statValues[i] * statWeights[i];
                    }
                }
                statValues[6] += timeBonus(statValues[5]);
                // Only an improvement is stored. totalScore grows by the difference, so it stays
                // the sum of bestScores, which is how syncRecords rebuilds it on load.
                if (bestScores[level] < statValues[6]) {
                    totalScore += statValues[6] - bestScores[level];
                    bestScores[level] = statValues[6];
                    saveRecords();
                }
            }
        }
        // The state changes only now, after the checks above have read the old one.
        state = newState;
        // Starting to load a story level records it as levelCurrent and saves, so the continue
        // item (action 1) opens the level select on it.
        if ((state == 9)
                && (!timeAttack)) {
            levelCurrent = level;
            saveRecords();
        }
    }

    /**
     * Returns 5000 below fastTime seconds, 2000 above slowTime and 3000 in between; both
     * limits come from the level's /s entry.
     */
    static final int timeBonus(int second) {
        // Both limits fall in the middle band. With fastTime 90 and slowTime 200, 89 s gives 5000,
        // 90 s and 200 s give 3000, and 201 s gives 2000.
        return second < fastTime ? 5000 : second > slowTime ? 2000 : 3000;
    }

    /**
     * Rectangles are short[4] holding left, top, right and bottom. A rectangle whose left equals
     * its right never overlaps anything, and shared edges do not count, because every comparison
     * is strict.
     */
    static final boolean rectsOverlap(short[] a, short[] b) {
        return (a[0] != a[2]) && (b[0] != b[2]) && (a[0] < b[2]) && (a[2] > b[0]) && (a[1] < b[3]) && (a[3] > b[1]);
    }

    /**
     * Grows dest to the bounding box of both rectangles, in place; source is unchanged.
     */
    static final void unionRect(short[] dest, short[] source) {
        dest[0] = dest[0] < source[0] ? dest[0] : source[0];
        dest[1] = dest[1] < source[1] ? dest[1] : source[1];
        dest[2] = dest[2] > source[2] ? dest[2] : source[2];
        dest[3] = dest[3] > source[3] ? dest[3] : source[3];
    }

    /**
     * Shifts both corners. Results are cast back to short, so coordinates must stay within short
     * range.
     */
    static final void moveRect(short[] rect, int x, int y) {
        rect[0] = (short) (rect[0] + x);
        rect[2] = (short) (rect[2] + x);
        rect[1] = (short) (rect[1] + y);
        rect[3] = (short) (rect[3] + y);
    }

    /**
     * Unlike rectsOverlap, all four edges are inclusive here, so a point on the right or bottom
     * edge counts as inside.
     */
    static final boolean rectContains(short[] rect, int x, int y) {
        if ((rect[0] <= x) && (rect[2] >= x) && (rect[1] <= y) && (rect[3] >= y)) {
            return true;
        }
        return false;
    }

    /**
     * Approximates sqrt(x*x + y*y) with shifts as the larger component plus about 3/8 of the
     * smaller, with each term truncated. Examples: (3, 4) gives 7 - 1 - 0 + 0 = 6 against 5, and
     * (100, 100) gives 200 - 50 - 25 + 12 = 137 against 141.
     */
    static final int approxMagnitude(int x, int y) {
        int absX = x >= 0 ? x : -x;
        int absY = y >= 0 ? y : -y;
        int min = absX > absY ? absY : absX;
        return absX + absY - (min >> 1) - (min >> 2) + (min >> 3);
    }

    /**
     * Walks the segment in 8.8 fixed point, taking two samples per 16-pixel tile along the longer
     * axis, and fails at the first sample on a tile whose code from Entity.tileAt is 10. The start
     * point is never tested. The last sample lands at or next to the end point, because the step
     * is truncated.
     */
    static final boolean isClearPath(int startX, int startY, int endX, int endY) {
        int deltaX = endX - startX;
        int deltaY = endY - startY;
        // Example: from (0, 0) to (64, 16), max(4, 1) << 1 gives 8 steps of 8 px in x and 2 px in
        // y. Below 16 px both quotients truncate to 0, and the floor of 1 step tests only the end.
        int rounded = Math.max(Math.abs(deltaX / 16), Math.abs(deltaY / 16)) << 1;
        int steps = rounded < 1 ? 1 : rounded;
        int stepX = (deltaX << 8) / steps;
        int stepY = (deltaY << 8) / steps;
        int fixedStartX = startX << 8;
        int fixedStartY = startY << 8;
        for (int i = 0; i < steps; i++) {
            fixedStartX += stepX;
            fixedStartY += stepY;
            int tileX = fixedStartX >> 8;
            int tileY = fixedStartY >> 8;
            int tile = tileX / 16;
            tileY /= 16;
            if (10 == Entity.tileAt(tile, tileY)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shared counter. drawHud uses its parity to flicker the health bar and counts it to 4 during
     * a hud blink, drawTextPanel uses it to reveal story lines, and several screens reset it.
     */
    static int animTick = 0;

    /**
     * Once it reaches 40, drawHud shows icon frame 2 for four frames, then frame 1 on the frame
     * the counter wraps back to 0.
     */
    static int iconTimer = 0;

    /**
     * Steps 1 to 4 pick the boost flash colours, and the default branch resets the counter, so one
     * cycle lasts five frames.
     */
    static int flashStep = 0;

    /**
     * Frames left for the power effect. drawHud counts it down and ends PlayerEntity.powerTimer
     * when it reaches 0.
     */
    static int powerTimeLeft = 0;

    /**
     * Created by resetHud. While its flag 0x40004000 is set, drawHud keeps redrawing the health
     * bar for five frames and then clears the flag.
     */
    static Entity hudSprite;

    /**
     * Each value is both the label's index into strings and the action code that handleMenuAction
     * runs for it. The pause menu offers resume, quit to menu, restart, sound, music, tutorial and
     * quit.
     */
    static final int[] pauseItems = {
        9, 10, 11, 7, 8, 5, 6
    };

    /**
     * Main menu items, given as string indices and action codes. The short list drops action 1,
     * the level select, and is shown until a second level is unlocked.
     */
    static final int[] menuItemsFull = {
        0, 1, 2, 3, 4, 5, 6
    };

    static final int[] menuItemsShort = {
        0, 2, 3, 4, 5, 6
    };

    /**
     * Mode menu rows. The selected row number becomes mode, not the string index.
     */
    static final int[] modeItems = {
        15, 16
    };

    /**
     * Options rows. drawMenu recognises this exact array by identity and appends the on or off
     * label.
     */
    static final int[] optionItems = {
        7, 8
    };

    /**
     * Start of the digits in the font's character order. A glyph number is a character's position
     * in this string, so the font frames must follow the same order.
     */
    static final int digitBase = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-àáâãäèéêìíîòóôõöùúûüÄÖÜß¡¿çÎÈÀÉÓÃñÇï{}[]^#~$".indexOf('0');

    /**
     * Starts of the upper-case and lower-case runs, which drawText uses to map letters without
     * searching the string.
     */
    static final int upperBase = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-àáâãäèéêìíîòóôõöùúûüÄÖÜß¡¿çÎÈÀÉÓÃñÇï{}[]^#~$".indexOf('A');

    static final int lowerBase = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-àáâãäèéêìíîòóôõöùúûüÄÖÜß¡¿çÎÈÀÉÓÃñÇï{}[]^#~$".indexOf('a');

    /**
     * Glyphs per font page: glyph g of page p is frame g + p * charsetLength of the font sheet.
     */
    static final int charsetLength = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-àáâãäèéêìíîòóôõöùúûüÄÖÜß¡¿çÎÈÀÉÓÃñÇï{}[]^#~$".length();

    /**
     * Offset into currentText of the first character on the current text page.
     */
    static int textScroll = 0;

    /**
     * Set by drawWrappedText to the position where undrawn text resumes, or to -1 once the end of
     * the text was drawn; the story screen pages through text with it.
     */
    static int nextTextPos = 0;

    static int fontPage = 0;

    /**
     * Scratch glyph codes for one drawText call, filled in the measuring pass and read in the
     * drawing pass.
     */
    static short[] glyphBuf = new short[50];

    static int menuCursor = 0;

    /**
     * Flips between 0 and 2 on each drawMenuSelected call.
     */
    static int toggleFlip = 0;

    /**
     * Text on screen, or null when there is none. During play it is drawn above the level; on the
     * story screen it is the source of the current page.
     */
    static String currentText = null;

    /**
     * Layout of the story page, taken from textData. Layout 0 draws a backdrop image with up to
     * three centred lines below it. Layouts 1 and 2 draw up to four left-aligned lines at
     * different positions between rainbow bars.
     */
    static int textMode = 0;

    static Image textBackdrop = null;

    /**
     * keyCodeToMask gives masks 256 and 512 to the 7 and 9 keys.
     */
    final int[] secretKeys = {
        256, 512, 256, 512
    };

    static int keyStep = 0;

    /**
     * Graphics of the paint in progress. The static drawing helpers draw through it, so they only
     * work while paint is running.
     */
    static Graphics screenGraphics;
    /**
     * Stops a nested paint call from running a second frame while one is already in progress.
     */
    static boolean painting = false;
    /**
     * Index of the current (layout, string) pair in textData.
     */
    static int textIndex = 0;
    /**
     * When this is set and text is showing, the play screen blanks the top 44 pixels and sets
     * textPending; in mode 2 such text is not drawn at all.
     */
    static boolean autoAdvance = false;
    /**
     * Set while auto-advancing text is shown. Once currentText clears, the play screen resets it
     * and forces one full HUD redraw over the blanked band.
     */
    static boolean textPending = false;

    /**
     * Screen that the shared screens (quit prompt 3, mode select 21, tutorial 22) go back to. The
     * main menu, level select and pause menu set it.
     */
    static int returnState = 0;

    /**
     * Tutorial page, 0 to 2; it is kept between visits.
     */
    static int tutorialPage = 0;

    /**
     * Shared by two prompts. On screen 12 it means the restart question is showing; on screen 19
     * it means the time attack retry question is showing.
     */
    static boolean confirmPending = false;

    /**
     * How far the letterbox bars have closed. It counts up by 2 per frame while closing and down
     * by 1 while opening; only values up to 8 change the bar size.
     */
    static int letterboxPos = 0;

    /**
     * -1 closes the bars, 1 opens them, and any other value resets them to open and hides the
     * icon.
     */
    static int letterboxDir = 0;

    /**
     * Lets drawLetterbox draw its icon; opening or resetting the bars clears it.
     */
    static boolean letterboxIcon = false;

    /**
     * Colours of one half of a rainbow line, drawn in this order and then in reverse by
     * drawRainbowBar.
     */
    static final int[] rainbowColors = {0, 2893585, 4472090, 6708007, 8944180, 10325052, 11772228, 13349964, 14271059, 16638816};

    /**
     * Widths matching rainbowColors. They sum to 88, so a line plus its mirror is 176 px, the
     * screen width.
     */
    static final int[] bandWidths = {20, 9, 5, 12, 5, 5, 6, 5, 4, 17};

    /**
     * Created in loadFonts; used for particle directions and by randomRange.
     */
    static Random random;

    /**
     * Draws the top 18-pixel HUD band. Most of the band is repainted only while hudNeedsRedraw or
     * boostActive is set, and time attack sets hudNeedsRedraw on every call for its countdown bar.
     * The icon frames after the band are drawn on each call.
     */
    final void drawHud(Graphics g) {
        if (timeAttack) {
            hudNeedsRedraw = true;
        }
        // Frames 11 to 20 of this animation serve as the digits 0 to 9.
        Animation hudIcon = sprites[spriteIds[10]];
        hudIcon.drawFrame(10, 87, 0, false);
        // powerTimeLeft counts down only while powerTimer is positive, and reaching 0 ends
        // powerTimer.
        if (PlayerEntity.powerTimer > 0) {
            powerTimeLeft -= 1;
            if ((powerTimeLeft == 0)) {
                PlayerEntity.powerTimer = 0;
                hudNeedsRedraw = true;
            }
        }
        if ((hudNeedsRedraw) || (boostActive)) {
            g.setClip(0, 0, 176, 18);
            g.setColor(1143422);
            g.fillRect(19, 6, 118, 12);
            if (!boostActive) {
                if (timeAttack) {
                    // The colour index is 3 * timer / 301, so the 300-frame countdown maps to 0, 1
                    // or 2 and never reaches 3. Example: timer 150 gives index 1 and a 45-pixel
                    // bar.
                    int[] barColors = {16711680, 16776960, 702413};
                    int colorIndex = barColors.length * timeAttackTimer / 301;
                    g.setColor(0);
                    g.fillRect(47, 8, 90, 8);
                    g.setColor(barColors[colorIndex]);
                    g.fillRect(47, 8, 90 * timeAttackTimer / 300, 8);
                } else {
                    // Outside time attack, the band takes one of two colours depending on whether
                    // the power effect is running.
                    if (PlayerEntity.powerTimer > 0) {
                        g.setColor(702413);
                    } else {
                        g.setColor(1143422);
                    }

                    g.fillRect(19, 6, 118, 12);
                }
            } else {
                int color;
                flashStep += 1;
                switch (flashStep) {
                    case 1:
                        color = 702413;
                        break;
                    case 2:
                        color = 3992063;
                        break;
                    case 3:
                        color = 7274495;
                        break;
                    case 4:
                        color = 16777215;
                        break;
                    default:
                        color = 1143422;
                        flashStep = 0;
                }
                g.setColor(color);
                g.fillRect(19, 6, 27, 12);
                // The bar shrinks as the 60-frame boost runs: boostTimer 0 gives 89 px and 30
                // gives 44 px.
                int barWidth = (60 - boostTimer) * 90 / 60 - 1;
                g.setColor(3992063);
                g.fillRect(47, 8, barWidth, 8);
            }

            g.setColor(5384232);
            g.fillRect(42, 3, 76, 3);
            // A negative health is drawn as 1 point, not 0. Example: health 50 of maxHealth 100
            // draws 38 px.
            int width = player.health >= 0 ? player.health : 1;
            width = 76 * width / PlayerEntity.maxHealth;
            int yy = 4;
            // The bar lines alternate colours on even and odd animTick, so the bar flickers while
            // animTick is advancing.
            if (animTick % 2 == 0) {
                g.setColor(16672872);
            } else {
                g.setColor(16777215);
            }
            g.drawLine(42, yy, 42 + width, yy);
            if (animTick % 2 == 0) {
                g.setColor(16711680);
            } else {
                g.setColor(16777215);
            }
            g.drawLine(42, yy - 1, 42 + width, yy - 1);
            g.drawLine(42, yy + 1, 42 + width, yy + 1);
            hudIcon.drawFrame(9, 87, 0, false);

            // Only two digits are drawn: collected 37 draws frames 14 and 18.
            int score = PlayerEntity.collected;
            hudIcon.drawFrame(11 + (score / 10), 87, 0, false);
            hudIcon.drawFrame(11 + (score % 10), 95, 0, false);
            // Keeps hudNeedsRedraw set during the blink and during boost; otherwise the band is
            // left alone until something sets the flag again.
            if (hudSprite.hasFlag(0x40004000)) {
                if (animTick == 4) {
                    hudSprite.clearFlag(0x40004000);
                    animTick = 0;
                } else {
                    animTick += 1;
                }
            } else if (!boostActive) {
                hudNeedsRedraw = false;
            }
        }
        if (iconTimer > 42) {
            iconTimer = 0;
            hudIcon.drawFrame(1, 87, 0, false);
        } else {
            iconTimer += 1;
            if (iconTimer >= 40) {
                hudIcon.drawFrame(2, 87, 0, false);
            }
        }
        if (timeAttack) {
            hudIcon.drawFrame(21, 87, 0, false);
        }
    }

    /**
     * Runs before each level start or restart: it creates a new hud sprite entity and forces a
     * redraw of the band.
     */
    final void resetHud() {
        hudSprite = Entity.create(10, 1, 22272, 0, false);
        animTick = 0;
        hudNeedsRedraw = true;
    }

    static final boolean drawWrappedText(String text, int start, int x, int y, int anchor, int maxLines, int charsPerLine, boolean pipeBreaks, int page, int palette) {
        fontPage = page;
        screenGraphics.setClip(0, 0, 176, 220);
        font.setPalette(palette);
        int pos = start;

        int length = text.length();
        while (maxLines > 0) {
            maxLines -= 1;

            // With pipeBreaks, each line ends at the next '|', which is skipped before the
            // following line begins.
            if (pipeBreaks) {
                for (; (pos < length) && (text.charAt(pos) != '|'); pos += 1) {}
            } else {

                // Otherwise the position jumps charsPerLine ahead and backs up to the last space,
                // keeping that space on this line. Example: charsPerLine 23 with a space at index
                // 20 draws indices 0 to 20, and the next line starts at 21. If there is no space
                // after start, pos falls back to start and the line is empty.
                pos += charsPerLine;
                if (pos < length) {
                    for (; (pos > start) && (text.charAt(pos) != ' '); pos -= 1) {}
                    if (pos > start) {
                        pos += 1;
                    }
                } else {
                    pos = length;
                }
            }

            // A line below the bottom edge stops the call without updating nextTextPos.
            if (y > 220) {
                return false;
            }
            if (y > 0) {
                drawText(text, start, pos, x, y, anchor);
            }
            if (pos == length) {
                nextTextPos = -1;

                return y < 0;
            }
            y += 13;

            if (pipeBreaks) {
                pos += 1;
            }
            start = pos;
        }
        nextTextPos = start;
        return y < 0;
    }

    /**
     * Counts lines using the same breaking rules as drawWrappedText, without drawing, so that
     * callers can centre a block with y = (220 - lines * 13) / 2.
     */
    final static int countLines(String text, int start, int charsPerLine, boolean pipeBreaks) {
        int pos = start;
        int length = text.length();
        int lines = 0;
        for (;;) {
            if (pipeBreaks) {
                for (; (pos < length) && (text.charAt(pos) != '|'); pos += 1) {}
            } else {
                pos += charsPerLine;
                if (pos < length) {
                    for (; (pos > start) && (text.charAt(pos) != ' '); pos--) {}
                    if (pos > start) {
                        pos += 1;
                    }
                } else {
                    pos = length;
                }
            }

            lines += 1;
            if (pos == length) {
                return lines;
            }
            if (pipeBreaks) {
                pos += 1;
            }
            start = pos;
        }
    }

    /**
     * Anchor LEFT draws from x, RIGHT ends at x, and HCENTER centres on x. Spaces and characters
     * not in the charset map to glyph 0, which is skipped but still advances. glyphBuf holds 50
     * codes, so end - start must not exceed 50.
     */
    final static void drawText(String text, int start, int end, int x, int y, int anchor) {
        // Two passes: first map characters to glyph codes and, for right or centre anchors, sum
        // their advances; then draw from the adjusted x.
        int drawX = x;
        int width = 0;
        for (int i = start; i < end; i++) {
            char c;
            int glyph;
            // Letters and digits form contiguous runs in the charset string, so offsetting from
            // their bases gives the same index that indexOf would.
            if (((c = text.charAt(i)) >= 'a') && (c <= 'z')) {
                glyph = c - 'a' + lowerBase;
            } else if ((c >= 'A') && (c <= 'Z')) {
                glyph = c - 'A' + upperBase;
            } else if ((c >= '0') && (c <= '9')) {
                glyph = c - '0' + digitBase;
            } else {
                glyph = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-àáâãäèéêìíîòóôõöùúûüÄÖÜß¡¿çÎÈÀÉÓÃñÇï{}[]^#~$".indexOf(c);
            }
            if (glyph < 0) {
                glyph = 0;
            }
            // The stored code includes the page offset, so the second pass reads widths and frames
            // from the same page.
            glyphBuf[i - start] = (short) (glyph + fontPage * charsetLength);
            if ((glyph >= 0)
                    && (anchor != Graphics.LEFT)) {
                // Advance widths are read from the even entries of frameWidths, and pages 1 and
                // above add one pixel of spacing per glyph.
                width += font.frameWidths[((glyph + fontPage * charsetLength) * 2)];
                if (fontPage > 0) {
                    width += 1;
                }
            }
        }
        if (anchor == Graphics.RIGHT) {
            drawX = x - width;
        } else if (anchor == Graphics.HCENTER) {
            drawX = x - width / 2;
        }
        for (int i = start; i < end; i++) {
            short code;
            // code % charsetLength is 0 exactly for glyph 0 of any page.
            if ((code = glyphBuf[(i - start)]) % charsetLength != 0) {
                font.drawFrame(screenGraphics, code, drawX, y, Sprite.TRANS_NONE, Graphics.BOTTOM | Graphics.LEFT);
            }

            if (code >= 0) {
                drawX += font.frameWidths[(code << 1)];
                if (fontPage > 0) {
                    drawX += 1;
                }
            }
        }
    }

    /**
     * Centres the rows vertically, 13 px apart: with 7 rows the first baseline is (220 - 91) / 2 +
     * 26 = 90. The selected row is wrapped in the '~' and '$' glyphs.
     */
    final void drawMenu(int[] rows) {
        int count = rows.length;
        for (int row = 0; row < count; row++) {
            int y = (220 - count * 13) / 2 + (row + 2) * 13;
            String text = strings[rows[row]];
            if (rows == optionItems) {
                if (row == 0) {
                    text = text + " : " + strings[soundOn ? 22 : 24];
                } else {
                    text = text + " : " + strings[musicOn ? 22 : 24];
                }
            }
            if (menuCursor == row) {
                drawWrappedText("~ " + text + " $", 0, 88, y, Graphics.HCENTER, 1, 23, false, 0, 0);
            } else {
                drawWrappedText(text, 0, 88, y, Graphics.HCENTER, 1, 23, false, 0, 0);
            }
        }
    }

    /**
     * Labels in the bottom corners, using font page 1: softkey left-aligned at x 0 and title
     * right-aligned at x 176, both on baseline 220.
     */
    final void drawTitle(String title, String softkey) {
        drawWrappedText(softkey, 0, 0, 220, Graphics.LEFT, 1, 36, false, 1, 0);
        drawWrappedText(title, 0, 176, 220, Graphics.RIGHT, 1, 36, false, 1, 0);
    }

    /**
     * Shows only the selected item, at baseline 214 over the letterbox, for the pause menu. The
     * sound and music items get their on or off suffix here, because drawMenu's identity check
     * does not match pauseItems.
     */
    final void drawMenuSelected(int[] items) {
        drawLetterbox();
        toggleFlip = (2 - toggleFlip);
        String text = strings[items[menuCursor]];
        if (items[menuCursor] == 7) {
            text = text + " : " + strings[soundOn ? 22 : 24];
        }
        if (items[menuCursor] == 8) {
            text = text + " : " + strings[musicOn ? 22 : 24];
        }
        drawWrappedText("$ " + text + " ~", 0, 88, 214, Graphics.HCENTER, 1, 23, false, 0, 0);
    }

    /**
     * Mask 5 combines the bits of codes -1, 1 and the 2 key with those of -3, 2 and the 4 key;
     * mask 10 combines the other two directions. The cursor wraps at both ends. The return value
     * tells whether it moved, and the callers shown ignore it.
     */
    final boolean moveCursor(int count) {
        if (keyPressedNow(5)) {
            menuCursor -= 1;
            if (menuCursor < 0) {
                menuCursor = count - 1;
            }
            return true;
        } else if (keyPressedNow(10)) {
            menuCursor += 1;
            if (menuCursor >= count) {
                menuCursor = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * Runs the chosen item's action when mask 24576 (8192 and 16384 together) is newly pressed.
     * frameCount is set to -1, and any setScreen in the switch resets it to 0.
     */
    final void handleMenuAction(int action) {
        if (keyPressedNow(24576)) {
            playTrack(5);
            frameCount = -1;
            switch (action) {
                // New game: level 0, then the mode menu with the cursor on the saved mode.
                // menuCursor is set after setScreen, because setScreen clears it.
                case 0:
                    level = 0;
                    setScreen(21);
                    menuCursor = mode;
                    returnState = 7;
                    break;
                // Continue: the level select opens with the cursor on the last level reached.
                case 1:
                    setScreen(8);
                    menuCursor = levelCurrent;
                    break;
                // Time attack runs the level at index totalLevels - 1 and goes straight to
                // loading.
                case 2:
                    level = totalLevels - 1;
                    menuCursor = 0;
                    timeAttack = true;
                    setScreen(9);
                    break;
                case 3:
                    setScreen(18);
                    break;
                case 4:
                    setScreen(6);
                    break;
                case 5:
                    setScreen(22);
                    break;
                case 6:
                    System.gc();
                    setScreen(3);
                    break;
                case 7:
                    soundOn = (!soundOn);
                    break;
                case 8:
                    musicOn = (!musicOn);
                    break;
                case 9:
                    hudNeedsRedraw = true;
                    setScreen(10);
                    break;
                case 10:
                    setScreen(27);
                    break;
                case 11:
                    // State 12 asks for confirmation. Confirming clears confirmPending, and the
                    // next frame there restarts the level from its start.
                    confirmPending = true;
                    setScreen(12);
            }
        }
    }

    /**
     * Draws a story page when i is 1. animTick reveals one more line every 4 frames, capped at 4
     * lines for layouts 1 and 2 and at 3 lines for layout 0. Example: animTick 9 shows 3 lines.
     */
    final void drawTextPanel(int i) {
        if (i == 1) {
            drawTitle(strings[18], strings[25]);
            if (currentText != null) {
                animTick += 1;
                if (textMode == 1) {
                    if (animTick >= 16) {
                        animTick = 15;
                    }

                    drawWrappedText(currentText, textScroll, 38, 36, Graphics.LEFT, animTick / 4 + 1, 19, false, 0, 0);

                    drawRainbowBar(17, 15);
                    drawRainbowBar(81, 15);
                    drawRainbowBar(111, -15);
                    drawRainbowBar(175, -15);
                } else if (textMode == 2) {
                    if (animTick >= 16) {
                        animTick = 15;
                    }
                    drawWrappedText(currentText, textScroll, 12, 130, Graphics.LEFT, animTick / 4 + 1, 19, false, 0, 0);

                    drawRainbowBar(17, 15);
                    drawRainbowBar(81, 15);
                    drawRainbowBar(111, -15);
                    drawRainbowBar(175, -15);
                } else if (textMode == 0) {
                    screenGraphics.setClip(0, 0, 176, 220);
                    drawRainbowBar(10, 0);
                    drawRainbowBar(11 + textBackdrop.getHeight(), 0);
                    screenGraphics.drawImage(textBackdrop, 88, 11, Graphics.TOP | Graphics.HCENTER);
                    if (animTick >= 12) {
                        animTick = 11;
                    }
                    drawWrappedText(currentText, textScroll, 88, 176, Graphics.HCENTER, animTick / 4 + 1, 23, false, 0, 0);
                }
            }
        }
    }

    /**
     * One frame: read keys, then run the current screen's logic and drawing. An exception thrown
     * by a screen is swallowed and the painting flag still clears, so the same step runs again on
     * the next frame.
     */
    protected final void paint(Graphics g) {
        if (painting) {
            return;
        }
        painting = true;
        screenGraphics = g;

        frameCount += 1;
        int y;
        // Exactly one queued key snapshot is consumed per frame, so keyPressedNow is true for one
        // frame per press.
        updateKeys();
        try {
            switch (state) {
                case 0:
                    drawBackground(g, 0, 0, 220);
                    // The boot screen runs loadStep once per frame while its opening pages show,
                    // so loading overlaps them.
                    if (loadProgress < 100) {
                        loadProgress = loadStep();
                    }

                    // Pages by frameCount: 1 to 19 a logo, 20 to 39 string 28, 40 to 74 a second
                    // image, 75 to 94 string 29, then the sound question. Each image is drawn into
                    // bufImage on its first frame and copied out on later frames.
                    if (frameCount < 20) {
                        if (frameCount == 1) {
                            Image img = Image.createImage("/logo.png");
                            drawBackground(bufGraphics, 0, 0, 220);

                            bufGraphics.drawImage(img, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        g.drawImage(bufImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    } else if (frameCount < 40) {
                        y = countLines(strings[28], 0, 36, true);
                        drawWrappedText(strings[28], 0, 88, (220 - y * 13) / 2 + 13, Graphics.HCENTER, 20, 36, true, 1, 0);
                    } else if (frameCount < 75) {
                        if (frameCount == 40) {
                            Image img = Image.createImage("/ubi.png");
                            drawBackground(bufGraphics, 0, 0, 220);
                            bufGraphics.drawImage(img, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        g.drawImage(bufImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    } else if (frameCount < 95) {
                        y = countLines(strings[29], 0, 23, true);
                        drawWrappedText(strings[29], 0, 88, (220 - y * 13) / 2, Graphics.HCENTER, 20, 23, true, 1, 0);
                    } else {
                        // loadGameStep and loadLevelStep use the same loadProgress and expect it
                        // to start at 0.
                        loadProgress = 0;
                        drawWrappedText(strings[30], 0, 88, 110, Graphics.HCENTER, 20, 23, false, 0, 0);

                        drawTitle(strings[24], strings[22]);
                        // Mask 24576 answers yes and turns on both sound and music; 4096 answers
                        // no and turns both off. Either answer leads to the title screen.
                        if (keyPressedNow(24576)) {
                            soundOn = true;
                            musicOn = true;
                            setScreen(26);

                            loadSprites(200);
                        } else if (keyPressedNow(4096)) {
                            soundOn = false;
                            musicOn = false;
                            setScreen(26);

                            loadSprites(200);
                        }
                    }
                    break;
                // Initial state: strings and font must be loaded before any text is drawn, and
                // sounds before playTrack is called.
                case 1:
                    loadFonts();

                    loadSounds();
                    setScreen(0);
                    frameCount = 0;
                    break;
                case 3:
                    // Opened from the menu, the quit prompt appears over the splash backdrop;
                    // otherwise it appears over the frozen level. 8192 confirms and 4096 goes
                    // back.
                    if (returnState == 7) {
                        g.setClip(0, 0, 176, 220);
                        g.drawImage(bufImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        drawWrappedText(strings[33], 0, 88, 110, Graphics.HCENTER, 1, 23, false, 1, 0);
                    } else {
                        g.translate(0, screenShift);

                        drawLevel(g);
                        g.translate(0, -screenShift);
                        drawHud(g);
                        drawLetterbox();
                        drawWrappedText(strings[33], 0, 88, 214, Graphics.HCENTER, 1, 23, false, 1, 0);
                    }
                    drawTitle(strings[24], strings[22]);
                    if (keyPressedNow(8192)) {
                        quit();
                    } else if (keyPressedNow(4096)) {
                        setScreen(returnState);
                    }
                    break;
                case 6:
                    drawBackground(g, 0, 0, 220);
                    y = countLines(strings[31], 0, 23, true);
                    // Credits scroll up 2 px per frame from the bottom and start over once the
                    // last line has left the top. With 30 lines that happens when frameCount * 2 -
                    // 220 >= 390, at frame 305.
                    drawWrappedText(strings[31], 0, 88, 220 - (frameCount * 2), Graphics.HCENTER, y, 23, true, 1, 0);
                    if (frameCount * 2 - 220 >= y * 13) {
                        frameCount = 0;
                    }
                    // Black bands over the top and bottom 13 px keep the scrolling text off the
                    // label rows.
                    drawBackground(g, 0, 0, 13);
                    drawBackground(g, 0, 207, 13);
                    drawTitle(strings[21], strings[18]);
                    // 20480 is masks 16384 and 4096 together.
                    if (keyPressedNow(20480)) {
                        setScreen(7);
                    }
                    break;
                // Main menu. The splash is redrawn into bufImage on the first frame, because
                // bufImage also serves as the tile buffer during play.
                case 7:
                    if (frameCount == 1) {
                        loadSplash(1);
                    }

                    overlay = false;
                    // Pressing the keys in secretKeys order (256, 512, 256, 512) toggles
                    // showAllLevels, which lists every story level; any other key restarts the
                    // sequence.
                    if (keyPressedNow(secretKeys[keyStep])) {
                        if ((keyStep++ >= 3)) {
                            showAllLevels = !showAllLevels;
                            keyStep = 0;
                        }
                    } else {
                        if (anyKeyPressed()) {
                            keyStep = 0;
                        }
                    }
                    g.setClip(0, 0, 176, 220);
                    g.drawImage(bufImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    // The full list appears once a second level is unlocked or the secret sequence
                    // is on.
                    int[] items = levelCount > 1 ? menuItemsFull : menuItemsShort;
                    if (showAllLevels) {
                        items = menuItemsFull;
                    }
                    drawMenu(items);
                    moveCursor(items.length);
                    handleMenuAction(items[menuCursor]);
                    drawTitle(strings[18], strings[19]);
                    // Set on every frame so that the quit prompt, mode menu and tutorial come back
                    // here.
                    returnState = 7;
                    break;
                // Level select: lists the unlocked levels, or every story level (all indices but
                // the last) when showAllLevels is on.
                case 8:
                    g.setClip(0, 0, 176, 220);
                    g.drawImage(bufImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    int shown = levelCount;
                    if (showAllLevels) {
                        shown = totalLevels - 1;
                    }
                    for (int row = 0; row < shown; row++) {
                        y = (220 - shown * 13) / 2 + (row + 2) * 13;
                        if (menuCursor == row) {
                            drawWrappedText("~ " + strings[44] + " " + (row + 1) + " $", 0, 88, y, Graphics.HCENTER, 1, 23, true, 0, 0);
                        } else {
                            drawWrappedText(strings[44] + " " + (row + 1), 0, 88, y, Graphics.HCENTER, 1, 23, true, 0, 0);
                        }
                    }
                    drawTitle(strings[21], strings[19]);
                    moveCursor(shown);
                    // timeAttack is cleared here. Menu action 2 and the retry prompt set it, and
                    // only this screen and the mode menu clear it.
                    if (keyPressedNow(24576)) {
                        level = menuCursor;
                        setScreen(21);
                        menuCursor = mode;
                        returnState = 8;
                        timeAttack = false;
                        playTrack(5);
                    } else if (keyPressedNow(4096)) {
                        menuCursor = 0;

                        setScreen(7);
                    }
                    break;
                // Level loading, one loadGameStep per frame. When loading completes, the level
                // starts fresh from its beginning with music track 2.
                case 9:
                    if (loadGameStep(level) >= 100) {
                        loadProgress = 0;
                        restoreLevel(1);
                        startLevel();
                        resetHud();
                        clearKeys();
                        playTrack(2);
                        setScreen(10);
                    } else {
                        // The loading animation cycles through four palette variants of one image,
                        // which loadSpriteImage decodes for spriteIds[20].
                        Animation spr = sprites[spriteIds[20]];
                        drawBackground(g, 0, 0, 220);
                        spr.image = spriteImages[spriteIds[20]][(frameCount % 4)];
                        Entity.drawLoading(g, Entity.loadingFrames[(frameCount % 4)], 88, 110);
                        spr.drawFrame(0, 88, 155, false);
                        drawWrappedText(strings[32], 0, 88, 116, Graphics.HCENTER, 1, 23, false, 0, 0);
                        g.setClip(0, 0, 176, 220);
                        g.setColor(5592405);
                        g.drawLine(0, 198, 176, 198);
                        g.setColor(16777215);
                        // Progress line at y 198, 176 * loadProgress / 100 px wide; for example 88
                        // px at 50 percent.
                        g.drawLine(0, 198, 176 * loadProgress / 100, 198);
                    }
                    break;
                // Play. inCutscene is read before updateGame, so this frame's key handling uses
                // the cutscene status the frame began with.
                case 10:
                    boolean inCutscene = cutsceneId >= 0;

                    updateGame();
                    // The level is drawn screenShift (18) px lower to leave the HUD band free.
                    g.translate(0, screenShift);

                    drawLevel(g);
                    if (timeAttack) {
                        // The running total here adds scoreB, while the results rows use scoreA
                        // and scoreC.
                        int total = scoreA + scoreB + scoreC;
                        drawWrappedText(strings[43] + " : " + total, 0, 173, 15, Graphics.RIGHT, 1, 23, false, 0, 0);
                    }
                    g.translate(0, -screenShift);
                    if ((textPending)
                            && (currentText == null)) {

                        textPending = false;
                        hudNeedsRedraw = true;
                    }
                    drawHud(g);
                    g.setClip(0, 0, 176, 220);
                    g.setColor(0);
                    // Bonus banner wipe. showBonus sets 20 frames: at 20 a third of the width is
                    // black, at 19 two thirds, and for the remaining 18 frames the full band with
                    // the message.
                    if (bonusTimer > 0) {
                        if (bonusTimer >= 20) {
                            g.fillRect(0, screenShift, 58, 13);
                        } else if (bonusTimer >= 19) {
                            g.fillRect(0, screenShift, 117, 13);
                        } else {
                            g.fillRect(0, screenShift, 176, 13);
                            drawWrappedText(strings[bonusIndex], 0, 88, 13 + screenShift, Graphics.HCENTER, 1, 23, false, 0, 0);
                        }

                        bonusTimer -= 1;
                    }
                    drawWrappedText("#", 0, 3, 217, Graphics.LEFT, 1, 23, false, 0, 0);

                    if (overlay) {
                        drawLetterbox();
                    }
                    if (currentText != null) {
                        if ((autoAdvance) && (mode != 2)) {
                            drawBackground(screenGraphics, 0, 0, 44);
                            textPending = true;
                        }
                        if ((!autoAdvance) || (mode != 2)) {
                            y = countLines(currentText, textScroll, 36, false);
                            // Text is centred in a 5-line band: 2 lines start at baseline 13 * 3 /
                            // 2 = 19.
                            drawWrappedText(currentText, textScroll, 88, 13 * (5 - y) / 2, Graphics.HCENTER, y, 36, false, 1, 0);
                            // During a cutscene, mask 4096 runs game ticks until the current text
                            // is cleared.
                            if ((inCutscene) && (keyPressedNow(4096))) {
                                while (currentText != null) {
                                    updateGame();
                                }
                            }
                        }
                    }
                    // The skip label is offered only when the cutscene entity's value 16394 is 0;
                    // mask 24576 then fast-forwards the whole cutscene.
                    if ((cutsceneEntity != null) && cutsceneEntity.getValue((short) 16394) == 0) {
                        if (inCutscene) {
                            drawTitle(strings[(currentText == null ? 18 : 25)], strings[27]);
                            if (keyPressedNow(24576)) {
                                skipCutscene();
                            }
                        }
                    }
                    // Pause is blocked during cutscenes. gameOverPending comes from setScreen
                    // turning a time attack game over into results.
                    if ((keyPressedNow(8192)) && (!inCutscene)) {
                        setScreen(11);
                    } else if (gameOverPending) {
                        unloadLevel();
                        gameOverPending = false;
                        setScreen(19);
                    }
                    break;
                // Pause menu: the level is drawn but not updated.
                case 11:
                    g.translate(0, screenShift);
                    drawLevel(g);
                    g.translate(0, -screenShift);
                    drawHud(g);
                    if (overlay) {
                        drawLetterbox();
                    }
                    drawMenuSelected(pauseItems);
                    drawTitle(strings[18], strings[19]);
                    moveCursor(pauseItems.length);
                    handleMenuAction(pauseItems[menuCursor]);
                    returnState = 11;
                    break;
                // Restart prompt: 8192 confirms by clearing confirmPending, and 4096 returns to
                // the pause menu.
                case 12:
                    if (confirmPending) {
                        g.translate(0, screenShift);
                        drawLevel(g);
                        g.translate(0, -screenShift);
                        drawHud(g);
                        drawLetterbox();
                        drawWrappedText(strings[12], 0, 88, 214, Graphics.HCENTER, 1, 36, false, 1, 0);
                        drawTitle(strings[24], strings[22]);
                        if (keyPressedNow(8192)) {
                            confirmPending = false;
                        } else if (keyPressedNow(4096)) {
                            confirmPending = false;
                            setScreen(11);
                        }
                    } else {
                        // Restarts from the level's start with a new checkpoint.
                        restoreLevel(1);
                        startLevel();
                        resetHud();
                        clearKeys();
                        setScreen(10);
                    }
                    break;
                // Short interlude. The tile layer is blacked out for the first 5 frames, then
                // stars converge on the player. A key returns to play with boost ended and
                // player.recover() called; without a key, play resumes after frame 20.
                case 15:
                    if ((frameCount < 6)) {
                        drawEnabled = false;
                    } else {
                        PlayerEntity.focus.setFlag(0x40000100);
                        if (anyKeyPressed()) {
                            drawEnabled = true;
                            setBoostActive(false);
                            setScreen(10);
                            player.recover();
                        } else if (frameCount > 20) {
                            drawEnabled = true;
                            setScreen(10);
                            break;
                        }
                    }
                    g.translate(0, screenShift);
                    drawLevel(screenGraphics);
                    int starX = (player.posX >> 8) - viewX;
                    // The stars centre on the player's x and on the midpoint of two of its values,
                    // in view coordinates.
                    y = (player.posY >> 8) - viewY + (player.getValue((short) 8221) + player.getValue((short) 8223)) / 2;
                    drawStars(g, starX, y);
                    g.translate(0, -screenShift);
                    drawHud(g);
                    break;
                // Story screen. Mask 24576 shows the rest of a text that did not fit (nextTextPos
                // above 0), then the next (layout, string) pair, and after the last pair moves on
                // with advanceLevel.
                case 16:
                    drawBackground(g, 0, 0, 220);
                    if (textMode != 0) {
                        drawButtons(2);
                    }
                    drawTextPanel(1);
                    if (keyPressedNow(24576)) {
                        if (nextTextPos > 0) {
                            animTick = 0;

                            textScroll = nextTextPos;
                        } else {
                            textIndex += 1;
                            textScroll = 0;
                            // A pair whose layout byte is negative leaves the shown text
                            // unchanged, and so does a string id beyond levelStrings.
                            if ((textIndex < textData.length / 2) && (textData[(textIndex * 2)] >= 0)) {
                                animTick = 0;
                                textMode = textData[(textIndex * 2)];
                                byte textId = textData[(textIndex * 2 + 1)];
                                if ((levelStrings != null)
                                        && (textId < levelStrings.length)) {
                                    currentText = levelStrings[textId];
                                }
                            } else if (textIndex >= textData.length / 2) {
                                animTick = 0;
                                advanceLevel();
                            }
                        }
                    }
                    break;
                case 17:
                    // A negative storyEntry means no story text follows this level.
                    if (storyEntry < 0) {
                        advanceLevel();
                        break;
                    }
                    // Loads the story text shown between levels, then sets up its first page.
                    if (loadLevelStep(storyEntry) >= 100) {
                        loadProgress = 0;
                        setupStory();
                        setScreen(16);
                    } else {
                        drawBackground(g, 0, 0, 220);
                        g.setColor(5592405);
                        g.drawLine(0, 198, 176, 198);
                        g.setColor(16777215);
                        g.drawLine(0, 198, 176 * loadProgress / 100, 198);
                    }
                    break;
                case 18:
                    g.setClip(0, 0, 176, 220);
                    g.drawImage(bufImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    drawMenu(optionItems);
                    drawTitle(strings[21], strings[26]);
                    moveCursor(2);
                    // Options toggle at once. Track 5 counts as music in playTrack, so it sounds
                    // only when music is on.
                    if (keyPressedNow(24576)) {
                        if (menuCursor == 0) {
                            soundOn = (!soundOn);
                        } else {
                            musicOn = (!musicOn);
                        }
                        playTrack(5);
                    } else if (keyPressedNow(4096)) {
                        setScreen(7);
                    }
                    break;
                case 19:
                    // Results screen. In time attack a key first sets confirmPending, and the
                    // retry question follows on the next frame: 4096 returns to the menu and 8192
                    // runs time attack again.
                    if ((confirmPending) && (timeAttack)) {
                        drawBackground(g, 0, 0, 220);
                        drawWrappedText(strings[37], 0, 88, 110, Graphics.HCENTER, 1, 36, false, 1, 0);
                        drawTitle(strings[24], strings[22]);
                        if (keyPressedNow(4096)) {
                            setScreen(7);

                            confirmPending = false;
                        } else if (keyPressedNow(8192)) {
                            level = (totalLevels - 1);
                            timeAttack = true;
                            setScreen(9);

                            confirmPending = false;
                        }
                    } else {
                        if (frameCount == 1) {
                            loadSplash(1);
                        }
                        g.setClip(0, 0, 176, 220);
                        g.drawImage(bufImage, 0, 0, Graphics.TOP | Graphics.LEFT);

                        int titleIndex;
                        int revealFrames;
                        int rowCount;
                        int timeRow;
                        int[] values;

                        int[] weights;
                        if (timeAttack) {
                            titleIndex = 54;
                            revealFrames = 20;
                            rowCount = 4;
                            timeRow = 3;
                            values = timeAttackStats;
                            weights = timeAttackWeights;
                        } else {
                            titleIndex = 46;
                            revealFrames = 28;
                            rowCount = 6;
                            timeRow = 5;
                            values = statValues;
                            weights = statWeights;
                        }
                        drawWrappedText(strings[titleIndex], 0, 88, 73, Graphics.HCENTER, 1, 36, false, 1, 0);
                        // Rows appear one every 4 frames until revealFrames, after which all show;
                        // the total and prompt come after revealFrames. Example: story results at
                        // frame 13 show 3 rows.
                        for (int i = 0; i < (frameCount >= revealFrames ? rowCount : frameCount / 4); i++) {
                            drawWrappedText(strings[(titleIndex + i + 1)], 0, 8, 100 + i * 12, Graphics.LEFT, 1, 36, false, 1, 0);
                            String string;

                            // Seconds are shown as h:mm:ss, so 3725 s gives 1:02:05.
                            if (i == timeRow) {
                                int second = values[i];

                                int hour = second / 3600;
                                second -= hour * 3600;
                                string = hour + ":";
                                int minute = second / 60;
                                second -= minute * 60;
                                if (minute < 10) {
                                    string += "0";
                                }
                                string = string + minute + ":";
                                if (second < 10) {
                                    string += "0";
                                }
                                string += second;
                            } else {
                                string = values[i] + "";
                            }
                            drawWrappedText(string, 0, 132, 100 + i * 12, Graphics.RIGHT, 1, 23, false, 1, 0);
                            // The right column shows each row's contribution to the score; for
                            // story levels the time row uses timeBonus.
                            if ((i == timeRow) && (!timeAttack)) {
                                string = timeBonus(values[i]) + "";
                            } else {
                                string = values[i] * weights[i] + "";
                            }
                            drawWrappedText(string, 0, 167, 100 + i * 12, Graphics.RIGHT, 1, 36, false, 1, 0);
                        }
                        if (frameCount > revealFrames) {
                            drawWrappedText(strings[53], 0, 8, 198, Graphics.LEFT, 1, 36, false, 1, 0);
                            // values[rowCount] is the total stored by setScreen: statValues[6] or
                            // timeAttackStats[4].
                            drawWrappedText(values[rowCount] + "", 0, 167, 198, Graphics.RIGHT, 1, 36, false, 1, 0);
                            g.setColor(0);
                            g.fillRect(0, 206, 176, 14);
                            if (frameCount % 8 >= 4) {
                                drawWrappedText(strings[41], 0, 88, 217, Graphics.HCENTER, 3, 28, false, 1, 0);
                            }
                            // After a story level, results lead to its story text (17); after time
                            // attack, to the retry question.
                            if (anyKeyPressed()) {
                                if (timeAttack) {
                                    confirmPending = true;
                                } else {
                                    setScreen(17);
                                }
                            }
                        }
                    }
                    break;
                // Mode menu. The chosen row becomes mode and is saved at once, then the chosen
                // level loads. Going back puts the cursor on the chosen level when coming from the
                // level select.
                case 21:
                    g.setClip(0, 0, 176, 220);
                    g.drawImage(bufImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    drawMenu(modeItems);
                    drawTitle(strings[21], strings[19]);
                    moveCursor(modeItems.length);
                    if (keyPressedNow(24576)) {
                        mode = menuCursor;
                        menuCursor = 0;
                        timeAttack = false;
                        setScreen(9);
                        saveRecords();
                        playTrack(5);
                    } else if (keyPressedNow(4096)) {
                        setScreen(returnState);
                        menuCursor = (returnState == 7 ? 0 : level);
                    }
                    break;
                case 22:
                    drawBackground(g, 0, 0, 220);
                    drawButtons(1);
                    switch (tutorialPage) {
                        case 0:
                            drawWrappedText(strings[59], 0, 88, 38, Graphics.HCENTER, 14, 23, true, 1, 0);
                            break;
                        case 1:
                            drawWrappedText(strings[63], 0, 88, 38, Graphics.HCENTER, 14, 23, true, 1, 0);
                            break;
                        case 2:
                            drawWrappedText(strings[65], 0, 88, 38, Graphics.HCENTER, 14, 23, true, 1, 0);
                    }
                    drawWrappedText("$   " + (tutorialPage + 1) + " / 3" + "   ~", 0, 88, 219, Graphics.HCENTER, 1, 23, false, 1, 0);
                    drawTitle(strings[21], strings[18]);
                    if (keyPressedNow(4096)) {
                        setScreen(returnState);
                    } else if (keyPressedNow(4)) {
                        tutorialPage = ((tutorialPage + 2) % 3);
                    } else if (keyPressedNow(8)) {
                        tutorialPage = ((tutorialPage + 1) % 3);
                    }
                    break;
                // Game over. 3 - retries continues remain, shown while positive in any mode except
                // 0.
                case 24:
                    if (frameCount == 1) {
                        playTrack(1);
                    }
                    drawBackground(g, 0, 0, 220);
                    drawWrappedText(strings[35], 0, 88, 26, Graphics.HCENTER, 4, 24, false, 0, 0);
                    // In mode 1, message 40 replaces 38 once the next continue is the fourth,
                    // which restarts the level.
                    int messageId = mode == 1 ? (retries + 1 >= 4 ? 40 : 38) : 38;
                    drawWrappedText(strings[messageId], 0, 88, 110, Graphics.HCENTER, 20, 20, false, 0, 0);
                    if ((mode != 0) && (4 - retries - 1) > 0) {
                        drawWrappedText(strings[39] + " - " + (4 - retries - 1), 0, 88, 162, Graphics.HCENTER, 20, 20, false, 0, 0);
                    }
                    drawTitle(strings[24], strings[22]);
                    // 8192 continues from the checkpoint; in mode 1, the fourth continue restarts
                    // from the level start instead. Example: retries 3 becomes 4, so it resets to
                    // 0 and restoreLevel(1) runs.
                    if (keyPressedNow(8192)) {
                        retries += 1;
                        if ((mode == 1) && (retries >= 4)) {
                            retries = 0;
                            restoreLevel(1);
                        } else {
                            restoreLevel(0);
                        }
                        startLevel();
                        resetHud();
                        clearKeys();
                        setScreen(10);
                    } else if (keyPressedNow(4096)) {
                        unloadLevel();
                        loadSprites(200);
                        setScreen(7);
                    }
                    break;
                // Title screen: the splash with palette 0 and track 6, which keeps playing through
                // the main menu until setScreen leaves state 7.
                case 26:
                    if (frameCount == 1) {
                        loadSplash(0);
                        playTrack(6);
                    }
                    g.setClip(0, 0, 176, 220);
                    g.drawImage(bufImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    if (frameCount % 8 >= 4) {
                        drawWrappedText(strings[41], 0, 88, 194, Graphics.HCENTER, 3, 28, false, 0, 0);
                    }
                    if (anyKeyPressed()) {
                        setScreen(7);
                    }
                    break;
                // Quit-to-menu prompt opened from the pause menu: 8192 unloads the level and
                // returns to the main menu, and 4096 returns to the pause menu.
                case 27:
                    g.translate(0, screenShift);
                    drawLevel(g);
                    g.translate(0, -screenShift);
                    drawHud(g);
                    drawLetterbox();
                    drawWrappedText(strings[34], 0, 88, 214, Graphics.HCENTER, 1, 36, false, 1, 0);
                    drawTitle(strings[24], strings[22]);
                    if (keyPressedNow(8192)) {
                        unloadLevel();
                        loadSprites(200);
                        setScreen(7);
                    } else if (keyPressedNow(4096)) {
                        setScreen(11);
                    }
                    break;
            }
        } catch (Exception ignored) {
        }
        // Cleared even after a swallowed exception, so later frames can paint.
        painting = false;
    }

    /**
     * Current screen, assigned only by setScreen. It starts at 1, the first-load step.
     */
    static int state = 1;
    /**
     * Best total per story level, loaded and saved by syncRecords; totalScore is their sum.
     */
    static int[] bestScores;
    static int totalScore;
    /**
     * Time attack results: four rows weighted by timeAttackWeights, then the total at index 4.
     */
    static int[] timeAttackStats = new int[5];
    static final int[] timeAttackWeights = {10, 20, 10, 1};
    /**
     * highScore is the best time attack total on level totalLevels - 1, and bestScore the best on
     * any other level; both are kept in the record.
     */
    static int highScore;
    static int bestScore;
    static boolean gameOverPending;
    static boolean hudNeedsRedraw = false;
    /**
     * The one open resource stream behind all the read helpers. setStream closes the previous
     * stream, so a loader finishes reading one file before another is opened.
     */
    static DataInputStream dataStream;
    /**
     * Load percentage from 0 to 100. It also selects the next step in loadStep, loadGameStep and
     * loadLevelStep.
     */
    static int loadProgress;
    /**
     * Entry or layer counter for the step in progress; readIndex resets it. loadGameStep and
     * loadLevelStep also park a string table index in it between steps.
     */
    static int loadIndex;
    /**
     * Position in the current file relative to the first entry. The loaders that skip entries keep
     * it up to date, so they can skip exactly to the next wanted entry.
     */
    static int streamPos;
    static int entryCount;
    /**
     * entryCount + 1 offsets relative to the end of the index: entry i spans entryOffsets[i] to
     * entryOffsets[i + 1]. The array is set to null whenever the stream is replaced.
     */
    static int[] entryOffsets;
    /**
     * Main string table, entry 0 of /t.
     */
    static String[] strings;
    static Animation[] sprites;
    static Image[][] spriteImages;
    static SpriteSheet[] spriteSheets;
    /**
     * For each level, the entry of /m.lz that holds that level's map.
     */
    static byte[] levelMaps;
    /**
     * Maps the fixed role numbers used in code, such as 10, 20 and 36, to sprite indices.
     */
    static byte[] spriteIds;
    static byte[] spriteParams;
    /**
     * Per-sprite flags. Bit 0x10 makes updateGame set the entity as currentEntity before updating
     * it.
     */
    static byte[] spriteFlags;
    static int totalLevels;
    static int spriteCount;
    /**
     * Sprites below this index are loaded at boot and kept. The rest are per level: each is loaded
     * when its bit in levelSpriteMasks[level] is set and released by unloadLevel.
     */
    static int commonSprites;
    static int[] levelSpriteMasks;
    static SpriteSheet font;
    /**
     * Trig tables read from /c. sin and cos hold entries for angles 0 to 64, a quarter turn in
     * 256-step angles, and are read as fractions of 4096 by scaledSin and scaledCos; atanTable is
     * searched with ratios scaled by 4096.
     */
    static short[] atanTable = new short[33];
    static short[] sinTable = new short[65];
    static short[] cosTable = new short[65];
    /**
     * keysHeld is the last snapshot, keysPressed the bits that went down in it, and
     * keysDoubleTapped a press repeated within 4 frames. keyState is the live mask written by the
     * key callbacks.
     */
    static int keysHeld;
    static int keysPressed;
    static int keysDoubleTapped;
    static int lastPressed;
    static int pressTicks;
    static int keyState;
    /**
     * Ring of key snapshots from the event thread. One slot stays empty to tell full from empty,
     * so the ring holds 5.
     */
    private static int[] keyQueue = new int[6];
    private static int queueTail;
    private static int queueHead;
    /**
     * drawEnabled false blanks the tile layer; tilesDirty asks updateGame for a full buffer
     * redraw.
     */
    static boolean drawEnabled;
    static boolean tilesDirty;
    /**
     * Tile columns and rows currently in the buffer, inclusive.
     */
    static int tileLeft;
    static int tileRight;
    static int tileTop;
    static int tileBottom;
    /**
     * The buffer is 12 x 14 tiles of 16 px, exactly the span updateTiles keeps around the 176 x
     * 202 view.
     */
    static int bufWidth;
    static int bufHeight;
    /**
     * Shared image: the wrapping tile buffer during play, and the splash or boot page on other
     * screens. Screens that show the splash redraw it into this image on their first frame.
     */
    static Image bufImage;
    static Graphics bufGraphics;
    /**
     * Map layers. Layer 1 gives the map size for the camera and the visibility masks, and layer 0
     * the bounds for tile drawing. Layers 2 and 3 are never drawn, and layer 2 gets no tileset.
     */
    static int layerCount;
    static int[] layerWidths;
    static int[] layerHeights;
    static int[] layerPixelWidths;
    static int[] layerPixelHeights;
    /**
     * One byte per cell, row-major. Bit 7 mirrors the tile, and 127 in the low bits marks an empty
     * cell.
     */
    static byte[][] layerTiles;
    static int[] tilesPerRow;
    static int[] layerTilesets;
    /**
     * Raw packed image bytes of each layer's tileset, held between the read step and the decode
     * step and dropped after decoding.
     */
    static byte[][] tilesetData;
    static Image[] tilesetImages;
    /**
     * Palette variants per layer, with room for layers 0 and 1: 0 is normal, 1 is used during
     * boost, and 2 is the non-boost look on levels 5 and 6.
     */
    static Image[][] tilesetVariants;
    static SpriteSheet[] tilesetSheets;
    static boolean useSheets;
    /**
     * Top-left of the view in map pixels. viewRect holds the same 176 x 202 view as a rectangle.
     */
    static int viewX;
    static int viewY;
    static short[] viewRect = new short[4];
    /**
     * Fixed pool; slot 0 is always the player. Each slot is on exactly one of two lists threaded
     * through nextEntity and prevEntity: the active list from firstActive or the free list from
     * firstFree.
     */
    static Entity[] entities = new Entity[50];
    static int[] nextEntity = new int[50];
    static int[] prevEntity = new int[50];
    static int firstActive;
    static int firstFree;
    /**
     * Next slot in the depth-sorted draw list that drawLevel builds each frame.
     */
    static int[] drawNext = new int[50];
    /**
     * The next slot is saved before an entity runs, so the walk survives that entity being
     * unlinked. drawLevel reuses the field for its draw walk.
     */
    static int iterNext;
    /**
     * Time limits in seconds for timeBonus, read from the level's /s entry.
     */
    static int fastTime;
    static int slowTime;
    /**
     * Level objects. objectData holds all records back to back; each starts at objectOffsets[i],
     * with word 1 as flags and words 6 to 9 as its rectangle. objectEntities holds each object's
     * spawned slot or -1, and objectTileMasks caches tileMask of each rectangle.
     */
    static int objectCount;
    static short[] objectData;
    static short[] objectOffsets;
    static short[] objectEntities;
    static long[] objectTileMasks;
    static String[] levelStrings;
    /**
     * Entry in /st holding the story after this level, or negative for none.
     */
    static int storyEntry;
    /**
     * Pairs of (layout, string id) bytes.
     */
    static byte[] textData;
    static int playerObject;
    static PlayerEntity player;
    static boolean showAllLevels;
    static int tick;
    /**
     * Height of the HUD band; the level is drawn this far down.
     */
    static int screenShift;
    static boolean timeAttack;
    /**
     * Time attack countdown. It starts at 300 frames, and reaching 0 means game over.
     */
    static int timeAttackTimer;
    static int timeAttackTicks;
    static int scoreA;
    static int scoreB;
    static int scoreC;
    static int bonusCounter;
    static int bonusExtra;
    /**
     * Copies of objectData at the last checkpoint and at level start; objectData must fit within
     * their 4000 words.
     */
    static short[] savedObjectData;
    static short[] initialObjectData;
    /**
     * Checkpoint copies of counters, kept in words 20 to 23 by saveCheckpoint.
     */
    static short[] savedStats;
    static int bonusIndex;
    static int bonusTimer;
    /**
     * Screen shake: shakeOffset flips sign every frame, and shakeCount counts the frames left.
     */
    static boolean shaking;
    static int shakeCount;
    static int shakeOffset;
    /**
     * World point the camera centres on; 88, 101 is the centre of the 176 x 202 view.
     */
    static int cameraTargetX;
    static int cameraTargetY;
    /**
     * cutsceneId is the running cutscene or -1. cutsceneStep stays -1 until startCutscene, which
     * updateGame calls on the first tick after cutsceneId is set.
     */
    static int cutsceneId;
    static int cutsceneStep;
    static int cutsceneTicks;
    static int cutsceneCount;
    static short[] cutsceneLengths;
    static byte[] cutsceneActorCounts;
    static short[][] cutsceneActors;
    /**
     * For each cutscene and actor, 8 bytes per step.
     */
    static byte[][][] cutsceneScripts;
    static int cutsceneObject;
    static Entity cutsceneEntity;
    static boolean cutsceneFlag;
    /**
     * A boost lasts 60 frames, counted by boostTimer.
     */
    static boolean boostActive;
    static int boostTimer;
    static int activeCount;
    static Entity currentEntity;
    /**
     * 30 star particles for drawStars: remaining life in frames and a direction per life unit.
     */
    static int[] particleLife;
    static int[] particleDx;
    static int[] particleDy;
    static int particlesReady;
    /**
     * Unlocked story levels and the last level reached; both are saved.
     */
    static int levelCount;
    static int levelCurrent;
    static boolean soundOn;
    static boolean musicOn;
    /**
     * One realized MIDI player per track, null for empty entries. currentTrack is the last track
     * started, or -1.
     */
    static Player[] soundPlayers;
    static int currentTrack;
    /**
     * Packed image header fields and computed PNG sizes for the image being built, set by
     * readImageHeader and computeSizes.
     */
    static int pngWidth;
    static int pngHeight;
    static int pngBitDepth;
    static int paletteSize;
    static int pngAlpha;
    static int imageDataSize;
    static int alphaChunkSize;
    static int pngSize;
    static int tailOffset;
    static int pngPos;
    static int[] crcTable;
    static byte[] pngBuffer;
    /**
     * LZMA decoder state: compressed input, range coder values held in longs as unsigned 32-bit
     * numbers, the output buffer and the adaptive probabilities.
     */
    static byte[] lzmaInput;
    static int lzmaInputLength;
    static long rangeSize;
    static long rangeCode;
    static byte[] lzmaOutput;
    static int lzmaInputPos;
    private static short[] lzmaProbs;

    static {
        // Slot 0 holds the PlayerEntity, so player and entities[0] are the same object.
        entities[0] = player = new PlayerEntity();
        for (int i = 1; i < 50; i++) {
            entities[i] = new Entity();
            entities[i].index = i;
        }
        drawEnabled = true;
        // The off-screen buffer exists from class load, before the boot pages draw into it.
        createBuffer();
        savedObjectData = new short[4000];
        initialObjectData = new short[4000];
        savedStats = new short[32];
        shaking = false;
        shakeCount = 0;
        shakeOffset = 4;
        cameraTargetX = 88;
        cameraTargetY = 101;
        particleLife = new int[30];
        particleDx = new int[30];
        particleDy = new int[30];
        particlesReady = 0;
        pngWidth = 0;
        pngHeight = 0;
        pngBitDepth = 0;
        paletteSize = 0;
        pngAlpha = 0;
        imageDataSize = 0;
        alphaChunkSize = 0;
        pngSize = 0;
        tailOffset = 0;
        pngPos = 0;
        pngBuffer = null;
    }

    /**
     * Shows the first textData pair. Backdrop images are loaded only for layout 0 on levels 0, 2
     * and 4.
     */
    static final void setupStory() {
        textMode = textData[0];
        if (levelStrings != null) {
            currentText = levelStrings[textData[1]];
        }
        animTick = 0;
        textIndex = 0;
        textScroll = 0;
        if (textMode == 0) {
            try {
                if (level == 0) {
                    textBackdrop = Image.createImage("/g1.png");
                } else if (level == 2) {
                    textBackdrop = Image.createImage("/g2.png");
                } else if (level == 4) {
                    textBackdrop = Image.createImage("/g3.png");
                }
                return;
            } catch (IOException e1) {
                e1.printStackTrace();
                return;
            }
        }
    }

    /**
     * letterboxDir -1 closes the bars by 2 steps per frame and 1 opens them by 1. At step 8 both
     * bars reach 111 px and cover the screen. With letterboxIcon set, the icon appears past step 8;
     * the text appears past 32, and only on level totalLevels - 2.
     */
    static final void drawLetterbox() {
        boolean showIcon = false;
        boolean showText = false;
        if (letterboxDir == 1) {
            letterboxPos--;
            if (letterboxPos < 0) {
                letterboxPos = 0;
                letterboxDir = 0;
            }
            letterboxIcon = false;
        } else if (letterboxDir == -1) {
            letterboxPos += 2;
            if (letterboxPos > 8) {
                showIcon = true;
            }
            if (letterboxPos > 32 && level == totalLevels - 2) {
                showText = true;
            }
        } else {
            letterboxPos = 0;
            letterboxIcon = false;
        }
        int step = letterboxPos > 8 ? 8 : letterboxPos;
        // The top bar grows from 44 px and the bottom from 22 px; at step 4 they are 44 + 33 = 77
        // px and 22 + 44 = 66 px.
        int top = 44 + step * 67 / 8;
        int bottom = 22 + step * 89 / 8;
        screenGraphics.setClip(0, 0, 176, 220);
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 176, top);
        screenGraphics.fillRect(0, 220 - bottom, 176, bottom);
        // Two grey edge lines mark the bars until they meet.
        if (step != 8) {
            screenGraphics.setColor(4276545);
            screenGraphics.drawLine(0, top, 176, top);
            screenGraphics.drawLine(0, 220 - bottom - 1, 176, 220 - bottom - 1);
            screenGraphics.setColor(6974058);
            screenGraphics.drawLine(0, top + 1, 176, top + 1);
            screenGraphics.drawLine(0, 220 - bottom - 2, 176, 220 - bottom - 2);
        }
        if (letterboxIcon && showIcon) {
            Animation icon = sprites[spriteIds[36]];
            icon.drawFrame(0, 88, 110, false);
            if (showText) {
                drawWrappedText(strings[42], 0, 88, 146, Graphics.HCENTER, 1, 23, false, 0, 0);
            }
        }
    }

    /**
     * Fills a full-width band and leaves the clip on that band, so callers that draw elsewhere
     * afterwards set their own clip.
     */
    public static final void drawBackground(Graphics graphics, int color, int y, int height) {
        graphics.setClip(0, y, 176, height);
        graphics.setColor(color);
        graphics.fillRect(0, y, 176, height);
    }

    /**
     * Kind 1 draws frames 3 and 4 at the top and bottom centre; any other kind draws frames 6 and
     * 7 at the left and right.
     */
    static final void drawButtons(int kind) {
        Animation icons = sprites[spriteIds[10]];
        if (kind == 1) {
            icons.drawFrame(3, 88, 0, false);
            icons.drawFrame(4, 88, 207, false);
            return;
        }
        icons.drawFrame(6, 2, 26, false);
        icons.drawFrame(7, 152, 122, false);
    }

    /**
     * Renders the splash sheet into bufImage in the given palette, then resets pool 1 to 0 and
     * closes the stream.
     */
    static final void loadSplash(int palette) throws Exception {
        setStream(new DataInputStream("".getClass().getResourceAsStream("/splash.gli")));
        SpriteSheet sheet = new SpriteSheet();
        sheet.mode = 1;
        sheet.load();
        sheet.buildImages(0, -1);
        SpriteSheet.setPoolSize(1, -1);
        sheet.setPalette(palette);
        bufGraphics.setClip(0, 0, 176, 220);
        // the splash is an 11 x 14 grid of 16 pixel tiles
        for (int i = 153; i >= 0; i--) {
            // Tile i sits at column i % 11 and row i / 11; the tiles are drawn from the last back
            // to the first.
            sheet.drawFrame(bufGraphics, i, i % 11 * 16, i / 11 * 16, Sprite.TRANS_NONE, Graphics.TOP | Graphics.LEFT);
        }
        SpriteSheet.setPoolSize(1, 0);
        setStream(null);
        System.gc();
    }

    /**
     * x offsets the pattern. Callers pass 15 and -15, so the 176 px line is shifted and cut off by
     * the clip.
     */
    static final void drawRainbowBar(int y, int x) {
        int drawX = x;
        screenGraphics.setClip(0, 0, 176, 220);
        for (int i = 0; i < rainbowColors.length; i++) {
            screenGraphics.setColor(rainbowColors[i]);
            screenGraphics.drawLine(drawX, y, drawX + bandWidths[i] - 1, y);
            drawX += bandWidths[i];
        }
        for (int i = rainbowColors.length - 1; i >= 0; i--) {
            screenGraphics.setColor(rainbowColors[i]);
            screenGraphics.drawLine(drawX, y, drawX + bandWidths[i] - 1, y);
            drawX += bandWidths[i];
        }
    }

    /**
     * Inclusive at both ends: randomRange(3, 5) returns 3, 4 or 5.
     */
    static final int randomRange(int min, int max) {
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    // angle of a vector in 256 steps per full turn
    static final int angleOf(int dx, int dy) {
        // (0, 0) has no direction and gives 0.
        if (dx == 0 && dy == 0) {
            return 0;
        }
        int absX = dx >= 0 ? dx : -dx;
        int absY = dy >= 0 ? dy : -dy;
        int angle;
        // The first-octant angle comes from the smaller component over the larger, scaled by 4096,
        // so the table search stays within 0 to 32 steps; the steeper case is mirrored about 64.
        if (absX >= absY) {
            angle = atanIndex((absY << 12) / absX);
        } else {
            angle = 64 - atanIndex((absX << 12) / absY);
        }
        // Quadrants: the angle as is when dx and dy are both 0 or more, 256 - angle when only dy
        // is negative, 128 - angle when only dx is, and 128 + angle when both are. With dy
        // negative and an angle of 0 the result is 256, which scaledSin and scaledCos fold to 0.
        if (dx >= 0) {
            if (dy >= 0) {
                return angle;
            }
            return 256 - angle;
        }
        if (dy >= 0) {
            return 128 - angle;
        }
        return 128 + angle;
    }

    /**
     * Binary search of the ascending atanTable for the index, 0 to 32, whose value is nearest to
     * ratio. Steps of 8, 4, 2, 1 and a final 0 narrow low and high around it, and the closer of
     * the two wins, with low taking a tie.
     */
    static final int atanIndex(int ratio) {
        int low = 0;
        int high = 32;
        int mid = 16;
        int step = 16;
        while (step > 0) {
            step >>= 1;
            if (atanTable[mid] > ratio) {
                high = mid;
                mid -= step;
                continue;
            }
            low = mid;
            mid += step;
        }
        if (atanTable[high] - ratio < ratio - atanTable[low]) {
            return high;
        }
        return low;
    }

    /**
     * Folds the angle into 0 to 64 by symmetry, scales value by the table entry over 4096, and
     * negates the result for angles strictly between 64 and 192. Example: angle 200 folds to 56
     * and stays positive.
     */
    static final int scaledCos(int value, int angle) {
        int folded = angle;
        if (angle >= 128) {
            folded = 256 - folded;
        }
        if (folded > 64) {
            folded = 128 - folded;
        }
        int result = value * cosTable[folded] >> 12;
        if (angle > 64 && angle < 192) {
            return -result;
        }
        return result;
    }

    /**
     * Uses the same fold, but the result is negative only above 128. Example: angle 100 folds to
     * 28 and stays positive; angle 160 folds to 96, then 32, and is negated.
     */
    static final int scaledSin(int value, int angle) {
        int folded = angle;
        if (angle >= 128) {
            folded = 256 - folded;
        }
        if (folded > 64) {
            folded = 128 - folded;
        }
        int result = value * sinTable[folded] >> 12;
        if (angle <= 128) {
            return result;
        }
        return -result;
    }

    /**
     * Closing the previous stream also drops entryOffsets, so an index must be read again after
     * each new stream. Passing null just closes.
     */
    static final void setStream(DataInputStream stream) throws Exception {
        if (dataStream != null) {
            entryOffsets = null;
            dataStream.close();
        }
        dataStream = stream;
    }

    /**
     * Index layout: a short count, then count ints giving each entry's end offset relative to the
     * first byte after the index. The method also resets streamPos and loadIndex for the entry
     * walk.
     */
    static final void readIndex() throws Exception {
        streamPos = 0;
        loadIndex = 0;
        entryCount = readShort();
        entryOffsets = new int[entryCount + 1];
        entryOffsets[0] = 0;
        for (int i = 1; i < entryCount + 1; i++) {
            entryOffsets[i] = readInt();
        }
    }

    static final void skip(int count) throws Exception {
        dataStream.skipBytes(count);
    }

    static final byte readByte() throws Exception {
        return dataStream.readByte();
    }

    static final void readBytes(byte[] buffer) throws Exception {
        dataStream.readFully(buffer);
    }

    static final short readShort() throws Exception {
        return dataStream.readShort();
    }

    /**
     * Combines two bytes big-endian; the low byte is masked so its sign does not spread.
     */
    static final short toShort(byte high, byte low) {
        return (short) (high << 8 | low & 0xff);
    }

    static final int readInt() throws Exception {
        return dataStream.readInt();
    }

    /**
     * Big-endian, the same byte order that DataInputStream uses.
     */
    static final int getInt(byte[] data, int pos) {
        return (data[pos++] & 0xff) << 24 | (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 8 | data[pos] & 0xff;
    }

    static final void putInt(byte[] data, int pos, int value) {
        data[pos++] = (byte) (0xff & value >> 24);
        data[pos++] = (byte) (0xff & value >> 16);
        data[pos++] = (byte) (0xff & value >> 8);
        data[pos] = (byte) (0xff & value);
    }

    /**
     * Opens /t, skips to table index, and reads a short count followed by that many readUTF
     * strings. It replaces any open stream, so a caller must not be partway through reading
     * another file.
     */
    static final String[] loadStrings(int index) throws Exception {
        setStream(new DataInputStream("".getClass().getResourceAsStream("/t")));
        readIndex();
        skip(entryOffsets[index]);
        short count;
        String[] result = new String[count = readShort()];
        for (int i = 0; i < count; i++) {
            result[i] = dataStream.readUTF();
        }
        setStream(null);
        return result;
    }

    /**
     * Boot loading: the random source, the main string table with the app version spliced into the
     * credits, then the font sheet.
     */
    static final void loadFonts() throws Exception {
        System.gc();
        random = new Random();
        System.gc();
        strings = loadStrings(0);
        System.gc();
        String version = CMidlet.instance.getAppProperty("MIDlet-Version");
        String credits = strings[31];
        // Keeps the 9 characters from the '|VERS' marker onward, then the MIDlet-Version value,
        // then everything from the next '|'.
        int start = credits.indexOf("|VERS");
        int end = credits.indexOf('|', start + 1);
        strings[31] = credits.substring(0, start + 9) + version + credits.substring(end);
        setStream(new DataInputStream("".getClass().getResourceAsStream("/font.gli")));
        font = new SpriteSheet();
        font.load();
        font.mode = 2;
        font.buildImages(0, -1);
        SpriteSheet.setPoolSize(2, -1);
        setStream(null);
        System.gc();
    }

    /**
     * One boot loading step per call, chosen by loadProgress: idle ticks up to 5, the /c tables at
     * 5 or 6, records at 7, common sprite images from /ia.lz up to 60, animations from /aa.lz up
     * to 90, and image rebuilds up to 100. A failing step is swallowed and runs again on the next
     * call.
     */
    static final int loadStep() {
        try {
            if (loadProgress < 5) {
                loadProgress++;
            } else if (loadProgress < 7) {
                setStream(new DataInputStream("".getClass().getResourceAsStream("/c")));
                spriteCount = readByte();
                commonSprites = readByte();
                // totalLevels is read here, before loadRecords, which sizes bestScores and the
                // record by it.
                totalLevels = readByte();
                levelMaps = new byte[totalLevels];
                levelSpriteMasks = new int[totalLevels];
                readBytes(levelMaps);
                for (int i = 0; i < totalLevels; i++) {
                    levelSpriteMasks[i] = readInt();
                }
                byte count;
                spriteIds = new byte[count = readByte()];
                spriteParams = new byte[count];
                spriteFlags = new byte[count];
                readBytes(spriteIds);
                readBytes(spriteParams);
                readBytes(spriteFlags);
                for (int i = 0; i < 33; i++) {
                    atanTable[i] = toShort(readByte(), readByte());
                }
                for (int i = 0; i < 65; i++) {
                    sinTable[i] = toShort(readByte(), readByte());
                }
                for (int i = 0; i < 65; i++) {
                    cosTable[i] = toShort(readByte(), readByte());
                }
                setStream(null);
                loadProgress = 7;
            } else if (loadProgress < 8) {
                loadRecords();
                loadProgress = 8;
            } else if (loadProgress < 9) {
                spriteImages = new Image[spriteCount][];
                spriteSheets = new SpriteSheet[spriteCount];
                setStream(loadCompressed("/ia.lz", 21000));
                loadProgress = 9;
            } else if (loadProgress < 10) {
                readIndex();
                loadProgress = 10;
            } else if (loadProgress < 60) {
                loadSpriteImage(loadIndex, loadIndex);
                // Spreads the remaining percent over the entries left, so the last entry lands
                // exactly on 60. Example: at 10 with 10 entries, the first entry adds 50 / 10 = 5.
                loadProgress += (60 - loadProgress) / (entryCount - loadIndex++);
            } else if (loadProgress < 61) {
                setStream(null);
                loadProgress = 61;
            } else if (loadProgress < 62) {
                sprites = new Animation[spriteCount];
                setStream(loadCompressed("/aa.lz", 30000));
                loadProgress = 62;
            } else if (loadProgress < 63) {
                readIndex();
                loadProgress = 63;
            } else if (loadProgress < 90) {
                sprites[loadIndex] = new Animation();
                sprites[loadIndex].load();
                loadProgress += (90 - loadProgress) / (entryCount - loadIndex++);
            } else if (loadProgress < 91) {
                setStream(null);
                loadProgress = 91;
                loadIndex = 0;
            } else if (loadProgress < 100) {
                refreshSprite(loadIndex, true, false);
                // loadIndex was reset at 91, and entryCount still comes from the /aa.lz index, so
                // each animation is visited once.
                loadProgress += (100 - loadProgress) / (entryCount - loadIndex++);
            }
            System.gc();
        } catch (Exception e1) {}
        return loadProgress;
    }

    /**
     * Level loading, one step per call: per-level sprite images (/ib.lz) up to 20, per-level
     * animations (/ab.lz) up to 32, map layers (/m.lz) up to 40, tilesets (/l.lz) up to 65, the
     * level script (/s) up to 82, strings up to 86, a copy of the objects up to 88, and sprite
     * pools at 100.
     */
    static final int loadGameStep(int levelIndex) {
        try {
            if (loadProgress < 1) {
                unloadLevel();
                loadProgress = 1;
                // When there are no per-level sprites, the sprite stages are skipped.
                if (commonSprites == spriteCount) {
                    loadProgress = 33;
                }
            } else if (loadProgress < 2) {
                setStream(loadCompressed("/ib.lz", 14000));
                loadProgress = 2;
            } else if (loadProgress < 3) {
                readIndex();
                loadProgress = 3;
            } else if (loadProgress < 20) {
                // Entry i of the per-level files is sprite commonSprites + i. Unwanted entries are
                // passed over by skipping from streamPos to the next wanted entry's start; entries
                // are visited in increasing order.
                int sprite = loadIndex + commonSprites;
                if ((levelSpriteMasks[level] & 1 << sprite) != 0) {
                    skip(entryOffsets[loadIndex] - streamPos);
                    loadSpriteImage(sprite, loadIndex);
                    streamPos = entryOffsets[loadIndex + 1];
                }
                loadProgress += (20 - loadProgress) / (entryCount - loadIndex++);
            } else if (loadProgress < 21) {
                setStream(null);
                loadProgress = 21;
            } else if (loadProgress < 22) {
                setStream(loadCompressed("/ab.lz", 12000));
                readIndex();
                loadProgress = 22;
            } else if (loadProgress < 32) {
                int sprite = loadIndex + commonSprites;
                if ((levelSpriteMasks[level] & 1 << sprite) != 0) {
                    skip(entryOffsets[loadIndex] - streamPos);
                    sprites[sprite] = new Animation();
                    sprites[sprite].load();
                    streamPos = entryOffsets[loadIndex + 1];
                }
                loadProgress += (32 - loadProgress) / (entryCount - loadIndex++);
            } else if (loadProgress < 33) {
                setStream(null);
                loadProgress = 33;
            } else if (loadProgress < 34) {
                setStream(loadCompressed("/m.lz", 27000));
                readIndex();
                // Leaves the stream at this level's map entry.
                skip(entryOffsets[levelMaps[levelIndex]]);
                loadProgress = 34;
            } else if (loadProgress < 35) {
                readByte();
                layerCount = readByte();
                layerWidths = new int[layerCount];
                layerHeights = new int[layerCount];
                layerPixelWidths = new int[layerCount];
                layerPixelHeights = new int[layerCount];
                layerTiles = new byte[layerCount][];
                tilesPerRow = new int[layerCount];
                layerTilesets = new int[layerCount];
                loadProgress = 35;
                loadIndex = 0;
            } else if (loadProgress < 40) {
                // Per layer: a tileset byte, width and height shorts, 12 ignored bytes, then width
                // * height tile bytes for 16-pixel tiles.
                int layer = loadIndex;
                layerTilesets[layer] = readByte();
                layerWidths[layer] = readShort();
                layerHeights[layer] = readShort();
                readByte();
                readByte();
                skip(10);
                layerPixelWidths[layer] = layerWidths[layer] * 16;
                layerPixelHeights[layer] = layerHeights[layer] * 16;
                int size = layerWidths[layer] * layerHeights[layer];
                layerTiles[layer] = new byte[size];
                readBytes(layerTiles[layer]);
                loadProgress += (40 - loadProgress) / (layerCount - loadIndex++);
            } else if (loadProgress < 41) {
                setStream(null);
                loadProgress = 41;
            } else if (loadProgress < 42) {
                // Layer 2 is rewritten in place: -1 becomes 0 and 3 becomes 10.
                for (int i = 0; i < layerTiles[2].length; i++) {
                    if (layerTiles[2][i] == -1) {
                        layerTiles[2][i] = 0;
                    } else if (layerTiles[2][i] == 3) {
                        layerTiles[2][i] = 10;
                    }
                }
                useSheets = false;
                if (useSheets) {
                    tilesetSheets = new SpriteSheet[layerCount];
                } else {
                    tilesetData = new byte[layerCount][];
                    tilesetImages = new Image[layerCount];
                    tilesetVariants = new Image[2][3];
                }
                loadProgress = 42;
            } else if (loadProgress < 43) {
                setStream(loadCompressed("/l.lz", 24000));
                readIndex();
                loadProgress = 43;
            } else if (loadProgress < 61) {
                int layer;
                if ((layer = loadIndex) != 2) {
                    if (useSheets) {
                        int same;
                        if ((same = findSameTileset(layer)) == layer) {
                            int tileset = layerTilesets[layer];
                            skip(entryOffsets[tileset] - streamPos);
                            tilesetSheets[layer] = new SpriteSheet();
                            tilesetSheets[layer].mode = 1;
                            tilesetSheets[layer].load();
                            streamPos = entryOffsets[tileset + 1];
                        } else {
                            tilesetSheets[layer] = tilesetSheets[same];
                        }
                    } else {
                        // Only the first layer that uses a tileset reads its data; later layers
                        // with the same tileset share the decoded image in the next stage.
                        if (findSameTileset(layer) == layer) {
                            int tileset = layerTilesets[layer];
                            skip(entryOffsets[tileset] - streamPos);
                            tilesetData[layer] = new byte[entryOffsets[tileset + 1] - entryOffsets[tileset]];
                            readBytes(tilesetData[layer]);
                            streamPos = entryOffsets[tileset + 1];
                            System.gc();
                        }
                    }
                }
                loadProgress += (61 - loadProgress) / (layerCount - loadIndex++);
            } else if (loadProgress < 62) {
                setStream(null);
                loadProgress = 62;
                loadIndex = 0;
            } else if (loadProgress < 65) {
                int layer;
                if ((layer = loadIndex) != 2) {
                    if (useSheets) {
                        if (tilesetSheets[layer] != null) {
                            tilesetSheets[layer].buildImages(0, -1);
                        }
                    } else if (tilesetData[layer] != null) {
                        // The packed image follows an 8-byte prefix. Three palette variants are
                        // decoded, and variant 0 is shown first.
                        byte[] image = new byte[tilesetData[layer].length - 8];
                        System.arraycopy(tilesetData[layer], 8, image, 0, tilesetData[layer].length - 8);
                        tilesetVariants[layer][0] = decodeImageVariant(image, 0, 0);
                        tilesetVariants[layer][1] = decodeImageVariant(image, 0, 1);
                        tilesetVariants[layer][2] = decodeImageVariant(image, 0, 2);
                        tilesetImages[layer] = tilesetVariants[layer][0];
                        // Tiles are 16 px, so a tileset 128 px wide has 8 tiles per row.
                        tilesPerRow[layer] = tilesetImages[layer].getWidth() / 16;
                        tilesetData[layer] = null;
                    } else {
                        // A layer without data of its own takes the image and row width of the
                        // first layer with the same tileset.
                        int same = findSameTileset(layer);
                        tilesetImages[layer] = tilesetImages[same];
                        tilesPerRow[layer] = tilesPerRow[same];
                    }
                }
                loadProgress += (65 - loadProgress) / (layerCount - loadIndex++);
            } else if (loadProgress < 66) {
                // /s is indexed by level number directly, not through levelMaps.
                setStream(new DataInputStream("".getClass().getResourceAsStream("/s")));
                readIndex();
                skip(entryOffsets[levelIndex]);
                loadProgress = 66;
            } else if (loadProgress < 70) {
                // Script header: an ignored int, the two time limits, the object count, and the
                // object data size in bytes, halved to words.
                readInt();
                fastTime = readShort();
                slowTime = readShort();
                objectCount = readShort();
                objectOffsets = new short[objectCount];
                objectEntities = new short[objectCount];
                objectTileMasks = new long[objectCount];
                objectData = new short[readShort() / 2];
                loadProgress = 70;
            } else if (loadProgress < 77) {
                // Each record holds a length byte plus 10 words, and offsets are counted in words.
                // Example: length bytes 2 then 0 give records of 12 and 10 words at offsets 0 and
                // 12.
                short offset = 0;
                for (int i = 0; i < objectCount; i++) {
                    int start = offset / 2;
                    objectOffsets[i] = (short) start;
                    int count = readByte() + 10;
                    for (int j = 0; j < count; j++) {
                        objectData[start + j] = readShort();
                    }
                    offset += count * 2;
                }
                // Index of the object the player spawns from.
                playerObject = readShort();
                loadProgress = 77;
            } else if (loadProgress < 80) {
                cutsceneCount = readByte();
                cutsceneLengths = new short[cutsceneCount];
                cutsceneActorCounts = new byte[cutsceneCount];
                cutsceneActors = new short[cutsceneCount][];
                cutsceneScripts = new byte[cutsceneCount][][];
                for (int i = 0; i < cutsceneCount; i++) {
                    cutsceneLengths[i] = readShort();
                    byte actors = readByte();
                    cutsceneActorCounts[i] = actors;
                    cutsceneActors[i] = new short[actors];
                    cutsceneScripts[i] = new byte[actors][];
                    for (int j = 0; j < actors; j++) {
                        cutsceneActors[i][j] = readShort();
                        byte steps = readByte();
                        cutsceneScripts[i][j] = new byte[steps * 8];
                        readBytes(cutsceneScripts[i][j]);
                    }
                }
                loadProgress = 80;
            } else if (loadProgress < 81) {
                loadProgress = 81;
            } else if (loadProgress < 82) {
                // The string table index (negative for none) is parked in loadIndex, along with
                // the story entry for after the level.
                loadIndex = readByte();
                storyEntry = readByte();
                setStream(null);
                loadProgress = 82;
            } else if (loadProgress < 86) {
                if (loadIndex >= 0) {
                    levelStrings = loadStrings(loadIndex);
                }
                loadProgress = 86;
            } else if (loadProgress < 88) {
                // Kept so a fresh restart can reset the objects without reloading.
                System.arraycopy(objectData, 0, initialObjectData, 0, objectData.length);
                loadProgress = 88;
            } else if (loadProgress < 100) {
                loadSprites(160);
                SpriteSheet.setPoolSize(1, 120);
                SpriteSheet.setPoolSize(2, -1);
                loadProgress = 100;
            }
            System.gc();
        } catch (Exception e1) {}
        return loadProgress;
    }

    /**
     * Rebuilds the images of all loaded sprites with pool 0 emptied first, then sets that pool to
     * poolSize.
     */
    static final void loadSprites(int poolSize) {
        SpriteSheet.setPoolSize(0, 0);
        for (int i = 0; i < spriteCount; i++) {
            refreshSprite(i, false, false);
        }
        SpriteSheet.setPoolSize(0, poolSize);
    }

    /**
     * Drops everything the level loaded, releases the per-level sprites, and rebuilds the common
     * sprite images with pool 0 at 200.
     */
    static final void unloadLevel() {
        freeLayers();
        objectData = null;
        objectOffsets = null;
        objectEntities = null;
        objectTileMasks = null;
        cutsceneLengths = null;
        cutsceneActorCounts = null;
        cutsceneActors = null;
        cutsceneScripts = null;
        cutsceneId = -1;
        cutsceneStep = -1;
        cutsceneObject = -1;
        overlay = false;
        levelStrings = null;
        currentText = null;
        textData = null;
        textBackdrop = null;
        SpriteSheet.shared = null;
        SpriteSheet.setPoolSize(0, 0);
        SpriteSheet.setPoolSize(1, 0);
        SpriteSheet.setPoolSize(2, -1);
        for (int i = spriteCount - 1; i >= 0; i--) {
            refreshSprite(i, false, true);
        }
        System.gc();
        loadSprites(200);
    }

    /**
     * With release, a per-level sprite is removed from all three tables while common sprites stay.
     * Otherwise a sprite with a sheet has its images rebuilt, unless skipImages is set.
     */
    static final void refreshSprite(int index, boolean skipImages, boolean release) {
        Animation animation;
        if ((animation = sprites[index]) == null) {
            return;
        }
        if (release) {
            if (index >= commonSprites) {
                sprites[index] = null;
                spriteSheets[index] = null;
                spriteImages[index] = null;
                return;
            }
        } else if (animation.sheet != null && !skipImages) {
            spriteSheets[index].buildImages(0, -1);
        }
    }

    /**
     * Story loading in three steps: unload the level, read the /st entry (a string table byte, a
     * pair count, then two bytes per pair), and load that string table.
     */
    static final int loadLevelStep(int index) {
        try {
            if (loadProgress < 1) {
                unloadLevel();
                loadProgress = 1;
            } else if (loadProgress < 50) {
                setStream(new DataInputStream("".getClass().getResourceAsStream("/st")));
                readIndex();
                skip(entryOffsets[index]);
                loadIndex = readByte();
                // Pair count times 2 bytes.
                textData = new byte[readShort() << 1];
                readBytes(textData);
                setStream(null);
                loadProgress = 50;
            } else if (loadProgress < 88) {
                levelStrings = loadStrings(loadIndex);
                loadProgress = 88;
            } else if (loadProgress < 100) {
                loadProgress = 100;
            }
        } catch (Exception e1) {}
        return loadProgress;
    }

    /**
     * Reads one entry at the current stream position. A nonzero first byte marks a packed image
     * with an 8-byte prefix, decoded once for each palette variant the sprite's role needs; a zero
     * byte marks plain PNG bytes for Image.createImage.
     */
    static final void loadSpriteImage(int sprite, int entry) throws Exception {
        if (readByte() != 0) {
            byte[] raw;
            readBytes(raw = new byte[entryOffsets[entry + 1] - entryOffsets[entry] - 1]);
            byte[] image = new byte[entryOffsets[entry + 1] - entryOffsets[entry] - 1 - 8];
            System.arraycopy(raw, 8, image, 0, raw.length - 8);
            // Roles 32, 0 and 11 get two variants and role 20 gets four; every other sprite gets
            // one.
            if (sprite == spriteIds[32]) {
                spriteImages[sprite] = new Image[2];
                spriteImages[sprite][0] = decodeImageVariant(image, 0, 0);
                spriteImages[sprite][1] = decodeImageVariant(image, 0, 1);
                return;
            }
            if (sprite == spriteIds[0]) {
                spriteImages[sprite] = new Image[2];
                spriteImages[sprite][0] = decodeImageVariant(image, 0, 0);
                spriteImages[sprite][1] = decodeImageVariant(image, 0, 1);
                return;
            }
            if (sprite == spriteIds[20]) {
                spriteImages[sprite] = new Image[4];
                spriteImages[sprite][0] = decodeImageVariant(image, 0, 0);
                spriteImages[sprite][1] = decodeImageVariant(image, 0, 1);
                spriteImages[sprite][2] = decodeImageVariant(image, 0, 2);
                spriteImages[sprite][3] = decodeImageVariant(image, 0, 3);
                return;
            }
            if (sprite == spriteIds[11]) {
                spriteImages[sprite] = new Image[2];
                spriteImages[sprite][0] = decodeImageVariant(image, 0, 0);
                spriteImages[sprite][1] = decodeImageVariant(image, 0, 1);
                return;
            }
            spriteImages[sprite] = new Image[1];
            spriteImages[sprite][0] = decodeImageVariant(image, 0, 0);
            return;
        }
        byte[] raw;
        readBytes(raw = new byte[entryOffsets[entry + 1] - entryOffsets[entry] - 1]);
        if (spriteImages[sprite] == null) {
            spriteImages[sprite] = new Image[1];
        }
        spriteImages[sprite][0] = Image.createImage(raw, 0, raw.length);
    }

    /**
     * Drops all key state and queued snapshots.
     */
    static final void clearKeys() {
        keysHeld = 0;
        keysPressed = 0;
        keysDoubleTapped = 0;
        lastPressed = 0;
        pressTicks = 0;
        keyState = 0;
        for (int i = 0; i < 6; i++) {
            keyQueue[i] = 0;
        }
        queueHead = 0;
        queueTail = 0;
    }

    /**
     * Adds a snapshot at the tail. When the ring is full, the snapshot is dropped and false
     * returned.
     */
    static final boolean queueKeys(int keys) {
        if ((queueTail + 1) % 6 == queueHead) {
            return false;
        }
        keyQueue[queueTail] = keys;
        queueTail = (queueTail + 1) % 6;
        return true;
    }

    /**
     * An empty queue returns the live keyState, so a held key keeps showing as held on later
     * frames.
     */
    static final int nextKeys() {
        if (queueTail == queueHead) {
            return keyState;
        }
        int keys = keyQueue[queueHead];
        queueHead = (queueHead + 1) % 6;
        return keys;
    }

    /**
     * Takes one snapshot per frame. Because snapshots are queued, a press and a release between
     * two frames are both seen: the first frame reports the press and the next the release.
     */
    static final void updateKeys() {
        int keys = nextKeys();
        keysPressed = ~keysHeld & keys;
        keysHeld = keys;
        pressTicks++;
        if (keysPressed != 0) {
            // the same key pressed again within 4 frames counts as a double tap
            if (lastPressed != 0 && pressTicks < 4 && lastPressed == keysPressed) {
                keysDoubleTapped = keysPressed;
                lastPressed = 0;
                return;
            }
            pressTicks = 0;
            keysDoubleTapped = 0;
            lastPressed = keysPressed;
            return;
        }
        // A double tap is reported only on the frame of the second press.
        if (keysDoubleTapped != 0) {
            keysDoubleTapped = 0;
        }
    }

    static final boolean isKeyHeld(int mask) {
        if ((keysHeld & mask) != 0) {
            return true;
        }
        return false;
    }

    static final boolean anyKeyPressed() {
        if (keysPressed != 0) {
            return true;
        }
        return false;
    }

    static final boolean isDoubleTapped(int mask) {
        if ((keysDoubleTapped & mask) != 0) {
            return true;
        }
        return false;
    }

    static final boolean keyPressedNow(int mask) {
        if ((keysPressed & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Runs on the event thread and queues the whole mask after the change.
     */
    protected final void keyPressed(int keyCode) {
        int mask = keyCodeToMask(keyCode);
        keyState |= mask;
        queueKeys(keyState);
    }

    protected final void keyReleased(int keyCode) {
        keyState &= ~keyCodeToMask(keyCode);
        queueKeys(keyState);
    }

    /**
     * Maps platform codes, game codes and digit keys onto bit masks, with several codes sharing
     * one bit; for example -5, 20 and the 5 key all give 16384. Unknown codes give 0, so their
     * events queue an unchanged snapshot.
     */
    static final int keyCodeToMask(int keyCode) {
        switch (keyCode) {
            case -7:
            case 22:
                return 4096;
            case -6:
            case 21:
                return 8192;
            case -5:
            case 20:
            case Canvas.KEY_NUM5:
                return 16384;
            case -4:
            case 5:
            case Canvas.KEY_NUM6:
                return 8;
            case -3:
            case 2:
            case Canvas.KEY_NUM4:
                return 4;
            case -2:
            case 6:
            case Canvas.KEY_NUM8:
                return 2;
            case -1:
            case 1:
            case Canvas.KEY_NUM2:
                return 1;
            case Canvas.KEY_POUND:
                return 2048;
            case Canvas.KEY_STAR:
                return 1024;
            case Canvas.KEY_NUM0:
                return 16;
            case Canvas.KEY_NUM1:
                return 32;
            case Canvas.KEY_NUM3:
                return 64;
            case Canvas.KEY_NUM7:
                return 256;
            case Canvas.KEY_NUM9:
                return 512;
            default:
                return 0;
        }
    }

    /**
     * Puts every slot, the player's included, on the free list in order 0 to 49 and empties the
     * active list; index -1 marks each slot as unused.
     */
    private static void resetEntityLists() {
        activeCount = 0;
        for (int i = 0; i < 50; i++) {
            nextEntity[i] = i + 1;
            prevEntity[i] = i - 1;
            entities[i].index = -1;
        }
        prevEntity[0] = -1;
        nextEntity[49] = -1;
        firstActive = -1;
        firstFree = 0;
    }

    /**
     * Sets a level running after restoreLevel: resets entities and counters, caches object masks,
     * spawns and initialises the player, snaps the camera, draws the whole tile buffer, and runs
     * one tick so that objects in view spawn before the first frame.
     */
    static final void startLevel() {
        Entity.resetAll();
        screenShift = 18;
        if (timeAttack) {
            timeAttackTicks = 0;
            timeAttackTimer = 300;
            scoreA = 0;
            scoreB = 0;
            scoreC = 0;
            bonusCounter = 10000;
            bonusExtra = 0;
            Entity.scoreCounter = 0;
            Entity.comboCounter = 0;
        }
        bonusTimer = 0;
        gameOverPending = false;
        currentText = null;
        // boostActive is forced true first because setBoostActive returns early when nothing
        // changes; this way the non-boost tileset variants are always selected.
        boostActive = true;
        setBoostActive(false);
        cutsceneId = -1;
        cutsceneStep = -1;
        cutsceneObject = -1;
        cutsceneEntity = null;
        overlay = false;
        letterboxDir = 0;
        for (int i = 0; i < objectCount; i++) {
            objectEntities[i] = -1;
            getObjectRect(i, Entity.tempRect);
            objectTileMasks[i] = tileMask(Entity.tempRect);
        }
        drawEnabled = true;
        // The player object is spawned with forced set. Since every slot was freed, it takes slot
        // 0, entities[0].
        spawnEntity(playerObject, true);
        player.init();
        updateCamera(false);
        updateTiles(viewX, viewY, true);
        tick = 0;
        setBoostActive(false);
        hudNeedsRedraw = true;
        updateGame();
        System.gc();
    }

    /**
     * Checkpoint: counters go to savedStats words 20 to 23, each active entity writes its kept
     * flag bits back through setValue with key 16385 (0x4001), and objectData is copied.
     */
    static final void saveCheckpoint() {
        savedStats[20] = (short) statValues[3];
        savedStats[21] = (short) statValues[2];
        savedStats[22] = (short) PlayerEntity.powerTimer;
        savedStats[23] = (short) PlayerEntity.collected;
        for (int i = firstActive; i >= 0; i = nextEntity[i]) {
            entities[i].clearFlag(0x80000002);
            entities[i].setValue((short) 16385, entities[i].flags & 0x300000ff);
        }
        System.arraycopy(objectData, 0, savedObjectData, 0, objectData.length);
    }

    /**
     * fresh 0 restores the last checkpoint. Any other value resets objects, counters, retries and
     * the play clock to the level start and takes a new checkpoint. Both paths empty the entity
     * lists, so startLevel must follow.
     */
    static final void restoreLevel(int fresh) {
        resetEntityLists();
        if (fresh == 0) {
            System.arraycopy(savedObjectData, 0, objectData, 0, objectData.length);
            statValues[3] = savedStats[20];
            statValues[2] = savedStats[21];
            PlayerEntity.powerTimer = savedStats[22];
            PlayerEntity.collected = savedStats[23];
            return;
        }
        System.arraycopy(initialObjectData, 0, objectData, 0, objectData.length);
        retries = 0;
        pausedTime = System.currentTimeMillis();
        statValues[3] = 0;
        statValues[2] = 0;
        PlayerEntity.powerTimer = 0;
        PlayerEntity.collected = 0;
        saveCheckpoint();
    }

    /**
     * One game tick: time attack countdown, boost timeout, spawning and despawning by visibility,
     * entity updates, cutscene stepping with the camera, then tile buffer updates.
     */
    static final void updateGame() {
        tick++;
        // The countdown stops during cutscenes. At 0, the tick ends right after setScreen(24).
        if (timeAttack && cutsceneId < 0) {
            timeAttackTicks++;
            bonusCounter++;
            timeAttackTimer--;
            if (timeAttackTimer <= 0) {
                setScreen(24);
                return;
            }
        }
        if (boostActive) {
            boostTimer++;
            if (boostTimer >= 60) {
                setBoostActive(false);
            }
        }
        long viewMask = tileMask(viewRect);
        // spawn objects that came into view and remove the ones that left it
        for (int i = objectCount - 1; i >= 0; i--) {
            short flags;
            boolean visible = ((flags = objectData[1 + objectOffsets[i]]) & 4) == 4
                    || ((objectTileMasks[i] & viewMask) != 0L && rectsOverlap(viewRect, getObjectRect(i, Entity.tempRect)));
            short slot = objectEntities[i];
            Entity entity;
            if (visible && slot < 0 && (entity = spawnEntity(i, false)) != null) {
                entity.init();
            }
            if (!visible) {
                Entity removed;
                if (slot >= 0 && (removed = despawnEntity(slot)) != null) {
                    removed.remove();
                }
                // An object leaving view with flag bits 0x10 and 0x02 both set has bit 0x02
                // cleared in its record.
                if ((flags & 0x12) == 0x12) {
                    setObjectValue(i, (short) 16385, flags & ~2);
                }
            }
        }
        boolean inCutscene = cutsceneStep >= 0 && cutsceneId >= 0;
        // Cutscene actors run their script; other entities update normally.
        for (int i = firstActive; i >= 0; i = iterNext) {
            iterNext = nextEntity[i];
            Entity entity = entities[i];
            entity.preUpdate();
            if (inCutscene && entity.cutsceneSlot >= 0) {
                entity.updateCutscene();
            } else {
                if ((spriteFlags[entity.spriteId] & 0x10) != 0) {
                    setCurrentEntity(entity);
                }
                entity.update();
            }
        }
        if (cutsceneId >= 0) {
            if (cutsceneStep < 0) {
                startCutscene();
            } else {
                // During boost a cutscene advances one step every 3 ticks; otherwise it advances
                // one step per tick.
                if (boostActive) {
                    cutsceneTicks++;
                    if (cutsceneTicks % 3 == 0) {
                        cutsceneStep++;
                    }
                } else {
                    cutsceneTicks += 3;
                    cutsceneStep++;
                }
                if (cutsceneStep >= cutsceneLengths[cutsceneId]) {
                    endCutscene();
                } else {
                    // Camera: value 16394 of 2 follows the normal target. Otherwise the camera
                    // follows the cutscene entity, moving smoothly only while its cutsceneState is
                    // 0.
                    if (cutsceneEntity.getValue((short) 16394) == 2) {
                        updateCamera(true);
                    } else {
                        cameraTargetX = cutsceneEntity.posX >> 8;
                        cameraTargetY = cutsceneEntity.posY >> 8;
                        if (cutsceneEntity.cutsceneState == 0) {
                            updateCamera(true);
                        } else {
                            updateCamera(false);
                        }
                    }
                    // When the cutscene entity's action is 3, any key calls setDirection(-1) on it
                    // and ends the cutscene, unless the key is mask 2.
                    if (cutsceneEntity.action == 3 && anyKeyPressed()) {
                        cutsceneEntity.setDirection(-1);
                        if (!keyPressedNow(2)) {
                            endCutscene();
                        }
                    }
                }
            }
        } else {
            updateCamera(true);
        }
        // Draws newly exposed tiles, or all of them after a boost change.
        updateTiles(viewX, viewY, tilesDirty);
        tilesDirty = false;
        // Garbage collection runs every 128 ticks.
        if ((tick & 0x7f) == 127) {
            System.gc();
        }
    }

    /**
     * Called after the story text; it unlocks and loads the next story level. Reaching index
     * totalLevels - 1, the time attack level, shows the credits instead and unlocks every story
     * level. Example with 8 levels: finishing level 6 sets levelCount to 7 and opens screen 6.
     */
    static final void advanceLevel() {
        if (timeAttack) {
            return;
        }
        level++;
        if (level == totalLevels - 1) {
            if (levelCount < totalLevels - 1) {
                levelCount = totalLevels - 1;
            }
            levelCurrent = 0;
            setScreen(6);
        } else {
            levelCurrent = level;
            if (levelCount < level + 1) {
                levelCount = level + 1;
            }
            setScreen(9);
        }
        saveRecords();
    }

    /**
     * The banner wipe runs over the 20 frames that follow.
     */
    static final void showBonus(int index) {
        bonusIndex = index;
        bonusTimer = 20;
    }

    /**
     * Draws tiles, then entities ordered by depth, applying the shake offset to both.
     */
    static final void drawLevel(Graphics graphics) {
        if (shaking) {
            graphics.translate(0, shakeOffset);
            shakeOffset = -shakeOffset;
        }
        drawTiles(graphics, viewX, viewY);
        // build a list of visible entities sorted by depth
        int head = -1;
        for (int i = firstActive; i >= 0; i = nextEntity[i]) {
            int depth;
            if ((depth = entities[i].depth) >= 0 && entities[i].hasFlag(0x80000008)) {
                int cur = head;
                int prev = -1;
                for (; cur >= 0 && entities[cur].depth < depth; cur = drawNext[cur]) {
                    prev = cur;
                }
                if (prev < 0) {
                    head = i;
                } else {
                    drawNext[prev] = i;
                }
                drawNext[i] = cur;
            }
        }
        iterNext = head;
        while (iterNext >= 0) {
            entities[iterNext].draw(graphics);
            iterNext = drawNext[iterNext];
        }
        // Translating by the flipped offset undoes the first shift: +4, then -4. Shaking stops
        // after shakeCount + 1 frames.
        if (shaking) {
            graphics.translate(0, shakeOffset);
            if (shakeCount-- == 0) {
                shaking = false;
            }
            hudNeedsRedraw = true;
        }
    }

    static final void setCameraTarget(int x, int y) {
        cameraTargetX = x;
        cameraTargetY = y;
    }

    /**
     * Clamps the target so the 176 x 202 view stays inside layer 1. A smooth update moves half the
     * remaining distance per call, at most 15 px along the major axis.
     */
    static final void updateCamera(boolean smooth) {
        int targetX;
        if ((targetX = cameraTargetX - 88) < 0) {
            targetX = 0;
        }
        if (targetX >= layerPixelWidths[1] - 176) {
            targetX = layerPixelWidths[1] - 176 - 1;
        }
        int targetY;
        if ((targetY = cameraTargetY - 101) < 0) {
            targetY = 0;
        }
        if (targetY >= layerPixelHeights[1] - 202) {
            targetY = layerPixelHeights[1] - 202 - 1;
        }
        if (smooth) {
            int dx = targetX - viewX;
            int dy = targetY - viewY;
            int absX = dx >= 0 ? dx : -dx;
            int absY = dy >= 0 ? dy : -dy;
            // limit the step to 30 pixels along the major axis
            if (absX > absY) {
                if (absX > 30) {
                    int slope = (dy << 8) / dx;
                    dy = (dx = dx > 0 ? 30 : -30) * slope >> 8;
                }
            } else if (absY > 30) {
                int slope = (dx << 8) / dy;
                dx = (dy = dy > 0 ? 30 : -30) * slope >> 8;
            }
            viewX += dx / 2;
            viewY += dy / 2;
        } else {
            // A snap also rewrites the target as the clamped centre.
            viewX = targetX;
            viewY = targetY;
            cameraTargetX = targetX + 88;
            cameraTargetY = targetY + 101;
        }
        viewRect[0] = (short) viewX;
        viewRect[1] = (short) viewY;
        viewRect[2] = (short) (viewX + 176);
        viewRect[3] = (short) (viewY + 202);
    }

    /**
     * Returns the first cutscene that lists actor, or -1.
     */
    static final int findCutscene(int actor) {
        for (int i = 0; i < cutsceneCount; i++) {
            for (int j = 0; j < cutsceneActorCounts[i]; j++) {
                if (cutsceneActors[i][j] == actor) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Starts cutscene cutsceneId: clears every active entity's slot, spawns any missing actors,
     * and runs each actor's first scripted step. PlayerEntity.grabbed is cleared when the player
     * is an actor. Types 0 and 3 (value 16394) show the letterbox.
     */
    static final void startCutscene() {
        setBoostActive(false);
        for (int i = firstActive; i >= 0; i = nextEntity[i]) {
            entities[i].cutsceneSlot = -1;
        }
        cutsceneStep = 0;
        cutsceneTicks = 0;
        for (int i = 0; i < cutsceneActorCounts[cutsceneId]; i++) {
            Entity actor = getObjectEntity(cutsceneActors[cutsceneId][i]);
            actor.cutsceneSlot = i;
            actor.cutsceneState = 0;
            actor.updateCutscene();
        }
        if (player.cutsceneSlot >= 0) {
            PlayerEntity.grabbed = null;
        }
        currentText = null;
        if (cutsceneEntity.getValue((short) 16394) == 0 || cutsceneEntity.getValue((short) 16394) == 3) {
            overlay = true;
        }
    }

    /**
     * Ends the cutscene: the cutscene object's entity is disabled, and a player that took part is
     * put back into a state chosen from its action.
     */
    static final void endCutscene() {
        cutsceneId = -1;
        cutsceneStep = -1;
        short slot;
        if ((slot = objectEntities[cutsceneObject]) >= 0) {
            entities[slot].setEnabled(false);
        }
        cutsceneObject = -1;
        cutsceneEntity = null;
        overlay = false;
        currentText = null;
        if (player.cutsceneSlot >= 0) {
            int action;
            if ((action = player.action) == 1 || action == 2 || action == 3) {
                player.setState(action == 2 ? 1 : 0);
                player.setDirection(player.direction);
                player.refreshState();
            }
            if (action == 4 || action == 5) {
                player.setState(2);
                player.refreshState();
            }
            if (action == 121) {
                player.setState(36);
                player.refreshState();
            }
            player.flags &= 0x300000ff;
            player.setFlag(0x42000000);
        }
        hudNeedsRedraw = true;
    }

    /**
     * Runs whole ticks until the cutscene ends.
     */
    static final void skipCutscene() {
        while (cutsceneId >= 0 && cutsceneStep >= 0) {
            updateGame();
        }
    }

    static final void setCutsceneFlag(boolean flag) {
        cutsceneFlag = flag;
    }

    /**
     * Ignores calls that change nothing. A switch swaps layers 0 and 1 to the boost palette or
     * back and sets tilesDirty for a full redraw. Example: leaving boost on level 5 picks variant
     * 2.
     */
    static final void setBoostActive(boolean active) {
        if (boostActive == active) {
            return;
        }
        boostActive = active;
        boostTimer = 0;
        if (active) {
            for (int i = 0; i < 5; i++) {
                Entity.addBoostEffect();
            }
            hudNeedsRedraw = true;
        }
        for (int i = 0; i < 2; i++) {
            int variant = active ? 1 : level != 5 && level != 6 ? 0 : 2;
            tilesetImages[i] = tilesetVariants[i][variant];
        }
        tilesDirty = true;
    }

    /**
     * Takes the head of the free list, lets the entity accept or refuse the object, then links it
     * at the front of the active list. Returns null when the pool is full or the entity refuses,
     * leaving the lists untouched.
     */
    static final Entity spawnEntity(int objectIndex, boolean forced) {
        short slot;
        if ((slot = (short) firstFree) < 0) {
            return null;
        }
        if (entities[slot].spawn(slot, objectIndex, forced)) {
            if (objectIndex >= 0) {
                objectEntities[objectIndex] = slot;
            }
            firstFree = nextEntity[slot];
            if (firstFree >= 0) {
                prevEntity[firstFree] = -1;
            }
            nextEntity[slot] = firstActive;
            if (firstActive >= 0) {
                prevEntity[firstActive] = slot;
            }
            firstActive = slot;
            activeCount++;
            return entities[slot];
        }
        return null;
    }

    /**
     * If the entity agrees to release, unlinks the slot from the active list, clears its object's
     * link, and pushes the slot onto the front of the free list.
     */
    static final Entity despawnEntity(int slot) {
        int objectIndex = entities[slot].objectIndex;
        if (entities[slot].release()) {
            if (objectIndex >= 0) {
                objectEntities[objectIndex] = -1;
            }
            if (prevEntity[slot] >= 0) {
                nextEntity[prevEntity[slot]] = nextEntity[slot];
            } else {
                firstActive = nextEntity[slot];
            }
            if (nextEntity[slot] >= 0) {
                prevEntity[nextEntity[slot]] = prevEntity[slot];
            }
            prevEntity[slot] = -1;
            nextEntity[slot] = firstFree;
            if (firstFree >= 0) {
                prevEntity[firstFree] = slot;
            }
            firstFree = slot;
            activeCount--;
            return entities[slot];
        }
        return null;
    }

    /**
     * Spawns the object's entity on demand, so cutscene actors exist even when off-screen.
     */
    static final Entity getObjectEntity(int objectIndex) {
        if (objectEntities[objectIndex] < 0) {
            Entity entity = spawnEntity(objectIndex, true);
            entity.init();
        }
        return entities[objectEntities[objectIndex]];
    }

    /**
     * Copies words 6 to 9 of the record into rect.
     */
    static final short[] getObjectRect(int objectIndex, short[] rect) {
        System.arraycopy(objectData, objectOffsets[objectIndex] + 6, rect, 0, 4);
        return rect;
    }

    /**
     * Keys with bit 0x4000 address a word of the object record by their low byte, so 16385 is word
     * 1, the flags. Other keys write the spawned entity's values array, so the object must be
     * spawned.
     */
    static final void setObjectValue(int objectIndex, short key, int value) {
        if ((key & 0x4000) == 0x4000) {
            objectData[(key & 0xff) + objectOffsets[objectIndex]] = (short) value;
            return;
        }
        entities[objectEntities[objectIndex]].values[key & 0xff] = (short) value;
    }

    // one bit per 256 x 256 pixel block of the map covered by the rectangle
    static final long tileMask(short[] rect) {
        // Example: a 1024 x 512 map has 4 x 2 blocks, and the rectangle (300, 100, 600, 300)
        // covers blocks 1 and 2 of both rows, giving bits 1, 2, 5 and 6. Bit row * columns +
        // column must stay under 64, so a map may have at most 64 blocks.
        long mask = 0L;
        int maxX = layerPixelWidths[1] - 1 >> 8;
        int maxY = layerPixelHeights[1] - 1 >> 8;
        int right;
        if ((right = rect[2] >> 8) > maxX) {
            right = maxX;
        }
        int bottom;
        if ((bottom = rect[3] >> 8) > maxY) {
            bottom = maxY;
        }
        int top;
        if ((top = rect[1] >> 8) < 0) {
            top = 0;
        }
        int left;
        if ((left = rect[0] >> 8) < 0) {
            left = 0;
        }
        int columns = maxX + 1;
        long rowBit = 1L << top * columns;
        for (; top <= bottom; top++) {
            for (int x = left; x <= right; x++) {
                mask |= rowBit << x;
            }
            rowBit <<= columns;
        }
        return mask;
    }

    /**
     * Allocates the off-screen buffer once.
     */
    static final void createBuffer() {
        bufWidth = 192;
        bufHeight = 224;
        bufImage = Image.createImage(bufWidth, bufHeight);
        bufGraphics = bufImage.getGraphics();
    }

    static final void freeLayers() {
        layerWidths = null;
        layerHeights = null;
        layerPixelWidths = null;
        layerPixelHeights = null;
        layerTiles = null;
        tilesPerRow = null;
        layerTilesets = null;
        tilesetData = null;
        tilesetImages = null;
        tilesetVariants = null;
        tilesetSheets = null;
    }

    /**
     * Keeps the buffer holding tiles left to left + 11 and top to top + 13. A full update draws
     * all of them; otherwise only the columns, then the rows, that came into range are drawn.
     * Example: moving the view x from 100 to 115 moves left from 6 to 7, so only column 18 is
     * drawn.
     */
    static final void updateTiles(int x, int y, boolean full) {
        int left;
        int right = (left = x / 16) + 11;
        int top;
        int bottom = (top = y / 16) + 12 + 1;
        if (full) {
            drawTileRange(left, top, right, bottom);
            tileLeft = left;
            tileTop = top;
            tileRight = right;
            tileBottom = bottom;
        }
        if (tileLeft != left || tileRight != right) {
            int from;
            int to;
            if (tileLeft < left) {
                from = tileRight + 1;
                to = right;
            } else {
                from = left;
                to = tileLeft - 1;
            }
            drawTileRange(from, top, to, bottom);
            tileLeft = left;
            tileRight = right;
        }
        if (tileTop != top || tileBottom != bottom) {
            int from;
            int to;
            if (tileTop < top) {
                from = tileBottom + 1;
                to = bottom;
            } else {
                from = top;
                to = tileTop - 1;
            }
            drawTileRange(left, from, right, to);
            tileTop = top;
            tileBottom = bottom;
        }
    }

    // the buffer wraps around, so the view may need up to four blits
    static final void drawTiles(Graphics graphics, int x, int y) {
        // With drawing off, the view is filled black.
        if (!drawEnabled) {
            graphics.setColor(0);
            graphics.setClip(0, 0, 176, 202);
            graphics.fillRect(0, 0, 176, 202);
            return;
        }
        // Buffer coordinates are map pixels modulo the buffer size. Example: x 100 gives a start
        // of 100 and an end of 276 % 192 = 84, so the view splits into 92 px from the right of the
        // buffer and 84 px from its left.
        int startX = x % bufWidth;
        int startY = y % bufHeight;
        int endX = (x + 176) % bufWidth;
        int endY = (y + 202) % bufHeight;
        if (endX > startX) {
            if (endY > startY) {
                blitBuffer(graphics, startX, startY, 176, 202, 0, 0);
                return;
            }
            blitBuffer(graphics, startX, startY, 176, 202 - endY, 0, 0);
            blitBuffer(graphics, startX, 0, 176, endY, 0, 202 - endY);
            return;
        }
        if (endY > startY) {
            blitBuffer(graphics, startX, startY, 176 - endX, 202, 0, 0);
            blitBuffer(graphics, 0, startY, endX, 202, 176 - endX, 0);
            return;
        }
        blitBuffer(graphics, startX, startY, 176 - endX, 202 - endY, 0, 0);
        blitBuffer(graphics, startX, 0, 176 - endX, endY, 0, 202 - endY);
        blitBuffer(graphics, 0, startY, endX, 202 - endY, 176 - endX, 0);
        blitBuffer(graphics, 0, 0, endX, endY, 176 - endX, 202 - endY);
    }

    /**
     * Redraws a block of cells into the buffer, clamped to layer 0. Each cell gets its own 16 x 16
     * clip, and the layers are drawn bottom-up.
     */
    static final void drawTileRange(int left, int top, int right, int bottom) {
        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }
        if (right >= layerWidths[0]) {
            right = layerWidths[0] - 1;
        }
        if (bottom >= layerHeights[0]) {
            bottom = layerHeights[0] - 1;
        }
        int bufY = top * 16 % bufHeight;
        for (int row = top; row <= bottom; row++) {
            int bufX = left * 16 % bufWidth;
            for (int col = left; col <= right; col++) {
                bufGraphics.setClip(bufX, bufY, 16, 16);
                for (int layer = 0; layer < layerCount; layer++) {
                    if (layer != 2 && layer != 3) {
                        int cell = layerWidths[layer] * row + col;
                        int tile = layerTiles[layer][cell] & 0xff;
                        int transform = Sprite.TRANS_NONE;
                        // Bit 7 mirrors the tile; a value of 127 marks an empty cell.
                        if ((tile & 0x80) != 0) {
                            transform = Sprite.TRANS_MIRROR;
                        }
                        int tileIndex;
                        if ((tileIndex = tile & 0x7f) != 127) {
                            // Example: with 8 tiles per row, tile 19 comes from (48, 32).
                            int srcY = tileIndex / tilesPerRow[layer] * 16;
                            int srcX = tileIndex % tilesPerRow[layer] * 16;
                            // An unmirrored tile draws the whole tileset offset so the wanted tile
                            // falls inside the cell's clip; a mirrored tile uses drawRegion.
                            if (transform == 0) {
                                bufGraphics.drawImage(tilesetImages[layer], bufX - srcX, bufY - srcY, Graphics.TOP | Graphics.LEFT);
                            } else {
                                bufGraphics.drawRegion(tilesetImages[layer], srcX, srcY, 16, 16, transform, bufX, bufY, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }
                bufX += 16;
                if (bufX >= bufWidth) {
                    bufX -= bufWidth;
                }
            }
            bufY += 16;
            if (bufY >= bufHeight) {
                bufY -= bufHeight;
            }
        }
    }

    /**
     * Copies a region by drawing the whole buffer offset under a clip.
     */
    static final void blitBuffer(Graphics graphics, int srcX, int srcY, int width, int height, int destX, int destY) {
        graphics.setClip(destX, destY, width, height);
        graphics.drawImage(bufImage, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
    }

    static final void setCurrentEntity(Entity entity) {
        currentEntity = entity;
    }

    /**
     * Pushes currentEntity out of collisions by the pushX and pushY that resolveCollision leaves,
     * truncating each moved axis to a whole pixel (positions carry 8 fractional bits), then
     * refreshes its rectangle. Always returns 0.
     */
    static final int snapCurrentEntity(int index) {
        currentEntity.getRect(1, Entity.collisionRect);
        Entity.resolveCollision(null, Entity.collisionRect, true);
        if (Entity.pushX != 0) {
            currentEntity.posX += Entity.pushX;
            currentEntity.posX &= ~0xff;
        }
        if (Entity.pushY != 0) {
            currentEntity.posY += Entity.pushY;
            currentEntity.posY &= ~0xff;
        }
        currentEntity.getRect(1, Entity.collisionRect);
        Entity.offsetRect(Entity.collisionRect, currentEntity.getOffset(), 0);
        return 0;
    }

    /**
     * Returns the first earlier layer that uses the same tileset, or layer itself when there is
     * none.
     */
    static final int findSameTileset(int layer) {
        int i;
        for (i = 0; i < layer && layerTilesets[i] != layerTilesets[layer]; i++) {}
        return i;
    }

    /**
     * 30 particles whose distance from the centre is life times a per-unit step, so each streak
     * slides inward as life drops from 15 and is reborn in a new direction at 0.
     */
    private static void drawStars(Graphics graphics, int centerX, int centerY) {
        if (particlesReady == 0) {
            particlesReady = 1;
            for (int i = 0; i < 30; i++) {
                int angle = Math.abs(random.nextInt()) % 256;
                particleDx[i] = scaledSin(768, angle);
                particleDy[i] = scaledCos(768, angle);
                particleLife[i] = Math.abs(random.nextInt()) % 15;
            }
        }
        for (int i = 0; i < 30; i++) {
            particleLife[i]--;
            if (particleLife[i] <= 0) {
                int angle = Math.abs(random.nextInt()) % 256;
                particleDx[i] = scaledSin(768, angle);
                particleDy[i] = scaledCos(768, angle);
                particleLife[i] = 15;
            }
        }
        graphics.setClip(0, 0, 176, 220);
        // Four bands of 7 or 8 particles; each band's colour is lower than the previous one by the
        // same constant.
        for (int band = 0; band < 4; band++) {
            graphics.setColor(16777215 - 1118481 * band);
            for (int i = band * 30 / 4; i < (band + 1) * 30 / 4; i++) {
                int life;
                int dx = (life = particleLife[i]) * particleDx[i] >> 8;
                int dy = life * particleDy[i] >> 8;
                graphics.drawLine(centerX + dx, centerY + dy, centerX + dx + (dx >> 1), centerY + dy + (dy >> 1));
            }
        }
    }

    /**
     * Loads or saves the single progress record in store "r". Layout: mode, levelCount and
     * levelCurrent bytes, highScore at 3, bestScore at 7, totalScore at 11, then 4 bytes per level
     * from 15; 8 levels make 47 bytes. Loading sets defaults first, so a missing record or a
     * failure leaves a fresh profile, and totalScore is rebuilt from the level scores.
     */
    static final void syncRecords(boolean save) {
        RecordStore store = null;
        int size = 15 + totalLevels * 4;
        if (!save) {
            mode = 0;
            levelCount = 1;
            levelCurrent = 0;
            bestScores = new int[totalLevels];
            highScore = 0;
            bestScore = 0;
            for (int i = 0; i < totalLevels; i++) {
                bestScores[i] = 0;
            }
            totalScore = 0;
        }
        try {
            RecordEnumeration enumeration = (store = RecordStore.openRecordStore("r", true))
                    .enumerateRecords(null, null, false);
            if (save) {
                byte[] data = new byte[size];
                int pos = 0;
                pos++;
                data[0] = (byte) mode;
                pos++;
                data[1] = (byte) levelCount;
                pos++;
                data[2] = (byte) levelCurrent;
                putInt(data, 3, highScore);
                pos += 4;
                putInt(data, 7, bestScore);
                pos += 4;
                putInt(data, 11, totalScore);
                pos += 4;
                for (int i = 0; i < totalLevels; i++) {
                    putInt(data, pos, bestScores[i]);
                    pos += 4;
                }
                // Overwrites the first record if one exists; otherwise adds one.
                if (enumeration.hasNextElement()) {
                    store.setRecord(enumeration.nextRecordId(), data, 0, size);
                } else {
                    store.addRecord(data, 0, size);
                }
            } else if (enumeration.hasNextElement()) {
                byte[] record = store.getRecord(enumeration.nextRecordId());
                int pos = 0;
                pos++;
                mode = record[0];
                pos++;
                levelCount = record[1];
                pos++;
                levelCurrent = record[2];
                highScore = getInt(record, 3);
                pos += 4;
                bestScore = getInt(record, 7);
                pos += 4;
                totalScore = 0;
                pos += 4;
                for (int i = 0; i < totalLevels; i++) {
                    bestScores[i] = getInt(record, pos);
                    pos += 4;
                    totalScore += bestScores[i];
                }
            }
            enumeration.destroy();
        } catch (Exception e1) {}
        // The store is closed even when reading or writing failed.
        try {
            if (store != null) {
                store.closeRecordStore();
            }
            return;
        } catch (Exception e1) {
            return;
        }
    }

    static final void saveRecords() {
        syncRecords(true);
    }

    static final void loadRecords() throws Exception {
        syncRecords(false);
    }

    /**
     * /sou holds an index, then the bytes of all tracks back to back. The offsets are kept in a
     * local because setStream(null) clears entryOffsets, and each non-empty entry becomes a
     * realized MIDI player.
     */
    final void loadSounds() {
        try {
            setStream(new DataInputStream("".getClass().getResourceAsStream("/sou")));
            readIndex();
            soundPlayers = new Player[entryCount];
            byte[] data = new byte[entryOffsets[entryCount]];
            int[] offsets = entryOffsets;
            readBytes(data);
            setStream(null);
            System.gc();
            for (int i = 0; i < entryCount; i++) {
                int size;
                if ((size = offsets[i + 1] - offsets[i]) > 0) {
                    InputStream stream = new ByteArrayInputStream(data, offsets[i], size);
                    soundPlayers[i] = Manager.createPlayer(stream, "audio/midi");
                    soundPlayers[i].realize();
                    stream.close();
                }
            }
            System.gc();
            currentTrack = -1;
            return;
        } catch (Exception e1) {
            return;
        }
    }

    static final void playTrack(int track) {
        // tracks up to 6 are music, the rest are sound effects
        if (track <= 6) {
            if (!musicOn) {
                return;
            }
        } else if (!soundOn) {
            return;
        }
        // A track already playing is not restarted. Starting any track stops the current one, so
        // a sound effect cuts off the music.
        if (soundPlayers[track] != null && soundPlayers[track].getState() != Player.STARTED) {
            if (currentTrack >= 0) {
                stopTrack(currentTrack);
            }
            currentTrack = track;
            try {
                soundPlayers[track].start();
                return;
            } catch (Exception e1) {
                return;
            }
        }
    }

    static final void stopTrack(int track) {
        try {
            // Missing players and errors are ignored.
            if (soundPlayers[track] == null) {
                return;
            }
            // A stopped player is left prefetched and is then deallocated.
            if (soundPlayers[track].getState() == Player.STARTED) {
                soundPlayers[track].stop();
            }
            if (soundPlayers[track].getState() == Player.PREFETCHED) {
                soundPlayers[track].deallocate();
            }
            return;
        } catch (Exception e1) {
            return;
        }
    }

    /**
     * Builds PNG bytes in pngBuffer and lets the platform decode them; any failure returns null.
     */
    public static final Image decodeImage(byte[] data, int offset) {
        try {
            pngBuffer = null;
            buildPng(data, offset);
            Image image = Image.createImage(pngBuffer, 0, pngBuffer.length);
            pngBuffer = null;
            return image;
        } catch (Exception e1) {
            return null;
        }
    }

    // decodes the image with one of the alternative palettes stored after the pixel data
    public static final Image decodeImageVariant(byte[] data, int offset, int variant) throws Exception {
        // Variant 0 decodes as stored. For other variants, the stored palette is saved,
        // overwritten in data by the chosen palette found after the pixel data, decoded, and then
        // put back, so data is changed only during the call.
        if (variant <= 0) {
            return decodeImage(data, offset);
        }
        readImageHeader(data, offset);
        int dataSize = ((pngWidth * pngBitDepth + 7) / 8 + 1) * pngHeight;
        byte[] palette = new byte[paletteSize];
        System.arraycopy(data, offset + 4, palette, 0, paletteSize);
        System.arraycopy(data, offset + 4 + dataSize + 16 + paletteSize * variant, data, offset + 4, paletteSize);
        Image image = decodeImage(data, offset);
        System.arraycopy(palette, 0, data, offset + 4, paletteSize);
        return image;
    }

    // rebuilds a complete PNG file from the packed image data
    private static void buildPng(byte[] data, int offset) {
        // Packed layout from offset: a 4-byte header word, the palette, the filtered pixel rows,
        // then 8 bytes holding the Adler-32 and the IDAT CRC, which writePngTail copies.
        int pos = offset;
        readImageHeader(data, pos);
        int width = pngWidth;
        int height = pngHeight;
        computeSizes(width, height, pngBitDepth, paletteSize, pngAlpha);
        pos += 4;
        writePngHeader(data, width, height, pngBitDepth, paletteSize, pos, pngAlpha, imageDataSize);
        int dataStart = pos + paletteSize;
        System.arraycopy(data, dataStart, pngBuffer, pngPos, imageDataSize);
        writePngTail(tailOffset, imageDataSize, data, dataStart + imageDataSize);
    }

    private static void writePngHeader(byte[] data, int width, int height, int bitDepth, int palette, int paletteOffset, int alpha, int dataSize) {
        // PNG layout: signature, IHDR with 13 data bytes, PLTE, an optional tRNS, IDAT holding a
        // zlib stream of one stored block, and IEND.
        pngBuffer = new byte[pngSize];
        pngPos = 0;
        // The signature, then the chunks, each type written as its four ASCII letters (0x49484452
        // is IHDR). 0x03000000 is colour type 3, indexed, with no interlace.
        writeBytes(0x89504E47, 4);
        writeBytes(0x0D0A1A0A, 4);
        writeBytes(13, 4);
        writeBytes(0x49484452, 4);
        writeBytes(width, 4);
        writeBytes(height, 4);
        writeBytes(bitDepth, 1);
        writeBytes(0x03000000, 4);
        // The IHDR CRC covers its type and 13 data bytes, 17 bytes from offset 12. The PLTE CRC
        // starts at 37, after IHDR's 25 bytes and PLTE's length field.
        writeBytes(crc32(-1, pngBuffer, 12, 17), 4);
        writeBytes(palette, 4);
        writeBytes(0x504C5445, 4);
        System.arraycopy(data, paletteOffset, pngBuffer, pngPos, palette);
        pngPos += palette;
        writeBytes(crc32(-1, pngBuffer, 37, palette + 4), 4);
        if (alpha != 0) {
            writeTransparency(1);
        }
        // IDAT length: 2 zlib header bytes, 1 block header byte, 4 length bytes, the data, and a
        // 4-byte Adler-32.
        writeBytes(11 + dataSize, 4);
        writeBytes(0x49444154, 4);
        // The zlib header, then the first byte of one final stored deflate block.
        writeBytes(0x789C01, 3);
        int length;
        // The stored-block length is little-endian, so its bytes are swapped, and its complement
        // follows. Example: 0x0123 is written as 23 01, then DC FE. One stored block holds at most
        // 65535 bytes.
        writeBytes(length = (dataSize << 8 | dataSize >> 8 & 0xff) & 0xffff, 2);
        writeBytes(~length, 2);
    }

    /**
     * The pixel data was copied already, so the position skips past it before writing the trailer
     * and the empty IEND chunk.
     */
    private static void writePngTail(int tailStart, int dataSize, byte[] data, int trailerPos) {
        int checksum = readBigEndian(data, trailerPos, 4, true);
        pngPos += dataSize;
        writeBytes(checksum, 4);
        writeBytes(readBigEndian(data, trailerPos + 4, 4, true), 4);
        writeBytes(0, 4);
        // IEND and its fixed CRC.
        writeBytes(0x49454E44, 4);
        writeBytes(0xAE426082, 4);
    }

    /**
     * Header word bits: 30 is the transparency flag, 26 to 29 the bit depth, 17 to 25 the width, 8
     * to 16 the height, and 0 to 7 the number of palette entries minus one, three bytes each.
     * Example: a low byte of 15 means 16 colours and 48 palette bytes.
     */
    private static void readImageHeader(byte[] data, int offset) {
        int header;
        pngAlpha = (header = readBigEndian(data, offset, 4, true)) >> 30 & 1;
        pngBitDepth = header >> 26 & 0xf;
        paletteSize = ((header & 0xff) + 1) * 3;
        pngHeight = header >> 8 & 0x1ff;
        pngWidth = header >> 17 & 0x1ff;
    }

    /**
     * Each row gets one filter byte. Example: 16 x 16 at 4 bits with 16 colours gives rows of 8
     * bytes, 144 data bytes, and a file of 33 + 60 + 167 + 12 = 272 bytes without tRNS.
     */
    private static int computeSizes(int width, int height, int bitDepth, int palette, int alpha) {
        int rowBytes = (width * bitDepth + 7) / 8;
        alphaChunkSize = alpha == 0 ? 0 : 13;
        imageDataSize = (rowBytes + 1) * height;
        pngSize = 33 + (palette + 12) + alphaChunkSize + (imageDataSize + 11 + 12) + 12;
        tailOffset = 33 + palette + 12 + alphaChunkSize + 4;
        return rowBytes;
    }

    /**
     * Writes the low count bytes of value, most significant first.
     */
    private static void writeBytes(int value, int count) {
        for (; count > 0; count--) {
            pngBuffer[pngPos++] = (byte) (value >> (count - 1) * 8);
        }
    }

    /**
     * CRC-32 as PNG uses it, with the reflected table. For a negative value, the shift is built to
     * equal an unsigned shift by 8.
     */
    private static int crc32(int crc, byte[] data, int offset, int length) {
        int value = crc;
        initCrcTable();
        for (int i = 0; i < length; i++) {
            int shifted;
            if (value >= 0) {
                shifted = value >> 8;
            } else {
                shifted = (value ^ 0x80000000) >> 8 | 0x800000;
            }
            int index = (value ^ data[offset + i]) & 0xff;
            value = crcTable[index] ^ shifted;
        }
        return ~value;
    }

    /**
     * A tRNS chunk that makes the last of count palette entries fully transparent and the rest
     * opaque. With count 1 that is entry 0, and the chunk is the 13 bytes that computeSizes
     * reserves.
     */
    private static void writeTransparency(int count) {
        writeBytes(count, 4);
        int chunkStart = pngPos;
        writeBytes(0x74524E53, 4);
        for (int i = 0; i < count - 1; i++) {
            writeBytes(255, 1);
        }
        writeBytes(0, 1);
        writeBytes(crc32(-1, pngBuffer, chunkStart, count + 4), 4);
    }

    /**
     * Big-endian value of count bytes.
     */
    static final int readBigEndian(byte[] data, int offset, int count, boolean unused) {
        int value = 0;
        for (int i = 0; i < count; i++) {
            value = value << 8 | data[offset + i] & 0xff;
        }
        return value;
    }

    /**
     * Built once: the reflected CRC-32 table for polynomial 0xEDB88320, using the same
     * unsigned-shift construction as crc32.
     */
    private static void initCrcTable() {
        if (crcTable != null) {
            return;
        }
        crcTable = new int[256];
        for (int i = 0; i < 256; i++) {
            int value = i;
            for (int bit = 0; bit < 8; bit++) {
                if ((value & 1) != 0) {
                    value = 0xedb88320 ^ (value >> 1 >= 0 ? value >> 1 : value >> 1 ^ 0x80000000);
                } else {
                    value = value >> 1 >= 0 ? value >> 1 : value >> 1 ^ 0x80000000;
                }
            }
            crcTable[i] = value;
        }
    }

    static final DataInputStream loadCompressed(String path, int maxSize) {
        try {
            // Reads until the end, as a stream may return fewer bytes a read; the resource must
            // not exceed maxSize. On any failure the trace is printed and null is returned.
            InputStream stream = path.getClass().getResourceAsStream(path);
            // Resource format: a 13-byte LZMA header followed by the compressed data. The returned
            // stream reads the decompressed bytes.
            byte[] buffer = new byte[maxSize];
            int count = 0;
            int n;
            while ((n = stream.read(buffer, count, maxSize - count)) > 0) {
                count += n;
            }
            byte[] data = new byte[count];
            System.arraycopy(buffer, 0, data, 0, data.length);
            stream.close();
            System.gc();
            decompress(data);
            System.gc();
            return new DataInputStream(new ByteArrayInputStream(lzmaOutput));
        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        }
    }

    static final int nextInputByte() {
        // Input past the end reads as 255 instead of failing.
        if (lzmaInputPos == lzmaInputLength) {
            return 255;
        }
        return lzmaInput[lzmaInputPos++] & 0xff;
    }

    static final void initRangeDecoder(byte[] input, int length) {
        lzmaInput = input;
        lzmaInputLength = length;
        lzmaInputPos = 0;
        rangeCode = 0L;
        // The range starts at 2^32 - 1, held in a long because it is unsigned, and the first 5
        // bytes fill the code.
        rangeSize = 4294967295L;
        for (int i = 0; i < 5; i++) {
            rangeCode = rangeCode << 8 | nextInputByte();
        }
    }

    static final int decodeBit(int index) {
        // Probabilities are 11-bit, with 1024 meaning one half, and each decoded bit moves its
        // probability 1/32 of the way toward the value seen. The range is refilled one byte at a
        // time when it falls below 2^24.
        long bound = (rangeSize >> 11) * lzmaProbs[index];
        if (rangeCode < bound) {
            rangeSize = bound;
            int delta = 2048 - lzmaProbs[index];
            lzmaProbs[index] += delta >> 5;
            if (rangeSize < 16777216L) {
                rangeCode = rangeCode << 8 | nextInputByte();
                rangeSize <<= 8;
            }
            return 0;
        }
        rangeSize -= bound;
        rangeCode -= bound;
        lzmaProbs[index] -= lzmaProbs[index] >> 5;
        if (rangeSize < 16777216L) {
            rangeCode = rangeCode << 8 | nextInputByte();
            rangeSize <<= 8;
        }
        return 1;
    }

    static final int decodeMatchedLiteral(int base, byte matchByte) {
        // While the bits match those of the byte at distance rep0, the match-aware probabilities
        // are used (offset 256 or 512, chosen by the match bit); after the first difference, the
        // rest is decoded as a plain literal.
        int symbol = 1;
        do {
            int matchBit = matchByte >> 7 & 1;
            matchByte <<= 1;
            int bit = decodeBit(base + (1 + matchBit << 8) + symbol);
            symbol = symbol << 1 | bit;
            if (matchBit != bit) {
                for (; symbol < 256; symbol = symbol << 1 | decodeBit(base + symbol)) {}
                return symbol;
            }
        } while (symbol < 256);
        return symbol;
    }

    static final int decodeLiteral(int base) {
        // Eight bits, most significant first. symbol runs from 1 up into 256 to 511, and callers
        // keep the low byte.
        int symbol = 1;
        while ((symbol = symbol << 1 | decodeBit(base + symbol)) < 256) {}
        return symbol;
    }

    static final int decodeBitTree(int base, int bits) {
        // Returns a value from 0 to 2^bits - 1.
        int symbol = 1;
        for (int i = bits; i > 0; i--) {
            symbol = (symbol << 1) + decodeBit(base + symbol);
        }
        return symbol - (1 << bits);
    }

    static final int decodeLength(int base, int posState) {
        // Lengths 0 to 7 and 8 to 15 use trees of 8 entries per posState, and 16 to 271 use one
        // shared 8-bit tree; callers add 2.
        if (decodeBit(base + 0) == 0) {
            return decodeBitTree(base + 2 + (posState << 3), 3);
        }
        if (decodeBit(base + 1) == 0) {
            return 8 + decodeBitTree(base + 130 + (posState << 3), 3);
        }
        return 16 + decodeBitTree(base + 258, 8);
    }

    static final int decodeReverseBitTree(int base, int bits) {
        // Bits come least significant first.
        int index = 1;
        int result = 0;
        for (int i = 0; i < bits; i++) {
            int bit = decodeBit(base + index);
            index = (index << 1) + bit;
            result |= bit << i;
        }
        return result;
    }

    static final int decodeDirectBits(int bits) {
        // Equal-probability bits, most significant first, with no adaptation.
        long size = rangeSize;
        long code = rangeCode;
        int result = 0;
        for (int i = bits; i > 0; i--) {
            size >>= 1;
            result <<= 1;
            if (code >= size) {
                code -= size;
                result |= 1;
            }
            if (size < 16777216L) {
                size <<= 8;
                code = code << 8 | nextInputByte();
            }
        }
        rangeSize = size;
        rangeCode = code;
        return result;
    }

    // LZMA decoder writing into lzmaOutput
    static final void lzmaDecode(int probCount, int lc, int lp, int pb, byte[] input, int outSize) {
        int length = input.length;
        // Probability layout: is-match at 0, is-rep at 192, rep G0 at 204, G1 at 216, G2 at 228,
        // rep0-long at 240, distance slots at 432, special distances at 688, align at 802, match
        // lengths at 818, rep lengths at 1332, and literals from 1846 with 768 per context.
        int probSize = 1846 + (768 << lc + lp);
        short[] probs = lzmaProbs;
        int lzState = 0;
        int prevMatch = 0;
        int prevByte = 0;
        int rep0 = 1;
        int rep1 = 1;
        int rep2 = 1;
        int rep3 = 1;
        int outPos = 0;
        int posMask = (1 << pb) - 1;
        int literalPosMask = (1 << lp) - 1;
        if (probCount < probSize * 2) {
            return;
        }
        for (int i = 0; i < probSize; i++) {
            probs[i] = 1024;
        }
        initRangeDecoder(input, length);
        while (outPos < outSize) {
            int posState = outPos & posMask;
            if (decodeBit(0 + (lzState << 4) + posState) == 0) {
                // Literal context: the top lc bits of the previous byte and the low lp bits of the
                // position. Example: with lc 3 and lp 0, prevByte 0xA0 gives context 5 and base
                // 1846 + 3840.
                int base = 1846 + 768 * (((outPos & literalPosMask) << lc) + ((prevByte & 0xff) >> 8 - lc));
                // State update after a literal, as in the LZMA state machine.
                if (lzState < 4) {
                    lzState = 0;
                } else if (lzState < 10) {
                    lzState -= 3;
                } else {
                    lzState -= 6;
                }
                // After a match, the literal is coded against the byte at distance rep0.
                if (prevMatch != 0) {
                    prevByte = decodeMatchedLiteral(base, lzmaOutput[outPos - rep0]) & 0xff;
                    prevMatch = 0;
                } else {
                    prevByte = decodeLiteral(base) & 0xff;
                }
                lzmaOutput[outPos++] = (byte) prevByte;
                continue;
            }
            prevMatch = 1;
            int len;
            if (decodeBit(192 + lzState) == 1) {
                if (decodeBit(204 + lzState) == 0) {
                    // Short rep: copies a single byte from distance rep0.
                    if (decodeBit(240 + (lzState << 4) + posState) == 0) {
                        lzState = lzState < 7 ? 9 : 11;
                        prevByte = lzmaOutput[outPos - rep0] & 0xff;
                        lzmaOutput[outPos++] = (byte) prevByte;
                        continue;
                    }
                } else {
                    // Reusing rep1, rep2 or rep3 moves the chosen distance to the front of the
                    // four.
                    int distance;
                    if (decodeBit(216 + lzState) == 0) {
                        distance = rep1;
                    } else {
                        if (decodeBit(228 + lzState) == 0) {
                            distance = rep2;
                        } else {
                            distance = rep3;
                            rep3 = rep2;
                        }
                        rep2 = rep1;
                    }
                    rep1 = rep0;
                    rep0 = distance;
                }
                len = decodeLength(1332, posState);
                lzState = lzState < 7 ? 8 : 11;
            } else {
                rep3 = rep2;
                rep2 = rep1;
                rep1 = rep0;
                lzState = lzState < 7 ? 7 : 10;
                len = decodeLength(818, posState);
                int slot;
                // The distance slot comes from 6 bits, with a table per length class up to 3.
                // Slots below 4 are the distance itself; higher slots give (2 | low bit) << bits
                // plus extra bits. Example: slot 9 has bits 3 and base 24, and 3 reverse-coded
                // bits give 24 to 31.
                if ((slot = decodeBitTree(432 + ((len < 4 ? len : 3) << 6), 6)) >= 4) {
                    int bits = (slot >> 1) - 1;
                    int distance = (2 | slot & 1) << bits;
                    if (slot < 14) {
                        rep0 = distance + decodeReverseBitTree(688 + distance - slot - 1, bits);
                    } else {
                        rep0 = distance + (decodeDirectBits(bits - 4) << 4) + decodeReverseBitTree(802, 4);
                    }
                } else {
                    rep0 = slot;
                }
                // Distances are stored plus one, so rep0 of 1 copies the previous byte.
                rep0++;
            }
            // A match is at least 2 bytes long. Copying stops at outSize, and an overlapping copy
            // repeats recent bytes.
            len += 2;
            do {
                prevByte = lzmaOutput[outPos - rep0] & 0xff;
                lzmaOutput[outPos++] = (byte) prevByte;
            } while (--len > 0 && outPos < outSize);
        }
    }

    public static final void decompress(byte[] data) throws Exception {
        // Header: a properties byte, 4 dictionary size bytes, and 8 size bytes of which the low 4
        // are read little-endian.
        byte[] header = new byte[13];
        byte[] body = new byte[data.length - 13];
        System.arraycopy(data, 0, header, 0, 13);
        System.arraycopy(data, 13, body, 0, body.length);
        int[] props = new int[5];
        for (int i = 0; i < 5; i++) {
            props[i] = header[i] & 0xff;
        }
        int outSize = 0;
        for (int i = 0; i < 4; i++) {
            outSize += (header[i + 5] & 0xff) << (i << 3);
        }
        int value = props[0];
        int pb = 0;
        // The properties byte is (pb * 5 + lp) * 9 + lc. Example: 93 gives pb 2, lp 0 and lc 3,
        // and 1846 + 768 * 8 = 7990 probabilities.
        for (; value >= 45; value -= 45) {
            pb++;
        }
        int lp = 0;
        for (; value >= 9; value -= 9) {
            lp++;
        }
        int lc = value;
        int probSize = 1846 + (768 << lc + lp);
        lzmaOutput = new byte[outSize];
        lzmaProbs = new short[probSize];
        lzmaDecode(probSize * 2, lc, lp, pb, body, outSize);
        // The decoder buffers are released, while lzmaOutput stays for the caller's stream.
        lzmaProbs = null;
        lzmaInput = null;
        System.gc();
    }

}
