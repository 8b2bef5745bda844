// Stand-in for the System Console API (stubs/): the simulated board's memory master. Memory is
// sparse and little-endian: 8 MiB of CFI flash at FLASH_BASE in 64 KiB blocks (erased bytes read
// 0xFF), and RAM at every other address (unwritten bytes read 0x00). A one-byte write to the
// flash is a command; any other write is data and is stored as given.
package com.torrazo.systemconsole.core.services;

import com.torrazo.systemconsole.core.IAddress;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SimulatedMemoryMaster implements IMemoryService {

    public static final long FLASH_BASE = 0x01000000L;
    private static final long FLASH_SIZE = 0x00800000L;
    private static final long BLOCK_SIZE = 0x00010000L;
    private static final byte MANUFACTURER_CODE = (byte) 0x5A;
    private static final byte DEVICE_CODE = (byte) 0x17;
    private static final byte READY = (byte) 0x80;
    private static final byte SEQUENCE_ERROR = 0x30;
    private static final int MAX_BUFFER_WORDS = 32;

    private enum ReadMode {
        ARRAY, STATUS, IDENTIFIER, QUERY
    }

    private record Address(long value) implements IAddress {
    }

    private final Map<Long, Byte> memory = new HashMap<>();
    private final Map<Long, Byte> writeBuffer = new LinkedHashMap<>();
    private ReadMode readMode;
    private byte status;
    private int pendingCommand; // 0x60, 0x20, 0x40 or 0xE8 while it waits for its next write
    private int bufferWords; // words announced after 0xE8, 0 before the count
    private boolean open;

    public SimulatedMemoryMaster() {
        reset();
    }

    /**
     * Puts the flash into read-array mode with a clear status.
     */
    public void reset() {
        readMode = ReadMode.ARRAY;
        status = READY;
        pendingCommand = 0;
    }

    public void close() {
        open = false;
    }

    @Override
    public IAddress createAddress(long address) {
        return new Address(address);
    }

    @Override
    public ByteOrder getByteOrder() {
        return ByteOrder.LITTLE_ENDIAN;
    }

    @Override
    public void readMemory(IAddress address, ByteBuffer buffer, int count) {
        long start = start(address);
        for (int i = 0; i < count; i++) {
            buffer.put(buffer.position() + i, read(start + i));
        }
    }

    @Override
    public void writeMemory(IAddress address, ByteBuffer buffer, int count) {
        long start = start(address);
        if (count == 1 && inFlash(start)) {
            command(start, buffer.get(buffer.position()));
            return;
        }
        Map<Long, Byte> target = memory;
        if (pendingCommand == 0xE8 && bufferWords == 0) {
            bufferWords = 1 + ((buffer.get(buffer.position()) & 0xFF) | (buffer.get(buffer.position() + 1) & 0xFF) << 8);
            return;
        } else if (pendingCommand == 0xE8) {
            target = writeBuffer;
        } else if (pendingCommand == 0x40) {
            pendingCommand = 0;
            readMode = ReadMode.STATUS;
        }
        for (int i = 0; i < count; i++) {
            // Flash data is stored as given, with or without a program setup first; real NOR flash
            // changes only after a program command and can only turn 1 bits into 0 until its block
            // is erased.
            target.put(start + i, buffer.get(buffer.position() + i));
        }
    }

    @Override
    public void peek(IAddress address, ByteBuffer buffer, TransferSize size) {
        readMemory(address, buffer, size == TransferSize.TRANSFER_8 ? 1 : 2);
    }

    @Override
    public void poke(IAddress address, ByteBuffer buffer, TransferSize size) {
        writeMemory(address, buffer, size == TransferSize.TRANSFER_8 ? 1 : 2);
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public void open() {
        open = true;
    }

    private long start(IAddress address) {
        if (!open) {
            throw new IllegalStateException("memory master is not open");
        }
        return ((Address) address).value();
    }

    private static boolean inFlash(long address) {
        return address >= FLASH_BASE && address < FLASH_BASE + FLASH_SIZE;
    }

    private byte read(long address) {
        if (!inFlash(address)) {
            return memory.getOrDefault(address, (byte) 0x00);
        }
        long offset = address - FLASH_BASE;
        return switch (readMode) {
            case STATUS -> status;
            case IDENTIFIER -> offset == 0 ? MANUFACTURER_CODE : offset == 2 ? DEVICE_CODE : 0x00;
            // Only the QRY signature is answered; real CFI flash returns a whole query table where
            // this reads 0.
            case QUERY -> offset == 0x20 ? (byte) 'Q' : offset == 0x22 ? (byte) 'R' : offset == 0x24 ? (byte) 'Y' : 0x00;
            default -> memory.getOrDefault(address, (byte) 0xFF);
        };
    }

    private void command(long address, byte value) {
        int previous = pendingCommand;
        pendingCommand = 0;
        switch (value & 0xFF) {
            case 0xFF, 0xF0 -> readMode = ReadMode.ARRAY;
            case 0x70 -> readMode = ReadMode.STATUS;
            case 0x50 -> status = READY;
            case 0x90 -> readMode = ReadMode.IDENTIFIER;
            case 0x98 -> readMode = ReadMode.QUERY;
            case 0x60, 0x20, 0x40 -> pendingCommand = value & 0xFF;
            case 0xE8 -> {
                pendingCommand = 0xE8;
                bufferWords = 0;
                writeBuffer.clear();
                readMode = ReadMode.STATUS;
            }
            case 0xD0 -> confirm(previous, address);
            default -> memory.put(address, value);
        }
    }

    /**
     * 0x60 clears the lock bits (the stand-in's blocks are never locked), 0x20 erases the block
     * holding address, 0xE8 programs its buffer; anything else is a command sequence error.
     */
    private void confirm(int setup, long address) {
        if (setup == 0x20) {
            long block = address - (address - FLASH_BASE) % BLOCK_SIZE;
            // Erase and program finish at once, so status never leaves ready; real flash clears
            // its ready bit while busy.
            memory.keySet().removeIf(a -> a >= block && a < block + BLOCK_SIZE);
        } else if (setup == 0xE8 && bufferWords > 0 && bufferWords <= MAX_BUFFER_WORDS) {
            memory.putAll(writeBuffer);
        } else if (setup != 0x60) {
            status |= SEQUENCE_ERROR;
        }
        readMode = ReadMode.STATUS;
    }
}
