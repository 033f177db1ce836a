package graphrender;

import android.graphics.Paint;

import java.text.NumberFormat;

/** How one series of a chart is drawn: its colour and its value labels. */
public interface SeriesRenderer {

    int getColor();

    void setColor(int color);

    boolean isDisplayValues();

    /** Whether each bar gets its value written above it. */
    void setDisplayValues(boolean display);

    float getValuesTextSize();

    void setValueTextSize(float textSize);

    Paint.Align getValueTextAlign();

    void setValueTextAlign(Paint.Align align);

    /** The formatter of the value labels; null formats plainly. */
    NumberFormat getValuesFormat();

    void setValueFormatter(NumberFormat format);

    /** The gap in pixels between a bar's end and its value label. */
    float getValuesSpacing();
}
