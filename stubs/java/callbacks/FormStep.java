// Stand-in for the ad-consent SDK's "form dismissed" listener: plain, run once the consent form
// step is over (with the stand-in no form is ever shown).
package callbacks;

public interface FormStep {
    void run();
}
