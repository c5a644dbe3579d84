// Stand-in for androidx.viewbinding (not served by any registry here): the interface that
// generated view bindings implement, with the one member they have.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

public interface ViewBinding {
  @NonNull
  View getRoot();
}
