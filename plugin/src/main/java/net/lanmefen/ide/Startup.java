package net.lanmefen.ide;

import com.intellij.openapi.application.ApplicationActivationListener;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectManagerListener;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.wm.IdeFrame;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.messages.MessageBusConnection;

import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * Runs once per project. Starts the Link and writes its lock, rewrites the lock when a project
 * closes, and touches it whenever the IDE is activated.
 */
public final class Startup implements StartupActivity.DumbAware {
    /**
     * Read and written only under the Startup.class lock.
     */
    private static boolean listening;

    /**
     * Lab only: keep trying, once a second and up to {@code tries} times, to show the LanmeFen tool
     * window until IDEA has registered it.
     */
    private static void showChatSoon(Project project, int tries) {
        // Waits off the event dispatch thread, then touches the tool window on it.
        AppExecutorUtil.getAppScheduledExecutorService().schedule(() ->
                ApplicationManager.getApplication().invokeLater(() -> {
                    // The project may have closed during the one-second delay.
                    if (project.isDisposed()) return;
                    ToolWindow tw = ToolWindowManager.getInstance(project).getToolWindow("LanmeFen");
                    Logger.getInstance(Startup.class).info("LanmeFen lab: chat window "
                            + (tw == null ? "not registered yet" : "shown"));
                    if (tw != null) tw.show();
                    else if (tries > 1) showChatSoon(project, tries - 1);
                }), 1, TimeUnit.SECONDS);
    }

    @Override
    public void runActivity(@NotNull Project project) {
        Link link = Link.get();
        link.start();
        link.writeLock();
        // Enabled with the JVM option -Dlanmefen.lab.showChat=true.
        if (Boolean.getBoolean("lanmefen.lab.showChat")) showChatSoon(project, 20); // lab only

        // Startup activities for several projects can run at once, so the flag is checked and set
        // atomically.
        synchronized (Startup.class) {
            if (listening) return; // one listener for the whole IDE, however many projects open
            listening = true;
        }
        // The connection is bound to the Link, so both subscriptions end when the Link is
        // disposed.
        MessageBusConnection bus = ApplicationManager.getApplication().getMessageBus().connect(link);
        bus.subscribe(ProjectManager.TOPIC, new ProjectManagerListener() {
            @Override
            public void projectClosed(@NotNull Project p) {
                // Runs for every project that closes, not only the one that installed this
                // listener.
                link.writeLock();
            }
        });
        // Touch the lock whenever the IDE becomes the active application again
        bus.subscribe(ApplicationActivationListener.TOPIC, new ApplicationActivationListener() {
            @Override
            public void applicationActivated(@NotNull IdeFrame ideFrame) {
                link.touchLock();
            }
        });
    }
}
