// Stand-in for Minecraft's ProblemReporter (not the real game): only the members the project calls.
package net.minecraft.util;

/** Where problems met while reading saved data go. */
public interface ProblemReporter {

    /** Forgets every problem. */
    ProblemReporter DISCARDING = problem -> { };

    void report(String problem);
}
