// Stand-in for the IDE's StatusBar.
package com.intellij.openapi.wm;

public interface StatusBar {
    void setInfo(String text);
}
