/*
 * Lets an object supply its text label through one method.
 */
package app.core;

public interface Labeled {
    String getLabel();
}
