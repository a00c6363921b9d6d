/*
 * Mirrors TokenPrimary: the payload goes to TokenBase, and the empty payload is decoded by
 * TokenCodec from an empty string.
 */
package app.token;

final class TokenSecondary extends TokenBase {
    TokenSecondary(byte[] payload) {
        super(payload);
    }

    @Override
    protected byte[] emptyPayload() {
        return TokenCodec.decode("");
    }
}
