package it.jalritix.navigli;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowEnvironment;

import stubserver.NavigliServer;

/**
 * Robolectric's runner with the replacement server started once on 127.0.0.1 and the app pointed
 * at it through the navigli.server property, before the app's classes read it. Each test's device
 * has its external storage mounted before the app starts, as the app expects of a phone.
 */
public class NavigliTestRunner extends RobolectricTestRunner {

	static {
		if (System.getProperty("navigli.server") == null)
			System.setProperty("navigli.server", "http://127.0.0.1:" + NavigliServer.start(0).getPort());
	}

	public NavigliTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
		sandbox.bootstrappedClass(ShadowEnvironment.class).getMethod("setExternalStorageState", String.class)
				.invoke(null, "mounted");
		super.beforeTest(sandbox, method, bootstrappedMethod);
	}
}
