package app.token;

/**
 * Holds an encoded payload. The decoding of the app's hidden strings is not part of this tree.
 */
abstract class TokenBase {
    protected final byte[] payload;

    TokenBase(byte[] payload) {
        this.payload = payload;
    }

    protected abstract byte[] emptyPayload();
}
