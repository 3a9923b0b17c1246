/*
 * Runs a small JSON-over-HTTP server on the loopback address through which an outside agent
 * process reads and drives the IDE. start() makes a token from 32 random bytes and binds an
 * OS-chosen port, and writeLock() publishes both, with the pid and open project folders, in a
 * per-port JSON file under appHome()/ide so the agent can find the server and authenticate to it.
 * Each request passes through handle(), which checks Host, Origin and the bearer token before
 * dispatching on method and path; IDE state is read on the event dispatch thread via onUi. Two
 * lists are shared with editor actions: pending, filled by addSelection and drained by GET
 * /pending, and reviews, where a /review call blocks its server thread until decide(), a cancel,
 * dispose() or a timeout finishes it.
 */
package net.lanmefen.ide;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.diff.DiffContentFactory;
import com.intellij.diff.DiffManager;
import com.intellij.diff.contents.DiffContent;
import com.intellij.diff.contents.DocumentContent;
import com.intellij.diff.requests.SimpleDiffRequest;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ApplicationNamesInfo;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.editor.ex.MarkupModelEx;
import com.intellij.openapi.editor.impl.DocumentMarkupModel;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.fileChooser.FileChooser;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserFactory;
import com.intellij.openapi.fileChooser.FileSaverDescriptor;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileWrapper;
import com.intellij.openapi.wm.IdeFocusManager;
import com.intellij.openapi.wm.IdeFrame;
import com.intellij.openapi.wm.WindowManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

// The IDE side of the agent's `ide` tool: it publishes a lock file with a
// port and token, serves token-protected endpoints on the loopback address,
// and reads the IDE's state live - projects, diagnostics, selection.
public final class Link implements Disposable {

    /**
     * Reported both in the lock file and by GET /health.
     */
    static final String VERSION = "1.0.2";

    /**
     * Request bodies are buffered in memory up to 12 * 1024 * 1024 = 12,582,912 bytes; body()
     * throws once the total passes that, and handle() turns that throw into a 413.
     */
    private static final int MAX_BODY = 12 * 1024 * 1024;
    /**
     * Cap, in characters, on selection text returned by selectionOf; longer text is cut and
     * flagged as truncated.
     */
    private static final int MAX_TEXT = 200_000;
    /**
     * How long a /review request holds its server thread waiting for a decision before it finishes
     * with no answer.
     */
    private static final long REVIEW_MINUTES = 60;

    /**
     * One Gson serialises every response and the lock file; with its default settings, map entries
     * whose value is null are left out of the JSON rather than written as null.
     */
    private final Gson gson = new Gson();
    /**
     * Null until start() binds, and again after dispose(); port() reports 0 and writeLock() does
     * nothing while it is null.
     */
    private HttpServer server;
    /**
     * Hex of 32 random bytes once start() has run; authorized() compares each bearer value against
     * it, and writeLock() publishes it.
     */
    private String token = "";
    /**
     * Set by writeLock to <port>.json in the ide directory and cleared by removeLock; touchLock
     * acts only while it is set.
     */
    private Path lockFile;

    // Selections or files shared from the editor, held until the agent
    // fetches them from /pending. At most ten are kept; the oldest goes first.
    private final List<Map<String, Object>> pending = new ArrayList<>();

    // Edits waiting on the user's decision, oldest first.
    final List<Review> reviews = new ArrayList<>();

    // A `/review` call and the diff it holds open until it gets an answer.
    final class Review {
        /**
         * Absolute path, which /review/cancel compares with its own resolved path to find the
         * reviews open on a file.
         */
        final String file;
        /**
         * The held request; review() answers it once the future completes.
         */
        final HttpExchange exchange;
        /**
         * Completed once, with the decision or with null for a cancel, timeout or dispose;
         * review() blocks on it.
         */
        final CompletableFuture<String> answer = new CompletableFuture<>();
        /**
         * Set on the event dispatch thread when the window is built; it stays null if the review
         * finishes before that, which is why finish and decide check for null.
         */
        ReviewDialog dialog;

        Review(String file, HttpExchange exchange) {
            this.file = file;
            this.exchange = exchange;
        }

        // Only the first decision counts; it also closes the review window.
        void finish(String decision) {
            // complete returns false when the future is already done, so a second finish, such as
            // a cancel racing a decision, changes nothing further.
            if (!answer.complete(decision)) return;
            // The removal takes the list's lock, the same lock decide and /review/cancel hold
            // while they iterate, so they never see the list mid-change.
            synchronized (reviews) {
                reviews.remove(this);
            }
            // The window is closed on the event dispatch thread, where dialog is also set, so a
            // window opened after finish was called is still seen here if it exists by then.
            ApplicationManager.getApplication().invokeLater(() -> {
                if (dialog != null && !dialog.isDisposed()) dialog.close(DialogWrapper.OK_EXIT_CODE);
            });
        }
    }

    /**
     * Looks this class up as an application-level service, so every caller shares one instance.
     */
    public static Link get() {
        return ApplicationManager.getApplication().getService(Link.class);
    }

    // ~/.local-harness when that directory exists (and is no symlink),
    // otherwise ~/.lanmefen.
    static Path appHome() {
        Path home = Path.of(System.getProperty("user.home"));
        Path legacy = home.resolve(".local-harness");
        // isSymbolicLink does not follow the link, so a symlinked .local-harness is passed over
        // even when it points at a real directory.
        if (Files.isDirectory(legacy) && !Files.isSymbolicLink(legacy)) return legacy;
        return home.resolve(".lanmefen");
    }

    // Only the first call starts the server; later calls return at once.
    synchronized void start() {
        // If binding fails below, server stays null, so a later call tries again with a fresh
        // token.
        if (server != null) return;
        // 32 random bytes format as a 64-character lowercase hex token.
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        token = HexFormat.of().formatHex(bytes);
        try {
            // An OS-assigned port on the loopback address.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        } catch (IOException ignored) {
            return;
        }
        // Daemon threads keep a long-held /review from stopping the JVM from exiting; the cached
        // pool adds threads as requests arrive, so a blocked review does not stall other calls.
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "LanmeFen link");
            thread.setDaemon(true);
            return thread;
        }));
        // A single context for every path; handle() does all checks and routing itself.
        server.createContext("/", this::handle);
        server.start();
        // The lock is written only after the server is listening, so the published port already
        // accepts connections when a client reads it.
        writeLock();
    }

    @Override
    public synchronized void dispose() {
        // The lock goes first, so clients stop finding this port before the listener shuts.
        removeLock();
        // stop(0) closes the listener without waiting for exchanges still in progress.
        if (server != null) server.stop(0);
        server = null;
        // A `/review` call still in flight would otherwise hold its posted
        // diff open forever with nothing left to answer it.
        for (Review review : new ArrayList<>(reviews)) review.finish(null);
        // Queued selections are dropped, since nothing can serve them once the server is gone.
        pending.clear();
    }

    private int port() {
        return server == null ? 0 : server.getAddress().getPort();
    }

    private static boolean alive(long pid) {
        // False when no process has that pid as well as when it has exited.
        return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
    }

    synchronized void writeLock() {
        // With no server there is no port or token to publish.
        if (server == null) return;
        try {
            Path dir = appHome().resolve("ide");
            Files.createDirectories(dir);
            // Sweep lock files left behind by IDE processes that are gone.
            try (var existing = Files.list(dir)) {
                for (Path path : existing.toList()) {
                    String name = path.getFileName().toString();
                    // Only <digits>.json names are treated as lock files, so temp files and other
                    // names are left alone, and this process's own port file is skipped here
                    // because it is rewritten below.
                    if (!name.matches("\\d+\\.json") || name.equals(port() + ".json")) continue;
                    try {
                        // A file that cannot be read or parsed, or whose pid is not a number,
                        // throws and is skipped without stopping the sweep; a file with no pid
                        // field is kept.
                        JsonObject old = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
                        // Example: a stale 51234.json naming pid 4321, which is no longer running,
                        // is deleted; one whose pid is still alive stays.
                        if (old.has("pid") && !alive(old.get("pid").getAsLong())) Files.deleteIfExists(path);
                    } catch (Exception ignored) {}
                }
            }
            lockFile = dir.resolve(port() + ".json");
            Map<String, Object> lock = new LinkedHashMap<>();
            lock.put("port", port());
            lock.put("token", token);
            lock.put("pid", ProcessHandle.current().pid());
            lock.put("ideName", ApplicationNamesInfo.getInstance().getFullProductName());
            // The list holds the projects open at the moment of writing and changes only when
            // writeLock runs again.
            lock.put("workspaceFolders", folders());
            lock.put("version", VERSION);
            // The temp name carries this process's pid, so two processes writing a lock for the
            // same port never share a temp file.
            Path temporary = dir.resolve(port() + ".json." + ProcessHandle.current().pid() + ".tmp");
            // The lock holds the token, so where the file system has POSIX rights the file is
            // created readable by this user alone before the token is written to it.
            Files.deleteIfExists(temporary);
            if (dir.getFileSystem().supportedFileAttributeViews().contains("posix"))
                Files.createFile(temporary, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
            // Where POSIX rights are not supported, createFile is skipped and writeString creates
            // the file with the file system's default rights.
            Files.writeString(temporary, gson.toJson(lock));
            // The atomic rename lets a reader see either the previous lock or the complete new
            // one, never a partly written file; if the move fails, the exception is swallowed and
            // no lock is published.
            Files.move(temporary, lockFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception ignored) {}
    }

    // Bumps the lock file's mtime without rewriting its contents.
    void touchLock() {
        try {
            // Does nothing before writeLock has set lockFile or after removeLock; a file deleted
            // from under it raises an IOException that is ignored.
            if (lockFile != null) Files.setLastModifiedTime(lockFile, FileTime.fromMillis(System.currentTimeMillis()));
        } catch (IOException ignored) {}
    }

    private synchronized void removeLock() {
        try {
            if (lockFile != null) Files.deleteIfExists(lockFile);
        } catch (IOException ignored) {}
        // Cleared even when the delete failed, so touchLock stops acting on the path.
        lockFile = null;
    }

    private void send(HttpExchange exchange, int status, Object body) {
        try {
            // Every response, errors included, is JSON; the declared length is the UTF-8 byte
            // count, not the string length, so non-ASCII text still matches its content-length.
            byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("content-type", "application/json; charset=utf-8");
            // no-store keeps responses that carry IDE state out of any cache.
            exchange.getResponseHeaders().set("cache-control", "no-store");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (IOException ignored) {
            // The client went away; nothing left to answer.
        } finally {
            // Closing in finally ends the exchange even when the client vanished partway through
            // the write.
            exchange.close();
        }
    }

    private boolean authorized(String header) {
        // The scheme match is case-sensitive, so "bearer abc" is refused.
        if (header == null || !header.startsWith("Bearer ")) return false;
        // substring(7) drops the "Bearer " prefix; MessageDigest.isEqual does not stop at the
        // first differing byte, and arrays of different lengths simply compare unequal.
        return MessageDigest.isEqual(header.substring(7).getBytes(StandardCharsets.UTF_8),
                token.getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[65536];
            int read;
            // The size is checked after each chunk, so at most one 64 KiB chunk beyond MAX_BODY is
            // buffered before the throw.
            while ((read = in.read(chunk)) > 0) {
                bytes.write(chunk, 0, read);
                // handle() matches this exact "too big" message to answer 413, so the two strings
                // must stay the same.
                if (bytes.size() > MAX_BODY) throw new IOException("too big");
            }
            String text = bytes.toString(StandardCharsets.UTF_8);
            // An empty or whitespace-only body acts as {}; valid JSON that is not an object throws
            // from getAsJsonObject and ends as a 500.
            return text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        }
    }

    private void handle(HttpExchange exchange) {
        try {
            // DNS rebinding defense - a browser page on evil.example dialing
            // 127.0.0.1 still sends Host: evil.example.
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).toLowerCase();
            if (!host.equals("127.0.0.1:" + port()) && !host.equals("localhost:" + port())) {
                send(exchange, 403, Map.of("error", "host")); return;
            }
            // Browser requests carry an Origin header; only non-browser
            // clients are served.
            if (exchange.getRequestHeaders().getFirst("Origin") != null) {
                send(exchange, 403, Map.of("error", "origin")); return;
            }
            // The token is compared only after the host and origin checks pass; a wrong or missing
            // token gets 401.
            if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, Map.of("error", "token")); return;
            }
            URI uri = exchange.getRequestURI();
            // The key joins method and path, e.g. "GET /diagnostics" for GET
            // /diagnostics?file=a.txt; the query is not part of it, and a trailing slash or any
            // other method falls to 404.
            switch (exchange.getRequestMethod() + " " + uri.getPath()) {
                case "GET /health" -> send(exchange, 200, Map.of(
                        "ok", true,
                        "ideName", ApplicationNamesInfo.getInstance().getFullProductName(),
                        "version", VERSION,
                        "workspaceFolders", folders()));
                // context() reads editor and project state, so it runs on the event dispatch
                // thread through onUi while this server thread waits.
                case "GET /context" -> send(exchange, 200, onUi(this::context));
                case "GET /diagnostics" -> {
                    // An absent file parameter gives null, which diagnostics() treats as every
                    // open file.
                    String file = query(uri, "file");
                    send(exchange, 200, Map.of(
                            "diagnostics", onUi(() -> diagnostics(file))));
                }
                case "GET /pending" -> {
                    List<Map<String, Object>> items;
                    // Copying and clearing in one locked step means an item added by addSelection
                    // meanwhile is neither lost nor served twice.
                    synchronized (pending) {
                        items = new ArrayList<>(pending);
                        pending.clear();
                    }
                    send(exchange, 200, Map.of("items", items));
                }
                case "POST /open" -> {
                    JsonObject params = body(exchange);
                    // open and diff return a {status, body} pair, so code running on the UI thread
                    // chooses the status and this thread sends it.
                    Object[] result = onUi(() -> open(params));
                    send(exchange, (int) result[0], result[1]);
                }
                case "POST /diff" -> {
                    JsonObject params = body(exchange);
                    Object[] result = onUi(() -> diff(params));
                    send(exchange, (int) result[0], result[1]);
                }
                // review() blocks this server thread until there is an outcome, and it answers the
                // exchange itself.
                case "POST /review" -> review(body(exchange), exchange);
                case "POST /review/cancel" -> {
                    // Finishes, without a decision, every review open on the
                    // named file.
                    File target = resolve(optString(body(exchange), "file"));
                    // A file that does not resolve matches no review, so the response reports
                    // closed as 0.
                    List<Review> cancelled = new ArrayList<>();
                    synchronized (reviews) {
                        for (Review review : reviews)
                            if (target != null && review.file.equals(target.getAbsolutePath())) cancelled.add(review);
                    }
                    // finish removes each review from the list, so it runs over the copy made
                    // under the lock rather than while reviews is being iterated.
                    for (Review review : cancelled) review.finish(null);
                    send(exchange, 200, Map.of("ok", true, "closed", cancelled.size()));
                }
                case "POST /pick" -> {
                    JsonObject params = body(exchange);
                    send(exchange, 200, Map.of("paths", onUi(() -> pick(params))));
                }
                default -> send(exchange, 404, Map.of("error", "not found"));
            }
        } catch (Exception e) {
            // The "too big" IOException from body() becomes 413; any other failure, including JSON
            // errors and exceptions rethrown by onUi, becomes 500 with its message.
            send(exchange, e instanceof IOException && "too big".equals(e.getMessage()) ? 413 : 500,
                    Map.of("error", String.valueOf(e.getMessage())));
        }
    }

    private static String optString(JsonObject params, String key) {
        // Gives null for a missing key and for arrays, objects or JSON null, none of which are
        // primitives; a number comes back as its text.
        return params.has(key) && params.get(key).isJsonPrimitive() ? params.get(key).getAsString() : null;
    }

    // Raw query string, for %-decoding by hand - the decoded query would
    // split the wrong way on an encoded '&' or '=' inside a value.
    private static String query(URI uri, String key) {
        String raw = uri.getRawQuery();
        if (raw == null) return null;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            // Example: "file=a%26b.txt&x=1" splits into "file=a%26b.txt" and "x=1", and the value
            // decodes to "a&b.txt"; pairs with no '=' or an empty name are skipped, the first
            // match wins, and '+' decodes to a space.
            if (equals > 0 && pair.substring(0, equals).equals(key))
                return URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    // Requests arrive on server threads, but IDE state is read on the event
    // dispatch thread - invokeAndWait passes a result (or a thrown exception)
    // back to the caller.
    private static <T> T onUi(Supplier<T> work) {
        // invokeAndWait blocks the server thread until the work has run on the event dispatch
        // thread.
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<RuntimeException> error = new AtomicReference<>();
        ApplicationManager.getApplication().invokeAndWait(() -> {
            try {
                result.set(work.get());
            } catch (RuntimeException e) {
                error.set(e);
            }
        });
        // Unchecked exceptions from the work are rethrown on the calling thread, where handle()
        // turns them into a 500.
        if (error.get() != null) throw error.get();
        return result.get();
    }

    static List<String> folders() {
        // Disposed projects and projects with no base path are left out; the paths are made
        // absolute.
        List<String> result = new ArrayList<>();
        for (Project project : ProjectManager.getInstance().getOpenProjects()) {
            String base = project.getBasePath();
            if (base != null && !project.isDisposed()) result.add(new File(base).getAbsolutePath());
        }
        return result;
    }

    static Project project() {
        // Prefers the project of the last focused IDE frame; with none, it takes the first open
        // project, or null when no project is open.
        IdeFrame frame = IdeFocusManager.getGlobalInstance().getLastFocusedFrame();
        Project active = frame == null ? null : frame.getProject();
        if (active != null && !active.isDisposed()) return active;
        Project[] open = ProjectManager.getInstance().getOpenProjects();
        return open.length == 0 ? null : open[0];
    }

    static Editor editor() {
        Project project = project();
        // Null when there is no project or no text editor is selected in it.
        return project == null ? null : FileEditorManager.getInstance(project).getSelectedTextEditor();
    }

    static VirtualFile fileOf(Editor editor) {
        // Null when there is no editor or its document has no backing file.
        return editor == null ? null : FileDocumentManager.getInstance().getFile(editor.getDocument());
    }

    static String pathOf(VirtualFile file) {
        // Files from any other virtual file system give null, so callers leave them out of paths,
        // lists and queued items.
        return file == null || !file.isInLocalFileSystem() ? null : new File(file.getPath()).getAbsolutePath();
    }

    static String language(VirtualFile file) {
        // The file type's name, lowercased.
        return file == null ? null : file.getFileType().getName().toLowerCase();
    }

    // The selection as the context endpoint reports it: null where nothing
    // (or only whitespace) is selected, 1-based lines, and the text clipped
    // at MAX_TEXT characters. A selection ending at the very start of a line
    // does not count that line.
    static Map<String, Object> selectionOf(Editor editor) {
        SelectionModel sel = editor.getSelectionModel();
        String text = sel.getSelectedText();
        if (text == null || text.isBlank()) return null;
        Document doc = editor.getDocument();
        int startLine = doc.getLineNumber(sel.getSelectionStart());
        int endOffset = sel.getSelectionEnd();
        int endLine = doc.getLineNumber(endOffset);
        if (endLine > startLine && doc.getLineStartOffset(endLine) == endOffset) endLine -= 1;
        Map<String, Object> result = new LinkedHashMap<>();
        // The length check uses the full text, so text cut at 200,000 characters is always marked
        // truncated.
        result.put("text", text.length() > MAX_TEXT ? text.substring(0, MAX_TEXT) : text);
        result.put("startLine", startLine + 1);
        result.put("endLine", endLine + 1);
        if (text.length() > MAX_TEXT) result.put("truncated", true);
        return result;
    }

    private Map<String, Object> context() {
        Map<String, Object> result = new LinkedHashMap<>();
        Project project = project();
        List<String> open = new ArrayList<>();
        if (project != null)
            for (VirtualFile file : FileEditorManager.getInstance(project).getOpenFiles()) {
                String path = pathOf(file);
                // Duplicates and non-local files are dropped, and the list stops growing at 100
                // paths.
                if (path != null && !open.contains(path) && open.size() < 100) open.add(path);
            }
        Editor editor = editor();
        VirtualFile file = fileOf(editor);
        result.put("file", pathOf(file));
        result.put("language", language(file));
        result.put("selection", editor == null ? null : selectionOf(editor));
        Map<String, Object> visible = null;
        if (editor != null) {
            Rectangle area = editor.getScrollingModel().getVisibleArea();
            // The top and bottom pixel rows of the visible area map to logical lines at x = 0; the
            // bottom can fall past the last line, so it is clamped, e.g. a 40-line file scrolled
            // to its end reports endLine 40.
            LogicalPosition top = editor.xyToLogicalPosition(new Point(0, area.y));
            LogicalPosition bottom = editor.xyToLogicalPosition(new Point(0, area.y + area.height));
            visible = Map.of(
                    "startLine", top.line + 1,
                    "endLine", Math.min(bottom.line + 1, editor.getDocument().getLineCount()));
        }
        result.put("visibleRange", visible);
        // True only when the document has changes not yet written to disk; false when there is no
        // file.
        result.put("unsaved", file != null && FileDocumentManager.getInstance().isFileModified(file));
        result.put("openFiles", open);
        return result;
    }

    // An absolute file path, or one against the active project's base.
    static File resolve(String path) {
        // Null or empty gives null, as does a relative path with no project or a project with no
        // base path; a relative path is joined as written, without normalising.
        if (path == null || path.isEmpty()) return null;
        File file = new File(path);
        if (file.isAbsolute()) return file;
        Project project = project();
        return project == null || project.getBasePath() == null ? null : new File(project.getBasePath(), path);
    }

    private static String severity(HighlightSeverity severity) {
        // Tests run from the highest level down, so a severity between two levels takes the lower
        // name: ERROR and above is "error", from WARNING up "warning", from WEAK_WARNING up
        // "info", and anything lower "hint".
        if (severity.compareTo(HighlightSeverity.ERROR) >= 0) return "error";
        if (severity.compareTo(HighlightSeverity.WARNING) >= 0) return "warning";
        if (severity.compareTo(HighlightSeverity.WEAK_WARNING) >= 0) return "info";
        return "hint";
    }

    /**
     * Sort key for diagnostics: indexOf gives "error" 0 through "hint" 3.
     */
    private static final List<String> ORDER = List.of("error", "warning", "info", "hint");

    private List<Map<String, Object>> diagnostics(String fileFilter) {
        List<Map<String, Object>> result = new ArrayList<>();
        Project project = project();
        if (project == null) return result;
        List<VirtualFile> files = new ArrayList<>();
        // A filter that does not resolve, or names a file the virtual file system can't find,
        // yields an empty list, not every open file.
        if (fileFilter != null) {
            File io = resolve(fileFilter);
            VirtualFile file = io == null ? null : LocalFileSystem.getInstance().findFileByIoFile(io);
            if (file != null) files.add(file);
        } else files.addAll(List.of(FileEditorManager.getInstance(project).getOpenFiles()));
        // Reads only the highlights already on the documents.
        ReadAction.run(() -> {
            for (VirtualFile file : files) {
                // getCachedDocument returns null for a file whose document is not loaded, so that
                // file is skipped rather than loaded.
                Document document = FileDocumentManager.getInstance().getCachedDocument(file);
                if (document == null) continue;
                // The true argument creates the document's markup model for the project when none
                // exists yet.
                MarkupModelEx model = (MarkupModelEx) DocumentMarkupModel.forDocument(document, project, true);
                for (RangeHighlighter highlighter : model.getAllHighlighters()) {
                    // Highlighters without a HighlightInfo, or whose info has no description,
                    // produce no entry.
                    HighlightInfo info = HighlightInfo.fromRangeHighlighter(highlighter);
                    if (info == null || info.getDescription() == null) continue;
                    // Everything below WEAK_WARNING is dropped here, so entries come out as
                    // "error", "warning" or "info", never "hint".
                    if (info.getSeverity().compareTo(HighlightSeverity.WEAK_WARNING) < 0) continue;
                    // Clamp offsets to the document, so a highlight reaching
                    // past its end still maps to a line.
                    int start = Math.min(info.getStartOffset(), document.getTextLength());
                    int end = Math.min(info.getEndOffset(), document.getTextLength());
                    int startLine = document.getLineNumber(start);
                    int endLine = document.getLineNumber(end);
                    Map<String, Object> entry = new LinkedHashMap<>();
                    entry.put("file", pathOf(file));
                    entry.put("severity", severity(info.getSeverity()));
                    entry.put("line", startLine + 1);
                    // Columns are 1-based offsets within the line, e.g. a highlight starting at
                    // offset 105 on a line that starts at 100 has col 6.
                    entry.put("col", start - document.getLineStartOffset(startLine) + 1);
                    entry.put("endLine", endLine + 1);
                    entry.put("endCol", end - document.getLineStartOffset(endLine) + 1);
                    String message = info.getDescription();
                    entry.put("message", message.length() > 2000 ? message.substring(0, 2000) : message);
                    entry.put("source", info.getInspectionToolId() == null ? "" : info.getInspectionToolId());
                    // code is always empty; source is the inspection id, or empty when there is
                    // none.
                    entry.put("code", "");
                    result.add(entry);
                    // Returning from the lambda ends both loops once 500 entries are collected.
                    if (result.size() >= 500) return;
                }
            }
        });
        // List.sort is stable, so within one severity the entries keep their file and highlighter
        // order.
        result.sort(Comparator.comparingInt(d -> ORDER.indexOf(d.get("severity"))));
        return result;
    }

    private Object[] open(JsonObject params) {
        // getAsString throws for an object, array or JSON null file value, which ends as a 500.
        File io = resolve(params.has("file") ? params.get("file").getAsString() : null);
        // refreshAndFindFileByIoFile refreshes the virtual file system first, so a file created on
        // disk just before the call is found.
        VirtualFile file = io == null ? null : LocalFileSystem.getInstance().refreshAndFindFileByIoFile(io);
        Project project = project();
        if (file == null || file.isDirectory() || project == null)
            return new Object[] { 404, Map.of("error", "No such file") };
        // A missing or non-positive line opens at the first line, via max(0, line - 1); a
        // non-numeric primitive makes getAsInt throw.
        int line = params.has("line") && params.get("line").isJsonPrimitive() ? params.get("line").getAsInt() : 0;
        // Opens the file with the caret on the given 1-based line.
        new OpenFileDescriptor(project, file, Math.max(0, line - 1), 0).navigate(true);
        return new Object[] { 200, Map.of("ok", true) };
    }

    // The file type by name alone, for highlighting diff contents.
    private static FileType typeOf(File io) {
        return FileTypeManager.getInstance().getFileTypeByFileName(io.getName());
    }

    // The stock diff window: left is the given original, right is what is
    // on disk now.
    private Object[] diff(JsonObject params) {
        File io = resolve(params.has("file") ? params.get("file").getAsString() : null);
        Project project = project();
        // The file need not exist: a missing file, or a directory, is compared against empty text
        // on the right.
        if (io == null || !params.has("original") || project == null)
            return new Object[] { 400, Map.of("error", "file and original are needed") };
        DiffContentFactory factory = DiffContentFactory.getInstance();
        // The left side is an in-memory document holding the given text, typed by file name only
        // so it gets highlighting.
        DocumentContent left = factory.create(project, params.get("original").getAsString(), typeOf(io));
        VirtualFile file = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(io);
        // When the file exists, the right side is built from the file itself rather than from a
        // text snapshot.
        DiffContent right = file == null || file.isDirectory()
                ? factory.create(project, "", typeOf(io))
                : factory.create(project, file);
        // An absent or empty title falls back to the file name, e.g. "Main.kt: before and now".
        String title = params.has("title") && !params.get("title").getAsString().isEmpty()
                ? params.get("title").getAsString() : io.getName() + ": before and now";
        // The 200 is returned as soon as the window has been requested; nothing here waits for it
        // to close.
        DiffManager.getInstance().showDiff(project, new SimpleDiffRequest(title, left, right, "Before", "Now"));
        return new Object[] { 200, Map.of("ok", true) };
    }

    // POST /review: open the window and hold the connection until the
    // decision lands or REVIEW_MINUTES pass.
    private void review(JsonObject params, HttpExchange exchange) {
        File io = resolve(params.has("file") ? params.get("file").getAsString() : null);
        Project project = project();
        // These failures answer at once with 400 and never list a review.
        if (io == null || !params.has("original") || !params.has("proposed") || project == null) {
            send(exchange, 400, Map.of("error", "file, original and proposed are needed"));
            return;
        }
        // Read before the review is listed, so a value that is no string fails with nothing left
        // waiting.
        String original = params.get("original").getAsString();
        String proposed = params.get("proposed").getAsString();
        // The path is stored absolute, so a /review/cancel that resolves "src/A.java" against the
        // same project matches it.
        Review review = new Review(io.getAbsolutePath(), exchange);
        synchronized (reviews) {
            reviews.add(review);
        }
        // The window is built later on the event dispatch thread while this server thread goes on
        // to block below.
        ApplicationManager.getApplication().invokeLater(() -> {
            if (review.answer.isDone()) return; // already cancelled before it opened
            DiffContentFactory factory = DiffContentFactory.getInstance();
            SimpleDiffRequest request = new SimpleDiffRequest(
                    io.getName() + " (LanmeFen's edit)",
                    factory.create(project, original, typeOf(io)),
                    factory.create(project, proposed, typeOf(io)),
                    "Now", "After the edit");
            // dialog is assigned before show, so finish and decide can find this window.
            review.dialog = new ReviewDialog(project, request, review);
            review.dialog.show();
        });
        String decision;
        try {
            // Blocks for up to REVIEW_MINUTES; finish from decide, /review/cancel or dispose
            // completes the future and wakes it.
            decision = review.answer.get(REVIEW_MINUTES, TimeUnit.MINUTES);
        } catch (Exception e) {
            // A timeout or interruption lands here; finish(null) removes the review and closes its
            // window.
            decision = null;
            review.finish(null); // closes the window
        }
        // No answer - cancelled, timed out, or the IDE went away - closes the
        // connection without a body.
        if (decision != null) send(exchange, 200, Map.of("decision", decision));
        else exchange.close();
    }

    // Answers the review whose window has focus; with none focused, the
    // oldest still waiting.
    void decide(String decision) {
        // The whole list is scanned, so if more than one window reports focus, the last one listed
        // wins.
        Review target = null;
        synchronized (reviews) {
            for (Review review : reviews)
                if (review.dialog != null && review.dialog.getWindow() != null && review.dialog.getWindow().isFocused())
                    target = review;
            // reviews is kept oldest first, so index 0 has waited longest.
            if (target == null && !reviews.isEmpty()) target = reviews.get(0);
        }
        // With nothing waiting, the status bar says so, when there is a project to show it in.
        if (target == null) {
            Project project = project();
            if (project != null) WindowManager.getInstance().getStatusBar(project).setInfo("LanmeFen: no edit is waiting");
            return;
        }
        // The decision string travels unchanged as the response to the held /review call.
        target.finish(decision);
    }

    // Native open/save dialog; returns the chosen paths, empty when cancelled.
    private List<String> pick(JsonObject params) {
        Project project = project();
        String title = params.has("title") ? params.get("title").getAsString() : null;
        List<String> paths = new ArrayList<>();
        // defaultPath overrides the project base; a path the virtual file system can't find gives
        // no start location.
        String defaultPath = params.has("defaultPath") ? params.get("defaultPath").getAsString()
                : project == null ? null : project.getBasePath();
        VirtualFile startAt = defaultPath == null ? null
                : LocalFileSystem.getInstance().findFileByPath(defaultPath);
        // For a save, a starting file splits into its folder and a proposed name, e.g. an existing
        // /tmp/out.txt gives folder /tmp and name out.txt; a starting folder gives no name.
        if (params.has("save") && params.get("save").getAsBoolean()) {
            FileSaverDescriptor descriptor = new FileSaverDescriptor(title == null ? "Save" : title, "");
            VirtualFile parent = startAt == null || startAt.isDirectory() ? startAt : startAt.getParent();
            String name = startAt == null || startAt.isDirectory() ? null : startAt.getName();
            VirtualFileWrapper wrapper = FileChooserFactory.getInstance()
                    .createSaveFileDialog(descriptor, project).save(parent, name);
            // A null wrapper means the dialog was cancelled, leaving the list empty; the chosen
            // file need not exist yet.
            if (wrapper != null) paths.add(wrapper.getFile().getAbsolutePath());
            return paths;
        }
        boolean folder = params.has("folder") && params.get("folder").getAsBoolean();
        boolean many = params.has("many") && params.get("many").getAsBoolean();
        // Files are chosen unless folder is set, in which case only folders are; jars are not
        // offered as files or browsed into, and many allows multiple selection.
        FileChooserDescriptor descriptor = new FileChooserDescriptor(!folder, folder, false, false, false, many);
        if (title != null) descriptor.setTitle(title);
        for (VirtualFile file : FileChooser.chooseFiles(descriptor, project, startAt)) {
            // Chosen files outside the local file system are dropped.
            String path = pathOf(file);
            if (path != null) paths.add(path);
        }
        return paths;
    }

    // "Add selection to agent": queue the editor's current selection (or
    // the whole file, when nothing is selected) as a pending item, served
    // on GET /pending.
    void addSelection(Editor editor) {
        Project project = project();
        VirtualFile file = fileOf(editor);
        Map<String, Object> item = new LinkedHashMap<>();
        item.put("file", pathOf(file));
        item.put("language", language(file));
        // selectionOf gives null for a blank selection, which then counts as nothing selected and
        // shares the whole file.
        Map<String, Object> selection = editor == null ? null : selectionOf(editor);
        String notice;
        if (selection != null) {
            item.put("text", selection.get("text"));
            item.put("startLine", selection.get("startLine"));
            item.put("endLine", selection.get("endLine"));
            notice = "LanmeFen: selection added";
        } else if (pathOf(file) != null) {
            // A file with nothing selected is shared as a whole: empty text
            // and null lines.
            item.put("text", "");
            item.put("startLine", null);
            item.put("endLine", null);
            notice = "LanmeFen: file added";
        } else
            notice = editor == null ? "LanmeFen: no file is open" : "LanmeFen: nothing selected";
        // Only items given a text key are queued; past ten the oldest go, so an eleventh item
        // pushes out the first.
        if (item.containsKey("text")) synchronized (pending) {
            pending.add(item);
            while (pending.size() > 10) pending.remove(0);
        }
        // The notice shows only when a project is found for its status bar.
        if (project != null)
            WindowManager.getInstance().getStatusBar(project).setInfo(notice);
    }
}
