package app.holder;

import app.cache.SlotCache;
import app.slot.SlotHandler;

/**
 * Two parallel arrays of the same length: one value and one handler for each slot index.
 */
public final class SlotArrays {

  public final Object[] values;

  public final SlotHandler[] handlers;

  /**
   * Both arrays start all null; a negative slotCount throws NegativeArraySizeException.
   */
  public SlotArrays(int slotCount, SlotCache slotCache) {
    values = new Object[slotCount];
    handlers = new SlotHandler[slotCount];
  }

}
