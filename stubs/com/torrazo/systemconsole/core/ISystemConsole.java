// Stand-in for the System Console API (stubs/): not the real library, only what SystemConsoleUtils calls.
package com.torrazo.systemconsole.core;

/**
 * A System Console session.
 */
public interface ISystemConsole {

    ISystemFilesystem getVirtualFilesystem();

    void start(boolean wait);

    void stop();

    void execute(Runnable runnable);
}
