// Stand-in for the IDE's MessageBusConnection: its subscriptions end when it is disposed.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A concrete class here, while the IDE declares MessageBusConnection as an interface.
 */
public class MessageBusConnection implements Disposable {
    private final MessageBus bus;
    private final List<Map.Entry<Topic<?>, Object>> mine = new CopyOnWriteArrayList<>();

    MessageBusConnection(MessageBus bus) {
        this.bus = bus;
    }

    public <L> void subscribe(Topic<L> topic, L handler) {
        Map.Entry<Topic<?>, Object> subscriber = Map.entry(topic, handler);
        mine.add(subscriber);
        bus.subscribers.add(subscriber);
    }

    @Override
    public void dispose() {
        bus.subscribers.removeAll(mine);
        mine.clear();
    }
}
