// Stand-in for the IDE's DumbAware marker: the stand-in never indexes, so it changes nothing.
package com.intellij.openapi.project;

public interface DumbAware {
}
