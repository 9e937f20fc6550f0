package app.stream;

import async.Callback;
import core.UnitValue;
import coroutine.LambdaFrame;
import fn.BinaryCall;
import scope.TaskScope;
import util.Utils;

/**
 * Two-argument lambda frame that writes the single int value to stream.output when resumed.
 */
public final class WriteByteContinuation extends LambdaFrame implements BinaryCall {

    public final TunnelStream stream;
    public final int value;

    public WriteByteContinuation(TunnelStream tunnelStream, int value, Callback callback) {
        super(2, callback);
        this.stream = tunnelStream;
        this.value = value;
    }

    @Override
    public final Object resume(Object obj) {
        Utils.checkResult(obj);
        // resume declares no checked exceptions and has no catch, so this write cannot throw one.
        this.stream.output.write(this.value);
        return UnitValue.INSTANCE;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        TaskScope scope = (TaskScope) obj;
        Callback callback = (Callback) obj2;
        WriteByteContinuation continuation = (WriteByteContinuation) create(callback, scope);
        UnitValue unit = UnitValue.INSTANCE;
        // The result of resume is discarded, and invoke always returns UnitValue.INSTANCE.
        continuation.resume(unit);
        return unit;
    }

    @Override
    public final Callback create(Callback callback, Object obj) {
        return new WriteByteContinuation(this.stream, this.value, callback);
    }
}
