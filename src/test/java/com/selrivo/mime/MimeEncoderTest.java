/*
 * Checks MimeEncoder's Base64 encoding and decoding against known groups, padding, high bytes, the
 * JDK MIME encoder's output, and lenient decoding.
 */
package com.selrivo.mime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

public class MimeEncoderTest {

    @Test
    public void encodesGroupsWithPaddingAndHighBytes() {
        assertEquals("TWFu", MimeEncoder.encodeB64("Man".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("TWE=", MimeEncoder.encodeB64("Ma".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("TQ==", MimeEncoder.encodeB64("M".getBytes(StandardCharsets.US_ASCII)));
        // The bytes 0xFF 0xFE 0x80 split into sextets 63, 63, 58, 0, which are '/', '/', '6', 'A',
        // so sign extension of negative bytes would show here.
        assertEquals("//6A", MimeEncoder.encodeB64(new byte[] {(byte) 0xFF, (byte) 0xFE, (byte) 0x80}));
        assertEquals("xI0=", MimeEncoder.encodeB64("\u010d".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void breaksLinesAt76CharactersWithCrLf() {
        byte[] data = new byte[200];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        String encoded = MimeEncoder.encodeB64(data);
        assertEquals(Base64.getMimeEncoder().encodeToString(data), encoded);
        // The 200 bytes give 67 groups, which is 268 characters, so lines must break after the
        // first 76.
        assertEquals(76, encoded.indexOf("\r\n"));
        assertArrayEquals(data, MimeEncoder.decodeB64(encoded));
    }

    @Test
    public void decodingSkipsSpacesAndLineBreaksAndDropsAShortLastGroup() {
        assertEquals("ManM", new String(MimeEncoder.decodeB64("TW Fu\r\nTQ==\n"), StandardCharsets.US_ASCII));
        assertEquals("Ma", new String(MimeEncoder.decodeB64("TWE="), StandardCharsets.US_ASCII));
        // Six characters leave a two-character last group, which is dropped, so only TWFu decodes.
        assertEquals("Man", new String(MimeEncoder.decodeB64("TWFuTQ"), StandardCharsets.US_ASCII));
    }
}
