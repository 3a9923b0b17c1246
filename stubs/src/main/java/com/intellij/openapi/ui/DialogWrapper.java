// Stand-in for the IDE's DialogWrapper: a Swing dialog with the center panel and a button for each
// action. OK runs doOKAction; Cancel and closing the window run doCancelAction. A dialog's size and
// place are remembered under its dimension key while the IDE runs.
package com.intellij.openapi.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public abstract class DialogWrapper {
    public static final int OK_EXIT_CODE = 0;
    public static final int CANCEL_EXIT_CODE = 1;

    public enum IdeModalityType { IDE, PROJECT, MODELESS }

    private static final Map<String, Rectangle> bounds = new HashMap<>();

    private final JDialog window;
    private final Disposable disposable = () -> {};
    private final Action okAction = new DialogWrapperAction("OK") {
        @Override
        protected void doAction(ActionEvent e) {
            doOKAction();
        }
    };
    private final Action cancelAction = new DialogWrapperAction("Cancel") {
        @Override
        protected void doAction(ActionEvent e) {
            doCancelAction();
        }
    };
    private boolean disposed;

    /**
     * The project and canBeParent are ignored and the window has no owner, and PROJECT modality
     * blocks the whole application in this stub; the IDE parents the dialog on the project's
     * window and, for PROJECT, blocks only that window.
     */
    protected DialogWrapper(Project project, boolean canBeParent, IdeModalityType ideModalityType) {
        window = new JDialog((Window) null, ideModalityType == IdeModalityType.MODELESS
                ? Dialog.ModalityType.MODELESS : Dialog.ModalityType.APPLICATION_MODAL);
        window.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        window.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                doCancelAction();
            }
        });
    }

    protected void init() {
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        for (Action action : createActions()) buttons.add(new JButton(action));
        window.add(createCenterPanel(), BorderLayout.CENTER);
        window.add(buttons, BorderLayout.SOUTH);
        window.pack();
    }

    public void setTitle(String title) {
        window.setTitle(title);
    }

    public void setOKButtonText(String text) {
        okAction.putValue(Action.NAME, text);
    }

    protected abstract JComponent createCenterPanel();

    protected Action[] createActions() {
        return new Action[]{getOKAction(), getCancelAction()};
    }

    protected Action getOKAction() {
        return okAction;
    }

    protected Action getCancelAction() {
        return cancelAction;
    }

    protected void doOKAction() {
        close(OK_EXIT_CODE);
    }

    public void doCancelAction() {
        close(CANCEL_EXIT_CODE);
    }

    /**
     * The exit code is dropped in this stub; the IDE keeps it for getExitCode and isOK.
     */
    public void close(int exitCode) {
        if (disposed) return;
        disposed = true;
        if (getDimensionServiceKey() != null) bounds.put(getDimensionServiceKey(), window.getBounds());
        window.dispose();
        Disposer.dispose(disposable);
    }

    protected String getDimensionServiceKey() {
        return null;
    }

    public Disposable getDisposable() {
        return disposable;
    }

    public Window getWindow() {
        return window;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void show() {
        Rectangle remembered = getDimensionServiceKey() == null ? null : bounds.get(getDimensionServiceKey());
        if (remembered != null) window.setBounds(remembered);
        else window.setLocationRelativeTo(null);
        window.setVisible(true);
    }

    protected abstract class DialogWrapperAction extends AbstractAction {
        protected DialogWrapperAction(String name) {
            super(name);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            doAction(e);
        }

        protected abstract void doAction(ActionEvent e);
    }
}
