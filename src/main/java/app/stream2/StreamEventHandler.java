package app.stream2;

import U1.i_2;

import android.view.Surface;

import app.stream.StreamSession;

import g2.q_2;

import h2.g_2;

public final class StreamEventHandler implements q_2 {

    public final int kind;

    public final Object target;

    public StreamEventHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object c(Object p0, Object p1, Object p2) {
        // kind fixes how the arguments are cast: 0 expects a Surface and two Integer sizes, 1 a
        // Throwable, and others ignore them.
        switch (kind) {
            case 0:
                g_2.e((Surface) p0, "surface");
                // Unboxing throws if a size is null.
                final int width = (Integer) p1;
                final int height = (Integer) p2;

                StreamSession session = (StreamSession) target;
                // While streaming, surface changes are ignored and prepareSurface is not called.
                if (!session.streaming) {
                    session.prepareSurface((Surface) p0, width, height);
                }
                break;

            case 1:
                ((g1.a_2) target).f((Throwable) p0);
                break;

            default:
                final var pending = (u2.g_2) target;
                pending.b();
                break;
        }

        return i_2.a;
    }
}
