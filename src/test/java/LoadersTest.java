/*
 * Checks the game's low-level helpers through GameCanvas statics: key codes and the key queue,
 * wrapped text against its line count, the saved record's byte layout, the LZMA decoder against
 * the XZ library's encoder, and packed images with their palettes. PhoneRunner loads every test
 * class through one class loader, so all tests share the same GameCanvas statics and in-memory
 * record store. For that reason, the record test writes neutral values back and saves them again
 * before it ends.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/**
 * The rules the screens rest on: keys, text layout, the record and the loaders of packed data.
 */
@RunWith(PhoneRunner.class)
public class LoadersTest {
    @Test
    public void keyCodesMapToMasksAndTheQueueKeepsFiveChanges() {
        // Soft keys -6 and -7 and the digits each map to one bit. A code well past '9' gives 0, so
        // it sets no bit.
        assertEquals(8192, GameCanvas.keyCodeToMask(-6));
        assertEquals(4096, GameCanvas.keyCodeToMask(-7));
        assertEquals(16384, GameCanvas.keyCodeToMask('5'));
        assertEquals(1, GameCanvas.keyCodeToMask('2'));
        assertEquals(512, GameCanvas.keyCodeToMask('9'));
        assertEquals(0, GameCanvas.keyCodeToMask('0' + 100));
        // The queue is emptied first so the five calls start from nothing. The sixth call returns
        // false, so at most five changes wait at once.
        GameCanvas.clearKeys();
        for (int i = 0; i < 5; i++) {
            assertTrue(GameCanvas.queueKeys(i));
        }
        assertFalse(GameCanvas.queueKeys(9));
        GameCanvas.clearKeys();
        // a press and release inside one frame are both seen, one frame each
        Phone.canvas.keyPressed(-5);
        Phone.canvas.keyReleased(-5);
        // -5 shares mask 16384 with '5'. The first update reports the queued press, and the second
        // consumes the queued release.
        GameCanvas.updateKeys();
        assertTrue(GameCanvas.keyPressedNow(16384));
        GameCanvas.updateKeys();
        assertFalse(GameCanvas.isKeyHeld(16384));
        // the same key again within four frames is a double tap
        Phone.canvas.keyPressed(-5);
        GameCanvas.updateKeys();
        // Two updateKeys calls separate this press from the earlier one.
        assertTrue(GameCanvas.isDoubleTapped(16384));
        // Cleared so the tap history does not reach later tests.
        GameCanvas.clearKeys();
    }

    @Test
    public void wrappedTextAndLineCountAgree() {
        // launch loads GameCanvas.strings, which the texts below index.
        Phone.launch();
        // as the game uses them: '|' breaks lines, or spaces within the width; a word longer than
        // the width never ends countLines
        String[] texts = {"", "HELLO WORLD", GameCanvas.strings[38], GameCanvas.strings[40], GameCanvas.strings[31], "A|B||C"};
        for (int t = 0; t < texts.length; t++) {
            // The first four texts wrap on spaces only. The last two also break at '|'.
            boolean pipe = t >= 4;
            // Widths run 8, 12, 16, 20, 24, 28, so each text is laid out at its own width.
            int lines = GameCanvas.countLines(texts[t], 0, 8 + t * 4, pipe);
            GameCanvas.drawWrappedText(texts[t], 0, 0, 13, 4, lines, 8 + t * 4, pipe, 0, 0);
            // -1 is read as all text drawn within the counted lines. A positive value is where
            // drawing stopped when one line fewer was allowed.
            assertEquals(texts[t], -1, GameCanvas.nextTextPos);
            if (lines > 1) {
                GameCanvas.drawWrappedText(texts[t], 0, 0, 13, 4, lines - 1, 8 + t * 4, pipe, 0, 0);
                assertTrue(texts[t], GameCanvas.nextTextPos > 0);
            }
        }
        // At width 8 the space is the only break, giving two lines.
        assertEquals(2, GameCanvas.countLines("HELLO WORLD", 0, 8, false));
    }

    @Test
    public void theRecordHoldsModeLevelsAndBigEndianScores() throws Exception {
        Phone.launch();
        Phone.frames(30);
        GameCanvas.mode = 1;
        GameCanvas.levelCount = 2;
        GameCanvas.levelCurrent = 1;
        // Each field gets a distinct value, and the high score's four bytes differ, so a misplaced
        // field or reversed byte order fails an assertion.
        GameCanvas.highScore = 0x01020304;
        GameCanvas.bestScores[0] = 300;
        GameCanvas.bestScores[1] = 200;
        // Saving twice must replace the record, not add one: the store still holds a single
        // record.
        GameCanvas.saveRecords();
        GameCanvas.saveRecords();
        RecordStore store = RecordStore.openRecordStore("r", false);
        assertEquals(1, store.getNumRecords());
        byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        store.closeRecordStore();
        // 15 header bytes plus four per level. Bytes 0 to 2 hold mode, levelCount and
        // levelCurrent, and the high score is big-endian in 3 to 6, so its low byte 4 sits at 6.
        // If best scores start at 15, four bytes each, level 1's low byte lands at 22.
        assertEquals(15 + 4 * GameCanvas.totalLevels, record.length);
        assertEquals(1, record[0]);
        assertEquals(2, record[1]);
        assertEquals(1, record[2]);
        assertEquals(4, record[6]);
        assertEquals(200, record[22] & 0xff);
        // Reading the record back sums the best scores, 300 + 200 = 500, and returns the high
        // score unchanged.
        GameCanvas.syncRecords(false);
        assertEquals(500, GameCanvas.totalScore);
        assertEquals(0x01020304, GameCanvas.highScore);
        // First-run values, saved so later boots see one level and no scores.
        GameCanvas.mode = 0;
        GameCanvas.levelCount = 1;
        GameCanvas.levelCurrent = 0;
        GameCanvas.highScore = 0;
        GameCanvas.bestScores = new int[GameCanvas.totalLevels];
        GameCanvas.saveRecords();
    }

    @Test
    public void lzmaDecoderRestoresWhatXzWrote() throws Exception {
        // A fixed seed makes the data, and any failure, repeat on every run.
        Random random = new Random(7);
        byte[] data = new byte[40000];
        // Each 3000-byte block holds 1000 values from 0 to 3, then 1000 copies from 993 to 1000
        // bytes back, then 1000 random bytes. Every copied index is already filled.
        for (int i = 0; i < data.length; i++) {
            // runs, repeats at several distances and noise, so every kind of match is coded
            data[i] = (byte) (i % 3000 < 1000 ? random.nextInt(4) : i % 3000 < 2000 ? data[i - 1000 + (i & 7)] : random.nextInt());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The known size is given to the encoder, and decompress is expected to read that form.
        LZMAOutputStream lzma = new LZMAOutputStream(out, new LZMA2Options(), data.length);
        lzma.write(data);
        // close flushes the encoder's last bytes; without it the output would be cut short.
        lzma.close();
        // The result is left in the static lzmaOutput rather than returned.
        GameCanvas.decompress(out.toByteArray());
        assertArrayEquals(data, GameCanvas.lzmaOutput);
    }

    @Test
    public void packedImagesBuildIntoPngsWithEachPalette() throws Exception {
        Phone.launch();
        GameCanvas.setStream(GameCanvas.loadCompressed("/ia.lz", 21000));
        GameCanvas.readIndex();
        GameCanvas.readByte();
        // entryOffsets[1] less the single byte read above and the eight bytes skipped below.
        byte[] packed = new byte[GameCanvas.entryOffsets[1] - 1 - 8];
        GameCanvas.skip(8);
        GameCanvas.readBytes(packed);
        GameCanvas.setStream(null);
        // a stream may skip and read fewer bytes a call than asked for; skip and readBytes still
        // take them all
        GameCanvas.setStream(new DataInputStream(new ByteArrayInputStream(packed) {
            // Each read returns at most one byte and each skip moves at most one.
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }

            public synchronized long skip(long n) {
                return super.skip(Math.min(n, 1));
            }
        }));
        GameCanvas.skip(8);
        byte[] again = new byte[packed.length - 8];
        GameCanvas.readBytes(again);
        GameCanvas.setStream(null);
        // skip and readBytes must keep calling until the full count is met, or the copy would come
        // out short or shifted.
        assertArrayEquals(Arrays.copyOfRange(packed, 8, packed.length), again);
        // The last argument picks the palette. At (8,12) palette 0 gives 0xFF3050E0 and palette 1
        // gives 0xFFE03050.
        Image plain = GameCanvas.decodeImageVariant(packed, 0, 0);
        Image turned = GameCanvas.decodeImageVariant(packed, 0, 1);
        assertEquals(96, plain.getWidth());
        assertEquals(24, plain.getHeight());
        int[] rgb = new int[2];
        // The third argument is the scan length. Each call reads one pixel into its own slot of
        // rgb.
        plain.getRGB(rgb, 0, 1, 8, 12, 1, 1);
        turned.getRGB(rgb, 1, 1, 8, 12, 1, 1);
        assertEquals(0xFF3050E0, rgb[0]);
        assertEquals(0xFFE03050, rgb[1]);
        // colour 0 is clear
        plain.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        // Only the alpha byte is checked, so any fully clear colour passes.
        assertEquals(0, rgb[0] >>> 24);
        // the variant was drawn from a copy: the packed data keeps its first palette
        assertEquals(0xFF3050E0, pixel(GameCanvas.decodeImage(packed, 0), 8, 12));
    }

    /**
     * Returns the full ARGB value, alpha included, unlike Phone.pixel, which masks alpha off.
     */
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }
}
