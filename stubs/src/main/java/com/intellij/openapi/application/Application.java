// Stand-in for the IDE's Application: the application services that plugin.xml declares, made on
// first getService and disposed with the application, the Swing event thread, and the message bus.
package com.intellij.openapi.application;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.messages.MessageBus;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

public class Application implements Disposable {
    private final Map<String, Class<?>> declared = new HashMap<>();
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final MessageBus bus = new MessageBus();

    public Application() {
        ApplicationManager.application = this;
    }

    /** The host's part: a service that plugin.xml declares, under its interface's name. */
    public void registerService(String serviceInterface, Class<?> implementation) {
        declared.put(serviceInterface, implementation);
    }

    public synchronized <T> T getService(Class<T> serviceClass) {
        Object service = services.get(serviceClass);
        Class<?> implementation = declared.get(serviceClass.getName());
        // A class not declared in plugin.xml gives null here, even one annotated @Service, which
        // the IDE would create as a light service.
        if (service == null && implementation != null && !Disposer.isDisposed(this)) {
            try {
                service = implementation.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + implementation.getName(), e);
            }
            services.put(serviceClass, service);
            if (service instanceof Disposable disposable) Disposer.register(this, disposable);
        }
        return serviceClass.cast(service);
    }

    public void invokeLater(Runnable runnable) {
        SwingUtilities.invokeLater(runnable);
    }

    public void invokeAndWait(Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(runnable);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new RuntimeException(e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public MessageBus getMessageBus() {
        return bus;
    }

    @Override
    public void dispose() {}
}
