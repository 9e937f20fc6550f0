// Stand-in for the ad-consent SDK's consent request parameters: plain type; the stand-in request
// reads none.
package consent;

public final class RequestParameters {
    public RequestParameters(int tag) {
    }
}
