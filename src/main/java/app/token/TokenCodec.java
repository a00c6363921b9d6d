package app.token;

import java.nio.charset.StandardCharsets;

final class TokenCodec {
    private TokenCodec() {
    }

    /**
     * The decoder of the app's hidden strings is not part of this tree: this returns the input's
     * own bytes and recovers nothing.
     */
    static byte[] decode(String encoded) {
        return encoded.getBytes(StandardCharsets.UTF_8);
    }
}
