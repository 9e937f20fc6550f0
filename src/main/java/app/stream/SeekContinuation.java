package app.stream;

import java.io.IOException;

import coroutine.Frame;

/**
 * Frame for StreamCodec.skipBytes. Resuming stores the value and calls skipBytes again with this
 * same frame.
 */
public final class SeekContinuation extends Frame {
   public Object result;
   public int label;
   public final StreamCodec codec;

   public SeekContinuation(StreamCodec delegate, Frame continuation) {
      super(continuation);
      this.codec = delegate;
   }

   @Override
   public final Object resume(Object value) throws IOException {
      this.result = value;
      // Only the sign bit is set; the lower 31 bits of label stay.
      this.label |= Integer.MIN_VALUE;
      return this.codec.skipBytes(this);
   }
}
