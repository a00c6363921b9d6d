package app.bluetooth;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Mutable result holder. error may be null even when successful is false.
 */
public final class OperationResult {
   private boolean successful;
   private boolean finished;
   private Exception error;

   public OperationResult(boolean successful, boolean finished, Exception error) {
      this.successful = successful;
      this.finished = finished;
      this.error = error;
   }

   public final boolean isSuccessful() {
      return this.successful;
   }

   public final boolean isFinished() {
      return this.finished;
   }

   public final void setError(Exception error) {
      this.error = error;
   }

   public final void setSuccessful(boolean successful) {
      this.successful = successful;
   }

   public final void setFinished(boolean finished) {
      this.finished = finished;
   }

   // bits set in defaultsMask select the default value for the matching argument
   public OperationResult(boolean successful, boolean finished, Exception error, int defaultsMask, DefaultConstructorMarker marker) {
      // Mask 6 sets bits 2 and 4, giving (successful as passed, false, null). Mask 0 keeps all
      // three arguments.
      this((defaultsMask & 1) != 0 ? false : successful, (defaultsMask & 2) != 0 ? false : finished, (defaultsMask & 4) != 0 ? null : error);
   }
}
