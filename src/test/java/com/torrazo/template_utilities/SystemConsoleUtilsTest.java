/*
 * Each test calls initSystemConsole first, drives memory, flash, node lookup or device programming
 * through SystemConsoleUtils, and checks memory by dumping a range to a temporary file. The
 * assertions fix its return conventions: writeMemToFile, writeBytes2Memory and writeBytes2Flash
 * give true on success, while eraseFlashBlock, flashWriteBuffer and flashWriteFullWord give false
 * on success and true on failure.
 */
package com.torrazo.template_utilities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.core.services.IProcessorService;
import com.torrazo.systemconsole.core.services.SimulatedMemoryMaster;
import com.torrazo.systemconsole.core.services.SimulatedProcessor;
import com.torrazo.systemconsole.jtag.IJtagDevice;
import com.torrazo.systemconsole.jtag.SimulatedJtagDevice;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs each job on the simulated board of stubs/: flash at 0x01000000, RAM elsewhere.
 */
public class SystemConsoleUtilsTest {

    private static final long FLASH = SimulatedMemoryMaster.FLASH_BASE;

    @TempDir
    Path dir;

    @BeforeEach
    public void connect() {
        SystemConsoleUtils.initSystemConsole();
    }

    /**
     * Dumps the half-open range start to end, so dump(0x100, 0x182) yields 0x82 = 130 bytes; every
     * call reuses one file and fails the test unless writeMemToFile reports success.
     */
    private byte[] dump(long start, long end) throws Exception {
        File file = dir.resolve("dump.bin").toFile();
        assertTrue(SystemConsoleUtils.writeMemToFile(start, end, file));
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Counting bytes that wrap in the cast: bytes(3, 0xFE) gives FE FF 00.
     */
    private static byte[] bytes(int length, int first) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            b[i] = (byte) (first + i);
        }
        return b;
    }

    @Test
    public void initOpensMemoryMasterInDebugModeAndExitClosesIt() {
        IMemoryService memMaster = SystemConsoleUtils.getMemMaster();
        assertTrue(memMaster.isOpen());
        ISystemNode node = SystemConsoleUtils.findNodesByType(IProcessorService.class).iterator().next();
        // The cast reaches the simulated processor's debug flag, which IProcessorService does not
        // expose.
        assertTrue(((SimulatedProcessor) node.getInterface(IProcessorService.class)).isInDebugMode());
        SystemConsoleUtils.exitSystemConsole();
        assertFalse(memMaster.isOpen());
    }

    @Test
    public void findsNodesByTypeAndByName() {
        Collection<ISystemNode> devices = SystemConsoleUtils.findNodesByType(IJtagDevice.class);
        assertEquals(1, devices.size());
        ISystemNode chip = SystemConsoleUtils.findNodeByName("CHIP1");
        assertEquals(devices.iterator().next(), chip);
        assertEquals("/connections/jtag_cable_1/CHIP1", chip.getPath());
        // An unknown name throws a RuntimeException rather than returning null.
        assertThrows(RuntimeException.class, () -> SystemConsoleUtils.findNodeByName("CHIP9"));
    }

    @Test
    public void memoryWritesReadBackThroughFileWithShortTail() throws Exception {
        // 0x100 + 126 = 0x17E, so the four hex bytes at 0x17E end at 0x181 and the dump to 0x182
        // holds exactly the 130 written bytes.
        byte[] data = bytes(126, 1);
        assertTrue(SystemConsoleUtils.writeBytes2Memory(0x100, data));
        SystemConsoleUtils.writeData2Memory(0x17E, "A1B2C3D4");

        byte[] expected = Arrays.copyOf(data, 130);
        // The hex text lands byte by byte at rising addresses, A1 first.
        System.arraycopy(new byte[]{(byte) 0xA1, (byte) 0xB2, (byte) 0xC3, (byte) 0xD4}, 0, expected, 126, 4);
        assertArrayEquals(expected, dump(0x100, 0x182));
        assertEquals(0, dump(0x200, 0x200).length);
    }

    @Test
    public void dumpFailsWhenAReadOrAWriteFails() throws Exception {
        SystemConsoleUtils.exitSystemConsole(); // the closed memory master refuses reads
        // The read fails inside writeMemToFile, which reports false instead of throwing.
        assertFalse(SystemConsoleUtils.writeMemToFile(0x100, 0x182, dir.resolve("dump.bin").toFile()));
        SystemConsoleUtils.initSystemConsole();
        File full = new File("/dev/full"); // every write fails: no space left on device
        assumeTrue(full.exists());
        assertFalse(SystemConsoleUtils.writeMemToFile(0x100, 0x182, full));
    }

    @Test
    public void flashProgramsAfterEraseAndEraseLeavesFF() throws Exception {
        assertFalse(SystemConsoleUtils.eraseFlashBlock(FLASH));
        assertFalse(SystemConsoleUtils.flashWriteBuffer(FLASH, bytes(5, 0x10), 5));
        assertFalse(SystemConsoleUtils.flashWriteFullWord(FLASH + 8, bytes(4, 0x20)));
        assertTrue(SystemConsoleUtils.writeBytes2Flash(FLASH + 16, bytes(20, 0x30)));
        SystemConsoleUtils.writeData2Flash(FLASH + 36, "0A0B0C0D");

        // Offsets 6 to 7, 12 to 15 and 40 to 41 are never written and must still read 0xFF from
        // the erase.
        byte[] expected = new byte[42];
        Arrays.fill(expected, (byte) 0xFF);
        System.arraycopy(bytes(5, 0x10), 0, expected, 0, 5);
        // The test requires 0xAB just past the five-byte buffered write rather than the erased
        // 0xFF.
        expected[5] = (byte) 0xAB;
        System.arraycopy(bytes(4, 0x20), 0, expected, 8, 4);
        System.arraycopy(bytes(20, 0x30), 0, expected, 16, 20);
        System.arraycopy(new byte[]{0x0A, 0x0B, 0x0C, 0x0D}, 0, expected, 36, 4);
        assertArrayEquals(expected, dump(FLASH, FLASH + 42));

        // FLASH + 0x100 lies in the same 64 KiB block as FLASH, so this erase returns all 42 bytes
        // to 0xFF.
        assertFalse(SystemConsoleUtils.eraseFlashBlock(FLASH + 0x100));
        byte[] erased = new byte[42];
        Arrays.fill(erased, (byte) 0xFF);
        assertArrayEquals(erased, dump(FLASH, FLASH + 42));
    }

    @Test
    public void overlongBufferedWriteFailsAndFlashReadsNormallyAfter() throws Exception {
        // 66 bytes is 33 words of 16 bits, one more than the write buffer holds, so the write
        // reports failure and programs nothing.
        assertTrue(SystemConsoleUtils.flashWriteBuffer(FLASH, bytes(66, 0), 66));
        byte[] erased = new byte[4];
        Arrays.fill(erased, (byte) 0xFF);
        assertArrayEquals(erased, dump(FLASH, FLASH + 4));
        // A right-sized write straight after succeeds and reads back, so the failure left nothing
        // blocking later programming.
        assertFalse(SystemConsoleUtils.flashWriteBuffer(FLASH, bytes(4, 0x40), 4));
        assertArrayEquals(bytes(4, 0x40), dump(FLASH, FLASH + 4));
    }

    @Test
    public void queryModeAnswersOnlyOnFlash() {
        assertFalse(SystemConsoleUtils.flashQueryMode(FLASH));
        // Queried on flash the call returns false; at 0x2000, in RAM, it returns true.
        assertTrue(SystemConsoleUtils.flashQueryMode(0x2000));
    }

    @Test
    public void jdiImportNeedsJtagDevice() throws Exception {
        // Only readable content is needed, as the simulated device reads the file without parsing
        // it.
        File jdi = Files.writeString(dir.resolve("board.jdi"), "<jdi/>").toFile();
        SystemConsoleUtils.setJDIfile(SystemConsoleUtils.findNodeByName("CHIP1"), jdi);
        ISystemNode master = SystemConsoleUtils.findNodeByName("memory_master_0");
        // memory_master_0 offers no IJtagDevice, and setJDIfile throws a RuntimeException for it.
        assertThrows(RuntimeException.class, () -> SystemConsoleUtils.setJDIfile(master, jdi));
    }

    @Test
    public void sofProgramsTheDevice() throws Exception {
        File sof = Files.write(dir.resolve("board.sof"), bytes(8, 0x70)).toFile();
        ISystemNode chip = SystemConsoleUtils.findNodeByName("CHIP1");
        SystemConsoleUtils.progSOFfile(chip, sof);
        SimulatedJtagDevice device = (SimulatedJtagDevice) chip.getInterface(IJtagDevice.class);
        assertArrayEquals(bytes(8, 0x70), device.getConfiguration());
    }
}
