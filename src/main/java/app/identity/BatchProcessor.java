package app.identity;

import java.util.List;

/**
 * Interface for processing batches.
 */
public interface BatchProcessor {

    /**
     * The buffer is a raw List; the element type is left to the implementation.
     */
    void process(List buffer);

    boolean isReady();

    void reset();
}
