/*
 * Shows a running LanmeFen app's web panel in a tool window, or a launch button when no live app
 * is found. createToolWindowContent builds a View and sets it as the content's disposer, so
 * removing the tab stops its poll and releases its browser resources. The View polls appPanel
 * every three seconds; appPanel reads panel.json under the app home and returns port and token
 * only while the recorded pid is a live process. A new port or token reloads the existing browser,
 * and http(s) links and popups go to the system browser.
 */
package net.lanmefen.ide;

import com.google.gson.JsonParser;
import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.Disposable;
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
import javax.swing.Timer;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.handler.CefLifeSpanHandlerAdapter;
import org.cef.handler.CefLoadHandlerAdapter;
import org.jetbrains.annotations.NotNull;

/** The "LanmeFen" tool window: the running LanmeFen app's panel in a webview. */
public final class ChatWindow implements ToolWindowFactory, DumbAware {

    @Override
    public void createToolWindowContent(@NotNull Project project, @NotNull ToolWindow toolWindow) {
        Link.get().start();

        final var view = new View(project);
        final var content = ContentFactory.getInstance().createContent(view.root, "", false);
        // Removing the content disposes the view, which stops the timer and disposes the query and
        // the browser registered under it.
        content.setDisposer(view);
        toolWindow.getContentManager().addContent(content);
    }

    /** {port, token} when a LanmeFen app is running (pid written in
     *  panel.json still alive), else null. */
    static String[] appPanel() {
        try {
            var info = JsonParser.parseString(
                    Files.readString(Link.appHome().resolve("panel.json")))
                    .getAsJsonObject();
            // A missing key makes get return null; that exception, like a missing or malformed
            // file, is caught below and treated as no app.
            long pid = info.get("pid").getAsLong();

            // ProcessHandle.of is empty when no process has that pid, which counts as not alive.
            boolean alive = ProcessHandle.of(pid)
                    .map(ProcessHandle::isAlive)
                    .orElse(false);

            if (!alive) {
                return null;
            }

            // Index 0 is the port and index 1 the token; url and refresh rely on this order.
            return new String[] {
                    String.valueOf(info.get("port").getAsInt()),
                    info.get("token").getAsString()
            };
        } catch (Exception ignored) {
            return null;
        }
    }

    /** A tab's whole body: the browser once a LanmeFen app is found, else
     *  a launch prompt. Content re-resolves every few seconds by polling
     *  panel.json; the digest guard keeps an unchanged tab from rebuilding
     *  on each poll. */
    private static final class View implements Disposable {

        final JPanel root = new JPanel(new BorderLayout());

        private final Project project;
        private final Timer poll;

        private JBCefBrowser browser;
        private JBCefJSQuery opener;
        private String shown = "";

        View(Project project) {
            this.project = project;

            refresh();

            // Swing Timer fires on the event thread, so refresh can touch components directly; the
            // first refresh already ran synchronously above.
            poll = new Timer(3000, event -> refresh());
            poll.start();
        }

        private String url(String[] panel) {
            var base = project.getBasePath() == null ? "" : project.getBasePath();
            var theme = JBColor.isBright() ? "light" : "dark";

            return "http://127.0.0.1:" + panel[0] + "/panel?t=" + URLEncoder.encode(panel[1], StandardCharsets.UTF_8) + "&cwd=" + URLEncoder.encode(base, StandardCharsets.UTF_8) + "&theme=" + theme;
        }

        private void refresh() {
            var panel = appPanel();
            // Port 5123 and token abc give "5123:abc"; no app gives "", the same as the initial
            // shown value.
            var digest = panel == null ? "" : panel[0] + ":" + panel[1];

            // The component count check forces the very first build, when both digest and shown
            // are still "".
            if (digest.equals(shown) && root.getComponentCount() > 0) {
                return;
            }

            shown = digest;
            root.removeAll();

            if (panel == null) {
                root.add(notOpen(), BorderLayout.CENTER);
            } else if (!JBCefApp.isSupported()) {
                root.add(new JBLabel("This IDE has no built-in browser (JCEF), which LanmeFen's chat needs.", JBLabel.CENTER), BorderLayout.CENTER);
            } else {
                // One browser is made per view and reused across app restarts; while no app runs
                // it is only taken out of root, not disposed.
                if (browser == null) {
                    makeBrowser(url(panel));
                } else {
                    browser.loadURL(url(panel));
                }

                root.add(browser.getComponent(), BorderLayout.CENTER);
            }

            root.revalidate();
            root.repaint();
        }

        private void makeBrowser(String url) {
            browser = JBCefBrowser.createBuilder().setUrl(url).build();
            // Child of this view, so disposing the view disposes the browser too.
            Disposer.register(this, browser);

            // External http(s) links open in the system browser; page
            // script reaches Java through this query.
            opener = JBCefJSQuery.create(browser);
            opener.addHandler(target -> {
                if (target.matches("^https?://.*")) {
                    BrowserUtil.browse(target);
                }
                // Non-http(s) targets are ignored, and null sends no reply back to the page.
                return null;
            });

            // Popups never open inside the IDE; http(s) targets go to the
            // system browser instead.
            browser.getJBCefClient().addLifeSpanHandler(new CefLifeSpanHandlerAdapter() {
                @Override
                public boolean onBeforePopup(CefBrowser browser, CefFrame frame, String targetUrl, String targetFrameName) {
                    if (targetUrl != null && targetUrl.matches("^https?://.*")) {
                        BrowserUtil.browse(targetUrl);
                    }
                    // Returning true cancels the popup in every case.
                    return true;
                }
            }, browser.getCefBrowser());

            // On each main-frame load, forward the panel's "open" window
            // messages to the opener query.
            browser.getJBCefClient().addLoadHandler(new CefLoadHandlerAdapter() {
                @Override
                public void onLoadEnd(CefBrowser browser, CefFrame frame, int httpStatusCode) {
                    // Only the top page gets the listener, so iframes don't register their own.
                    if (!frame.isMain()) {
                        return;
                    }

                    // Each main-frame load is a fresh window, so the listener is added once per
                    // page; inject turns d.url into a call to the handler above.
                    browser.executeJavaScript("window.addEventListener('message',function(e){var d=e.data;if(d&&d.source==='lanmefen-panel'&&d.type==='open'&&typeof d.url==='string'){" + opener.inject("d.url") + "}});", browser.getURL(), 0);
                }
            }, browser.getCefBrowser());
        }

        private JPanel notOpen() {
            var panel = new JPanel(new GridBagLayout());
            var content = new JPanel(new BorderLayout(0, 12));

            content.add(new JBLabel("LanmeFen isn't open", JBLabel.CENTER), BorderLayout.NORTH);

            var open = new JButton("Open LanmeFen");
            // Once panel.json shows a live app, the next poll replaces this prompt with the
            // browser.
            open.addActionListener(event -> Actions.start(project.getBasePath(), project));
            content.add(open, BorderLayout.SOUTH);

            panel.add(content);

            return panel;
        }

        @Override
        public void dispose() {
            // Stopping the timer keeps refresh from running after disposal; the browser goes with
            // the view through its registration.
            poll.stop();
            if (opener != null) {
                Disposer.dispose(opener);
            }
        }
    }
}
