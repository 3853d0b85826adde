package core.event.bus;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * In-process event bus: post hands an event to every registered subscriber, on the poster's thread.
 */
public class MessageBus {
    public interface Subscriber {
        void onEvent(Object event);
    }

    private static final MessageBus DEFAULT = new MessageBus();

    private final CopyOnWriteArrayList<Subscriber> subscribers = new CopyOnWriteArrayList<>();

    public static MessageBus getDefault() {
        return DEFAULT;
    }

    public void register(Subscriber subscriber) {
        subscribers.addIfAbsent(subscriber);
    }

    public void unregister(Subscriber subscriber) {
        subscribers.remove(subscriber);
    }

    public void post(Object event) {
        for (Subscriber subscriber : subscribers) {
            subscriber.onEvent(event);
        }
    }
}
