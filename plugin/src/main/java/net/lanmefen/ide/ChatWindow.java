package net.lanmefen.ide;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowFactory;
import com.intellij.ui.JBColor;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import com.intellij.ui.jcef.JBCefApp;
import com.intellij.ui.jcef.JBCefBrowser;
import com.intellij.ui.jcef.JBCefJSQuery;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.handler.CefLifeSpanHandlerAdapter;
import org.cef.handler.CefLoadHandlerAdapter;
import org.jetbrains.annotations.NotNull;

/**
 * Tool window that shows the app's live chat panel in an embedded browser (JCEF). While the app
 * isn't open, or the IDE has no built-in browser, it shows a button that starts the app instead.
 */
public final class ChatWindow implements ToolWindowFactory, DumbAware {

    @Override
    public void createToolWindowContent(@NotNull Project project, @NotNull ToolWindow toolWindow) {
        // Starts the Link here as well, because this tool window can be created on its own.
        Link.get().start();
        View view = new View(project);
        Content content = ContentFactory.getInstance().createContent(view.root, "", false);
        // Disposing the content disposes the view, which stops polling and releases the browser
        // and bridge.
        content.setDisposer(view);
        toolWindow.getContentManager().addContent(content);
    }

    /**
     * The app's advertised panel endpoint — {@code {port, token}} from panel.json in the app's home
     * (json = {port, pid, token}), or null when the app isn't running or the file can't be read.
     */
    static String[] appPanel() {
        try {
            JsonObject info = JsonParser
                    .parseString(Files.readString(Link.appHome().resolve("panel.json")))
                    .getAsJsonObject();
            // A panel.json left behind by an exited app is ignored, because its pid is no longer
            // alive.
            boolean alive = ProcessHandle.of(info.get("pid").getAsLong())
                    .map(ProcessHandle::isAlive).orElse(false);
            if (!alive) return null;
            return new String[]{String.valueOf(info.get("port").getAsInt()),
                    info.get("token").getAsString()};
        } catch (Exception e) {
            // A missing file, bad JSON or a missing field all count as the app not being open.
            return null;
        }
    }

    private static final class View implements Disposable {
        final JPanel root = new JPanel(new BorderLayout());
        private final Project project;
        private final Timer poll;
        private JBCefBrowser browser;
        private JBCefJSQuery opener; // JS → Java: the panel's link clicks, opened via IDEA's handler
        private String shown = "";

        View(Project project) {
            this.project = project;
            refresh();
            // The app may open or close at any time — check again every few seconds
            poll = new Timer(3000, e -> refresh());
            poll.start();
        }

        /** The panel URL: the token on the query string, this project's folder, and the IDE theme. */
        private String url(String[] p) {
            // A project without a base path sends an empty cwd.
            String cwd = project.getBasePath() == null ? "" : project.getBasePath();
            String theme = JBColor.isBright() ? "light" : "dark";
            return "http://127.0.0.1:" + p[0] + "/panel"
                    + "?t=" + URLEncoder.encode(p[1], StandardCharsets.UTF_8)
                    + "&cwd=" + URLEncoder.encode(cwd, StandardCharsets.UTF_8)
                    + "&theme=" + theme;
        }

        private void refresh() {
            String[] p = appPanel();
            // The key combines port and token, e.g. port 5000 and token t give "5000:t". With no
            // panel the key is empty.
            String key = p == null ? "" : p[0] + ":" + p[1];
            // The component count check makes the first call build the view even though the key
            // starts out empty. After that, an unchanged app state is not rebuilt every poll.
            if (key.equals(shown) && root.getComponentCount() > 0) return; // nothing changed
            shown = key;
            String reason = p == null ? "the app isn't open"
                    : !JBCefApp.isSupported() ? "no built-in browser (JCEF)" : "showing the app's panel";
            Logger.getInstance(ChatWindow.class).info("LanmeFen chat: " + reason);
            root.removeAll();
            if (p == null) {
                root.add(button("LanmeFen isn't open"), BorderLayout.CENTER);
            } else if (!JBCefApp.isSupported()) {
                root.add(button("No built-in browser in this IDE"), BorderLayout.CENTER);
            } else {
                // The browser is created once and reused across app restarts. Only the URL is
                // reloaded, so the handlers are registered just once.
                if (browser == null) makeBrowser(url(p));
                else browser.loadURL(url(p));
                root.add(browser.getComponent(), BorderLayout.CENTER);
            }
            root.revalidate();
            root.repaint();
        }

        private void makeBrowser(String url) {
            browser = JBCefBrowser.createBuilder().build();
            // The browser lives and dies with this view.
            Disposer.register(this, browser);
            // Links open in the system browser. Other schemes are refused: a link must not be able
            // to run anything.
            opener = JBCefJSQuery.create(browser);
            opener.addHandler(target -> {
                // Only http and https URLs are opened. Anything else is dropped, and JS gets no
                // response.
                if (target.matches("^https?://.*")) BrowserUtil.browse(target);
                return null;
            });
            // Popups are denied so no stray JCEF window appears; http(s) targets go to the system browser.
            browser.getJBCefClient().addLifeSpanHandler(new CefLifeSpanHandlerAdapter() {
                @Override
                public boolean onBeforePopup(CefBrowser b, CefFrame f, String target, String name) {
                    if (target != null && target.matches("^https?://.*")) BrowserUtil.browse(target);
                    // Returning true cancels the popup in every case.
                    return true;
                }
            }, browser.getCefBrowser());
            // The panel signals a clicked link as a window message — bridge it back here.
            browser.getJBCefClient().addLoadHandler(new CefLoadHandlerAdapter() {
                @Override
                public void onLoadEnd(CefBrowser b, CefFrame f, int status) {
                    // Subframe loads are skipped, so the listener is added once per page load.
                    if (!f.isMain()) return;
                    // Only messages marked as coming from the panel, of type 'open' and with a
                    // string URL, reach the Java handler. The handler still applies its own scheme
                    // check.
                    b.executeJavaScript("window.addEventListener('message',function(e){var d=e.data;"
                            + "if(d&&d.source==='lanmefen-panel'&&d.type==='open'&&typeof d.url==='string'){"
                            + opener.inject("d.url") + "}});", b.getURL(), 0);
                }
            }, browser.getCefBrowser());
            // Loaded last, so the handlers are in place before the first page finishes loading.
            browser.loadURL(url);
        }

        private JPanel button(String message) {
            JPanel holder = new JPanel(new GridBagLayout());
            JPanel col = new JPanel(new BorderLayout(0, 12));
            col.add(new JBLabel(message, SwingConstants.CENTER), BorderLayout.NORTH);
            JButton open = new JButton("Open LanmeFen");
            // After the app starts, the next poll picks up its panel.json.
            open.addActionListener(e -> Actions.start(project.getBasePath(), project));
            col.add(open, BorderLayout.SOUTH);
            holder.add(col);
            return holder;
        }

        @Override
        public void dispose() {
            poll.stop();
            // The browser is released through Disposer.register. The bridge is disposed here.
            if (opener != null) Disposer.dispose(opener);
        }
    }
}
