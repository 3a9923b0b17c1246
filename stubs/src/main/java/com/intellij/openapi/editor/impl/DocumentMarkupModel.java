// Stand-in for the IDE's DocumentMarkupModel. The stand-in's analysis is the JDK's compiler, run on
// an open .java document's current text with its output thrown away: each error, warning and note
// becomes a highlighter. Other documents have none.
package com.intellij.openapi.editor.impl;

import com.intellij.codeInsight.daemon.impl.HighlightInfo;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.ex.MarkupModelEx;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.io.OutputStream;
import java.net.URI;
import java.util.List;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileManager;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

public final class DocumentMarkupModel {
    private DocumentMarkupModel() {}

    public static MarkupModel forDocument(Document document, Project project, boolean create) {
        // The project and create arguments are ignored, and every getAllHighlighters call compiles
        // the text afresh instead of returning stored highlighters. With create false the IDE may
        // return null when no model exists yet, but a model is always returned here.
        return (MarkupModelEx) () -> analyse(document);
    }

    private static RangeHighlighter[] analyse(Document document) {
        VirtualFile file = FileDocumentManager.getInstance().getFile(document);
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (file == null || !file.getName().endsWith(".java") || compiler == null) return new RangeHighlighter[0];
        String text = document.getText();
        JavaFileObject source = new SimpleJavaFileObject(URI.create("string:///" + file.getName()), JavaFileObject.Kind.SOURCE) {
            @Override
            public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                return text;
            }
        };
        JavaFileManager discard = new ForwardingJavaFileManager<>(compiler.getStandardFileManager(null, null, null)) {
            @Override
            public JavaFileObject getJavaFileForOutput(Location location, String className, JavaFileObject.Kind kind, FileObject sibling) {
                return new SimpleJavaFileObject(URI.create("discard:///" + className + kind.extension), kind) {
                    @Override
                    public OutputStream openOutputStream() {
                        return OutputStream.nullOutputStream();
                    }
                };
            }
        };
        DiagnosticCollector<JavaFileObject> found = new DiagnosticCollector<>();
        compiler.getTask(null, discard, found, List.of("-Xlint:all", "-proc:none"), null, List.of(source)).call();
        return found.getDiagnostics().stream().filter(d -> d.getSource() == source).map(d -> {
            HighlightSeverity severity = d.getKind() == Diagnostic.Kind.ERROR ? HighlightSeverity.ERROR
                    : d.getKind() == Diagnostic.Kind.WARNING || d.getKind() == Diagnostic.Kind.MANDATORY_WARNING
                    ? HighlightSeverity.WARNING : HighlightSeverity.WEAK_WARNING;
            int start = (int) Math.max(0, d.getStartPosition());
            int end = (int) Math.max(start, d.getEndPosition());
            return new RangeHighlighter(new HighlightInfo(severity, start, end, d.getMessage(null)));
        }).toArray(RangeHighlighter[]::new);
    }
}
