/*
 * A one-shot Future completed by set or setException. Readers block on a CancellableLatch with a
 * count of one until set, setException or cancel counts it down to zero. The value and error
 * fields are volatile, so a thread returning from get sees what the completing thread wrote.
 * cancel marks the latch cancelled before releasing it, so waiting get calls throw
 * LatchCancelledException instead of returning.
 */
package alletor.nedapaccess.com.crypto;

import android.support.annotation.NonNull;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class SettableFuture<T> implements Future<T> {
    private final CancellableLatch latch = new CancellableLatch();
    private volatile T value = null;
    private volatile Throwable error = null;

    public SettableFuture() {
        super();
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Already cancelled
        if (latch.cancelled) {
            return false;
        }

        // Cancel and finish, unless already completed
        if (latch.getCount() != 0) {
            latch.cancelled = true;
            while (latch.getCount() > 0) {
                latch.countDown();
            }
            return true;
        }

        return false;
    }

    @Override
    public boolean isCancelled() {
        return latch.cancelled;
    }

    @Override
    public boolean isDone() {
        return latch.getCount() == 0;
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        latch.await();
        if (error != null) {
            throw new ExecutionException(error);
        }
        return value;
    }

    @Override
    public T get(long timeout, @NonNull TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // A false result from await means the timeout expired before completion.
        if (!latch.await(timeout, unit)) {
            throw new TimeoutException();
        }
        if (error != null) {
            throw new ExecutionException(error);
        }
        return value;
    }

    public void set(T value) {
        this.value = value;
        latch.countDown();
    }

    public void setException(Throwable error) {
        this.error = error;
        latch.countDown();
    }
}
