// Stand-in for the ad-consent SDK's consent request parameters: plain type; the stand-in request
// reads none.
package q0;

public final class i_2 {
    public i_2(int tag) {
    }
}
