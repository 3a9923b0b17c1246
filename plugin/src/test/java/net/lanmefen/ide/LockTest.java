/*
 * Follows the plugin's lock file from IDE start to exit. At start, a lock for a dead process is
 * removed while one without a pid is kept. The new lock is named after its port, holds a
 * 64-character token and workspace details, and can be read only by its owner. Activating the
 * window rewrites it. Once the project closes it lists no workspace folders, and it is gone when
 * the IDE exits.
 */
package net.lanmefen.ide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectManagerListener;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class LockTest extends IdeTest {
    @Test
    void theLockLivesAsLongAsTheIde() throws Exception {
        Path dir = Files.createDirectories(Link.appHome().resolve("ide"));
        // A pid whose process has already exited, for the stale lock below.
        Process gone = new ProcessBuilder("true").start();
        gone.waitFor();
        Path dead = Files.writeString(dir.resolve("1.json"), "{\"port\":1,\"pid\":" + gone.pid() + "}");
        // Without a pid there is no way to tell whether this lock's IDE is alive, and it is
        // expected to survive start().
        Path noPid = Files.writeString(dir.resolve("2.json"), "{\"port\":2}");
        start();

        // A lock on port 54321, for instance, is named 54321.json.
        assertEquals(lock.get("port").getAsInt() + ".json", lockFile.getFileName().toString());
        assertEquals(64, lock.get("token").getAsString().length());
        assertEquals("Stand-in IDE", lock.get("ideName").getAsString());
        assertEquals(folder.toString(), lock.getAsJsonArray("workspaceFolders").get(0).getAsString());
        assertEquals("1.0.2", lock.get("version").getAsString());
        // The token is for this user alone.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(lockFile)));
        assertFalse(Files.exists(dead));
        assertTrue(Files.exists(noPid));

        Frame frame = frame();
        // Set back to the epoch so any rewrite caused by the activation below shows as a later
        // time.
        Files.setLastModifiedTime(lockFile, FileTime.fromMillis(0));
        // As AWT tells the window's listeners (it drops an activation of the window already active).
        edt(() -> {
            for (WindowListener listener : frame.getWindowListeners())
                listener.windowActivated(new WindowEvent(frame, WindowEvent.WINDOW_ACTIVATED));
            return null;
        });
        assertTrue(Files.getLastModifiedTime(lockFile).toMillis() > 0);

        // What the lock holds once the project has closed, before the IDE exits.
        AtomicReference<String> closed = new AtomicReference<>();
        // The listener reads the lock file at projectClosed, after the project has gone but before
        // the IDE removes the file.
        ApplicationManager.getApplication().getMessageBus().connect(() -> {})
                .subscribe(ProjectManager.TOPIC, new ProjectManagerListener() {
                    @Override
                    public void projectClosed(Project project) {
                        try {
                            closed.set(Files.readString(lockFile));
                        } catch (Exception e) {
                            closed.set(e.toString());
                        }
                    }
                });
        edt(() -> {
            // Closing the frame both closes the project and makes the IDE exit.
            frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
            return null;
        });
        assertEquals(List.of(), JsonParser.parseString(closed.get()).getAsJsonObject()
                .getAsJsonArray("workspaceFolders").asList());
        assertFalse(Files.exists(lockFile));
    }
}
