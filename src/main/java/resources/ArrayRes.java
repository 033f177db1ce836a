package resources;

import com.velledex.cacheengine.R;

/**
 * Holds string-array ids as int constants, one per name, the way app.resources3.LayoutRes holds
 * layout ids. Each value is the generated {@code R.array} constant of the same name.
 */
public abstract class ArrayRes {
    public static final int server_region_names = R.array.server_region_names;
    public static final int server_region_values = R.array.server_region_values;
}
