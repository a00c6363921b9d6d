/*
 * Two-argument callback that merges two values into one result.
 */
package app.callbacks;

import kotlin.Function;

public interface Combiner extends Function {
    Object combine(Object first, Object second);
}
