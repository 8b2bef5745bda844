// Stand-in for the System Console API (stubs/): not the real library, only what SystemConsoleUtils calls.
package com.torrazo.systemconsole.core;

import java.util.Collection;

/**
 * The session's tree of nodes.
 */
public interface ISystemFilesystem {

    enum WellKnownLocation {
        connections, plugins
    }

    ISystemNode getConnectionPoint(WellKnownLocation location);

    /**
     * @return the nodes below node, depth-first, whose getInterface(klass) is not null
     */
    Collection<ISystemNode> findDescendantsByType(ISystemNode node, Class<?> klass);

    /**
     * @return the first node below node, depth-first, with that name, or null
     */
    ISystemNode findDescendantByName(ISystemNode node, String name);
}
