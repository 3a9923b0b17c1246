// Stand-in for the IDE's Content: a component in a tool window; disposing it disposes its disposer.
package com.intellij.ui.content;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.Disposer;

import javax.swing.JComponent;

public class Content implements Disposable {
    private final JComponent component;
    private Disposable disposer;

    Content(JComponent component) {
        this.component = component;
    }

    public JComponent getComponent() {
        return component;
    }

    public void setDisposer(Disposable disposer) {
        this.disposer = disposer;
    }

    @Override
    public void dispose() {
        if (disposer != null) Disposer.dispose(disposer);
    }
}
