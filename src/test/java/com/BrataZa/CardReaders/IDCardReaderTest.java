/*
 * Tests for IDCardReader under Robolectric, covering serial framing over a named pipe that echoes
 * writes back, an error on a missing device, country and nation code lookup, and photo decoding
 * into a bitmap. All tests share the one reader field. The serial test must open the port before
 * its writes and reads, and it expects writes to fail once the port is closed.
 */
package com.BrataZa.CardReaders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IDCardReaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final IDCardReader reader = new IDCardReader(RuntimeEnvironment.getApplication());

    /** A FIFO opened read-write gives back what is written, like a line with its wires joined. */
    private File loopbackLine() throws Exception {
        File fifo = new File(folder.getRoot(), "line");
        // The mkfifo command must exit with 0, so the host must provide it.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        return fifo;
    }

    @Test
    public void serialLineSendsAndReceivesFrames() throws Exception {
        File line = loopbackLine();
        // openSerialPort has to report true before any write or read in this test can work.
        assertTrue(reader.openSerialPort(line, 115200, 0));
        byte[] frame = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69};
        byte[] recv = new byte[5];

        reader.write(frame);
        // The three-argument read returns 0 once all five requested bytes arrive within the wait
        // of 500.
        assertEquals(0, reader.read(recv, 5, 500));
        assertArrayEquals(frame, recv);

        // A frame that arrives in two chunks is put together in order.
        recv = new byte[5];
        // Only the first 2 bytes go out here. The thread sends the other 3 after sleeping 100, so
        // read must keep gathering across both chunks.
        reader.write(frame, 2);
        Thread rest = new Thread(() -> {
            try (FileOutputStream device = new FileOutputStream(line)) {
                Thread.sleep(100);
                device.write(frame, 2, 3);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        rest.start();
        assertEquals(0, reader.read(recv, 5, 1000));
        assertArrayEquals(frame, recv);
        rest.join();

        // A stale byte waiting on the line is drained by the next write, and only nLen bytes go.
        reader.write(new byte[] {0x7F});
        reader.write(frame, 3);
        byte[] collected = new byte[8];
        // The two-argument read returns the count of bytes it collected. That count is 3, so the
        // stale 0x7F was dropped.
        assertEquals(3, reader.read(collected, 100));
        assertArrayEquals(Arrays.copyOf(frame, 3), Arrays.copyOf(collected, 3));

        // A reply longer than one byte per 10 ms pass of the wait is still taken whole.
        byte[] longReply = new byte[40];
        Arrays.fill(longReply, (byte) 0x55);
        reader.write(longReply);
        collected = new byte[64];
        assertEquals(40, reader.read(collected, 100));
        assertArrayEquals(longReply, Arrays.copyOf(collected, 40));

        reader.write(frame, 1);
        // Only one of five bytes arrives, and the three-argument read then returns 2 instead of 0.
        assertEquals(2, reader.read(recv, 5, 100));

        reader.closeSerialPort();
        // Once the port is closed, a write throws IOException.
        assertThrows(IOException.class, () -> reader.write(frame));
    }

    @Test
    public void openSerialPortOnMissingDeviceThrows() {
        File missing = new File(folder.getRoot(), "ttySAC3");
        // A missing device path throws IOException; it does not return false.
        assertThrows(IOException.class, () -> reader.openSerialPort(missing, 115200, 0));
    }

    @Test
    public void parseCountryNamesListedCodesAndKeepsOthers() {
        assertEquals("中国", reader.parseCountry("CHN"));
        assertEquals("津巴布韦", reader.parseCountry("ZWE"));
        // A code that is not in the table comes back unchanged.
        assertEquals("XYZ", reader.parseCountry("XYZ"));
    }

    @Test
    public void parseNationNamesKnownCodesAndGivesEmptyOtherwise() {
        assertEquals("汉", reader.parseNation(1));
        assertEquals("基诺", reader.parseNation(56));
        assertEquals("其他", reader.parseNation(97));
        assertEquals("外国血统中国籍人士", reader.parseNation(98));
        // Code 0 has no name, so the result is the empty string.
        assertEquals("", reader.parseNation(0));
    }

    @Test
    public void getwltBmpDecodesPhotoDataIntoBitmap() {
        byte[] wlt = new byte[1024];
        for (int i = 0; i < wlt.length; i++) {
            // Each value is i*7 cut to a byte, which gives every position a known, varied content.
            wlt[i] = (byte) (i * 7);
        }

        Bitmap photo = reader.GetwltBmp(wlt);

        // 1024 input bytes decode to a 102 by 126 image.
        assertEquals(102, photo.getWidth());
        assertEquals(126, photo.getHeight());
        // The BMP holds its rows bottom up, each pixel as blue, green, red.
        for (int y = 0; y < 126; y++) {
            for (int x = 0; x < 102; x++) {
                // For example, pixel 0,0 gives at = 125*102*3 = 38250, and 38250 % 1024 = 362. Its
                // blue, green and red are then expected at wlt[362], wlt[363] and wlt[364], with
                // the BMP bytes repeating the input every 1024.
                int at = ((125 - y) * 102 + x) * 3;
                int expected = Color.rgb(wlt[(at + 2) % 1024] & 0xFF, wlt[(at + 1) % 1024] & 0xFF,
                        wlt[at % 1024] & 0xFF);
                assertEquals("pixel " + x + "," + y, expected, photo.getPixel(x, y));
            }
        }
    }
}
