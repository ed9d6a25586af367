/*
 * Declares a one-method callback that takes a value of type T and returns nothing.
 */
package org.belsarix.plugin.vis.utils;

public interface Consumer<T> {
    void accept(T value);
}
