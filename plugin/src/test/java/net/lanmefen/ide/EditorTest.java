/*
 * Exercises GET /context, POST /open and the Add Selection to LanmeFen action against A.java's
 * editor, which setup finds once and keeps in a. Tests select and edit in that editor directly on
 * the event thread and then read what the plugin reports. Any edit is undone before the assertions
 * run. /pending is read in pairs to show that reading it also empties the queue.
 */
package net.lanmefen.ide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EditorTest extends IdeTest {
    /**
     * The A.java editor found at setup, shared by every test in the class.
     */
    static JTextArea a;

    @BeforeAll
    static void open() throws Exception {
        file("A.java", "class A {\n    int a;\n    int b;\n}\n");
        file("notes.txt", "one\ntwo\nthree\nfour\n");
        start("A.java");
        a = find(JTextArea.class, area -> area.getText().startsWith("class A"));
    }

    @Test
    void contextTellsTheSelectedEditor() throws Exception {
        call("POST", "/open", "{\"file\":\"A.java\"}");
        // Lines 2 and 3 in full: the selection ends at the start of line 4, which does not count.
        edt(() -> {
            // With "class A {\n" at 10 characters and each "    int x;\n" at 11, this selects
            // offsets 10 to 32.
            a.select(a.getLineStartOffset(1), a.getLineStartOffset(3));
            return null;
        });
        JsonObject context = json(call("GET", "/context", null));
        assertEquals(folder.resolve("A.java").toString(), context.get("file").getAsString());
        assertEquals("java", context.get("language").getAsString());
        JsonObject selection = context.getAsJsonObject("selection");
        assertEquals("    int a;\n    int b;\n", selection.get("text").getAsString());
        assertEquals(2, selection.get("startLine").getAsInt());
        assertEquals(3, selection.get("endLine").getAsInt());
        assertEquals(1, context.getAsJsonObject("visibleRange").get("startLine").getAsInt());
        assertFalse(context.get("unsaved").getAsBoolean());
        assertEquals(folder.resolve("A.java").toString(), context.getAsJsonArray("openFiles").get(0).getAsString());
    }

    @Test
    void aLongSelectionIsClippedAndAnEditIsUnsaved() throws Exception {
        String before = a.getText();
        edt(() -> {
            // One character over 200000, so the reported selection is clipped to exactly 200000
            // and marked truncated; the edit also makes the file unsaved.
            a.setText("x".repeat(200_001));
            a.selectAll();
            return null;
        });
        JsonObject context = json(call("GET", "/context", null));
        // The text is restored before the assertions, so a failure does not leave the long text
        // for the other tests.
        edt(() -> {
            a.setText(before);
            return null;
        });
        assertEquals(200_000, context.getAsJsonObject("selection").get("text").getAsString().length());
        assertTrue(context.getAsJsonObject("selection").get("truncated").getAsBoolean());
        assertTrue(context.get("unsaved").getAsBoolean());
    }

    @Test
    void openPutsTheCaretOnTheLine() throws Exception {
        assertEquals(200, call("POST", "/open", "{\"file\":\"notes.txt\",\"line\":3}").statusCode());
        JTextArea notes = find(JTextArea.class, area -> area.getText().startsWith("one"));
        assertEquals(2, (int) edt(() -> notes.getLineOfOffset(notes.getCaretPosition())));
        String absolute = folder.resolve("A.java").toString();
        // An absolute path is accepted as well as one relative to the project folder.
        assertEquals(200, call("POST", "/open", "{\"file\":\"" + absolute + "\",\"line\":2}").statusCode());
        assertEquals(absolute, json(call("GET", "/context", null)).get("file").getAsString());
        assertEquals(1, (int) edt(() -> a.getLineOfOffset(a.getCaretPosition())));

        // "." names the project folder itself, a directory, and it gets the same 404 as a missing
        // file.
        for (String missing : new String[]{"nope.txt", "."}) {
            var response = call("POST", "/open", "{\"file\":\"" + missing + "\"}");
            assertEquals(404, response.statusCode());
            assertEquals("No such file", json(response).get("error").getAsString());
        }
    }

    @Test
    void addSelectionQueuesForPending() throws Exception {
        assertEquals(200, call("POST", "/open", "{\"file\":\"A.java\"}").statusCode());
        JMenuItem add = menuItem("Add Selection to LanmeFen");
        edt(() -> {
            // Offsets 0 to 5 are "class". The empty selection that follows still queues an item
            // with empty text, and the status label then reads "file added".
            a.select(0, 5);
            add.doClick();
            a.select(0, 0);
            add.doClick();
            return null;
        });
        find(JLabel.class, label -> label.getText().equals("LanmeFen: file added"));
        var items = json(call("GET", "/pending", null)).getAsJsonArray("items");
        assertEquals(2, items.size());
        assertEquals("class", items.get(0).getAsJsonObject().get("text").getAsString());
        assertEquals(1, items.get(0).getAsJsonObject().get("startLine").getAsInt());
        assertEquals("", items.get(1).getAsJsonObject().get("text").getAsString());
        // The first read emptied the queue, so a second read finds nothing.
        assertEquals(0, json(call("GET", "/pending", null)).getAsJsonArray("items").size());

        edt(() -> {
            // Twelve adds, but only ten items come back, so the queue holds at most ten.
            for (int i = 0; i < 12; i++) add.doClick();
            return null;
        });
        assertEquals(10, json(call("GET", "/pending", null)).getAsJsonArray("items").size());
    }
}
