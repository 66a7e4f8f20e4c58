/*
 * Checks the checksum routine against the fixed CRC of a PNG end chunk, then builds three
 * recoloured images through the canvas's private palette method and checks each one's width. The
 * second test needs the running game, because the reflective call acts on the canvas instance that
 * start creates.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class CrcTest extends GameDriver {

    /**
     * The offset 1 and length 4 cover only "IEND", so the padding bytes on either side must be
     * left out of the sum.
     */
    @Test
    public void crcIsThePngChunkCrc() {
        // Every PNG ends with the IEND chunk, whose CRC is always ae426082.
        assertEquals(0xae426082, Crc.compute("xIENDx".getBytes(), 1, 4));
    }

    @Test
    public void recolouredImagesStillLoad() throws Exception {
        start();
        // Each row holds a resource path, two numbers and a palette array, passed as
        // createPaletteImage's four arguments, and then the expected image width.
        Object[][] images = {{"/i.png", new Integer(551), new Integer(94), new int[32], new Integer(25)},
                {"/0.png", new Integer(4241), new Integer(41), new int[32], new Integer(64)},
                {"/2.png", new Integer(3368), new Integer(41), new int[16], new Integer(112)}};
        for (int i = 0; i < images.length; i++) {
            Image img = (Image) call("createPaletteImage", new Class[]{String.class, int.class, int.class, int[].class},
                    new Object[]{images[i][0], images[i][1], images[i][2], images[i][3]});
            assertEquals(((Integer) images[i][4]).intValue(), img.getWidth());
        }
    }
}
