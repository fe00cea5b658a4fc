/*
 * Runs this bundle's JUnit tests inside a live workbench. start picks the application to wrap,
 * registers itself as the workbench's test harness, then blocks in that application's start. Once
 * the workbench is up, it calls runTests on its own thread. runTests records the active bundles,
 * runs JUnit on the UI thread, prints a summary and always calls testingFinished, which closes the
 * workbench. start then turns result and harnessError, shared across those threads, into the exit
 * code.
 */
package com.lorvidor.development.deploy.tests.harness;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.testing.ITestHarness;
import org.eclipse.ui.testing.TestableObject;
import org.junit.runner.Description;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunListener;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.wiring.BundleWiring;

/**
 * IApplication that wraps the IDE application (org.eclipse.ui.ide.workbench, or -testApplication X) and uses the
 * workbench's public test hook (PlatformUI.getTestableObject()/ITestHarness) to run JUnit 4 tests inside the
 * running workbench, on the UI thread, after early startup. Prints "N passed, N failed" and returns exit code 1
 * if anything failed (0 otherwise). Test classes: -Ddeploy.tests.classes=a.B,c.D or every *Test class in this bundle.
 */
public class UITestApplication implements IApplication, ITestHarness {
    private static final String DEFAULT_APP = "org.eclipse.ui.ide.workbench";
    /** The bundles that were active when the tests began, before any test class was loaded. */
    public static final java.util.Set<String> ACTIVE_AT_START = new java.util.HashSet<>();
    private TestableObject testable;
    /**
     * Volatile because runTests writes it on another thread and start reads it after the wrapped
     * application returns.
     */
    private volatile Result result;
    private volatile Throwable harnessError;

    @Override
    public Object start(IApplicationContext context) throws Exception {
        String[] args = (String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS);
        String appId = DEFAULT_APP;
        // The bound of length - 1 keeps args[i + 1] in range, and a repeated -testApplication
        // makes the last one win.
        for (int i = 0; args != null && i < args.length - 1; i++) {
            if ("-testApplication".equals(args[i])) {
                appId = args[i + 1];
            }
        }
        IApplication app = createApplication(appId);
        // The harness must be set before app.start, since that call only returns after the tests
        // have finished.
        testable = PlatformUI.getTestableObject();
        testable.setTestHarness(this);
        long t0 = System.nanoTime();
        Object appResult = app.start(context); // returns when the workbench has been closed by testingFinished()
        System.out.printf("[harness] workbench exited with %s after %.1f s%n", appResult, (System.nanoTime() - t0) / 1e9);
        // result stays null when runTests failed before JUnit produced a Result. Exit code 2
        // separates that case from test failures, which give 1.
        if (result == null) {
            System.out.println("[harness] tests did not run" + (harnessError != null ? ": " + harnessError : ""));
            System.out.println("0 passed, 1 failed");
            return Integer.valueOf(2);
        }
        return Integer.valueOf(result.wasSuccessful() ? 0 : 1);
    }

    private static IApplication createApplication(String appId) throws Exception {
        IExtension ext = Platform.getExtensionRegistry().getExtension(Platform.PI_RUNTIME, Platform.PT_APPLICATIONS, appId);
        if (ext == null) {
            throw new IllegalArgumentException("application not found: " + appId);
        }
        // Only the class of the first run element is instantiated. The return inside the loop ends
        // the search.
        for (IConfigurationElement app : ext.getConfigurationElements()) {
            for (IConfigurationElement run : app.getChildren("run")) {
                return (IApplication) run.createExecutableExtension("class");
            }
        }
        throw new IllegalArgumentException("no <run> in application " + appId);
    }

    /** Called by the workbench (WorkbenchTestable) on its own thread once the workbench is up. */
    @Override
    public void runTests() {
        try {
            // Taken before findTestClasses loads any test class, so the set reflects startup
            // alone.
            for (Bundle b : FrameworkUtil.getBundle(getClass()).getBundleContext().getBundles()) {
                if (b.getState() == Bundle.ACTIVE) {
                    ACTIVE_AT_START.add(b.getSymbolicName());
                }
            }
            testable.testingStarting();
            List<Class<?>> classes = findTestClasses();
            System.out.println("[harness] running " + classes.size() + " test class(es): " + classes);
            long t0 = System.nanoTime();
            testable.runTest(() -> { // runs in Display.syncExec = on the UI thread
                JUnitCore core = new JUnitCore();
                core.addListener(new RunListener() {
                    @Override
                    public void testFinished(Description d) {
                        System.out.println("[harness] finished " + d.getDisplayName());
                    }

                    @Override
                    public void testFailure(Failure f) {
                        System.out.println("[harness] FAILED " + f.getTestHeader() + ": " + f.getMessage());
                        System.out.println(f.getTrace());
                    }
                });
                result = core.run(classes.toArray(new Class<?>[0]));
            });
            Result r = result;
            int failed = r.getFailureCount();
            // getRunCount includes assumption failures but not ignored tests. For example, 10 run,
            // 2 failed, 1 assumption failure and 1 ignored give 7 passed and 2 skipped.
            int skipped = r.getIgnoreCount() + r.getAssumptionFailureCount();
            int passed = r.getRunCount() - failed - r.getAssumptionFailureCount();
            System.out.printf("[harness] tests took %.2f s%n", (System.nanoTime() - t0) / 1e9);
            System.out.println(passed + " passed, " + failed + " failed" + (skipped > 0 ? ", " + skipped + " skipped" : ""));
            System.out.flush();
        } catch (Throwable t) {
            // Kept so start can report why no result exists.
            harnessError = t;
            t.printStackTrace();
        } finally {
            // Runs even after an error. Without it the workbench would stay open and start would
            // never return.
            testable.testingFinished(); // closes the workbench -> app.start() returns
        }
    }

    private List<Class<?>> findTestClasses() throws ClassNotFoundException {
        Bundle bundle = FrameworkUtil.getBundle(getClass());
        List<Class<?>> classes = new ArrayList<>();
        String explicit = System.getProperty("deploy.tests.classes");
        // An explicit list takes precedence, with each name trimmed. An unknown name throws
        // ClassNotFoundException, which runTests stores in harnessError.
        if (explicit != null && !explicit.isBlank()) {
            for (String c : explicit.split(",")) {
                classes.add(bundle.loadClass(c.trim()));
            }
            return classes;
        }
        // LISTRESOURCES_LOCAL limits the search to this bundle's own entries, and RECURSE walks
        // every package.
        Collection<String> res = bundle.adapt(BundleWiring.class).listResources("/", "*Test.class",
                BundleWiring.LISTRESOURCES_RECURSE | BundleWiring.LISTRESOURCES_LOCAL);
        // Sorting gives a stable class order from run to run.
        for (String r : res.stream().sorted().toList()) {
            // Names containing "$" belong to nested classes and are skipped.
            if (!r.contains("$")) {
                // For example "com/x/StartTest.class" becomes "com.x.StartTest".
                classes.add(bundle.loadClass(r.substring(0, r.length() - ".class".length()).replace('/', '.')));
            }
        }
        return classes;
    }

    @Override
    public void stop() {
        // the wrapped workbench is closed by testingFinished()
    }
}
