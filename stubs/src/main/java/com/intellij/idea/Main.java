// Stand-in for the IDE's start (the host's part): reads every META-INF/plugin.xml on the class path,
// registers its application services, opens PROJECT_DIR in a project window with each FILE (relative
// to PROJECT_DIR, or absolute) in an editor tab, and runs the postStartupActivities for the project.
package com.intellij.idea;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ProjectFrame;
import com.intellij.openapi.wm.ToolWindowFactory;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: Main PROJECT_DIR [FILE...]");
            System.exit(2);
        }
        Application application = new Application();
        ClassLoader loader = Main.class.getClassLoader();
        List<StartupActivity> activities = new ArrayList<>();
        Map<String, ToolWindowFactory> toolWindows = new LinkedHashMap<>();
        Map<String, AnAction> actions = new LinkedHashMap<>();
        // Every plugin.xml on the class path is read, with no regard to plugin dependencies or
        // load order, and the tags below are matched at any depth and in any namespace, where the
        // IDE reads extensions under their defaultExtensionNs.
        for (URL url : Collections.list(loader.getResources("META-INF/plugin.xml"))) {
            Element plugin;
            try (InputStream in = url.openStream()) {
                plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            }
            for (Element service : elements(plugin, "applicationService")) {
                String implementation = service.getAttribute("serviceImplementation");
                String serviceInterface = service.getAttribute("serviceInterface");
                application.registerService(serviceInterface.isEmpty() ? implementation : serviceInterface,
                        loader.loadClass(implementation));
            }
            for (Element activity : elements(plugin, "postStartupActivity"))
                activities.add((StartupActivity) create(loader, activity.getAttribute("implementation")));
            for (Element toolWindow : elements(plugin, "toolWindow"))
                toolWindows.put(toolWindow.getAttribute("id"),
                        (ToolWindowFactory) create(loader, toolWindow.getAttribute("factoryClass")));
            // Actions are keyed by their text, so a later action with the same text replaces an
            // earlier one, where the IDE registers actions under their id attribute.
            for (Element action : elements(plugin, "action"))
                actions.put(action.getAttribute("text"), (AnAction) create(loader, action.getAttribute("class")));
        }
        // Quitting from outside, such as Ctrl-C, disposes the services too.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> Disposer.dispose(application)));
        File folder = new File(args[0]).getAbsoluteFile();
        ProjectFrame[] frame = new ProjectFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            frame[0] = new ProjectFrame(folder.getPath(), toolWindows, actions);
            for (int i = 1; i < args.length; i++) {
                File io = new File(args[i]).isAbsolute() ? new File(args[i]) : new File(folder, args[i]);
                VirtualFile file = LocalFileSystem.getInstance().findFileByIoFile(io);
                if (file != null && !file.isDirectory())
                    new OpenFileDescriptor(frame[0].getProject(), file, 0, 0).navigate(false);
            }
            frame[0].setVisible(true);
        });
        for (StartupActivity activity : activities) activity.runActivity(frame[0].getProject());
    }

    private static List<Element> elements(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        List<Element> result = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) result.add((Element) nodes.item(i));
        return result;
    }

    private static Object create(ClassLoader loader, String className) throws ReflectiveOperationException {
        return loader.loadClass(className).getDeclaredConstructor().newInstance();
    }
}
