// Stand-in for the ads SDK's ad size; BANNER is the size MainActivity asks for.
package com.google.android.gms.ads;

public class AdSize {

    public static final AdSize BANNER = new AdSize();
}
