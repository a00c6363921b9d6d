/*
 * Mutable holder for an operation's outcome. It keeps success and finished flags, readable through
 * getters, plus an exception; all three are set in the constructor and can be replaced later
 * through setters.
 */
package app.bluetooth;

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
}
