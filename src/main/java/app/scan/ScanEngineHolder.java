/*
 * Holds one process-wide ScanEngine behind the class lock. initialize first calls
 * ProtectionStarter.startIfEnabled with the context and then stores the engine. getEngine returns
 * null before initialize and the latest engine after it.
 */
package app.scan;

import android.content.Context;

import com.obdator.engine.scan.ProtectionStarter;

public class ScanEngineHolder {
    private static ScanEngine engine = null;

    public static synchronized void initialize(Context context, ScanEngine engine) {
        ProtectionStarter.startIfEnabled(context);
        ScanEngineHolder.engine = engine;
    }

    public static synchronized ScanEngine getEngine() {
        return engine;
    }
}
