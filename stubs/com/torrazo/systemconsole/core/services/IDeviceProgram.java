// Stand-in for the System Console API (stubs/): not the real library, only what SystemConsoleUtils calls.
package com.torrazo.systemconsole.core.services;

import java.io.File;
import java.io.IOException;

/**
 * Configures a device from a programming file.
 */
public interface IDeviceProgram {

    void programDevice(File file) throws IOException;
}
