/*
 * Empty serializable base type with no fields or methods of its own.
 */
package chart.data;

import java.io.Serializable;

public abstract class AbstractSeriesData implements Serializable {
}
