// Stand-in for the System Console API (stubs/): the simulated board's processor.
package com.torrazo.systemconsole.core.services;

public class SimulatedProcessor implements IProcessorService {

    private boolean debugMode;

    @Override
    public void open() {
        // nothing to claim on the simulated board; only the reset enters debug mode
    }

    @Override
    public void resetAndEnterDebugMode() {
        debugMode = true;
    }

    public boolean isInDebugMode() {
        return debugMode;
    }
}
