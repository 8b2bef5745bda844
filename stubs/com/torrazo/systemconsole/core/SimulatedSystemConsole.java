// Stand-in for the System Console API (stubs/): a session on a simulated board, reached over a
// simulated JTAG cable. Its tree is
//   /connections/jtag_cable_1/CHIP1                    JTAG device (IJtagDevice, IDeviceProgram)
//   /connections/jtag_cable_1/CHIP1/memory_master_0    memory master (IMemoryService, IProcessorService)
//   /plugins/...                                       a few plugin nodes
package com.torrazo.systemconsole.core;

import com.torrazo.systemconsole.core.services.SimulatedMemoryMaster;
import com.torrazo.systemconsole.core.services.SimulatedProcessor;
import com.torrazo.systemconsole.jtag.SimulatedJtagDevice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SimulatedSystemConsole implements ISystemConsole, ISystemFilesystem {

    private final SimulatedNode connections = new SimulatedNode(null, "connections");
    private final SimulatedNode plugins = new SimulatedNode(null, "plugins");
    private final SimulatedMemoryMaster memory = new SimulatedMemoryMaster();

    public SimulatedSystemConsole() {
        SimulatedNode cable = new SimulatedNode(connections, "jtag_cable_1");
        SimulatedNode chip = new SimulatedNode(cable, "CHIP1", new SimulatedJtagDevice());
        new SimulatedNode(chip, "memory_master_0", memory, new SimulatedProcessor());
        for (String plugin : new String[]{"jtag", "memory", "flash"}) {
            new SimulatedNode(plugins, plugin);
        }
    }

    @Override
    public ISystemFilesystem getVirtualFilesystem() {
        return this;
    }

    /**
     * Readies the board: its flash answers in read-array mode with a clear status. The flag is
     * accepted and not used.
     */
    @Override
    public void start(boolean wait) {
        memory.reset();
    }

    @Override
    public void stop() {
        memory.close();
    }

    @Override
    public void execute(Runnable runnable) {
        runnable.run();
    }

    @Override
    public ISystemNode getConnectionPoint(WellKnownLocation location) {
        return location == WellKnownLocation.connections ? connections : plugins;
    }

    @Override
    public Collection<ISystemNode> findDescendantsByType(ISystemNode node, Class<?> klass) {
        List<ISystemNode> found = new ArrayList<>();
        for (ISystemNode descendant : descendants(node, new ArrayList<>())) {
            if (descendant.getInterface(klass) != null) {
                found.add(descendant);
            }
        }
        return found;
    }

    @Override
    public ISystemNode findDescendantByName(ISystemNode node, String name) {
        for (ISystemNode descendant : descendants(node, new ArrayList<>())) {
            if (descendant.getName().equals(name)) {
                return descendant;
            }
        }
        return null;
    }

    /**
     * Adds the nodes below node to found, depth-first.
     */
    private static List<ISystemNode> descendants(ISystemNode node, List<ISystemNode> found) {
        for (ISystemNode child : node.getChildren()) {
            found.add(child);
            descendants(child, found);
        }
        return found;
    }
}
