package nl.garnerio.spa;

import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;

/**
 * A Volley RetryPolicy that keeps the timeout fixed and instead blocks the calling thread for a
 * growing wait before each retry.
 */
public class SPARetryPolicy implements RetryPolicy {

    /**
     * The current timeout in milliseconds.
     */
    private int mCurrentTimeoutMs;

    /**
     * The current retry count.
     */
    private int mCurrentRetryCount;

    /**
     * The maximum number of retries.
     */
    private final int mMaxNumRetries;

    /** The default socket timeout in milliseconds */
    public static final int DEFAULT_TIMEOUT_MS = 5000;

    /** The default number of retries */
    public static final int DEFAULT_MAX_RETRIES = 1;

    /**
     * Constructs a new retry policy using the default timeouts.
     */
    public SPARetryPolicy() {
        this(DEFAULT_TIMEOUT_MS, DEFAULT_MAX_RETRIES);
    }

    /**
     * Constructs a new retry policy.
     * @param initialTimeoutMs The initial timeout for the policy.
     * @param maxNumRetries The maximum number of retries.
     */
    public SPARetryPolicy(int initialTimeoutMs, int maxNumRetries) {
        // The retry count starts at 0, and the timeout never changes afterwards.
        mCurrentTimeoutMs = initialTimeoutMs;
        mMaxNumRetries = maxNumRetries;
    }

    /**
     * Constructs a new retry policy.
     * @param initialTimeoutMs The initial timeout for the policy.
     */
    public SPARetryPolicy(int initialTimeoutMs) {
        this(initialTimeoutMs, DEFAULT_MAX_RETRIES);
    }

    /**
     * Returns the current timeout.
     */
    @Override
    public int getCurrentTimeout() {
        return mCurrentTimeoutMs;
    }

    /**
     * Returns the current retry count.
     */
    @Override
    public int getCurrentRetryCount() {
        return mCurrentRetryCount;
    }

    /**
     * Prepares for the next retry by waiting a backoff that grows with the retry count.
     * @param error The error of the last attempt.
     */
    @Override
    public void retry(VolleyError error) throws VolleyError {
        if (!hasAttemptRemaining()) {
            // Rethrowing the last error ends retrying and lets Volley deliver that error.
            throw error;
        }

        mCurrentRetryCount++;
        try {
            // The wait grows linearly. With the default timeout, the first retry waits 5000 × 2 =
            // 10000 ms and the next 15000 ms. An interrupt only cuts the wait short, and the retry
            // still proceeds with the thread's interrupt flag set again.
            Thread.sleep(mCurrentTimeoutMs * (mCurrentRetryCount + 1));
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns true if this policy has attempts remaining, false otherwise.
     */
    protected boolean hasAttemptRemaining() {
        return mCurrentRetryCount < mMaxNumRetries;
    }
}
