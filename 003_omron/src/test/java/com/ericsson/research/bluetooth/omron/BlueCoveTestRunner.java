/*
 * Robolectric's runner, leaving BlueCove (com.intel.bluetooth) to the test JVM's class loader so
 * that the emulated Bluetooth stack's state is not split between class loaders.
 */
package com.ericsson.research.bluetooth.omron;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class BlueCoveTestRunner extends RobolectricTestRunner {

	public BlueCoveTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("com.intel.bluetooth").build();
	}
}
