/*
 * Drives the LanmeFen tool window and the Open LanmeFen action in the running IDE. The tests run
 * in a fixed order because each one leaves state that the next one builds on. Setup collects every
 * message on the IDE's BrowserUtil logger into browsed. It also writes a panel.json naming a
 * process that has already exited and sets the showChat property before starting. The tests then
 * check the "isn't open" panel, the warning when only an empty folder sits at the LANMEFEN_APP
 * path, the panel once that path links to the lanmefen-app under ../stubs, and the panel's return
 * after that app's process is killed.
 */
package net.lanmefen.ide;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AppTest extends IdeTest {
    // LANMEFEN_APP names this path; each test makes it what it needs.
    static final Path app = Path.of(System.getenv("LANMEFEN_APP"));
    /**
     * Records on this logger are how test 3 learns which links were opened: it expects exactly one
     * "browse" message.
     */
    static final java.util.logging.Logger browser = java.util.logging.Logger.getLogger("#com.intellij.ide.BrowserUtil");
    /**
     * A copy-on-write list, because the handler may add from whatever thread logs while the test
     * thread reads.
     */
    static final List<String> browsed = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void open() throws Exception {
        browser.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                browsed.add(record.getMessage());
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        });
        // deleteIfExists also removes a symbolic link left by an earlier run; it then leaves an
        // empty directory, so test 2 finds nothing to run and test 3 can replace it with a link.
        Files.deleteIfExists(app);
        Files.createDirectories(app);
        // Start "true" and wait for it to exit, giving a pid that no longer runs, so the
        // panel.json written below describes an app that is gone.
        Process gone = new ProcessBuilder("true").start();
        gone.waitFor();
        Files.createDirectories(Link.appHome());
        Files.writeString(Link.appHome().resolve("panel.json"), "{\"port\":1,\"pid\":" + gone.pid() + ",\"token\":\"t\"}");
        // Set before start() so the property is already in place when the IDE comes up.
        System.setProperty("lanmefen.lab.showChat", "true");
        start();
    }

    @Test
    @Order(1)
    void showChatShowsTheToolWindowWhileNoAppRuns() throws Exception {
        find(JLabel.class, label -> "LanmeFen isn't open".equals(label.getText()));
        find(JButton.class, button -> "Open LanmeFen".equals(button.getText()));
    }

    @Test
    @Order(2)
    void openWarnsWhenTheAppIsNotFound() throws Exception {
        JMenuItem open = menuItem("Open LanmeFen");
        // invokeLater rather than edt(): the click shows a modal dialog, and invokeAndWait would
        // not return until that dialog closed.
        SwingUtilities.invokeLater(open::doClick);
        JOptionPane warning = find(JOptionPane.class,
                pane -> String.valueOf(pane.getMessage()).startsWith("LanmeFen was not found on this computer"));
        edt(() -> {
            // Setting the pane's value closes the dialog around it, as pressing OK would.
            warning.setValue(JOptionPane.OK_OPTION);
            return null;
        });
    }

    @Test
    @Order(3)
    void openStartsTheAppWhosePanelShows() throws Exception {
        Files.delete(app);
        // Made absolute because a relative link target is resolved against the link's own folder,
        // not the working directory.
        Files.createSymbolicLink(app, Path.of("../stubs/lanmefen-app").toAbsolutePath());
        JMenuItem open = menuItem("Open LanmeFen");
        edt(() -> {
            open.doClick();
            return null;
        });
        // The page is only matched once it shows both the project folder and the theme; passes()
        // treats a page still loading as not yet matching.
        JEditorPane page = find(JEditorPane.class,
                pane -> pane.getText().contains("Folder: " + folder) && pane.getText().contains("Theme: light"));

        edt(() -> {
            page.fireHyperlinkUpdate(new HyperlinkEvent(page, HyperlinkEvent.EventType.ACTIVATED,
                    new URL("https://lanmefen.example/docs")));
            // This link has no URL, only a description naming a local file; the assertion below
            // expects it to be left unbrowsed.
            page.fireHyperlinkUpdate(new HyperlinkEvent(page, HyperlinkEvent.EventType.ACTIVATED, null, "file:///etc/passwd"));
            return null;
        });
        assertEquals(List.of("browse https://lanmefen.example/docs"), browsed);
    }

    @Test
    @Order(4)
    void theToolWindowGoesBackWhenTheAppQuits() throws Exception {
        // panel.json now holds the pid of the app started in test 3, not the exited pid from
        // setup; orElseThrow fails if that process has already ended.
        long pid = JsonParser.parseString(Files.readString(Link.appHome().resolve("panel.json")))
                .getAsJsonObject().get("pid").getAsLong();
        ProcessHandle.of(pid).orElseThrow().destroy();
        find(JLabel.class, label -> "LanmeFen isn't open".equals(label.getText()));
    }
}
