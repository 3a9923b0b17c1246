// Stand-in for the IDE's MessageBus: connections subscribe listeners to topics, and a publisher
// calls every listener of its topic in the order they subscribed.
package com.intellij.util.messages;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageBus {
    final List<Map.Entry<Topic<?>, Object>> subscribers = new CopyOnWriteArrayList<>();

    public MessageBusConnection connect(Disposable parentDisposable) {
        MessageBusConnection connection = new MessageBusConnection(this);
        Disposer.register(parentDisposable, connection);
        return connection;
    }

    public <L> L syncPublisher(Topic<L> topic) {
        return topic.getListenerClass().cast(Proxy.newProxyInstance(topic.getListenerClass().getClassLoader(),
                new Class<?>[]{topic.getListenerClass()}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
                    for (Map.Entry<Topic<?>, Object> subscriber : subscribers) {
                        if (subscriber.getKey() != topic) continue;
                        try {
                            method.invoke(subscriber.getValue(), args);
                        } catch (InvocationTargetException e) {
                            // In this stub a listener's exception stops delivery, so later
                            // listeners miss the event; the IDE delivers the event to all of them
                            // before it reports the failure.
                            throw e.getCause();
                        }
                    }
                    return null;
                }));
    }
}
