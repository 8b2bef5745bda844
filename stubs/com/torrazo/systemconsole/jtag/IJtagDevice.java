// Stand-in for the System Console API (stubs/): not the real library, only what SystemConsoleUtils calls.
package com.torrazo.systemconsole.jtag;

import java.io.File;
import java.io.IOException;

/**
 * A device on a JTAG chain.
 */
public interface IJtagDevice {

    /**
     * Reads a JDI file that names the device's debug masters.
     */
    void importJdiFile(File file) throws IOException;
}
