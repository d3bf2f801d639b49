package org.renvebex.strata.core.appearance;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.renvebex.strata.api.appearance.Appearance;
import org.renvebex.strata.api.appearance.Appearances;
import org.renvebex.strata.api.component.Tooltip;
import org.renvebex.strata.api.event.Subscription;
import org.renvebex.strata.api.text.Text;
import org.renvebex.strata.api.visual.Visual;

/**
 * The appearance registry: registered {@link Appearance}s resolved by walking the object's type
 * and its interfaces. Registrations are synchronized; resolved appearances are cached per type and
 * every registration change clears the cache.
 *
 * @see Appearances
 */
public final class AppearancesImpl implements Appearances {

    /** The shared instance. */
    public static final AppearancesImpl INSTANCE = new AppearancesImpl();

    /**
     * Never handed to callers: find maps it to an empty Optional, while the of path calls its
     * default methods.
     */
    private static final Appearance<Object> NONE = new Appearance<Object>() {
    };

    /**
     * Each type's stack holds registrations newest first; push puts overrides on top and addLast
     * puts defaults beneath them.
     */
    private final Map<Class<?>, Deque<Appearance<?>>> registered = new HashMap<>();

    // Type -> registration order keeps appearances deterministic across identical inheritance
    // shapes instead of following identity hashes.
    private final Map<Class<?>, Integer> order = new HashMap<>();

    /**
     * Concurrent so lookup can read without the lock; writes to it happen only while holding the
     * monitor.
     */
    private final Map<Class<?>, Appearance<?>> cache = new ConcurrentHashMap<>();

    /**
     * Built-in fallbacks: text names itself and a visual is its own icon.
     */
    private AppearancesImpl() {
        register(Text.class, Appearance.<Text>builder().name(text -> text).build());
        register(Visual.class, Appearance.<Visual>builder().icon(visual -> visual).build());
    }

    public synchronized <T> Subscription register(Class<T> type, Appearance<? super T> appearance) {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(appearance, "appearance");
        // Pushing to the front makes the latest registration win for this type until its handle
        // unregisters it.
        this.registered.computeIfAbsent(type, ignored -> new ArrayDeque<>()).push(appearance);
        // The first registration fixes the type's rank: the n-th distinct type gets n-1, and later
        // registrations never change it.
        this.order.putIfAbsent(type, this.order.size());
        this.cache.clear();
        // The handle may run on any thread, so it takes the same monitor; calling it twice is a
        // no-op after the first removal.
        return () -> {
            synchronized (this) {
                Deque<Appearance<?>> stack = this.registered.get(type);
                if (stack != null && stack.removeFirstOccurrence(appearance)) {
                    this.cache.clear();
                }
            }
        };
    }

    public synchronized <T> void registerDefault(Class<T> type, Appearance<? super T> appearance) {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(appearance, "appearance");
        // Added at the back, so a default only shows while no pushed registration sits above it.
        this.registered.computeIfAbsent(type, ignored -> new ArrayDeque<>()).addLast(appearance);
        this.order.putIfAbsent(type, this.order.size());
        this.cache.clear();
    }

    public <T> Optional<Appearance<? super T>> find(Class<T> type) {
        Appearance<?> found = lookup(Objects.requireNonNull(type, "type"));
        // Unchecked but sound because registration pairs each type with an Appearance of a
        // supertype.
        return found == NONE ? Optional.empty() : Optional.of((Appearance<? super T>) found);
    }

    @Override
    public Optional<Visual> iconOf(Object value) {
        return this.<Object>of(value).icon(value);
    }

    @Override
    public Text nameOf(Object value) {
        return this.<Object>of(value).name(value);
    }

    @Override
    public Optional<Tooltip> tooltipOf(Object value) {
        return this.<Object>of(value).tooltip(value);
    }

    @SuppressWarnings("unchecked")
    private <T> Appearance<T> of(Object value) {
        Objects.requireNonNull(value, "value");
        return (Appearance<T>) lookup(value.getClass());
    }

    /**
     * A cache miss searches under the lock so registered and order are read consistently; two
     * threads may both miss, and both store the same result.
     */
    private Appearance<?> lookup(Class<?> type) {
        Appearance<?> cached = this.cache.get(type);
        if (cached != null) {
            return cached;
        }
        Appearance<?> found;
        synchronized (this) {
            found = search(type);
            this.cache.put(type, found);
        }
        return found;
    }

    // The walk order: the superclass chain first, most specific class winning; only when no class
    // in the chain has a registration does the walk widen to interfaces, level by level. Within a
    // level the earliest registered type wins. A type with no match anywhere resolves to [NONE];
    // the sentinel is stored because ConcurrentHashMap cannot hold null.
    private Appearance<?> search(Class<?> type) {
        // Every class in the chain is tried before any interface, so a registration for Object
        // beats one for an interface the class implements.
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            Appearance<?> own = top(current);
            if (own != null) {
                return own;
            }
        }
        List<Class<?>> level = new ArrayList<>();
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            // The first level gathers the direct interfaces of every class in the chain at once,
            // so they compete only by registration order.
            level.addAll(List.of(current.getInterfaces()));
        }
        Set<Class<?>> seen = new HashSet<>();
        while (!level.isEmpty()) {
            Class<?> best = null;
            for (Class<?> candidate : level) {
                // Any candidate with a top entry was registered, so order holds a rank for it and
                // the unboxing cannot fail.
                if (top(candidate) != null && (best == null || this.order.get(candidate) < this.order.get(best))) {
                    best = candidate;
                }
            }
            if (best != null) {
                return top(best);
            }
            List<Class<?>> next = new ArrayList<>();
            for (Class<?> candidate : level) {
                // An interface reached twice expands only once, so diamond hierarchies do not
                // repeat levels.
                if (seen.add(candidate)) {
                    next.addAll(List.of(candidate.getInterfaces()));
                }
            }
            level = next;
        }
        return NONE;
    }

    // The most recent remaining registration for the exact type; the unregister handle removes
    // its own registration wherever it sits in the stack.
    private Appearance<?> top(Class<?> type) {
        Deque<Appearance<?>> stack = this.registered.get(type);
        // A stack emptied by unregistering stays in the map and answers null here, as if never
        // registered.
        return stack == null ? null : stack.peekFirst();
    }
}
