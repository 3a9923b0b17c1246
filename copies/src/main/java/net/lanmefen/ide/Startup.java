package net.lanmefen.ide;

import com.intellij.openapi.application.ApplicationActivationListener;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectManagerListener;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.wm.IdeFrame;
import com.intellij.util.messages.MessageBusConnection;

import org.jetbrains.annotations.NotNull;

/** Starts the link when a project opens and keeps its lock fresh on
 *  project close and IDE activation. */
public final class Startup implements StartupActivity.DumbAware {

    /**
     * Shared by all projects; read and set only under the Startup class lock.
     */
    private static boolean listening;

    @Override
    public void runActivity(@NotNull Project project) {
        var link = Link.get();

        link.start();
        // Runs on every project open, before the guard below, so each opening refreshes the lock.
        link.writeLock();

        synchronized (Startup.class) {
            if (listening) {
                return;
            }

            listening = true;
        }

        // Once for the plugin's life: this runs for every opened project,
        // and a second registration would double-fire both events.
        MessageBusConnection bus = ApplicationManager.getApplication().getMessageBus().connect(link);

        // The connection is parented to the link, so these subscriptions end when the link is
        // disposed.
        bus.subscribe(ProjectManager.TOPIC, new ProjectManagerListener() {
            @Override
            public void projectClosed(@NotNull Project closed) {
                link.writeLock();
            }
        });

        bus.subscribe(ApplicationActivationListener.TOPIC, new ApplicationActivationListener() {
            @Override
            public void applicationActivated(@NotNull IdeFrame frame) {
                link.touchLock();
            }
        });
    }
}
