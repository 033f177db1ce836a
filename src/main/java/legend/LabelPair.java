package legend;

/**
 * Two values shown together: a legend entry (series name, colour hex) or an axis tick (position,
 * text).
 */
public class LabelPair {
    public final Object name;
    public final Object color;

    public LabelPair(Object name, Object color) {
        this.name = name;
        this.color = color;
    }
}
