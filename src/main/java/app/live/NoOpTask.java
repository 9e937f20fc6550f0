/*
 * A FormStep whose run does nothing, for callers that need a step but no action.
 */
package app.live;

import callbacks.FormStep;

public final class NoOpTask implements FormStep {
  @Override
  public final void run() {
    // no-op
  }
}
