// Stand-in for androidx.media3.ui.PlayerView (media3's UI is not served as a jar here): a
// FrameLayout that shows a plain solid colour where the scenery video would play. It plays no
// video.
package androidx.media3.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PlayerView extends FrameLayout {
  public PlayerView(Context context) {
    this(context, null);
  }

  public PlayerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setBackgroundColor(Color.rgb(20, 60, 48));
  }
}
