/*
 * Abstract base that gives subclasses one public raw List field, items.
 */
package app.json;

import java.util.List;

public abstract class ItemList
{
    public List items;

}
