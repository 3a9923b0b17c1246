package net.lanmefen.ide;

import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The plugin's actions: open the LanmeFen app, add the current selection to LanmeFen, and accept or
 * reject an open review.
 */
public final class Actions {
    private Actions() {}

    /** Adds the selection of the event's editor, or of the current editor, to LanmeFen. */
    public static final class AddSelection extends AnAction implements DumbAware {
        @Override
        public void actionPerformed(@NotNull AnActionEvent event) {
            Editor editor = event.getData(CommonDataKeys.EDITOR);
            // When the event carries no editor, the editor from Link.editor() is used instead.
            Link.get().addSelection(editor != null ? editor : Link.editor());
        }

        @Override
        public @NotNull ActionUpdateThread getActionUpdateThread() {
            // Update checks may run on a background thread, so nothing here may require the event
            // dispatch thread.
            return ActionUpdateThread.BGT;
        }
    }

    /** Accepts the open review. Enabled only while there is one. */
    public static final class Accept extends AnAction implements DumbAware {
        @Override
        public void actionPerformed(@NotNull AnActionEvent event) {
            Link.get().decide("accept");
        }

        @Override
        public void update(@NotNull AnActionEvent event) {
            // Re-evaluated on every update, on a background thread; the enabled state follows
            // whether Link's reviews list is empty.
            event.getPresentation().setEnabled(!Link.get().reviews.isEmpty());
        }

        @Override
        public @NotNull ActionUpdateThread getActionUpdateThread() {
            // Update reads only Link's reviews list, so it runs on a background thread.
            return ActionUpdateThread.BGT;
        }
    }

    /** Rejects the open review. Enabled only while there is one. */
    public static final class Reject extends AnAction implements DumbAware {
        @Override
        public void actionPerformed(@NotNull AnActionEvent event) {
            Link.get().decide("reject");
        }

        @Override
        public void update(@NotNull AnActionEvent event) {
            event.getPresentation().setEnabled(!Link.get().reviews.isEmpty());
        }

        @Override
        public @NotNull ActionUpdateThread getActionUpdateThread() {
            // Update reads only Link's reviews list, so it runs on a background thread.
            return ActionUpdateThread.BGT;
        }
    }

    /** Starts the app, handing it this project's folder when it has one. */
    public static final class OpenApp extends AnAction implements DumbAware {
        @Override
        public void actionPerformed(@NotNull AnActionEvent event) {
            Project project = event.getProject();
            // A project with no base path starts the app with no folder argument.
            start(project != null ? project.getBasePath() : null, project);
        }
    }

    /** Where LanmeFen.exe lives, or null. Only LANMEFEN_APP and the default install path are checked. */
    static File appExe() {
        List<String> candidates = new ArrayList<>();
        String env = System.getenv("LANMEFEN_APP");
        // A blank LANMEFEN_APP is ignored. A set one is trimmed and checked before the default
        // path.
        if (env != null && !env.isBlank()) candidates.add(env.trim());
        String local = System.getenv("LOCALAPPDATA");
        // A Windows path with backslash separators. When LOCALAPPDATA is unset, only LANMEFEN_APP
        // is tried.
        if (local != null) candidates.add(local + "\\Programs\\LanmeFen\\LanmeFen.exe");
        for (String path : candidates) {
            File f = new File(path);
            // The first candidate that is an existing regular file wins. A directory does not
            // count.
            if (f.isFile()) return f;
        }
        return null;
    }

    /** Launch the app, optionally passing it a folder; warns when the app is missing or fails to start. */
    static void start(String cwd, Project project) {
        File exe = appExe();
        if (exe == null) {
            Messages.showWarningDialog(project,
                    "LanmeFen was not found on this computer. Set the LANMEFEN_APP environment "
                            + "variable to LanmeFen.exe.", "LanmeFen");
            return;
        }
        List<String> cmd = new ArrayList<>(List.of(exe.getAbsolutePath()));
        // The folder is the only argument after the exe path.
        if (cwd != null) cmd.add(cwd);
        try {
            // The process is started without waiting for it or reading its output. A start failure
            // surfaces as the warning below.
            new ProcessBuilder(cmd).start();
        } catch (Exception e) {
            Messages.showWarningDialog(project, "LanmeFen did not start: " + e.getMessage(), "LanmeFen");
        }
    }
}
