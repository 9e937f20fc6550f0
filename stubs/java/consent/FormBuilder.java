// Stand-in for the ad-consent SDK's form builder: plain type; the stand-in never registers one, so
// no consent form is ever built.
package consent;

public final class FormBuilder {
}
