package app.bluetooth;

/**
 * Another holder for a static no-op method; calling noOp() has no effect.
 */
public abstract class EmptyActions {
    // Intentionally does nothing.
    public static void noOp() { }
}
