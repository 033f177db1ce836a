package setupwizard;

/**
 * The activation link (or code) as an input field without a view, for activations started by the
 * SDK's registration config rather than typed into the wizard.
 */
public class ActivationLink implements InputField {

    private String value;

    public ActivationLink(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void setValue(String value) {
        this.value = value;
    }

    /** Has no view, so there is nothing to show or hide. */
    @Override
    public void setVisible(boolean visible) {
    }

    @Override
    public String toString() {
        return value;
    }
}
