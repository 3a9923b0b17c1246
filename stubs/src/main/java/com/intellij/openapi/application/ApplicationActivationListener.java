// Stand-in for the IDE's ApplicationActivationListener.
package com.intellij.openapi.application;

import com.intellij.openapi.wm.IdeFrame;
import com.intellij.util.messages.Topic;

/**
 * Lacks the deactivation callbacks the IDE's interface declares.
 */
public interface ApplicationActivationListener {
    Topic<ApplicationActivationListener> TOPIC = new Topic<>("Application activation notifications",
            ApplicationActivationListener.class);

    default void applicationActivated(IdeFrame ideFrame) {}
}
