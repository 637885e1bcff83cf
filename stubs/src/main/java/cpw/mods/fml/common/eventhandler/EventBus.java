/* Stand-in for FML's EventBus, not the real one: calls each @SubscribeEvent method whose parameter
   takes the posted event, highest priority first, all on the same event object. */
package cpw.mods.fml.common.eventhandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class EventBus {
    private static final class Listener {
        final Object owner;
        final Method method;
        final EventPriority priority;

        Listener(Object owner, Method method, EventPriority priority) {
            this.owner = owner;
            this.method = method;
            this.priority = priority;
        }
    }

    private final List<Listener> listeners = new ArrayList<Listener>();

    /**
     * Registering one object twice here adds its listeners twice, so each event reaches it twice;
     * FML's bus ignores a repeat registration.
     */
    public void register(Object target) {
        for (Method m : target.getClass().getMethods()) {
            SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
            if (sub != null && m.getParameterTypes().length == 1) {
                listeners.add(new Listener(target, m, sub.priority()));
            }
        }
    }

    public void post(Object event) {
        for (EventPriority priority : EventPriority.values()) {
            for (Listener l : new ArrayList<Listener>(listeners)) {
                if (l.priority != priority || !l.method.getParameterTypes()[0].isInstance(event)) continue;
                try {
                    l.method.invoke(l.owner, event);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }
}
