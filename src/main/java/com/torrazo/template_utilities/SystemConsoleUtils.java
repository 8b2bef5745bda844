package com.torrazo.template_utilities;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.core.ISystemConsole;
import com.torrazo.systemconsole.core.ISystemFilesystem;
import com.torrazo.systemconsole.core.ISystemNode;
import com.torrazo.systemconsole.core.SystemConsoleProvider;
import com.torrazo.systemconsole.core.services.IDeviceProgram;
import com.torrazo.systemconsole.core.services.IMemoryService;
import com.torrazo.systemconsole.core.services.IProcessorService;
import com.torrazo.systemconsole.jtag.IJtagDevice;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * Static helpers over one shared System Console session. Every memory and flash method uses
 * memMaster, which stays null until initSystemConsole has found a memory service. The flash
 * methods return true on error and false on success.
 */
public class SystemConsoleUtils {

    /**
     * BUFF_SIZE is 4 * 8 = 32 bytes, the length flashDeviceID reads in one call.
     */
    public final static int BYTES_PER_CELL = 4;
    public final static int BUFF_SIZE = BYTES_PER_CELL * 8;
    private static ISystemConsole model;
    private static IMemoryService memMaster;

    /**
     * @param lStartAddress
     * @param lEndAddress
     * @param file
     * @return true when the whole range was written, false when a read or write failed
     * @throws java.io.FileNotFoundException
     * @throws java.io.IOException
     */
    public static boolean writeMemToFile(long lStartAddress,
            long lEndAddress,
            File file) throws FileNotFoundException, IOException {

        // Opening without append truncates the file, so the chunks appended below start from an
        // empty file. This stream itself is never written to and is only closed at the end.
        OutputStream os = new FileOutputStream(file);
        long lByteCount = 0;
        // The end address is exclusive: 0x100 to 0x182 gives 0x82 = 130 bytes. If the end is at or
        // before the start, nothing is read and the file is left empty.
        long lBytesToWrite = lEndAddress - lStartAddress;
        boolean append = true;
        IAddress memoryAddress = memMaster.createAddress(lStartAddress);
        ByteBuffer memBuff = ByteBuffer.allocate(64);
        memBuff.order(memMaster.getByteOrder());
        memBuff.rewind();

        while (lByteCount < lBytesToWrite) {
            // The test is strict, so a remainder of exactly 64 bytes also goes to the final
            // branch. For 130 bytes this gives chunks at offsets 0 and 64, then a 2-byte tail at
            // 128. For 128 bytes it gives one chunk at 0, then a 64-byte final segment at 64.
            if (lByteCount + 64 < lBytesToWrite) {
                memBuff.rewind();
                try {
                    // A failed read is logged and ends the dump, so no stale bytes reach the file.
                    memMaster.readMemory(memoryAddress, memBuff, 64);
                } catch (Exception ex) {
                    Logger.getLogger(SystemConsoleUtils.class.getName()).log(Level.SEVERE, null, ex);
                    os.close();
                    return false;
                }
                memBuff.rewind();
                // Each chunk reopens the file in append mode, so chunks land in read order
                // after the truncation above. The channel is closed even when the write fails.
                try (FileChannel wChannel = new FileOutputStream(file, append).getChannel()) {
                    wChannel.write(memBuff);
                } catch (IOException e) {
                    System.out.println("IOException e while writing file out");
                    os.close();
                    return false;
                }

                lByteCount += 64;
                memoryAddress = memMaster.createAddress(lStartAddress + lByteCount);
            } else { // 64 bytes or fewer left, so read the final smaller buffer and write final file segment
                // The remainder is at most 64 here, so the int cast cannot overflow.
                int iLastBytes = (int) (lBytesToWrite - lByteCount);
                ByteBuffer lastBuff = ByteBuffer.allocate(iLastBytes);
                lastBuff.order(memMaster.getByteOrder());
                lastBuff.rewind();
                memoryAddress = memMaster.createAddress(lStartAddress + lByteCount);
                lastBuff.rewind();
                try {
                    memMaster.readMemory(memoryAddress, lastBuff, iLastBytes);
                } catch (Exception ex) {
                    Logger.getLogger(SystemConsoleUtils.class.getName()).log(Level.SEVERE, null, ex);
                    os.close();
                    return false;
                }
                try (FileChannel wChannel = new FileOutputStream(file, append).getChannel()) {
                    wChannel.write(lastBuff);
                } catch (IOException e) {
                    System.out.println("IOException e while writing file out; last bytes");
                    os.close();
                    return false;
                }
                break;
            } // lByteCount lastBuffwritten
        }
        os.close();
        // Returns false as soon as a read or write fails, true when every byte reached the file.
        return true;
    } //writeMemToFile()

    /**
     * @param lSectorAddr
     */
    public static boolean eraseFlashBlock(long lSectorAddr) {
        // Command order is read-array, clear lock bits, erase (0x20), confirm (0xD0), then poll
        // status in flashFinish. A lock-clear failure returns true at once without erasing.
        IAddress flashAddress = memMaster.createAddress(lSectorAddr);
        flashReadArray(lSectorAddr);
        if (flashClearLock(lSectorAddr)) {
            return true; // on error
        }

        // Two bytes are allocated, but each command write sends only the first byte.
        ByteBuffer memBuff = ByteBuffer.allocate(BYTES_PER_CELL / 2);
        memBuff.order(memMaster.getByteOrder());
        memBuff.rewind();

        // start erasing block
        memBuff.put((byte) 0x20);
        memBuff.rewind();
        try {
            memMaster.writeMemory(flashAddress, memBuff, 1);
        } catch (Exception ex) {
            Logger.getLogger(SystemConsoleUtils.class.getName()).log(Level.SEVERE, null, ex);
        }

        memBuff.rewind();
        memBuff.put((byte) 0xD0); // write confirm
        memBuff.rewind();
        try {
            memMaster.writeMemory(flashAddress, memBuff, 1);
        } catch (Exception ex) {
            Logger.getLogger(SystemConsoleUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
        memBuff.rewind();

        return flashFinish(lSectorAddr);
    } // eraseFlashBlock

    /**
     * @param lngAddress
     * @param bBytes
     * @return
     */
    // write whatever bytes are in the input array, 16 bytes at a time
    public static boolean writeBytes2Flash(long lngAddress, byte[] bBytes) {
        // The bytes go out in 16-byte writes at rising addresses. The last partial line sends only
        // the bytes that remain. For example, 20 bytes give 16 at lngAddress and then 4 at
        // lngAddress + 16. An empty array writes nothing. Always returns true.
        int lByteCount = 0;
        int lNumofBytes = bBytes.length;
        boolean bLastWrite = false;

        ByteBuffer memBuff = ByteBuffer.allocate(16);
        memBuff.order(memMaster.getByteOrder());
        memBuff.rewind();

        while ((lByteCount < lNumofBytes) && !(bLastWrite)) {
            IAddress memoryAddress = memMaster.createAddress(lngAddress);
            memBuff.rewind();
            // Allocating a new buffer clears bytes from the previous line.
            memBuff = ByteBuffer.allocate(16); // allocate for each new line to avoid old bytes hanging around
            memBuff.order(memMaster.getByteOrder());
            memBuff.rewind();

            for (int index = 0; index < 16; index++) { // ping off a line to the system console
                if ((lByteCount + index) < lNumofBytes) { // last byte
                    memBuff.put(bBytes[lByteCount + index]);
                } else {
                    // index is at least 1 here, because the loop is only entered while a byte
                    // remains. An array length that is a multiple of 16 never reaches this branch
                    // and ends through the byte counter instead.
                    bLastWrite = true;
                    memBuff.rewind();
                    try {
                        memMaster.writeMemory(memoryAddress, memBuff, index);
                    } catch (Exception ex) {
                        Logger.getLogger(SystemConsoleUtils.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    break;
                }
            }

            memBuff.rewind();
            if (!bLastWrite) { // should be able to program here!
                try {
                    memMaster.writeMemory(memoryAddress, memBuff, 16);
                } catch (Exception ex) {
                    Logger.getLogger(SystemConsoleUtils.class.getName()).log(Level.SEVERE, null, ex);
                }
                memBuff.rewind();
                lByteCount += 16; // update byte counter
                lngAddress = lngAddress + 16; // update address
            }
        }   // for each line of 16 bytes
        return true;
    }// writeBytes2Flash()

    /**
     * @param bData
     * @param lAddress
     * @param ibyteNum
     *
     */
    public static boolean flashWriteBuffer(long lAddress,
            byte[] bData,
            int ibyteNum) {
        // Buffered write: read-array, clear lock, 0xE8 until ready, word count, data words, 0xD0,
        // then poll status. bData must hold at least ibyteNum bytes.
        boolean bOddLength = false;
        byte StatusRegByte = 0;
        byte StatusRegMask = (byte) 0x80;

        IAddress deviceStartAddress = memMaster.createAddress(lAddress);
        IAddress bufferAddress = memMaster.createAddress(lAddress);
        if ((ibyteNum % 2) != 0) {
            bOddLength = true;
        }
        flashReadArray(lAddress); // back to regular read mode
        if (flashClearLock(lAddress)) {
            return true; // on error
        }

        // 64 bytes are allocated, but each command or poke uses only the first one or two.
        ByteBuffer memBuff = ByteBuffer.allocate(BYTES_PER_CELL * 16);
        memBuff.order(memMaster.getByteOrder());
        memBuff.rewind();

        // repeat command 0xE8 until the status register reports ready
        while ((StatusRegByte & StatusRegMask) != StatusRegMask) {
            memBuff.put((byte) 0xE8);
            memBuff.rewind();
            try {
                memMaster.poke(deviceStartAddress, memBuff, IMemoryService.TransferSize.TRANSFER_8);
            } catch (Exception ex) {
                Logger.getLogger(SystemConsoleUtils.class.getName()).log(Level.SEVERE, null, ex);
            }
            memBuff.rewind();
            try {
                memMaster.peek(deviceStartAddress, memBuff, IMemoryService.TransferSize.TRANSFER_8);
            } catch (Exception ex) {
                Logger.getLogger(SystemConsoleUtils.class.getName()).log(Level.SEVERE, null, ex);
            }
            StatusRegByte = memBuff.get(0);

            memBuff.rewind();
        } // while

        if (bOddLength) {
            // An odd count is rounded up to whole 16-bit words. For example, 5 becomes 6, which is
            // 3 words, and the last word is padded.
            ibyteNum++; // +1 to handle a last odd byte; byte order is handled when reading the hex file
        }
        // this value is supposed to be the number of 16 bit words - 1
        memBuff.put((byte) ((ibyteNum / 2) - 1));
        memBuff.put((byte) 0x00);

        memBuff.rewind();
        try {
            // The count goes to the same start address that the first data word is poked to below.
            memMaster.poke(bufferAddress, memBuff, IMemoryService.TransferSize.TRANSFER_16);
        } catch (Exception ex) {
            Logger.getLogger(SystemConsoleUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
        memBuff.rewind();

        // send over buffer of data to be written to the address range
        int j = 0;
        for (int i = 0; i < ibyteNum / 2; i++) // loop over 16 bit words
        {                                      // i = word, j = index to hex byte array
            memBuff.put(bData[j]);
            // Only the final word of an odd-length buffer takes the 0xAB pad in place of bData[j +
            // 1]. This keeps the read within ibyteNum bytes.
            if ((bOddLength) & (i + 1) == (ibyteNum / 2)) // last word
            {
                memBuff.put((byte) 0xAB); // pad
            } else {
                memBuff.put(bData[j + 1]);
            }
            memBuff.rewind();
            // Data addresses step in bytes, two per word: lAddress + 0, + 2, + 4, and so on.
            bufferAddress = memMaster.createAddress(lAddress + j);
            try {
                memMaster.poke(bufferAddress, memBuff, IMemoryService.TransferSize.TRANSFER_16);
            } catch (Exception ex) {
                Logger.getLogger(SystemConsoleUtils.class.getName()).log(Level.SEVERE, null, ex);
            }
            memBuff.rewind();

            j = j + 2; // to next two bytes
        }

        // start the write state machine
        memBuff.put((byte) 0xD0); // write confirm
        memBuff.rewind();
        try {
            memMaster.poke(deviceStartAddress, memBuff, IMemoryService.TransferSize.TRANSFER_8);
        } catch (Exception ex) {
            Logger.getLogger(SystemConsoleUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
        memBuff.rewind();

        return flashFinish(lAddress);
    } // flashWriteBuffer

    /**
     * @param lBase
     * @param bData
     */
    public static boolean flashWriteFullWord(long lBase, byte[] bData) {
        // pass in a 4 byte long and moves each half of the word
        byte[] bFirstHalf = {bData[0], bData[1]}; // byte order within half-word is handled where the file is read
        // bData needs at least 4 bytes. The second half word goes to lBase + 2.
        byte[] bSecndHalf = {bData[2], bData[3]};

        boolean bError = false;
        flashReadArray(lBase);

        System.out.println("\nflashWriteHalfWord bFirstHalf");
        bError = flashWriteHalfWord(lBase, bFirstHalf);

        System.out.println("\nflashWriteHalfWord bSecndHalf");
        // The returned flag is true when either half word failed.
        bError |= flashWriteHalfWord(lBase + 2, bSecndHalf);
        return bError;
    } // flashWriteFullWord

    /**
     * Writes the first two bytes of bTwoBytes as one half word.
     *
     * @param lAddress
     * @param bTwoBytes
     * @return
     */
    public static boolean flashWriteHalfWord(long lAddress, byte[] bTwoBytes) {
        // Sequence is read-array, clear lock, 0x40, one 16-bit data poke, then status poll. A
        // lock-clear failure returns true without writing. bTwoBytes needs at least 2 bytes.
        IAddress flashAddress = memMaster.createAddress(lAddress);

        flashReadArray(lAddress); // back to regular read mode
        if (flashClearLock(lAddress)) {
            return true; // on error
        }

        ByteBuffer memBuff = ByteBuffer.allocate((BYTES_PER_CELL / 2)); // bytes per half word = 2
        memBuff.order(memMaster.getByteOrder());
        memBuff.rewind();

        System.out.println("\t\tflashWriteHalfWord writing...");
        memBuff.put((byte) 0x40); // set write-enables
        memBuff.rewind();
        try {
            memMaster.poke(flashAddress, memBuff, IMemoryService.TransferSize.TRANSFER_8);
        } catch (Exception ex) {
            Logger.getLogger(SystemConsoleUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
        memBuff.rewind();

        memBuff.put(bTwoBytes[0]); // byte order is handled where the file is read!!!
        memBuff.put(bTwoBytes[1]);
        memBuff.rewind();
        try {
            memMaster.poke(flashAddress, memBuff, IMemoryService.TransferSize.TRANSFER_16);
        } catch (Exception ex) {
            Logger.getLogger(SystemConsoleUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
        memBuff.rewind();
        return flashFinish(lAddress);
    } // flashWriteHalfWord()

    /**
     * @param lBase
     */
    public static void flashDeviceID(long lBase) {
        // Only prints the 32 bytes read after 0x90. Nothing here sends read-array afterwards, so
        // the next operation must issue its own command first.
        byte[] bID = new byte[BUFF_SIZE];
        long lIA = 0; // initial offset 

        ByteBuffer memBuff = ByteBuffer.allocate(BUFF_SIZE); // read all bytes in one readMemory command
        memBuff.order(memMaster.getByteOrder());
        memBuff.rewind();
        IAddress flashAddress = memMaster.createAddress(lBase);
        flashReadArray(lBase);

        System.out.println("READ_DEVICE ID");
        // Read device ID
        memBuff.put((byte) 0x90);
        memBuff.rewind();
        try {
            memMaster.writeMemory(flashAddress, memBuff, 1);
        } catch (Exception ex) {
            Logger.getLogger(SystemConsoleUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
        memBuff.rewind();

        // lIA is 0, so the ID bytes are read from lBase itself.
        flashAddress = memMaster.createAddress(lBase + lIA);

        try {
            memMaster.readMemory(flashAddress, memBuff, BUFF_SIZE); // 32 bytes
        } catch (Exception ex) {
            Logger.getLogger(SystemConsoleUtils.class.getName()).log(Level.SEVERE, null, ex);
        }

        memBuff.rewind();
        for (int i = 0; i < BUFF_SIZE; i++) {
            bID[i] = memBuff.get(i);
            // Bytes print as signed decimals, so 0xC0 shows as -64.
            System.out.println("i =" + i + " byte = " + bID[i]);
        }
        memBuff.rewind();
    }   // flashDeviceID

    /**
     * Reads the status register until the device reports ready and reports
     * any error bits. Error bits are only checked once the ready bit (0x80)
     * is set.
     *
     * @param lBase
     * @return true on error
     */
    public static boolean flashFinish(long lBase) {
        // Polling has no retry limit. It returns only after bit 7 is set. On error, status is
        // cleared. In every case the device is put back into read-array mode.
        byte StatusRegByte = 0;
        byte StatusRegMask = (byte) 0x80; // 1000 0000 bitwise AND mask to check for ready bit7
        byte VppRangeMask = (byte) 0x08; // mask to check for vpp voltage Error, bit3
        // 0x30 covers bit 5 as well, so it must be tested before the 0x20 mask. Otherwise a
        // command-sequence error would be reported as a block-erase error. In the else-if chain
        // only the first match is printed.
        byte CmndSeqMask = (byte) 0x30; // mask to check for command sequence errors
        byte BlkEraseMask = (byte) 0x20; // block erase error
        byte BlkLockMask = (byte) 0x02; // block lock error
        boolean bError = false;
        boolean bDone = false;

        IAddress flashAddress = memMaster.createAddress(lBase);
        ByteBuffer memBuff = ByteBuffer.allocate(1);
        memBuff.order(memMaster.getByteOrder());
        memBuff.rewind();
        // Read the Status register
        memBuff.put((byte) 0x70);
        memBuff.rewind();
        try {
            // The 0x70 command is sent once. Each read in the loop then returns a fresh status
            // byte.
            memMaster.writeMemory(flashAddress, memBuff, 1);
        } catch (Exception ex) {
            Logger.getLogger(SystemConsoleUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
        memBuff.rewind();
        while (!bDone) {
            try {
                memMaster.readMemory(flashAddress, memBuff, 1);
            } catch (Exception ex) {
                Logger.getLogger(SystemConsoleUtils.class.getName()).log(Level.SEVERE, null, ex);
            }
            StatusRegByte = memBuff.get(0);
            memBuff.rewind();
            System.out.print(".");
            memBuff.rewind();
            if ((StatusRegByte & StatusRegMask) == StatusRegMask) {   // see if device write/erase operation
                bDone = true; // is completed (or error state)

                // Ready with any other bit set counts as an error. For example, 0x80 | 0x02 is a
                // lock error. The byte prints signed, so 0xB0 shows as -80.
                if (StatusRegByte != StatusRegMask) // was there an error flagged?
                {
                    bError = true;
                    String sR = "\nStatusRegByte =>" + StatusRegByte + "< != StatusRegMask 0x80";
                    System.out.println(sR);
                    // check to see which error bit is set
                    if ((StatusRegByte & VppRangeMask) == VppRangeMask) {
                        System.out.println("\nBlock Erase bit3 =  : VPP Range Error :" + StatusRegByte);
                    } else if ((StatusRegByte & CmndSeqMask) == CmndSeqMask) {
                        System.out.println("\nBlock Erase bits4&5 =  : Command Sequence Error :" + StatusRegByte);
                    } else if ((StatusRegByte & BlkEraseMask) == BlkEraseMask) {
                        System.out.println("\nBlock Erase bit5 =  : Block Erase Error : HERE!" + StatusRegByte);
                    } else if ((StatusRegByte & BlkLockMask) == BlkLockMask) {
                        System.out.println("\nBlock Erase bit1 =  : Block Locked Error " + StatusRegByte);
                    } else {
                        System.out.println("\na bad thing happened : some UNKNOWN error code! :" + StatusRegByte);
                    }
                }
            } // if statusmask
        } // while

        if (bError) {
            System.out.println("flashFinish ERROR");
            flashClearStatus(lBase);
        }
        flashReadArray(lBase);
        return bError;
    } // flashFinish()

    /**
     * @param lBase
     */
    public static void flashReadArray(long lBase) {
        // Puts the device back into normal read mode at lBase. Write failures are only logged.
        IAddress flashAddress = memMaster.createAddress(lBase);
        ByteBuffer memBuff = ByteBuffer.allocate(1);
        memBuff.order(memMaster.getByteOrder());
        memBuff.rewind();
        memBuff.put((byte) 0xFF);
        memBuff.rewind();
        try {
            memMaster.writeMemory(flashAddress, memBuff, 1);
        } catch (Exception ex) {
            Logger.getLogger(SystemConsoleUtils.class.getName()).log(Level.SEVERE, null, ex);
        }

    } // flashReadArray()

    /**
     * Clear the status register
     *
     * @param lBase
     */
    public static void flashClearStatus(long lBase) {
        IAddress flashAddress = memMaster.createAddress(lBase);
        ByteBuffer memBuff = ByteBuffer.allocate(1);
        memBuff.order(memMaster.getByteOrder());
        memBuff.rewind();
        memBuff.put((byte) 0x50);
        memBuff.rewind();
        try {
            memMaster.writeMemory(flashAddress, memBuff, 1);
        } catch (Exception ex) {
            Logger.getLogger(SystemConsoleUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
        memBuff.rewind();
    } // flashClearStatus()

    /**
     * @param lBase
     * @return true on error
     */
    public static boolean flashClearLock(long lBase) {
        // 0x60 followed by 0xD0, then the status poll. Returns flashFinish's flag, so true means
        // the clear failed.
        IAddress flashAddress = memMaster.createAddress(lBase);
        ByteBuffer memBuff = ByteBuffer.allocate(BYTES_PER_CELL / 2); // bytes per half word = 2
        memBuff.order(memMaster.getByteOrder());
        memBuff.rewind();
        memBuff.put((byte) 0x60); // set up clear of lock bits
        memBuff.rewind();
        try {
            memMaster.writeMemory(flashAddress, memBuff, 1);
        } catch (Exception ex) {
            Logger.getLogger(SystemConsoleUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
        memBuff.rewind();
        memBuff.put((byte) 0xD0); // confirm clear of lock bits
        memBuff.rewind();
        try {
            memMaster.writeMemory(flashAddress, memBuff, 1);
        } catch (Exception ex) {
            Logger.getLogger(SystemConsoleUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
        memBuff.rewind();

        return flashFinish(lBase);
    } // flashClearLock()

    /**
     * @param lBase
     * @return
     */
    public static boolean flashReset(long lBase) {
        // Always returns false. A failed write is only logged.
        IAddress flashAddress = memMaster.createAddress(lBase);
        ByteBuffer memBuff = ByteBuffer.allocate(1);
        memBuff.order(memMaster.getByteOrder());
        memBuff.rewind();
        memBuff.put((byte) 0xF0); // reset command
        memBuff.rewind();
        try {
            memMaster.writeMemory(flashAddress, memBuff, 1);
        } catch (Exception ex) {
            Logger.getLogger(SystemConsoleUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
        memBuff.rewind();
        System.out.println("FLASH RESET");
        return false;
    } // flashReset()

    /**
     * @param lBase
     * @return true if the device does not answer "QRY" in query mode
     */
    public static boolean flashQueryMode(long lBase) {

        // Sends 0xF0, then 0x98, then reads single bytes at offsets 0x20, 0x22 and 0x24. Every
        // second byte is read. The device is left in query mode.
        byte bQ = 0, bR = 0, bY = 0;
        boolean bError = false;
        long lOffset = 0;

        IAddress flashAddress = memMaster.createAddress(lBase);
        ByteBuffer memBuff = ByteBuffer.allocate(1);
        memBuff.order(memMaster.getByteOrder());
        memBuff.rewind();

        // INITIALIZATION
        memBuff.rewind();     // finish previous memory transaction
        // A new one-byte buffer, so no earlier byte can be sent with the first command.
        memBuff = ByteBuffer.allocate(1); // clear out old buffer bytes
        memBuff.order(memMaster.getByteOrder());
        memBuff.rewind();

        memBuff.put((byte) 0xF0); // reset/read command to put device into read mode
        memBuff.rewind();
        try {
            memMaster.writeMemory(flashAddress, memBuff, 1);
        } catch (Exception ex) {
            Logger.getLogger(SystemConsoleUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
        memBuff.rewind();
        memBuff.put((byte) 0x98); // HERE put device in query mode
        memBuff.rewind();
        try {
            memMaster.writeMemory(flashAddress, memBuff, 1);
        } catch (Exception ex) {
            Logger.getLogger(SystemConsoleUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
        memBuff.rewind();

        lOffset = 0x20;
        flashAddress = memMaster.createAddress(lBase + lOffset); // address to read from
        try {
            memMaster.readMemory(flashAddress, memBuff, 1);
        } catch (Exception ex) {
            Logger.getLogger(SystemConsoleUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
        bQ = memBuff.get(0);
        memBuff.rewind();

        lOffset = 0x22;
        flashAddress = memMaster.createAddress(lBase + lOffset); // address to read from
        try {
            memMaster.readMemory(flashAddress, memBuff, 1);
        } catch (Exception ex) {
            Logger.getLogger(SystemConsoleUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
        bR = memBuff.get(0);
        memBuff.rewind();
        lOffset = 0x24;
        flashAddress = memMaster.createAddress(lBase + lOffset); // address to read from
        try {
            memMaster.readMemory(flashAddress, memBuff, 1);
        } catch (Exception ex) {
            Logger.getLogger(SystemConsoleUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
        bY = memBuff.get(0);
        memBuff.rewind();

        // Masking with 0xFF keeps bytes from 0x80 upward from turning into negative chars in the
        // printout.
        char cQ = (char) (bQ & 0xFF);
        char cR = (char) (bR & 0xFF);
        char cY = (char) (bY & 0xFF);

        System.out.println("Char cQRY = " + cQ + " " + cR + " " + cY);

        // Compares against 'Q', 'R' and 'Y', which are 0x51, 0x52 and 0x59, matching the chars
        // printed above.
        if ((bQ != 0x51) || (bR != 0x52) || (bY != 0x59)) {
            bError = true;
        }
        return (bError);

    }// flashQueryMode

    /**
     * @param lAddress
     * @param four_hex_bytes
     */
    public static void writeData2Flash(long lAddress, String four_hex_bytes) {
        IAddress memoryAddress = memMaster.createAddress(lAddress);
        // The hex shown covers only the low 32 bits of lAddress. The full long is still used for
        // the write.
        System.out.println("data = " + four_hex_bytes + " writing to address " + lAddress + " = hex " + Integer.toHexString((int) lAddress));

        ByteBuffer memBuff = ByteBuffer.allocate(BYTES_PER_CELL);
        memBuff.order(memMaster.getByteOrder());
        memBuff.rewind();

        // convert 2 character hex to real bytes then load the byte[] array
        byte[] bArray = new byte[(four_hex_bytes.length() / 2)];
        for (int i = 0; i < (four_hex_bytes.length() / 2); i++) {   // "A1" -> b'10100001
            byte firstNibble = Byte.parseByte(four_hex_bytes.substring(2 * i, (2 * i) + 1), 16); // parse one hex digit
            byte secondNibble = Byte.parseByte(four_hex_bytes.substring((2 * i) + 1, (2 * i) + 2), 16); // parse one hex digit
            // For "A1": 0xA << 4 = 0xA0, and | 0x1 gives 0xA1 = 161. The cast to byte stores -95.
            int finalByte = (secondNibble) | (firstNibble << 4); // bit-operations only with numbers, not bytes.
            System.out.println("finalByte: " + i + " " + Utils.byte2hexString((byte) finalByte));
            bArray[i] = (byte) finalByte;
        }

        // Only the first 4 bytes are sent, so "A1B2C3D4EE" writes A1 B2 C3 D4. This is a plain
        // memory write, the same as writeData2Memory, with no flash command sent first.
        for (int bite = 0; bite < BYTES_PER_CELL; bite++) // while(4 bytes)
        {           // write out first 4 bytes
            memBuff.put(bArray[bite]); // a single long-word of 4 bytes
        }
        memBuff.rewind();

        try {
            memMaster.writeMemory(memoryAddress, memBuff, BYTES_PER_CELL);
        } catch (Exception ex) {
            Logger.getLogger(SystemConsoleUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
        memBuff.rewind();

    }   // writeData2Flash

    /**
     * @param lngAddress
     * @param bBytes
     * @return
     */
    // write whatever bytes are in the input array, 16 bytes at a time
    public static boolean writeBytes2Memory(long lngAddress, byte[] bBytes) {
        // Same 16-byte splitting as writeBytes2Flash. Always returns true, and an empty array
        // writes nothing.
        int lByteCount = 0;
        int lNumofBytes = bBytes.length;

        boolean bLastWrite = false;

        ByteBuffer memBuff = ByteBuffer.allocate(16);
        memBuff.order(memMaster.getByteOrder());
        memBuff.rewind();

        while ((lByteCount < lNumofBytes) && !(bLastWrite)) {
            IAddress memoryAddress = memMaster.createAddress(lngAddress);
            // The buffer is reused here without reallocating. The last partial write sends only
            // index bytes, so stale bytes beyond them are never sent.
            memBuff.rewind();
            int index = 0;

            for (index = 0; index < 16; index++) { // ping off a line to the system console
                if ((lByteCount + index) < lNumofBytes) { // last byte
                    memBuff.put(bBytes[lByteCount + index]);
                } else {
                    bLastWrite = true;
                    memBuff.rewind();
                    try {
                        memMaster.writeMemory(memoryAddress, memBuff, index);
                    } catch (Exception ex) {
                        Logger.getLogger(SystemConsoleUtils.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    break;
                }
            }

            memBuff.rewind();
            if (!bLastWrite) { // should be able to program here!
                try {
                    memMaster.writeMemory(memoryAddress, memBuff, 16);
                } catch (Exception ex) {
                    Logger.getLogger(SystemConsoleUtils.class.getName()).log(Level.SEVERE, null, ex);
                }
                memBuff.rewind();
                lByteCount += 16; // update byte counter
                lngAddress = lngAddress + 16; // update address
            }
        }   // for each line of 16 bytes
        return true;
    }// writeBytes2Memory()

    /**
     * @param lAddress
     * @param four_hex_bytes
     */
    public static void writeData2Memory(long lAddress, String four_hex_bytes) {
        IAddress memoryAddress = memMaster.createAddress(lAddress);
        System.out.println("data = " + four_hex_bytes + " writing to address " + lAddress + " = hex " + Integer.toHexString((int) lAddress));

        ByteBuffer memBuff = ByteBuffer.allocate(BYTES_PER_CELL);
        memBuff.order(memMaster.getByteOrder());
        memBuff.rewind();

        // convert 2 character hex to real bytes then load the byte[] array
        byte[] bArray = new byte[(four_hex_bytes.length() / 2)];
        for (int i = 0; i < (four_hex_bytes.length() / 2); i++) {   // "A1" -> b'10100001
            byte firstNibble = Byte.parseByte(four_hex_bytes.substring(2 * i, (2 * i) + 1), 16); // parse one hex digit
            byte secondNibble = Byte.parseByte(four_hex_bytes.substring((2 * i) + 1, (2 * i) + 2), 16); // parse one hex digit
            int finalByte = (secondNibble) | (firstNibble << 4); // bit-operations only with numbers, not bytes.
            System.out.println("finalByte: " + i + " " + Utils.byte2hexString((byte) finalByte));
            bArray[i] = (byte) finalByte;
        }

        for (int bite = 0; bite < BYTES_PER_CELL; bite++) // while(4 bytes)
        {           // write out first 4 bytes
            memBuff.put(bArray[bite]); // a single long-word of 4 bytes
        }
        memBuff.rewind();

        try {
            memMaster.writeMemory(memoryAddress, memBuff, BYTES_PER_CELL);
        } catch (Exception ex) {
            Logger.getLogger(SystemConsoleUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
        memBuff.rewind();

    }   // writeData2Memory

    /**
     * @param klass interface type of the nodes to find
     * @return collection of matching nodes
     */
    public static Collection<ISystemNode> findNodesByType(Class<?> klass) {
        // Needs initSystemConsole to have set model. Only nodes under the connections point are
        // searched.
        ISystemFilesystem fs = model.getVirtualFilesystem();

        // find all nodes of the given type below the connections
        ISystemNode connections = fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.connections);

        Collection<ISystemNode> nodes = fs.findDescendantsByType(connections, klass);
        if (null != nodes) {
            System.out.println("nodes not null");
            System.out.println("COLLECTED NODES of klass: " + klass.getName() + " names: " + nodes.toString() + " size = " + nodes.size());
            return nodes;
        } else {
            // The caller gets an unchecked exception here, not a null.
            throw new RuntimeException("nodes null");
        }
    }   //  Collection<ISystemNode> findNodesByType()

    /**
     * @param name e.g. "CHIP1"
     * @return ISystemNode
     */
    public static ISystemNode findNodeByName(String name) {
        ISystemFilesystem fs = model.getVirtualFilesystem();
        ISystemNode connections = fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.connections);
        // Only the connections subtree is searched. A missing name throws instead of returning
        // null.
        ISystemNode node = fs.findDescendantByName(connections, name);

        if (null != node) // find nodes associated with a user-specified name ; the name is good
        {
            System.out.println("COLLECTED NODE of NAME: " + name);
            return node;
        } else {
            throw new RuntimeException("node is null");
        }
    } // findNodeByName()

    /**
     * @param node
     * @param jdiFile
     * @throws java.lang.Exception
     */
    public static void setJDIfile(ISystemNode node, File jdiFile) throws Exception {
        System.out.println("IDENTIFY MASTERS from JDI file...");
        // The JDI import needs the IJtagDevice interface. A node without it throws rather than
        // skipping.
        IJtagDevice jd = node.getInterface(IJtagDevice.class);
        if (jd != null) {
            jd.importJdiFile(jdiFile);
            System.out.println("Imported jdiFile: " + jdiFile.toString());
        } else {
            throw new RuntimeException("node doesn't support IJtagDevice, return is null");
        }
    } // setJDIfile

    /**
     * @param jtagdevice
     * @param sofFile
     */
    public static void progSOFfile(ISystemNode jtagdevice, File sofFile) {
        System.out.println("Program SOF file...");
        // Never throws. Any Throwable is printed and shown in an error dialog with no parent
        // window. A node without IDeviceProgram is only reported on the console.
        try {
            IDeviceProgram dp = jtagdevice.getInterface(IDeviceProgram.class);
            if (dp != null) {
                dp.programDevice(sofFile);
                System.out.println("Done SOF programming");
            } else {
                System.out.println("dp is null");
            }
        } catch (Throwable t) {
            t.printStackTrace();
            System.out.println("a bad thing happened");
            JOptionPane.showMessageDialog(null, t.getMessage(), "SOF programming error", JOptionPane.ERROR_MESSAGE);
        }
    } // progSOFfile

    /**
     * @return
     * @param model
     * portable: master service may be anywhere
     */
    public static IMemoryService getMemMaster(ISystemConsole model) throws Exception {
        final ISystemFilesystem fs = model.getVirtualFilesystem();
        final ISystemNode connections = fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.connections);
        // Takes the first IMemoryService node found. If there is none, next() throws
        // NoSuchElementException.
        final ISystemNode mm = fs.findDescendantsByType(connections, IMemoryService.class).iterator().next();
        System.out.println("Memory Service found at " + mm.getPath());
        if (mm != null) {
            final IMemoryService m = mm.getInterface(IMemoryService.class);
            // Open and processor reset happen only when the service is not already open. A service
            // that is already open is returned as is, with no reset.
            if (!m.isOpen()) {
                m.open(); // claim exclusive ownership over the memory master services instance
                // also reset the processor into debug mode
                IProcessorService cpu = mm.getInterface(IProcessorService.class);
                if (cpu != null) {
                    cpu.open();
                    cpu.resetAndEnterDebugMode();
                }
            }
            return m;
        } else {
            System.out.println("mm is null");
            return null;
        }
    }   // getMemMaster

    /**
     * Returns null until initSystemConsole has completed without error.
     */
    public static IMemoryService getMemMaster() {
        return memMaster;
    }   // getMemMaster

    public static void initSystemConsole() {
        // Any failure is printed and swallowed. memMaster then stays null, and later memory and
        // flash calls depend on it.
        try {
            model = SystemConsoleProvider.createDefault();

            model.start(true);

            ISystemFilesystem fs = model.getVirtualFilesystem();

            {  // show the virtual filesystem, without data
                System.out.println("Available Services:");
                showNode(fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.connections), "  ");
                System.out.println();
                System.out.println("Available Plugins:");
                for (ISystemNode plugin : fs.getConnectionPoint(ISystemFilesystem.WellKnownLocation.plugins).getChildren()) {
                    System.out.println("  " + plugin.getName());
                }
            }
            memMaster = getMemMaster(model);
        } catch (Throwable t) { // shouldn't see anything here if the System Console model is built and running
            t.printStackTrace();
        }
    }

    /**
     * Requires the model created by initSystemConsole.
     */
    public static void exitSystemConsole() {
        model.stop();
    }

    /**
     * Depth-first listing. The indent grows by two spaces per level, and each node's interfaces
     * are listed before its children.
     */
    private static void showNode(ISystemNode node, String indent) {
        System.out.println(indent + node.getPath());
        for (Class<?> c : node.getAvailableInterfaces()) {
            System.out.println(indent + "  - " + c.getSimpleName());
        }
        for (ISystemNode child : node.getChildren()) {
            showNode(child, indent + "  "); // recursive
        }
    }

    /**
     * Hands the runnable to the model's execute. Requires initSystemConsole to have created the
     * model.
     */
    public static void execute(Runnable runnable) {
        model.execute(runnable);
    }
}
