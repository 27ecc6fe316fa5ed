/*
 * Marker annotation kept only in source; the compiler drops it.
 */
package app.retention;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface SourceMarker54 {
}
