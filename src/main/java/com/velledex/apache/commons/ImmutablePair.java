package com.velledex.apache.commons;

/**
 * An immutable pair consisting of two <code>Object</code> elements.
 * <p>
 * Although the implementation is immutable, there is no restriction on the objects
 * that may be stored. If mutable objects are stored in the pair, then the pair
 * itself effectively becomes mutable.
 */
public final class ImmutablePair
        extends Pair2 {
    /**
     * Left object.
     */
    public final Object left;

    /**
     * Right object.
     */
    public final Object right;

    /**
     * Constructs a new pair with the specified left and right values.
     *
     * @param left the left value, may be null
     * @param right the right value, may be null
     */
    public ImmutablePair(final Object left, final Object right) {
        // Both values may be null; they are kept as given, not copied, so a mutable value can
        // still change.
        super();
        this.left = left;
        this.right = right;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getLeft() {
        return left;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getRight() {
        return right;
    }

    /**
     * <p>
     * Throws {@link UnsupportedOperationException}.
     * </p>
     * 
     * <p>
     * This pair is immutable, so this operation is not supported.
     * </p>
     *
     * @param value
     *            the value to set
     * @return never
     * 
     * @throws UnsupportedOperationException
     *             as this operation is not supported
     */
    @Override
    public Object setValue(Object value) {
        // Always throws, because left and right are final; use Pair2.of for a new pair instead.
        throw new UnsupportedOperationException();
    }
}
