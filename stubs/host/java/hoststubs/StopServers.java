package hoststubs;

import org.junit.runner.Result;
import org.junit.runner.notification.RunListener;

/**
 * Part of the host that runs the tests: when they are done, the local servers of stubs/server are
 * stopped, so that the test JVM ends and frees their ports for the next one. Registered as a
 * listener in pom.xml (surefire).
 */
public class StopServers extends RunListener {

    @Override
    public void testRunFinished(Result result) {
        Object stop = System.getProperties().get("stubserver.stop");
        if (stop instanceof Runnable) ((Runnable) stop).run();
    }
}
