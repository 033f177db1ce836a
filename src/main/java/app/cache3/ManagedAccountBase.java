package app.cache3;

/**
 * The account contract {@link ManagedAccount} builds on; an account whose enabled state is set
 * through it, such as the feature status monitor, needs nothing more.
 */
public interface ManagedAccountBase {
}
