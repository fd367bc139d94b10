// Stand-in for the ads SDK's ad size; a is the banner size MainActivity asks for.
package com.google.android.gms.ads;

public class AdSize {

    public static final AdSize a = new AdSize();
}
