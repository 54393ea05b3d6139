// Backend stand-in: surefire run listener that starts the backend stand-in in the test JVM before any test.
package backend;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class BackendListener extends RunListener {

    @Override
    public void testRunStarted(Description description) {
        Backend.start();
    }
}
