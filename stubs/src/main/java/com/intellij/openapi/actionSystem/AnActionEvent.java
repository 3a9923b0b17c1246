// Stand-in for the IDE's AnActionEvent: carries the project and its selected editor.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;

public class AnActionEvent {
    private final Project project;
    private final Editor editor;
    private final Presentation presentation;

    public AnActionEvent(Project project, Editor editor, Presentation presentation) {
        this.project = project;
        this.editor = editor;
        this.presentation = presentation;
    }

    @SuppressWarnings("unchecked")
    public <T> T getData(DataKey<T> key) {
        // Any key but EDITOR gives null, where the IDE answers the key from the event's data
        // context.
        return key == CommonDataKeys.EDITOR ? (T) editor : null;
    }

    public Project getProject() {
        return project;
    }

    public Presentation getPresentation() {
        return presentation;
    }
}
