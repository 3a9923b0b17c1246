/*
 * Wraps IDEA's diff panel for one review in a modeless dialog. Accept (the OK button) and Reject
 * both call review.finish, with "accept" or "reject", while Cancel leaves the review undecided.
 * The constructor builds the panel before init(), which is needed because createCenterPanel reads
 * it.
 */
package net.lanmefen.ide;

import com.intellij.diff.DiffManager;
import com.intellij.diff.DiffRequestPanel;
import com.intellij.diff.requests.DiffRequest;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;

import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.JComponent;

/** Modeless diff dialog for one review, with Accept and Reject buttons. */
final class ReviewDialog extends DialogWrapper {
    private final DiffRequestPanel panel;
    private final Link.Review review;

    ReviewDialog(Project project, DiffRequest req, Link.Review review) {
        super(project, true, IdeModalityType.MODELESS);
        this.review = review;
        // The panel is registered under the dialog's disposable, so it is released along with the
        // dialog.
        panel = DiffManager.getInstance().createRequestPanel(project, getDisposable(), getWindow());
        panel.setRequest(req);
        setTitle(req.getTitle());
        setOKButtonText("Accept");
        // Must run last, since init() calls createCenterPanel and createActions, which need panel
        // and review to be set.
        init();
    }

    @Override
    protected JComponent createCenterPanel() {
        JComponent c = panel.getComponent();
        c.setPreferredSize(new Dimension(900, 600));
        return c;
    }

    @Override
    protected Action[] createActions() {
        Action reject = new DialogWrapperAction("Reject") {
            @Override
            protected void doAction(ActionEvent e) {
                review.finish("reject");
            }
        };
        return new Action[]{getOKAction(), reject, getCancelAction()};
    }

    @Override
    protected void doOKAction() {
        review.finish("accept");
    }

    @Override
    public void doCancelAction() {
        // Closes the dialog without deciding the review
        close(CANCEL_EXIT_CODE);
    }

    @Override
    protected String getDimensionServiceKey() {
        // DialogWrapper remembers the dialog's size and position under this key between openings.
        return "LanmeFen.ReviewDialog";
    }
}
