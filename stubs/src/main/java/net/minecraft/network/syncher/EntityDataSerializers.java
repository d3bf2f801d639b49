// Stand-in for Minecraft's EntityDataSerializers (not the real game): only the members the project calls.
package net.minecraft.network.syncher;

/** The kinds of entity value the game sends to clients. */
public final class EntityDataSerializers {

    public static final EntityDataSerializer<Boolean> BOOLEAN = new EntityDataSerializer<>() {
    };
    public static final EntityDataSerializer<Float> FLOAT = new EntityDataSerializer<>() {
    };

    private EntityDataSerializers() {
    }
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>() {
    };
    public static final EntityDataSerializer<String> STRING = new EntityDataSerializer<>() {
    };
    public static final EntityDataSerializer<net.minecraft.core.Direction> DIRECTION = new EntityDataSerializer<>() {
    };
}
