// Stand-in for the TapTap login SDK (v3; not served on Maven Central here): only the members the TapTap pay code calls.
package com.taptap.sdk;

import java.util.Set;

public class AccessToken {
    public String kid;
    public String access_token;
    public String token_type;
    public String mac_key;
    public String mac_algorithm;
    public Set<String> scopeSet;
}
