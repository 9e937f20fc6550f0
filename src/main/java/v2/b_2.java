package v2;

/** Process-wide flag: consent has been asked in this process (LiveActivity.onCreate asks once). */
public final class b_2 {
    public static boolean b;
}
