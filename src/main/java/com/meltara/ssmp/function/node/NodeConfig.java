/*
 * Holds a single boolean flag, false until setUserLocalNodes changes it.
 */
package com.meltara.ssmp.function.node;

/**
 * Node list settings.
 */
public class NodeConfig {
    private boolean userLocalNodes;

    public void setUserLocalNodes(boolean userLocalNodes) {
        this.userLocalNodes = userLocalNodes;
    }
}
