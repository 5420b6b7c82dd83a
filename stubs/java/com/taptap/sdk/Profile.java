// Stand-in for the TapTap login SDK (v3; not served on Maven Central here): only the members the TapTap pay code calls.
package com.taptap.sdk;

public class Profile {
    public String name;
    public String avatar;
    public String openid;
    public String unionid;
    public String email;
}
