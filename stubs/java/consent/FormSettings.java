// Stand-in for the ad-consent SDK's form settings: plain type with no settings.
package consent;

public final class FormSettings {
}
