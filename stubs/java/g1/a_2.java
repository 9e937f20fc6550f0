// Stand-in for the streaming engine's error callback.
package g1;

public interface a_2 {
    void f(Throwable error);
}
