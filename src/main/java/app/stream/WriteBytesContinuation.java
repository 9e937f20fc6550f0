package app.stream;

import async.Callback;
import kotlin.Unit;
import coroutine.LambdaFrame;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import kotlin.ResultKt;

/**
 * Two-argument lambda frame that writes a whole byte array to stream.output when resumed.
 */
public final class WriteBytesContinuation extends LambdaFrame implements Function2 {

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
            ResultKt.throwOnFailure(obj);
            this.stream.output.write(this.data);
            return Unit.INSTANCE;
        } catch (Throwable thrown) {
            // Checked exceptions from write escape without being declared.
            throw rethrow(thrown);
        }
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope scope = (CoroutineScope) obj;
        Callback callback = (Callback) obj2;
        WriteBytesContinuation continuation = (WriteBytesContinuation) create(callback, scope);
        Unit unit = Unit.INSTANCE;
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
