// Stand-in for the System Console API (stubs/): a node of the simulated board's tree.
package com.torrazo.systemconsole.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class SimulatedNode implements ISystemNode {

    private final String name;
    private final String path;
    private final List<ISystemNode> children = new ArrayList<>();
    private final Object[] services;

    /**
     * @param parent the node above, or null for a connection point
     * @param services the objects whose interfaces the node offers
     */
    public SimulatedNode(SimulatedNode parent, String name, Object... services) {
        this.name = name;
        this.path = (parent == null ? "" : parent.path) + "/" + name;
        this.services = services;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Collection<ISystemNode> getChildren() {
        return children;
    }

    @Override
    public Collection<Class<?>> getAvailableInterfaces() {
        List<Class<?>> interfaces = new ArrayList<>();
        for (Object service : services) {
            Collections.addAll(interfaces, service.getClass().getInterfaces());
        }
        return interfaces;
    }

    @Override
    public <T> T getInterface(Class<T> klass) {
        for (Object service : services) {
            if (klass.isInstance(service)) {
                return klass.cast(service);
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return path;
    }
}
