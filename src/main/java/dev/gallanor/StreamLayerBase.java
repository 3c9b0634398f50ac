/*
 * Declares an abstract class with no fields, methods or constructors of its own.
 */
package dev.gallanor;

public abstract class StreamLayerBase {
}
