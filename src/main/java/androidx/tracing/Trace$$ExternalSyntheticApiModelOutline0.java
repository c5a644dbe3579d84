/*
 * Static helpers that each make exactly one Android platform call and return its result unchanged.
 * They read from and measure a MediaParser input reader, create surface transactions and named
 * sync groups, and set gesture-exclusion rectangles on a time bar. The helpers keep no state, so
 * they can be called in any order.
 */
package androidx.tracing;

import android.media.MediaParser.InputReader;
import android.view.SurfaceControl;
import android.window.SurfaceSyncGroup;

import androidx.media3.ui.DefaultTimeBar;

import java.util.List;

public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    /**
     * Returns whatever count the reader reports, and lets its IOException reach the caller.
     */
    public static /* synthetic */ int m(InputReader reader, byte[] buffer, int offset, int length)
            throws java.io.IOException {
        return reader.read(buffer, offset, length);
    }

    public static /* synthetic */ long m(InputReader reader) {
        return reader.getLength();
    }

    /**
     * The cast throws ClassCastException when the object is not an InputReader.
     */
    public static /* synthetic */ InputReader m(Object object) {
        return (InputReader) object;
    }

    public static /* synthetic */ SurfaceControl.Transaction m() {
        return new SurfaceControl.Transaction();
    }

    public static /* synthetic */ SurfaceSyncGroup m(String name) {
        return new SurfaceSyncGroup(name);
    }

    /**
     * The raw list goes straight to the view, unchecked.
     */
    public static /* synthetic */ void m(DefaultTimeBar defaultTimeBar, List list) {
        defaultTimeBar.setSystemGestureExclusionRects(list);
    }
}
