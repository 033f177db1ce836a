/*
 * Mutable pair of a text label and a long value; the value starts at 0 and the label at null.
 */
package app.netstats;

public class LabelValuePair {

    public String getLabel() {
        return label;
    }
    public long getValue() {
        return value;
    }
    public void setLabel(String label) {
        this.label = label;
    }
    public void setValue(long value) {
        this.value = value;
    }
	public String label;
	public long value = 0;
}
