// Stand-in for the IDE's Project: a folder that is open from its construction until it is
// disposed, with the project-level services the host gives it.
package com.intellij.openapi.project;

import com.intellij.openapi.Disposable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Project implements Disposable {
    private final String basePath;
    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();
    private volatile boolean disposed;

    /**
     * Constructing one opens it in this stub; in the IDE, Project is an interface and
     * ProjectManager opens projects.
     */
    public Project(String basePath) {
        this.basePath = basePath;
        ProjectManager.getInstance().open.add(this);
    }

    public String getBasePath() {
        return basePath;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public <T> T getService(Class<T> serviceClass) {
        return serviceClass.cast(services.get(serviceClass));
    }

    /** The host's part: a project-level service. */
    public <T> void registerService(Class<T> serviceClass, T service) {
        services.put(serviceClass, service);
    }

    @Override
    public void dispose() {
        disposed = true;
        ProjectManager.getInstance().open.remove(this);
    }
}
