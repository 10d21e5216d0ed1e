/*
 * Wraps the dialog_loading_overlay layout, whose LinearLayout root is the only view held, so
 * callers get just getRoot. inflate builds the tree and hands it to bind, which null-checks and
 * casts it.
 */
package kr.co.cytevik.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import kr.co.cytevik.R;

public final class DialogLoadingOverlayBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private DialogLoadingOverlayBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogLoadingOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogLoadingOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached and then calling addView lets parent shape the layout params while this
    // method controls attaching; attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.dialog_loading_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogLoadingOverlayBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new DialogLoadingOverlayBinding((LinearLayout) rootView);
  }
}
