// Stand-in for the TapTap login SDK (v3; not served on Maven Central here): only the members the TapTap pay code calls.
package com.taptap.sdk;

public class LoginSdkConfig {
    public final boolean roundCorner;
    public final boolean showFriends;
    public final RegionType regionType;

    public LoginSdkConfig(boolean roundCorner, boolean showFriends, RegionType regionType) {
        this.roundCorner = roundCorner;
        this.showFriends = showFriends;
        this.regionType = regionType;
    }
}
