package org.amnezia.awg;

/** Variable ids of the app's data binding layouts, with the values TunnelListFragmentBindingImpl uses. */
public class BR {
    public static final int _all = 0;
    public static final int fragment = 16;
    public static final int tunnel = 47;
}
