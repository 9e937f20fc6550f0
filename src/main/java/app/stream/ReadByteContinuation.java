package app.stream;

import async.Callback;
import kotlin.Unit;
import coroutine.LambdaFrame;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import kotlin.ResultKt;

/**
 * Two-argument lambda frame that reads one byte from stream when resumed.
 */
public final class ReadByteContinuation extends LambdaFrame implements Function2 {

    public final TunnelStream stream;

    public ReadByteContinuation(TunnelStream tunnelStream, Callback callback) {
        super(2, callback);
        this.stream = tunnelStream;
    }

    @Override
    public final Object resume(Object obj) {
        try {
            ResultKt.throwOnFailure(obj);
            // awaitInput(1) is called before read(), and the int result is returned boxed.
            return Integer.valueOf(this.stream.awaitInput(1).read());
        } catch (Throwable thrown) {
            // Checked exceptions from awaitInput or read leave resume without being declared.
            throw rethrow(thrown);
        }
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope scope = (CoroutineScope) obj;
        Callback callback = (Callback) obj2;
        // Each invoke builds a new frame, and create does not use the scope argument.
        ReadByteContinuation continuation = (ReadByteContinuation) create(callback, scope);
        Unit unit = Unit.INSTANCE;
        return continuation.resume(unit);
    }

    @Override
    public final Callback create(Callback callback, Object obj) {
        return new ReadByteContinuation(this.stream, callback);
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
