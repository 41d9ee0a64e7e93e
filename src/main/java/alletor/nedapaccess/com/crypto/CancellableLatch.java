package alletor.nedapaccess.com.crypto;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A CountDownLatch that can be cancelled.
 */
public final class CancellableLatch extends CountDownLatch {

    /**
     * Thrown when a latch is cancelled while blocking
     */
    public static final class LatchCancelledException extends InterruptedException {

    }

    boolean cancelled = false;

    /**
     * Creates a latch with a count of one.
     */
    public CancellableLatch() {
        super(1);
    }

    @Override
    public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
        boolean result = super.await(timeout, unit);
        if (cancelled) {
            throw new LatchCancelledException();
        }
        return result;
    }

    @Override
    public void await() throws InterruptedException {
        super.await();
        // Latch was cancelled
        if (cancelled) {
            throw new LatchCancelledException();
        }
    }
}
