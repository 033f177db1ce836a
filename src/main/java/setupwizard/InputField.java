package setupwizard;

/**
 * One input of a setup wizard step (activation link, invite, names, MSISDN, OTP code...), kept in
 * a map under its id: the wizard reads and trims its value, and may show or hide it.
 */
public interface InputField {

    /** The text entered (or given), may be null. */
    String getValue();

    void setValue(String value);

    /** Shows or hides the input where it has a view. */
    void setVisible(boolean visible);
}
