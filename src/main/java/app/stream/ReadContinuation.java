package app.stream;

import java.io.IOException;

import coroutine.Frame;

/**
 * Frame for StreamCodec.readFrom. Resuming stores the value and calls readFrom again with this
 * same frame.
 */
public final class ReadContinuation extends Frame {
   public Object result;
   public int label;
   public final StreamCodec codec;

   public ReadContinuation(StreamCodec delegate, Frame continuation) {
      super(continuation);
      this.codec = delegate;
   }

   @Override
   public final Object resume(Object value) throws IOException {
      this.result = value;
      // Sets only the sign bit; the lower 31 bits of label stay as they were.
      this.label |= Integer.MIN_VALUE;
      return this.codec.readFrom(this);
   }
}
