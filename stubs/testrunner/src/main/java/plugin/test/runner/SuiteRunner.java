/*
 * Stand-in for the plug-in test runner, the host that runs a test bundle's JUnit 3 suite() inside
 * the Eclipse runtime. Arguments: bundle-symbolic-name class-name. Exits 1 when a test fails.
 */
package plugin.test.runner;

import junit.framework.Test;
import junit.framework.TestResult;
import junit.textui.TestRunner;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;

/**
 * Runs the static suite() of a class in a bundle with JUnit's text runner.
 */
public class SuiteRunner implements IApplication {

    @Override
    public Object start(final IApplicationContext context) throws Exception {
        final String[] args = (String[])context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
        final Class<?> testClass = Platform.getBundle(args[0]).loadClass(args[1]);
        final TestResult result = TestRunner.run((Test)testClass.getMethod("suite").invoke(null));
        return result.wasSuccessful() ? EXIT_OK : 1;
    }

    @Override
    public void stop() {
        // nothing to do
    }
}
