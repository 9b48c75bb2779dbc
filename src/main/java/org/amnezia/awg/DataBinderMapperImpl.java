/*
 * Maps the tunnel_list_fragment layout to TunnelListFragmentBindingImpl after checking the root
 * view's tag, and maps BR ids back to names. The androidx.databinding DataBinderMapperImpl adds
 * this mapper.
 */
package org.amnezia.awg;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import org.amnezia.awg.databinding.TunnelListFragmentBindingImpl;

/** Maps the app's data binding layouts to their bindings, as the data binding processor would. */
public class DataBinderMapperImpl extends DataBinderMapper {
    private static final String TUNNEL_LIST_FRAGMENT_TAG = "layout/tunnel_list_fragment_0";

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // Any other layout id gives null.
        if (layoutId != R.layout.tunnel_list_fragment) return null;
        Object tag = view.getTag();
        // The root's tag must be exactly "layout/tunnel_list_fragment_0"; any other tag, null
        // included, throws.
        if (!TUNNEL_LIST_FRAGMENT_TAG.equals(tag)) {
            throw new IllegalArgumentException("The tag for tunnel_list_fragment is invalid. Received: " + tag);
        }
        return new TunnelListFragmentBindingImpl(component, view);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // Layouts with several root views are never mapped.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // An unknown tag gives 0.
        return TUNNEL_LIST_FRAGMENT_TAG.equals(tag) ? R.layout.tunnel_list_fragment : 0;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // The cases follow BR's values 0, 16 and 47.
        switch (localId) {
            case BR._all: return "_all";
            case BR.fragment: return "fragment";
            case BR.tunnel: return "tunnel";
            default: return null;
        }
    }
}
