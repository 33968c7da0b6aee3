package hoststubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

/**
 * Part of the host (Robolectric) that runs the app here, doing what the device's system does and
 * Robolectric leaves out: a started service is created and handed its intent, and a service that
 * an activity binds to exists and hands over its binder.
 */
public final class Device {

    private static final Map<String, Service> running = new HashMap<>();
    private static Application current;

    private Device() {
    }

    /**
     * A service about to be bound is created, and its binder is what the binding receives.
     */
    static void bindable(Application app, Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) return;
        IBinder binder = service(app, component.getClassName(), intent).onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(component, binder);
    }

    /**
     * Delivers the start requests made since the last call; returns how many.
     */
    public static int runStartedServices(Application app) {
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
            if (name == null) continue;
            service(app, name, intent).onStartCommand(intent, 0, ++count);
        }
        return count;
    }

    @SuppressWarnings("unchecked")
    private static Service service(Application app, String name, Intent intent) {
        if (current != app) {
            running.clear();
            current = app;
        }
        Service service = running.get(name);
        if (service == null) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
                // Created in this turn of the main thread, as the device does before it hands
                // over the intent: the controller's create() would run the queue in between.
                service = Robolectric.buildService(cls, intent).get();
                service.onCreate();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            running.put(name, service);
        }
        return service;
    }
}
