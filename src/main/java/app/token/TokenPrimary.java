/*
 * Passes its payload to TokenBase and supplies the empty payload through TokenCodec.
 */
package app.token;

final class TokenPrimary extends TokenBase {
    TokenPrimary(byte[] payload) {
        super(payload);
    }

    @Override
    protected byte[] emptyPayload() {
        return TokenCodec.decode("");
    }
}
