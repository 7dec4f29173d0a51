/*
 * Stores the value as given; null is allowed.
 */
package result;

/**
 * A result that is known without launching anything.
 */
public final class SyncResult {
    public final Object value;

    public SyncResult(Object value) {
        this.value = value;
    }
}
