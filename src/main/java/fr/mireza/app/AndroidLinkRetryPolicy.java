/*
 * Lists the exchange statuses that keep polling: 202, 408, 429 and every 5xx.
 */
package fr.mireza.app;

public final class AndroidLinkRetryPolicy {
    private AndroidLinkRetryPolicy() {}

    public static boolean retryStatus(int status) {
        return status == 202 || status == 408 || status == 429 || (status >= 500 && status <= 599);
    }
}
