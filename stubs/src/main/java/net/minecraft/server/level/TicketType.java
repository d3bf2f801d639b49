// Stand-in for Minecraft's TicketType (not the real game): only the members the project calls.
package net.minecraft.server.level;

/** A kind of chunk ticket: how long one lasts unless renewed (0 for ever), and what it does to its chunks. */
public record TicketType(long timeout, int flags) {

    public static final int FLAG_PERSIST = 1;
    public static final int FLAG_LOADING = 2;
    public static final int FLAG_SIMULATION = 4;
    public static final int FLAG_KEEP_DIMENSION_ACTIVE = 8;
    public static final int FLAG_CAN_EXPIRE_IF_UNLOADED = 16;

    /** What a portal holds its far side loaded with, for 300 ticks unless renewed. */
    public static final TicketType PORTAL = new TicketType(300L, FLAG_LOADING | FLAG_SIMULATION | FLAG_KEEP_DIMENSION_ACTIVE);
}
