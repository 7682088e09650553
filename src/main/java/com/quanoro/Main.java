package com.quanoro;

import necesse.engine.modLoader.annotations.ModEntry;

/**
 * Mod entry point; all setup happens in QuanoRo.init.
 */
@ModEntry
public class Main {
    public void init() {
        QuanoRo.init();
        System.out.println("[QuanoRo] Loading Register and Login mod!");
    }

    public void preInit() {

    }

    public void postInit() {

    }
}
