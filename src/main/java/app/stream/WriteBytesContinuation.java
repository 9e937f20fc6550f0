package app.stream;

import async.Callback;
import core.UnitValue;
import coroutine.LambdaFrame;
import fn.BinaryCall;
import scope.TaskScope;
import util.Utils;

/**
 * Two-argument lambda frame that writes a whole byte array to stream.output when resumed.
 */
public final class WriteBytesContinuation extends LambdaFrame implements BinaryCall {

    public final TunnelStream stream;
    public final byte[] data;

    public WriteBytesContinuation(
            TunnelStream tunnelStream, byte[] bytes, Callback callback) {
        super(2, callback);
        this.stream = tunnelStream;
        // The array is stored without copying and shared with frames made by create(). The caller
        // must not change it before the write happens.
        this.data = bytes;
    }

    @Override
    public final Object resume(Object obj) {
        try {
            Utils.checkResult(obj);
            this.stream.output.write(this.data);
            return UnitValue.INSTANCE;
        } catch (Throwable thrown) {
            // Checked exceptions from write escape without being declared.
            throw rethrow(thrown);
        }
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        TaskScope scope = (TaskScope) obj;
        Callback callback = (Callback) obj2;
        WriteBytesContinuation continuation = (WriteBytesContinuation) create(callback, scope);
        UnitValue unit = UnitValue.INSTANCE;
        // As in WriteByteContinuation, the result of resume is dropped and unit is returned.
        continuation.resume(unit);
        return unit;
    }

    @Override
    public final Callback create(Callback callback, Object obj) {
        return new WriteBytesContinuation(this.stream, this.data, callback);
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
