/*
 * Writes a minimal APK to a temporary file and checks that ApkSigningBlockUtils.findSignature
 * returns the signing block's value and the offsets of the block, the central directory and the
 * end record.
 */
package android.util.apk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static testing.Ours.assertOurs;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignatureInfoTest {

    /**
     * Id of the single pair written into the signing block, and the id the test asks findSignature
     * to find.
     */
    private static final int BLOCK_ID = 0x7109871a;

    /** An APK laid out as entries, APK Signing Block, an empty central directory and its end record. */
    private static byte[] apk(byte[] signature) {
        byte[] entries = new byte[37];
        // Size as stored in the block: pair length (8) + id (4) + value + trailing size (8) +
        // 16-byte magic, so 41 for the 5-byte signature; the leading 8-byte size field is not
        // counted.
        long blockSize = 8 + 4 + signature.length + 8 + 16;
        ByteBuffer apk = ByteBuffer.allocate(entries.length + 8 + (int) blockSize + 22).order(ByteOrder.LITTLE_ENDIAN);
        apk.put(entries);
        // Leading size, then one pair whose length covers id and value, then the same size again.
        apk.putLong(blockSize).putLong(4 + signature.length).putInt(BLOCK_ID).put(signature).putLong(blockSize);
        apk.put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        int centralDirectory = apk.position();
        // End record with zero entries whose central directory offset points at itself, since the
        // directory is empty; 4 + 4×2 + 4 + 4 + 2 = 22 bytes.
        apk.putInt(0x06054b50).putShort((short) 0).putShort((short) 0).putShort((short) 0).putShort((short) 0)
                .putInt(0).putInt(centralDirectory).putShort((short) 0);
        return apk.array();
    }

    @Test
    public void signatureBlockIsFound() throws Exception {
        byte[] signature = {9, 8, 7, 6, 5};
        File file = File.createTempFile("signed", ".apk");
        Files.write(file.toPath(), apk(signature));

        SignatureInfo info;
        try (RandomAccessFile apk = new RandomAccessFile(file, "r")) {
            info = ApkSigningBlockUtils.findSignature(apk, BLOCK_ID);
        }

        assertOurs(info.getClass());
        byte[] found = new byte[info.signatureBlock.remaining()];
        info.signatureBlock.get(found);
        assertArrayEquals(signature, found);
        assertEquals(37, info.apkSigningBlockOffset);
        // 37 bytes of entries + 8-byte leading size + 41-byte block = 86, where both the empty
        // central directory and the end record start.
        assertEquals(37 + 8 + 41, info.centralDirOffset);
        assertEquals(37 + 8 + 41, info.eocdOffset);
        assertEquals(22, info.eocd.remaining());
    }
}
