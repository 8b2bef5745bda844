// Stand-in for the System Console API (stubs/): not the real library, only what SystemConsoleUtils calls.
package com.torrazo.systemconsole.core.services;

import com.torrazo.systemconsole.core.IAddress;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads and writes the memory behind a memory master. A transfer copies between memory and the
 * buffer from the buffer's position on, and leaves that position where it was.
 */
public interface IMemoryService {

    enum TransferSize {
        TRANSFER_8, TRANSFER_16
    }

    IAddress createAddress(long address);

    ByteOrder getByteOrder();

    void readMemory(IAddress address, ByteBuffer buffer, int count);

    void writeMemory(IAddress address, ByteBuffer buffer, int count);

    void peek(IAddress address, ByteBuffer buffer, TransferSize size);

    void poke(IAddress address, ByteBuffer buffer, TransferSize size);

    boolean isOpen();

    /**
     * Claims the memory master for this session.
     */
    void open();
}
