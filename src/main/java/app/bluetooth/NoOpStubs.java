package app.bluetooth;

/**
 * Holder for a static no-op method; calling noOp() has no effect.
 */
public abstract class NoOpStubs {
    // Intentionally does nothing.
    public static void noOp() {}
}
