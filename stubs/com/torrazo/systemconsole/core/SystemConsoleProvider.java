// Stand-in for the System Console API (stubs/): not the real library, only what SystemConsoleUtils calls.
package com.torrazo.systemconsole.core;

public class SystemConsoleProvider {

    /**
     * @return a new session on a new simulated board
     */
    public static ISystemConsole createDefault() {
        return new SimulatedSystemConsole();
    }
}
