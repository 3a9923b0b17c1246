// Stand-in for the IDE's DiffRequest.
package com.intellij.diff.requests;

public abstract class DiffRequest {
    public abstract String getTitle();
}
