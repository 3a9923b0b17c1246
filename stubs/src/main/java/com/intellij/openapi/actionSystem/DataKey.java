// Stand-in for the IDE's DataKey: names one kind of data an action event can carry.
package com.intellij.openapi.actionSystem;

public final class DataKey<T> {
    private DataKey() {}

    public static <T> DataKey<T> create(String name) {
        // The name is dropped and each call makes a new key, where the IDE keeps one key per name.
        return new DataKey<>();
    }
}
