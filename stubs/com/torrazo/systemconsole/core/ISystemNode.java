// Stand-in for the System Console API (stubs/): not the real library, only what SystemConsoleUtils calls.
package com.torrazo.systemconsole.core;

import java.util.Collection;

/**
 * A node of the session's tree, offering services through its interfaces.
 */
public interface ISystemNode {

    /**
     * @return the names from the connection point down, joined by "/"
     */
    String getPath();

    String getName();

    Collection<ISystemNode> getChildren();

    Collection<Class<?>> getAvailableInterfaces();

    /**
     * @return the node's service of that type, or null when the node lacks it
     */
    <T> T getInterface(Class<T> klass);
}
