package app.stream;

import async.Callback;
import kotlin.Unit;
import coroutine.LambdaFrame;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import kotlin.ResultKt;

/**
 * Two-argument lambda frame that writes the single int value to stream.output when resumed.
 */
public final class WriteByteContinuation extends LambdaFrame implements Function2 {

    public final TunnelStream stream;
    public final int value;

    public WriteByteContinuation(TunnelStream tunnelStream, int value, Callback callback) {
        super(2, callback);
        this.stream = tunnelStream;
        this.value = value;
    }

    @Override
    public final Object resume(Object obj) {
        ResultKt.throwOnFailure(obj);
        // resume declares no checked exceptions and has no catch, so this write cannot throw one.
        this.stream.output.write(this.value);
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope scope = (CoroutineScope) obj;
        Callback callback = (Callback) obj2;
        WriteByteContinuation continuation = (WriteByteContinuation) create(callback, scope);
        Unit unit = Unit.INSTANCE;
        // The result of resume is discarded, and invoke always returns Unit.INSTANCE.
        continuation.resume(unit);
        return unit;
    }

    @Override
    public final Callback create(Callback callback, Object obj) {
        return new WriteByteContinuation(this.stream, this.value, callback);
    }
}
