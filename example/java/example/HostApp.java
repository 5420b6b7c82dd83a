package example;

import android.content.ComponentName;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;

import com.facebook.katana.provider.InstallReferrerProvider;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example game's Application: the framework starts from it. A device's app always has a
 * signature; Robolectric's has none, so the host gives it one first. The device's Facebook app
 * serves the install referrer (its stand-in, InstallReferrerProvider).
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
        super.onCreate();
    }
}
