package com.valrilin;

import com.valrilin.stubs.StubServer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner. JDOM is left to the JVM's class loader: the sandbox never acquires
 * com.sun.* (ROME's package), so ROME's JDOM types and the app's must come from the same loader,
 * as they do on a device. The stand-in servers are started before any application is created,
 * since App reads their settings in onCreate, and are shared with the tests the same way.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        try {
            StubServer.start();
        } catch (java.io.IOException e) {
            throw new InitializationError(e);
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.jdom")
                .doNotAcquirePackage("com.valrilin.stubs")
                .build();
    }
}
