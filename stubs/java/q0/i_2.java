// Stand-in for the ad-consent SDK's consent request parameters: plain, it only keeps the value it
// was built with.
package q0;

public final class i_2 {
    public final int tag;

    public i_2(int tag) {
        this.tag = tag;
    }
}
