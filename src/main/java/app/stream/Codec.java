package app.stream;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import app.live.action.Request;
import app.live.action.SecureRequest;
import async.Callback;
import coroutine.Frame;
import transport.RangeCall;
import transport.ValueCall;

/**
 * Abstract stream operations. Each takes the caller's continuation (Frame, Callback or a call
 * object) and returns Object rather than a typed value, so callers must cast.
 */
public abstract class Codec {
   public abstract Object decodeValue(Request request);

   public abstract Object encodeValue(boolean flag, Frame frame);

   public abstract Object flushBuffer(Callback callback) throws IOException;

   public abstract boolean isReady();

   public abstract Object readBytes(byte[] data, Frame frame);

   public abstract Object readFrom(Frame frame) throws IOException;

   public abstract Object readInt(int value, Frame frame);

   public abstract Object readLong(int value, ValueCall call);

   /**
    * Only readMessage declares key store and algorithm exceptions besides IOException.
    */
   public abstract Object readMessage(SecureRequest request) throws IOException, KeyStoreException, NoSuchAlgorithmException;

   public abstract Object readString(int value, ValueCall call);

   public abstract Object readVarint(int value, ValueCall call);

   public abstract Object skipBytes(Callback callback) throws IOException;

   public abstract Object writeBytes(byte[] data, Frame frame) throws IOException;

   public abstract Object writeRange(byte[] data, int offset, int length, RangeCall call);

   public abstract Object writeTo(Callback callback) throws IOException;
}
