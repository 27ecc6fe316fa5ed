/*
 * Receives log messages at an int level, either as a resource id with arguments or as plain text.
 */
package logging;

/**
 * Logging callback.
 */
public interface Logger2 {

    void log(final int level, final int resourceId, final Object... objects);

    void log(final int level, final String text);

}
