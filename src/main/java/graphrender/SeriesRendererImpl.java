package graphrender;

import android.graphics.Color;
import android.graphics.Paint;

import java.text.NumberFormat;

/** A series renderer with the library's defaults: blue bars, no value labels, 10 px labels. */
public class SeriesRendererImpl implements SeriesRenderer {
    public int color = Color.BLUE;
    public boolean displayValues = false;
    public float valuesTextSize = 10f;
    public Paint.Align valueTextAlign = Paint.Align.CENTER;
    public NumberFormat valuesFormat;
    public float valuesSpacing = 5f;

    @Override public int getColor() { return color; }
    @Override public void setColor(int color) { this.color = color; }
    @Override public boolean isDisplayValues() { return displayValues; }
    @Override public void setDisplayValues(boolean display) { this.displayValues = display; }
    @Override public float getValuesTextSize() { return valuesTextSize; }
    @Override public void setValueTextSize(float textSize) { this.valuesTextSize = textSize; }
    @Override public Paint.Align getValueTextAlign() { return valueTextAlign; }
    @Override public void setValueTextAlign(Paint.Align align) { this.valueTextAlign = align; }
    @Override public NumberFormat getValuesFormat() { return valuesFormat; }
    @Override public void setValueFormatter(NumberFormat format) { this.valuesFormat = format; }
    @Override public float getValuesSpacing() { return valuesSpacing; }
}
