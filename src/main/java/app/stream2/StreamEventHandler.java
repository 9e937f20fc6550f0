/*
 * Three-argument callback whose behavior is chosen by the kind fixed at construction. Kind 0
 * prepares the session's surface at the given size, kind 1 forwards a Throwable to an error
 * callback, and any other kind runs a pending action. The target's expected type depends on kind,
 * so a mismatch fails with ClassCastException.
 */
package app.stream2;

import kotlin.Unit;

import android.view.Surface;

import app.stream.ErrorCallback;
import app.stream.PendingAction;
import app.stream.StreamSession;

import kotlin.jvm.functions.Function3;

import kotlin.jvm.internal.Intrinsics;

public final class StreamEventHandler implements Function3 {

    public final int kind;

    public final Object target;

    public StreamEventHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object p0, Object p1, Object p2) {
        switch (kind) {
            case 0:
                Intrinsics.checkNotNullParameter((Surface) p0, "surface");
                final int width = (Integer) p1;
                final int height = (Integer) p2;

                StreamSession session = (StreamSession) target;
                // Surface events that arrive while the session is streaming are ignored.
                if (!session.streaming) {
                    session.prepareSurface((Surface) p0, width, height);
                }
                break;

            case 1:
                ((ErrorCallback) target).onError((Throwable) p0);
                break;

            default:
                final var pending = (PendingAction) target;
                pending.perform();
                break;
        }

        return Unit.INSTANCE;
    }
}
