// Stand-in for the IDE's ProjectManager: the projects open now, in the order they opened.
package com.intellij.openapi.project;

import com.intellij.util.messages.Topic;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProjectManager {
    public static final Topic<ProjectManagerListener> TOPIC = new Topic<>("Project open and close events",
            ProjectManagerListener.class);
    private static final ProjectManager INSTANCE = new ProjectManager();
    final List<Project> open = new CopyOnWriteArrayList<>();

    public static ProjectManager getInstance() {
        return INSTANCE;
    }

    public Project[] getOpenProjects() {
        return open.toArray(new Project[0]);
    }
}
