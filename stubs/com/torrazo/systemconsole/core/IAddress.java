// Stand-in for the System Console API (stubs/): not the real library, only what SystemConsoleUtils calls.
package com.torrazo.systemconsole.core;

/**
 * An address on the board, made by IMemoryService.createAddress.
 */
public interface IAddress {
}
