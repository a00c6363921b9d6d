/*
 * Hands out a fresh, empty companion-device AssociationRequest builder on each call.
 */
package app.bluetooth;

import android.companion.AssociationRequest;

public abstract class AssociationRequestFactory {

    public static AssociationRequest.Builder newBuilder() {
        return new AssociationRequest.Builder();
    }
}
