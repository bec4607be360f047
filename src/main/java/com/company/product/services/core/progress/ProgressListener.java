package com.company.product.services.core.progress;

/**
 * Supplied by the library's caller to follow an operation, as a percentage from 0 to 100, and to
 * stop it through isStopped().
 */
public interface ProgressListener extends StopListener {

    /**
     * Must not throw; it is also called from finally blocks.
     */
    void report(int percent);

    /**
     * Returns this listener, so a report can follow in the same statement.
     *
     * @throws ExecutionStoppedException when isStopped() returns true
     */
    default ProgressListener assertNotStopped() throws ExecutionStoppedException {
        if (isStopped()) {
            throw new ExecutionStoppedException();
        }
        return this;
    }

    /**
     * A listener for one step of the operation: its 0..100 is mapped onto this listener's
     * from..to, so withSpan(20, 80).report(50) reports 50 here. Values outside 0..100 are clamped.
     * The step is stopped exactly when this listener is.
     */
    default ProgressListener withSpan(int from, int to) {
        ProgressListener parent = this;
        return new ProgressListener() {
            @Override
            public void report(int percent) {
                int clamped = Math.max(0, Math.min(100, percent));
                parent.report(from + (int) ((long) (to - from) * clamped / 100));
            }

            @Override
            public boolean isStopped() {
                return parent.isStopped();
            }
        };
    }
}
