// Stand-in for the ad-consent SDK's form module: plain, it points back at its component.
package consent;

public final class FormModule {
    public final FormComponent component;

    public FormModule(FormComponent component) {
        this.component = component;
    }
}
