// Stand-in for the System Console API (stubs/): the simulated board's processor.
package com.torrazo.systemconsole.core.services;

public class SimulatedProcessor implements IProcessorService {

    private boolean debugMode;

    @Override
    public void open() {
        debugMode = true;
    }

    @Override
    public void resetAndEnterDebugMode() {
        debugMode = true;
    }

    public boolean isInDebugMode() {
        return debugMode;
    }
}
