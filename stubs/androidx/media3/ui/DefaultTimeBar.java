// Stand-in for androidx.media3.ui.DefaultTimeBar (media3's UI is not served as a jar here): a
// plain View, which is all that the synthetic outline class calls on it.
package androidx.media3.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class DefaultTimeBar extends View {
  public DefaultTimeBar(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
