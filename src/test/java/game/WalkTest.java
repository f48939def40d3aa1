package game;

import static org.junit.Assert.*;

import java.awt.image.*;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import org.junit.Test;

/** Walking, blocked tiles, the party following, the name in front, map exits. */
public class WalkTest extends GameTest {
    @Test public void walkAroundTheVillageAndThroughTheExits() throws Exception {
        newGame();
        walkTo(14, 10);
        assertEquals("老者", h.get(world(), "hoverText")); // the elder stands in front
        // Walking into the elder leaves the hero's tile unchanged.
        h.press(Harness.NUM2); // he blocks the way
        Thread.sleep(400);
        h.release(Harness.NUM2);
        h.waitUntil("idle", this::worldIdle);
        assertArrayEquals(new int[] {14, 10}, tile());
        walkTo(12, 10);
        talk(Harness.NUM2); // 阿秀 joins
        tapUntil("joined", Harness.NUM5, () -> worldIdle() && ((Object[]) h.get(world(), "party")).length == 2);
        Object follower = ((Object[]) h.get(world(), "party"))[1];
        walkTo(12, 14);
        assertEquals(12, h.call(follower, "getTileX"));
        // The party walked south from (12,10) to (12,14), so the follower ends at (12,13).
        assertEquals(13, h.call(follower, "getTileY")); // one tile behind
        walkTo(1, 14);
        h.press(Harness.NUM4); // the map's edge is blocked
        Thread.sleep(400);
        h.release(Harness.NUM4);
        h.waitUntil("idle", this::worldIdle);
        assertArrayEquals(new int[] {1, 14}, tile());
        walkTo(14, 21);
        step(Harness.NUM8); // the exit south leads to map 7
        tapUntil("map 7", Harness.NUM5, () -> worldIdle() && mapId() == 7);
        // Map 7 is entered at (12,21). Going back through its exit returns the hero to (14,21).
        assertArrayEquals(new int[] {12, 21}, tile());
        step(Harness.NUM8);
        tapUntil("back on map 6", Harness.NUM5, () -> worldIdle() && mapId() == 6);
        assertArrayEquals(new int[] {14, 21}, tile());
        assertNull(h.failure());
    }

    /** A map's tiles take another palette (a .pl file): here one of 48 colours, a chunk length above 127. */
    @Test public void recolouredTilesGetTheNewPaletteAndItsChecksum() throws Exception {
        toTitle();
        // 48 × 3 = 144 palette bytes. 144 is above 127, so a length byte read as a signed Java
        // byte would be negative.
        byte[] colours = new byte[48 * 3];
        BufferedImage tiles = new BufferedImage(16, 16, BufferedImage.TYPE_BYTE_INDEXED,
                new IndexColorModel(8, 48, colours, colours, colours));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(tiles, "png", png);
        byte[] bytes = png.toByteArray();
        // The new palette, every byte 0xC0, differs from the all-zero one that was written.
        Arrays.fill(colours, (byte) 0xC0);
        // The checks below read bytes after this call: the new palette and its CRC are expected in
        // that array.
        Object image = h.callStatic("unnamed.GameUtil", "createRecoloredImage", bytes, colours);
        assertEquals(16, h.call(image, "getWidth"));
        // ISO-8859-1 maps each byte to one char, so the index is a byte offset. The 4 skips the
        // chunk type.
        int at = new String(bytes, "ISO-8859-1").indexOf("PLTE") + 4; // the palette's first byte
        assertArrayEquals(colours, Arrays.copyOfRange(bytes, at, at + colours.length));
        CRC32 crc = new CRC32();
        // A PNG chunk's CRC covers its type and its data: 4 + 144 = 148 bytes, starting at the
        // type.
        crc.update(bytes, at - 4, colours.length + 4);
        // The stored CRC is a big-endian 32-bit value. It is masked to compare as unsigned with
        // CRC32's long.
        assertEquals(crc.getValue(), ByteBuffer.wrap(bytes, at + colours.length, 4).getInt() & 0xFFFFFFFFL);
        assertNull(h.failure());
    }
}
