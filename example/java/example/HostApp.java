package example;

import android.content.pm.Signature;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example game's Application: the framework starts from it. A device's app always has a
 * signature; Robolectric's has none, so the host gives it one first.
 */
public class HostApp extends com.torsato.SdkApplication {
    @Override
    public void onCreate() {
        shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures =
                new Signature[]{new Signature("0123456789abcdef")};
        super.onCreate();
    }
}
