package app.stream;

import java.io.IOException;

import coroutine.Frame;

/**
 * Frame for StreamCodec.flushBuffer. Resuming stores the value and calls flushBuffer again with
 * this same frame.
 */
public final class FlushContinuation extends Frame {
   public Object result;
   public int label;
   public final StreamCodec codec;

   public FlushContinuation(StreamCodec delegate, Frame continuation) {
      super(continuation);
      this.codec = delegate;
   }

   @Override
   public final Object resume(Object value) throws IOException {
      this.result = value;
      // Sets only the sign bit; the remaining 31 bits of label are unchanged.
      this.label |= Integer.MIN_VALUE;
      return this.codec.flushBuffer(this);
   }
}
