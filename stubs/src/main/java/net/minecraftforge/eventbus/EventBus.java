// Stand-in for the Forge host (1.16.5): a working event bus.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.GenericEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.jspecify.annotations.Nullable;

/**
 * Dispatches events to listeners in priority order. A lambda listener's event type is erased at
 * run time, so it is found by trial: a listener whose parameter does not take the event fails its
 * entry cast at once, and is then never offered that event class again.
 */
public final class EventBus implements IEventBus {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private static final class Listener {
        final EventPriority priority;
        final @Nullable Class<?> type;
        final @Nullable Class<?> generic;
        final Consumer<Object> target;
        final Set<Class<?>> rejected = ConcurrentHashMap.newKeySet();

        Listener(EventPriority priority, @Nullable Class<?> type, @Nullable Class<?> generic, Consumer<Object> target) {
            this.priority = priority;
            this.type = type;
            this.generic = generic;
            this.target = target;
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> listener) {
        addListener(EventPriority.NORMAL, listener);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> listener) {
        // Stored with no event type, so the listener is offered every event until its entry cast
        // fails; Forge works out the type when the listener is added and fails then if it cannot.
        listeners.add(new Listener(priority, null, null, (Consumer<Object>) (Consumer<?>) listener));
    }

    @Override
    public <T extends GenericEvent<? extends F>, F> void addGenericListener(Class<F> type, Consumer<T> listener) {
        addGenericListener(type, EventPriority.NORMAL, listener);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends GenericEvent<? extends F>, F> void addGenericListener(Class<F> type, EventPriority priority, Consumer<T> listener) {
        listeners.add(new Listener(priority, GenericEvent.class, type, (Consumer<Object>) (Consumer<?>) listener));
    }

    @Override
    public void register(Object target) {
        boolean statics = target instanceof Class<?>;
        Class<?> owner = statics ? (Class<?>) target : target.getClass();
        for (Method method : owner.getDeclaredMethods()) {
            SubscribeEvent subscribe = method.getAnnotation(SubscribeEvent.class);
            if (subscribe == null || Modifier.isStatic(method.getModifiers()) != statics) {
                continue;
            }
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                throw new IllegalArgumentException("a listener takes one event: " + method);
            }
            method.setAccessible(true);
            Object receiver = statics ? null : target;
            Class<?> generic = null;
            Type parameter = method.getGenericParameterTypes()[0];
            if (GenericEvent.class.isAssignableFrom(method.getParameterTypes()[0]) && parameter instanceof ParameterizedType p) {
                Type argument = p.getActualTypeArguments()[0];
                generic = argument instanceof Class<?> c ? c : argument instanceof ParameterizedType pa ? (Class<?>) pa.getRawType() : null;
            }
            listeners.add(new Listener(subscribe.priority(), method.getParameterTypes()[0], generic, event -> {
                try {
                    method.invoke(receiver, event);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException r) {
                        throw r;
                    }
                    if (e.getCause() instanceof Error err) {
                        throw err;
                    }
                    throw new IllegalStateException(e.getCause());
                }
            }));
        }
    }

    @Override
    public boolean post(Event event) {
        List<Listener> ordered = new ArrayList<>(listeners);
        ordered.sort(Comparator.comparing(l -> l.priority));
        // Every matching listener runs here; Forge stops offering a cancelled event to the rest,
        // except to listeners that asked to receive cancelled events.
        for (Listener listener : ordered) {
            if (listener.type != null && !listener.type.isInstance(event)) {
                continue;
            }
            if (listener.generic != null && !(event instanceof GenericEvent<?> g && g.getGenericType() == listener.generic)) {
                continue;
            }
            if (listener.rejected.contains(event.getClass())) {
                continue;
            }
            try {
                invoke(listener, event);
            } catch (ClassCastException e) {
                StackTraceElement[] trace = e.getStackTrace();
                // A cast that failed on entry leaves this method as the innermost visible frame
                // (the lambda's own frame is hidden); any other cast failure is the listener's own.
                // Once the entry cast is compiled hot, the VM throws its preallocated exception,
                // which has no trace at all: that too is a failure on entry.
                if (trace.length == 0 || trace[0].getClassName().equals(EventBus.class.getName()) && trace[0].getMethodName().equals("invoke")) {
                    listener.rejected.add(event.getClass());
                } else {
                    throw e;
                }
            }
        }
        // Always false here; Forge returns whether a cancelable event was cancelled.
        return false;
    }

    private static void invoke(Listener listener, Event event) {
        listener.target.accept(event);
    }
}
