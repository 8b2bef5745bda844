// Stand-in for the System Console API (stubs/): not the real library, only what SystemConsoleUtils calls.
package com.torrazo.systemconsole.core.services;

/**
 * The processor behind a memory master.
 */
public interface IProcessorService {

    void open();

    void resetAndEnterDebugMode();
}
