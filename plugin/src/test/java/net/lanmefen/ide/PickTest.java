/*
 * Posts /pick, which shows a file chooser and answers only once the chooser has closed. So pick()
 * sends the request asynchronously, waits for the chooser, runs the checks and the answer on the
 * event thread, and then reads "paths". Four cases are covered: the defaults, a multi-select
 * folder chooser that is cancelled, a save dialog seeded with a file, and one seeded with a
 * folder.
 */
package net.lanmefen.ide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.swing.JFileChooser;

import org.junit.jupiter.api.Test;

class PickTest extends IdeTest {
    /** Posts /pick, lets the chooser it shows be checked and answered, and returns the paths. */
    static List<String> pick(String body, Consumer<JFileChooser> answer) throws Exception {
        // Sent asynchronously because the answer only comes once the chooser below has been
        // answered.
        CompletableFuture<HttpResponse<String>> response = callLater("POST", "/pick", body);
        JFileChooser chooser = find(JFileChooser.class, c -> true);
        edt(() -> {
            answer.accept(chooser);
            return null;
        });
        // Each element of the "paths" array becomes a string; a cancelled chooser answers an empty
        // list.
        return json(response.get()).getAsJsonArray("paths").asList().stream().map(p -> p.getAsString()).toList();
    }

    @Test
    void pickAnswersWhatWasChosen() throws Exception {
        Path a = file("A.txt", "a");
        start();
        // With an empty body the chooser takes files only and starts in the project folder.
        assertEquals(List.of(a.toString()), pick("{}", c -> {
            assertEquals(JFileChooser.FILES_ONLY, c.getFileSelectionMode());
            assertEquals(folder.toFile(), c.getCurrentDirectory());
            c.setSelectedFile(a.toFile());
            c.approveSelection();
        }));
        assertEquals(List.of(), pick("{\"folder\":true,\"many\":true,\"title\":\"Where?\"}", c -> {
            assertEquals(JFileChooser.DIRECTORIES_ONLY, c.getFileSelectionMode());
            assertTrue(c.isMultiSelectionEnabled());
            assertEquals("Where?", c.getDialogTitle());
            c.cancelSelection();
        }));
        // A file given as defaultPath is preselected, and save turns the chooser into a save
        // dialog.
        assertEquals(List.of(folder.resolve("B.txt").toString()), pick("{\"save\":true,\"defaultPath\":\"" + a + "\"}", c -> {
            assertEquals(JFileChooser.SAVE_DIALOG, c.getDialogType());
            assertEquals(a.toFile(), c.getSelectedFile());
            c.setSelectedFile(new File(folder.toFile(), "B.txt"));
            c.approveSelection();
        }));
        // A folder given as defaultPath becomes the current directory, with no file selected.
        assertEquals(List.of(), pick("{\"save\":true,\"defaultPath\":\"" + folder + "\"}", c -> {
            assertEquals(folder.toFile(), c.getCurrentDirectory());
            assertEquals(null, c.getSelectedFile());
            c.cancelSelection();
        }));
    }
}
