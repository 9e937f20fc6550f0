package app.live;

/** Process-wide flag: consent has been asked in this process (LiveActivity.onCreate asks once). */
public final class ConsentState {
    public static boolean asked;
}
