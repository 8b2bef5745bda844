// Stand-in for the System Console API (stubs/): the simulated board's JTAG device, CHIP1.
package com.torrazo.systemconsole.jtag;

import com.torrazo.systemconsole.core.services.IDeviceProgram;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class SimulatedJtagDevice implements IJtagDevice, IDeviceProgram {

    private byte[] configuration;

    @Override
    public void importJdiFile(File file) throws IOException {
        Files.readAllBytes(file.toPath());
    }

    /**
     * Keeps the whole file as the device's configuration.
     */
    @Override
    public void programDevice(File file) throws IOException {
        configuration = Files.readAllBytes(file.toPath());
    }

    /**
     * @return the image that programDevice loaded, or null
     */
    public byte[] getConfiguration() {
        return configuration;
    }
}
