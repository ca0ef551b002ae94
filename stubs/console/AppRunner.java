// The host's test runner (part of the console that plays the Dart side): Robolectric, with the
// local server replacements (package backend) left to the JVM's own class loader, so that one
// copy of their state serves every sandbox, the tests and the console alike.
package console;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.TestLifecycle;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import backend.SsopApi;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

public class AppRunner extends RobolectricTestRunner {
    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("backend.")
                .build();
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return NewProcess.class;
    }

    /**
     * Each test starts the app as a new process would: its content providers are created at the
     * start (Robolectric makes one only when it is first asked for), and, as the sandbox outlives
     * a test, the state that the app keeps for its process in static fields (the SDK's user, the
     * event bus with its observers and last values, the Kafka producer's metadata, the plugins
     * and the last location) is emptied after each test, and so are the orders, trials and
     * speed-ups that a test gave the order server replacement.
     */
    public static class NewProcess extends DefaultTestLifecycle {
        @Override
        public void beforeTest(Method method) {
            super.beforeTest(method);
            Context app = RuntimeEnvironment.getApplication();
            try {
                ProviderInfo[] providers = app.getPackageManager()
                        .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
                for (ProviderInfo provider : providers == null ? new ProviderInfo[0] : providers) {
                    app.getContentResolver().acquireContentProviderClient(provider.authority).close();
                }
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void afterTest(Method method) {
            super.afterTest(method);
            try {
                set("com.meltara.basis.MeltaRa", "userInfo", null);
                set("com.meltara.scsp.utils.kafka.core.KafkaProducerUtil", "lastMetaTime", 0L);
                set("com.meltara.scsp.utils.kafka.core.KafkaProducerUtil", "metaDataBeanCache", null);
                ((Map<?, ?>) field("com.meltara.basis.util.LiveDataBus", "channels").get(null)).clear();
                ((Map<?, ?>) field("com.meltara.flutter.plugins.PluginsManager", "plugins").get(null)).clear();
                set("com.meltara.flutter.plugins.LocationPlugin", "aMapLocation", null);
                set("com.meltara.flutter.plugins.LocationPlugin", "altitude", 0.0);
                set("com.meltara.wifiinfo.WifiInfo", "wifiInfo", null);
                SsopApi.reset();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        private static Field field(String className, String name) throws ReflectiveOperationException {
            Field field = Class.forName(className).getDeclaredField(name);
            field.setAccessible(true);
            return field;
        }

        private static void set(String className, String name, Object value) throws ReflectiveOperationException {
            field(className, name).set(null, value);
        }
    }
}
