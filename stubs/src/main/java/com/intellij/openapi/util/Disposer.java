// Stand-in for the IDE's Disposer: a tree of disposables, children disposed before their parent,
// each once.
package com.intellij.openapi.util;

import com.intellij.openapi.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Disposer {
    private static final Map<Disposable, List<Disposable>> children = new IdentityHashMap<>();
    private static final Set<Disposable> disposed = Collections.newSetFromMap(new IdentityHashMap<>());

    private Disposer() {}

    /**
     * This stub accepts a parent that is already disposed, and that child is then never disposed;
     * the IDE rejects such a registration with an error.
     */
    public static synchronized void register(Disposable parent, Disposable child) {
        children.computeIfAbsent(parent, p -> new ArrayList<>()).add(child);
    }

    public static void dispose(Disposable disposable) {
        List<Disposable> kids;
        synchronized (Disposer.class) {
            if (!disposed.add(disposable)) return;
            kids = children.remove(disposable);
        }
        // The youngest child goes first.
        if (kids != null) for (int i = kids.size() - 1; i >= 0; i--) dispose(kids.get(i));
        disposable.dispose();
    }

    public static synchronized boolean isDisposed(Disposable disposable) {
        return disposed.contains(disposable);
    }
}
