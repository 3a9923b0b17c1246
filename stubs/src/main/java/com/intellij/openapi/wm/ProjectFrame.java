// Stand-in for the IDE's project window (the host's part): editor tabs, a button for each tool
// window, a Tools menu with the plugins' actions, and a status bar. Activating it tells the
// application; closing it closes the project, and the stand-in IDE exits with its last project.
package com.intellij.openapi.wm;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationActivationListener;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.util.Disposer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class ProjectFrame extends javax.swing.JFrame implements IdeFrame, StatusBar {
    private final Project project;
    private final JLabel status = new JLabel(" ");
    private final JPanel side = new JPanel(new BorderLayout());

    public ProjectFrame(String basePath, Map<String, ToolWindowFactory> toolWindows, Map<String, AnAction> actions) {
        super(new java.io.File(basePath).getName() + " - " + basePath);
        project = new Project(basePath);
        JTabbedPane tabs = new JTabbedPane();
        project.registerService(FileEditorManager.class, new FileEditorManager(tabs));
        project.registerService(StatusBar.class, this);
        ToolWindowManager manager = new ToolWindowManager();
        project.registerService(ToolWindowManager.class, manager);

        JToolBar stripe = new JToolBar(JToolBar.VERTICAL);
        stripe.setFloatable(false);
        toolWindows.forEach((id, factory) -> {
            ToolWindow window = new ToolWindow(this, factory);
            manager.windows.put(id, window);
            JButton button = new JButton(id);
            button.addActionListener(e -> {
                if (window.isVisible()) window.hide();
                else window.show();
            });
            stripe.add(button);
        });
        side.setPreferredSize(new Dimension(420, 0));
        side.setVisible(false);

        JMenu menu = new JMenu("Tools");
        actions.forEach((text, action) -> {
            JMenuItem item = new JMenuItem(text);
            item.addActionListener(e -> action.actionPerformed(event()));
            menu.add(item);
        });
        // Each item's enabled state comes from its action's update, run as the menu opens.
        menu.addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(MenuEvent e) {
                int i = 0;
                for (AnAction action : actions.values()) {
                    AnActionEvent event = event();
                    // update always runs on the Swing thread here, whatever getActionUpdateThread
                    // returns; the IDE calls it on a background thread for BGT actions.
                    action.update(event);
                    menu.getItem(i++).setEnabled(event.getPresentation().isEnabled());
                }
            }

            @Override
            public void menuDeselected(MenuEvent e) {}

            @Override
            public void menuCanceled(MenuEvent e) {}
        });
        JMenuBar bar = new JMenuBar();
        bar.add(menu);
        setJMenuBar(bar);

        add(tabs, BorderLayout.CENTER);
        add(status, BorderLayout.SOUTH);
        JPanel right = new JPanel(new BorderLayout());
        right.add(side, BorderLayout.CENTER);
        right.add(stripe, BorderLayout.EAST);
        add(right, BorderLayout.EAST);

        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowActivated(WindowEvent e) {
                IdeFocusManager.getGlobalInstance().lastFocused = ProjectFrame.this;
                // Fires on every frame activation, including a switch between project windows; the
                // IDE publishes it only when the whole application gains focus.
                ApplicationManager.getApplication().getMessageBus()
                        .syncPublisher(ApplicationActivationListener.TOPIC).applicationActivated(ProjectFrame.this);
            }

            @Override
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
        setSize(1200, 800);
    }

    private AnActionEvent event() {
        return new AnActionEvent(project, FileEditorManager.getInstance(project).getSelectedTextEditor(), new Presentation());
    }

    void showToolWindow(Component content) {
        side.removeAll();
        if (content != null) side.add(content, BorderLayout.CENTER);
        side.setVisible(content != null);
        side.revalidate();
        side.repaint();
    }

    private void close() {
        if (IdeFocusManager.getGlobalInstance().lastFocused == this) IdeFocusManager.getGlobalInstance().lastFocused = null;
        Disposer.dispose(project);
        ApplicationManager.getApplication().getMessageBus().syncPublisher(ProjectManager.TOPIC).projectClosed(project);
        dispose();
        if (ProjectManager.getInstance().getOpenProjects().length > 0) return;
        // The IDE exits with its last project: the services go, then every window left.
        Disposer.dispose(ApplicationManager.getApplication());
        for (java.awt.Window window : java.awt.Window.getWindows()) window.dispose();
    }

    @Override
    public Project getProject() {
        return project;
    }

    @Override
    public void setInfo(String text) {
        status.setText(text == null || text.isEmpty() ? " " : text);
    }
}
