// Stand-in for the streaming engine's pending action.
package u2;

public interface g_2 {
    void b();
}
