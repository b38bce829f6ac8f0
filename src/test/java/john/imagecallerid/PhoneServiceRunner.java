/*
 * Runs tests under Robolectric but leaves one interface out of its instrumenting class loader, so
 * the copy on the test classpath is loaded as it stands.
 */
package john.imagecallerid;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Links the app's own ITelephony declaration instead of the SDK's, which lacks the members the
 * app calls, so that a test can stand in for the phone service.
 */
public class PhoneServiceRunner extends RobolectricTestRunner {

	public PhoneServiceRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Starts from the default configuration for the method, so every other Robolectric setting
		// stays.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquireClass("com.android.internal.telephony.ITelephony").build();
	}
}
