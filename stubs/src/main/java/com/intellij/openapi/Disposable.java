// Stand-in for the IDE's Disposable: something that releases what it holds, once.
package com.intellij.openapi;

public interface Disposable {
    void dispose();
}
