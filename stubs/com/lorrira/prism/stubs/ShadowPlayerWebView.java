// Stands in for the WebView engine's layout under Robolectric: the view takes the size its parent offers, as
// the device's WebView does (Robolectric's own WebView keeps a 0 x 0 frame).
package com.lorrira.prism.stubs;

import android.view.View;
import android.webkit.WebView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(WebView.class)
public class ShadowPlayerWebView extends ShadowWebView {
    @Implementation
    protected void onMeasure(int width, int height) {
        ReflectionHelpers.callInstanceMethod(View.class, realView, "setMeasuredDimension",
                ClassParameter.from(int.class, View.getDefaultSize(0, width)),
                ClassParameter.from(int.class, View.getDefaultSize(0, height)));
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        ReflectionHelpers.setField(realView, "mLeft", left);
        ReflectionHelpers.setField(realView, "mTop", top);
        ReflectionHelpers.setField(realView, "mRight", right);
        ReflectionHelpers.setField(realView, "mBottom", bottom);
        return true;
    }
}
