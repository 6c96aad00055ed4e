// Stands in for the display surface behind a SurfaceView: a Robolectric shadow whose holder has a valid
// Surface and tells added callbacks that it exists.
package com.lorrira.prism.stubs;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowDisplaySurface extends ShadowSurfaceView {
    private final Holder holder = new Holder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() { return holder; }

    static final class Holder extends FakeSurfaceHolder {
        private ImageReader reader;

        @Override
        public void addCallback(Callback c) {
            super.addCallback(c);
            c.surfaceCreated(this);
            c.surfaceChanged(this, PixelFormat.RGBX_8888, 1, 1);
        }

        @Override
        public Surface getSurface() {
            if (reader == null) reader = ImageReader.newInstance(1, 1, PixelFormat.RGBA_8888, 2);
            return reader.getSurface();
        }

        @Override
        public Rect getSurfaceFrame() { return new Rect(0, 0, 1, 1); }
    }
}
