/*
 * Copies a file into flash through the static SystemConsoleUtils session and dumps that range to a
 * second file, in the order open, erase, program, read back, close. Erase and programming signal
 * failure by returning true, the read-back by returning false, and each failure throws
 * IllegalStateException.
 */
import com.torrazo.template_utilities.SystemConsoleUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Programs the bytes of IN into the board's flash and reads that range back into OUT.
 * After the build: java -cp target/classes example/FlashExample.java IN OUT
 */
public class FlashExample {

    static final long FLASH_BASE = 0x01000000L; // flash of the stand-in board in stubs/
    /**
     * Erase granularity; FLASH_BASE is a multiple of it, so the data starts on a block boundary.
     */
    static final long BLOCK_SIZE = 0x10000L;
    static final int PIECE = 64; // the flash's write buffer holds 32 words of 16 bits

    public static void main(String[] args) throws Exception {
        byte[] data = Files.readAllBytes(new File(args[0]).toPath());
        File out = new File(args[1]);

        SystemConsoleUtils.initSystemConsole();
        // Erases each block the data touches, e.g. 70000 bytes erase offsets 0 and 0x10000; empty
        // input erases and programs nothing.
        for (long block = 0; block < data.length; block += BLOCK_SIZE) {
            if (SystemConsoleUtils.eraseFlashBlock(FLASH_BASE + block)) {
                throw new IllegalStateException("erase failed at 0x" + Long.toHexString(FLASH_BASE + block));
            }
        }
        for (int offset = 0; offset < data.length; offset += PIECE) {
            // Only the last piece can be short: 130 bytes go out as 64, 64 and 2.
            int length = Math.min(PIECE, data.length - offset);
            byte[] piece = Arrays.copyOfRange(data, offset, offset + length);
            if (SystemConsoleUtils.flashWriteBuffer(FLASH_BASE + offset, piece, length)) {
                throw new IllegalStateException("programming failed at 0x" + Long.toHexString(FLASH_BASE + offset));
            }
        }
        if (!SystemConsoleUtils.writeMemToFile(FLASH_BASE, FLASH_BASE + data.length, out)) {
            throw new IllegalStateException("reading the flash back to " + out + " failed");
        }
        SystemConsoleUtils.exitSystemConsole();
        System.out.println("\n" + out.length() + " bytes written to " + out);
    }
}
