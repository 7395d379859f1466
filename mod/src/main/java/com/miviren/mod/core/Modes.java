package com.miviren.mod.core;

import java.util.List;

/**
 * Default tier modes in display order.
 */
public final class Modes {
    /** Order: Crystal, Sword, Axe, UHC, Pot, NethPot, SMP, Mace. */
    public static final List<Mode> DEFAULTS = List.of(
            new Mode("crystal", "Crystal", "CPVP", "crystal"),
            new Mode("sword", "Sword", "SWD", "sword"),
            new Mode("axe", "Axe", "AXE", "axe"),
            new Mode("uhc", "UHC", "UHC", "uhc"),
            new Mode("pot", "Pot", "POT", "pot"),
            new Mode("nethpot", "NethPot", "NPOT", "nethpot"),
            new Mode("smp", "SMP", "SMP", "smp"),
            new Mode("mace", "Mace", "MACE", "mace"));

    private Modes() {
    }
}
