package example;

import android.content.ComponentName;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;

import com.facebook.katana.provider.InstallReferrerProvider;
import com.ralsatec.utils.SdkConfig;
import com.ralsatec.utils.StreamUtils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example game's Application: the framework starts from it. A device's app always has a
 * signature; Robolectric's has none, so the host gives it one first. Like a device before Android 14,
 * the credential library asks the sign-in provider that the manifest names (the framework's credential
 * service is off). -Dexample.config=key=value[,key=value] replaces those lines of the game's frame
 * config for this run.
 * The device's Facebook app serves the install referrer (its stand-in, InstallReferrerProvider).
 */
public class HostApp extends com.torsato.SdkApplication {
    @Override
    public void onCreate() {
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
                new Signature[]{new Signature("0123456789abcdef")};
        ProviderInfo referrer = shadowOf(getPackageManager()).addProviderIfNotPresent(
                new ComponentName("com.facebook.katana", InstallReferrerProvider.class.getName()));
        referrer.authority = InstallReferrerProvider.AUTHORITY;
        shadowOf(getPackageManager()).addOrUpdateProvider(referrer);
        Robolectric.setupContentProvider(InstallReferrerProvider.class, InstallReferrerProvider.AUTHORITY);
        ShadowServiceManager.setServiceAvailability("credential", false);
        String changed = System.getProperty("example.config", "");
        if (!changed.isEmpty()) {
            try (InputStream in = getAssets().open(SdkConfig.FILE_NAME)) {
                String config = StreamUtils.readString(in) + "\n" + changed.replace(',', '\n') + "\n";
                SdkConfig.getInstance().load(new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        super.onCreate();
    }
}
