package net.lanmefen.ide;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DiagnosticsTest extends IdeTest {
    @BeforeAll
    static void open() throws Exception {
        file("B.java", "public class B {\n    java.util.List raw;\n    int x = \"s\";\n}\n");
        file("notes.txt", "int x = \"s\";\n");
        file("C.java", "class C { int x = \"s\"; }\n");
        // C.java is left unopened; its error must not appear in any answer.
        start("notes.txt", "B.java");
    }

    @Test
    void diagnosticsListErrorsBeforeWarnings() throws Exception {
        JsonArray all = json(call("GET", "/diagnostics", null)).getAsJsonArray("diagnostics");
        assertEquals(2, all.size());
        JsonObject error = all.get(0).getAsJsonObject();
        assertEquals(folder.resolve("B.java").toString(), error.get("file").getAsString());
        assertEquals("error", error.get("severity").getAsString());
        assertEquals(3, error.get("line").getAsInt());
        // Columns are 1-based with an exclusive end. In "    int x = \"s\";" the opening quote is
        // column 13 and the semicolon column 16, so the range covers the three characters of "s"
        // with its quotes.
        assertEquals(13, error.get("col").getAsInt());
        assertEquals(3, error.get("endLine").getAsInt());
        assertEquals(16, error.get("endCol").getAsInt());
        // A compiler finding carries an empty source and code, not a missing field.
        assertEquals("", error.get("source").getAsString());
        assertEquals("", error.get("code").getAsString());
        JsonObject warning = all.get(1).getAsJsonObject();
        assertEquals("warning", warning.get("severity").getAsString());
        assertEquals(2, warning.get("line").getAsInt());
        assertEquals(true, warning.get("message").getAsString().contains("raw"));
    }

    @Test
    void aFilterKeepsOneOpenFile() throws Exception {
        // The absolute path is sent with its slashes written as %2F, and it matches both of
        // B.java's findings.
        assertEquals(2, json(call("GET", "/diagnostics?file=" + folder.resolve("B.java").toString().replace("/", "%2F"), null))
                .getAsJsonArray("diagnostics").size());
        // A filter naming a file that is open but clean, or one with errors that is not open,
        // gives an empty list.
        assertEquals(0, json(call("GET", "/diagnostics?file=notes.txt", null)).getAsJsonArray("diagnostics").size());
        assertEquals(0, json(call("GET", "/diagnostics?file=C.java", null)).getAsJsonArray("diagnostics").size());
    }
}
