package chartdata;

/** The value of one named series in one x-axis bucket. */
public class ChartPoint {

    public final String name;
    public final double value;

    public ChartPoint(String name, double value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public double getValue() {
        return value;
    }
}
