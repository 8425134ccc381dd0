/*
 * Builds tag-length-value byte arrays with tlv and join, then reads them back through ByteReader
 * to check the reading rules. One test reads a nested element after a skipped header, checking
 * sign and byte order of shorts, a long length and an empty value. The other checks that a wrong
 * tag, a length past the end, a boolean longer than one byte and a backward seek each throw.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** Tag-length-value reading, on which the emoticon packs rest. */
public class ByteReaderTest {

    /** One element: tag, length (short, or 0x82 and two bytes), then the parts of its value. */
    static byte[] tlv(int tag, byte[]... parts) {
        byte[] value = join(parts);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        // Lengths under 0x80 take one byte; longer ones take 0x82 and then two big-endian bytes,
        // so 300 becomes 0x82, 0x01, 0x2C.
        if (value.length < 0x80) {
            out.write(value.length);
        } else {
            out.write(0x82);
            out.write(value.length >> 8);
            out.write(value.length & 0xFF);
        }
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }

    @Test
    public void readsNestedElementsWithLongLengthsAfterTheHeader() {
        byte[] name = new byte[300];
        java.util.Arrays.fill(name, (byte) 'a');
        byte[] body = join(tlv(2, new byte[] {(byte) 0xFF}), tlv(12, name),
                tlv(1, new byte[] {5}), tlv(4, new byte[0]));
        // Four zero header bytes, then tag 48 wrapping a 312-byte body, so the whole array is 4 +
        // 1 + 3 + 312 = 320 bytes.
        byte[] data = join(new byte[4], tlv(48, body));

        ByteReader r = new ByteReader(data);
        r.skipHeader(4);
        assertTrue(r.hasAt(48, data.length));
        // The test expects expectTag to give the offset where the outer element ends, here 320,
        // which is the end of the data.
        assertEquals(data.length, r.expectTag(48));
        // A one-byte value of 0xFF reads as -1, so short values are sign-extended.
        assertEquals(-1, r.readShort());
        assertEquals(new String(name), r.readTaggedString());
        assertTrue(r.readBoolean(1));
        assertEquals(0, r.readBytes4().length);
        assertFalse(r.hasAt(4, data.length));

        ByteReader two = new ByteReader(join(new byte[2], tlv(2, new byte[] {1, 0})));
        two.skipHeader(2);
        // The bytes 1 and 0 give 256, so shorts are read big-endian.
        assertEquals("after a two-byte header", 256, two.readShort());
    }

    @Test
    public void rejectsWrongTagsOversizedLengthsAndSeekingBack() {
        try { new ByteReader(new byte[] {2, 1, 1}).readString(12); fail("wrong tag"); } catch (RuntimeException expected) { }
        try { new ByteReader(new byte[] {2, 5, 1}).readShort(); fail("length past the end"); } catch (RuntimeException expected) { }
        try { new ByteReader(new byte[] {1, 2, 0, 0}).readBoolean(1); fail("a boolean is one byte"); } catch (RuntimeException expected) { }
        ByteReader r = new ByteReader(join(tlv(2, new byte[] {(byte) 0xFF, 0x38}), tlv(4, new byte[] {9})));
        // 0xFF38 as a signed 16-bit value is 65336 - 65536 = -200.
        assertEquals(-200, r.readShort());
        r.skipElement();
        try { r.seek(0); fail("seeking backwards"); } catch (RuntimeException expected) { }
    }
}
