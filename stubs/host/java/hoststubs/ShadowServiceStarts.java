package hoststubs;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Part of the host (Robolectric) that runs the app here: as on a device, a service that is started
 * or bound comes to life on the main thread, in turn with the thread's other messages (see
 * Device). Registered in robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowServiceStarts extends ShadowContextImpl {

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        ComponentName name = super.startService(service);
        runSoon();
        return name;
    }

    @Implementation
    @Override
    protected ComponentName startForegroundService(Intent service) {
        ComponentName name = super.startForegroundService(service);
        runSoon();
        return name;
    }

    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
        Device.bindable(RuntimeEnvironment.getApplication(), service);
        return super.bindService(service, connection, flags);
    }

    private static void runSoon() {
        new Handler(Looper.getMainLooper()).post(
                () -> Device.runStartedServices(RuntimeEnvironment.getApplication()));
    }
}
