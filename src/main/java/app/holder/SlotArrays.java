package app.holder;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.ThreadContextElement;

/**
 * Two parallel arrays of the same length: one value and one handler for each slot index.
 */
public final class SlotArrays {

  public final Object[] values;

  public final ThreadContextElement[] handlers;

  /**
   * Both arrays start all null; a negative slotCount throws NegativeArraySizeException.
   */
  public SlotArrays(int slotCount, CoroutineContext slotCache) {
    values = new Object[slotCount];
    handlers = new ThreadContextElement[slotCount];
  }

}
