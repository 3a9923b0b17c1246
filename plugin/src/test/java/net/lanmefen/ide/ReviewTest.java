/*
 * Exercises /diff, /review, /review/cancel and the Reject LanmeFen's Edit menu item against A.txt.
 * The tests run in order because Link.get().reviews and the open IDE carry from one test to the
 * next, and the last test closes the IDE. review() posts a proposed change of A.txt from "now\n"
 * to "then\n" and waits until its dialog shows. The HTTP answer comes only when the review is
 * decided, and a review that is ended without a decision fails the waiting request.
 */
package net.lanmefen.ide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ReviewTest extends IdeTest {
    @BeforeAll
    static void open() throws Exception {
        file("A.txt", "now\n");
        start("A.txt");
    }

    static CompletableFuture<HttpResponse<String>> review() throws Exception {
        CompletableFuture<HttpResponse<String>> answer =
                callLater("POST", "/review", "{\"file\":\"A.txt\",\"original\":\"now\\n\",\"proposed\":\"then\\n\"}");
        find(JTextArea.class, area -> area.getText().equals("then\n"));
        return answer;
    }

    static void click(String text) throws Exception {
        // Any showing button with this exact text, in whatever window.
        JButton button = find(JButton.class, b -> text.equals(b.getText()));
        edt(() -> {
            button.doClick();
            return null;
        });
    }

    @Test
    @Order(1)
    void diffShowsTheOriginalBesideTheFile() throws Exception {
        assertEquals(200, call("POST", "/diff", "{\"file\":\"A.txt\",\"original\":\"before\\n\"}").statusCode());
        // The default title names the file and sets the given original ("before") against its text
        // now ("now").
        JFrame diff = find(JFrame.class, f -> f.getTitle().equals("A.txt: before and now"));
        find(JTextArea.class, t -> t.getText().equals("before\n") && SwingUtilities.getWindowAncestor(t) == diff);
        find(JTextArea.class, t -> t.getText().equals("now\n") && SwingUtilities.getWindowAncestor(t) == diff);

        // A missing file gives an empty side, and a given title replaces the default one.
        assertEquals(200, call("POST", "/diff", "{\"file\":\"gone.txt\",\"original\":\"x\",\"title\":\"Gone\"}").statusCode());
        JFrame gone = find(JFrame.class, f -> f.getTitle().equals("Gone"));
        find(JTextArea.class, t -> t.getText().isEmpty() && SwingUtilities.getWindowAncestor(t) == gone);
        // Without an original the request is refused with 400.
        assertEquals(400, call("POST", "/diff", "{\"file\":\"A.txt\"}").statusCode());
    }

    @Test
    @Order(2)
    void theDialogsButtonsDecide() throws Exception {
        CompletableFuture<HttpResponse<String>> accepted = review();
        click("Accept");
        assertEquals("{\"decision\":\"accept\"}", accepted.get().body());
        // Wait until the decided review has left the list, so the next review starts as the only
        // one there.
        waitFor(() -> Link.get().reviews.isEmpty());
        CompletableFuture<HttpResponse<String>> rejected = review();
        click("Reject");
        assertEquals("{\"decision\":\"reject\"}", rejected.get().body());
        // A body with no proposed text is refused with 400.
        assertEquals(400, call("POST", "/review", "{\"file\":\"A.txt\",\"original\":\"\"}").statusCode());
    }

    @Test
    @Order(3)
    void cancelLeavesTheRequestWaitingUntilReviewCancel() throws Exception {
        CompletableFuture<HttpResponse<String>> waiting = review();
        click("Cancel");
        // Cancel closes the dialog, but the review stays first in the list and its request keeps
        // waiting.
        waitFor(() -> Link.get().reviews.get(0).dialog.isDisposed());
        assertFalse(waiting.isDone());
        // Cancelling by file closes the one waiting review, and the request then ends with no
        // answer, which get() reports as ExecutionException.
        var cancelled = json(call("POST", "/review/cancel", "{\"file\":\"A.txt\"}"));
        assertTrue(cancelled.get("ok").getAsBoolean());
        assertEquals(1, cancelled.get("closed").getAsInt());
        assertThrows(ExecutionException.class, waiting::get);
    }

    @Test
    @Order(4)
    void theMenuDecidesTheWaitingReview() throws Exception {
        // With no review waiting the item is disabled; menuItem() reopens the menu so the state is
        // current.
        assertFalse(menuItem("Reject LanmeFen's Edit").isEnabled());
        CompletableFuture<HttpResponse<String>> rejected = review();
        JMenuItem reject = menuItem("Reject LanmeFen's Edit");
        assertTrue(reject.isEnabled());
        edt(() -> {
            reject.doClick();
            return null;
        });
        assertEquals("{\"decision\":\"reject\"}", rejected.get().body());
    }

    @Test
    @Order(5)
    void quittingEndsTheWaitingReviews() throws Exception {
        CompletableFuture<HttpResponse<String>> waiting = review();
        Frame frame = frame();
        edt(() -> {
            // Closing the frame quits the IDE, and the waiting review's request fails instead of
            // being answered.
            frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
            return null;
        });
        assertThrows(ExecutionException.class, waiting::get);
    }
}
