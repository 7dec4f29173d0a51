/*
 * Describes an intent-based result contract: subclasses build the launch intent, parse the
 * returned intent and code, and optionally give a synchronous result.
 */
package contract;

import result.SyncResult;

import android.content.Intent;
import android.content.Context;

public abstract class ResultContract {
    public abstract Intent buildLaunchIntent(Context context, Object input);

    public SyncResult getSyncResult(Context context, Object input) {
        return null;
    }

    public abstract Object readResult(Intent intent, int resultCode);
}
