package contract;

import result.SyncResult;

import android.content.Intent;

import androidx.fragment.app.G_2;

/**
 * Builds the launch Intent for an input and turns the returned Intent and result code into a
 * value.
 */
public abstract class ResultContract {
    public abstract Intent buildLaunchIntent(G_2 context, Object input);

    /**
     * By default there is no synchronous result.
     */
    public SyncResult getSyncResult(G_2 context, Object input) {
        return null;
    }

    public abstract Object readResult(Intent intent, int resultCode);
}
