/*
 * Adds no members to PrefStore, only giving that interface another type name.
 */
package app.core;

public interface TaskSource extends PrefStore
{

}
