/*
 * Starts the IDE inside the test's own JVM and finds the lock file the plugin writes for it. It
 * sends HTTP requests to the port and token named in that lock file. It also reaches into the
 * Swing UI on the event thread. start() must run before call() or callLater(), because requests
 * read the port and token from lock. Every wait goes through waitFor(), which polls for about 20
 * seconds, and find() polls the tree of showing windows until a component matches.
 */
package net.lanmefen.ide;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.idea.Main;
import com.intellij.openapi.wm.IdeFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * Starts the stand-in IDE with the plugin on a new project folder, the way the host does (Main reads
 * plugin.xml), and talks to the plugin the way the agent and the user do. Each test class runs in a
 * JVM of its own, whose user.home is target/home.
 */
abstract class IdeTest {
    /**
     * One client, shared by every request in the JVM.
     */
    static final HttpClient http = HttpClient.newHttpClient();
    /**
     * Created on first use and kept, so file() and start() in one class share the same folder.
     */
    static Path folder;
    static Path lockFile;
    /**
     * Null until start() has found the lock; a call made before then throws NullPointerException.
     */
    static JsonObject lock;

    static Path folder() throws Exception {
        // createTempDirectory needs its parent to exist already.
        Files.createDirectories(Path.of("target", "projects"));
        if (folder == null) folder = Files.createTempDirectory(Path.of("target", "projects"), "p").toAbsolutePath();
        return folder;
    }

    static void start(String... files) throws Exception {
        // The folder goes first, then the files to open: start("notes.txt", "B.java") passes
        // [folder, "notes.txt", "B.java"].
        String[] args = new String[files.length + 1];
        args[0] = folder().toString();
        System.arraycopy(files, 0, args, 1, files.length);
        Main.main(args);
        Path dir = Link.appHome().resolve("ide");
        waitFor(() -> {
            // Other lock files may sit in this folder, so the one kept is the one whose pid is
            // this JVM's. A missing folder or a half-written file throws, and the attempt is
            // simply retried.
            try (var locks = Files.list(dir)) {
                for (Path path : locks.filter(p -> p.toString().endsWith(".json")).toList()) {
                    JsonObject read = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
                    if (read.has("pid") && read.get("pid").getAsLong() == ProcessHandle.current().pid()) {
                        lockFile = path;
                        lock = read;
                        return true;
                    }
                }
            } catch (Exception ignored) {}
            return false;
        });
    }

    static Path file(String name, String text) throws Exception {
        return Files.writeString(folder().resolve(name), text);
    }

    /** A request with the lock's token, or with the given headers in its place. */
    static HttpResponse<String> call(String method, String path, String body, String... headers) throws Exception {
        return http.send(request(method, path, body, headers), HttpResponse.BodyHandlers.ofString());
    }

    /** The same request, answered later: for calls that wait on the user. */
    static CompletableFuture<HttpResponse<String>> callLater(String method, String path, String body) {
        return http.sendAsync(request(method, path, body), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpRequest request(String method, String path, String body, String... headers) {
        // The port is written using the JsonElement's toString, which gives the digits of a
        // number.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + lock.get("port") + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // Headers are name and value pairs; the builder rejects an odd count.
        request.headers(headers.length > 0 ? headers : new String[]{"Authorization", "Bearer " + lock.get("token").getAsString()});
        return request.build();
    }

    static JsonObject json(HttpResponse<String> response) {
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    /**
     * Runs work on the event thread and waits for it, rethrowing any Exception on the caller's
     * thread. An Error such as a failed assertion is not caught here and arrives wrapped by
     * invokeAndWait. Calling this from the event thread itself throws.
     */
    static <T> T edt(Callable<T> work) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(work.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        if (error.get() != null) throw error.get();
        return result.get();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 tries 100 ms apart, about 20 seconds, with one last check before giving up.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    static Frame frame() {
        // The first displayable IDE frame, or null when none is open.
        for (Frame frame : Frame.getFrames()) if (frame instanceof IdeFrame && frame.isDisplayable()) return frame;
        return null;
    }

    /** Waits for a component of the type that passes the test, in a window on screen. */
    static <T extends Component> T find(Class<T> type, Predicate<T> test) throws Exception {
        AtomicReference<T> found = new AtomicReference<>();
        waitFor(() -> {
            try {
                found.set(edt(() -> {
                    List<Component> all = new ArrayList<>();
                    for (Window window : Window.getWindows()) if (window.isShowing()) all.add(window);
                    // A breadth-first walk over a list that grows as it is read, hence the index
                    // loop rather than an iterator.
                    for (int i = 0; i < all.size(); i++) {
                        Component component = all.get(i);
                        if (type.isInstance(component) && component.isShowing() && passes(test, type.cast(component)))
                            return type.cast(component);
                        if (component instanceof Container container) all.addAll(List.of(container.getComponents()));
                    }
                    return null;
                }));
            } catch (Exception e) {
                // A failure on the event thread ends the wait at once instead of being retried.
                throw new RuntimeException(e);
            }
            return found.get() != null;
        });
        return found.get();
    }

    // A component still being filled, such as a page that loads off the event thread, can throw
    // while it is read: it has not passed yet.
    private static <T> boolean passes(Predicate<T> test, T component) {
        try {
            return test.test(component);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Opens the Tools menu, which runs the actions' update, and returns the item. */
    static JMenuItem menuItem(String text) throws Exception {
        // The first menu of the IDE frame's bar; this throws if no frame is open.
        javax.swing.JMenu menu = edt(() -> ((javax.swing.JFrame) frame()).getJMenuBar().getMenu(0));
        edt(() -> {
            // Selecting the menu and then deselecting it at once fires its selection events
            // without leaving it open.
            menu.setSelected(true);
            menu.setSelected(false);
            return null;
        });
        // Matched on the exact text of the item.
        for (Component item : menu.getMenuComponents())
            if (item instanceof JMenuItem menuItem && text.equals(menuItem.getText())) return menuItem;
        throw new AssertionError("no menu item " + text);
    }
}
