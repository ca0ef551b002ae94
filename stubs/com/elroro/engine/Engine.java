// Stand-in for the protection engine that App.onCreate starts: a plain stand-in whose init does
// nothing (the engine itself can't be had here).
package com.elroro.engine;

public final class Engine {
    private Engine() {
    }

    public static void init() {
    }
}
