/*
 * Wraps the view tree of the activity_guide4 layout so callers reach its close button, confirm
 * button and two images through typed final fields instead of repeated id lookups. Both inflate
 * overloads create the tree and pass it to bind, which resolves each required child under the root
 * and builds the instance. bind can also be called on a tree that was inflated elsewhere. The
 * fields never change after construction, and getRoot returns the root ConstraintLayout.
 */
package kr.co.cytevik.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.co.cytevik.R;

public final class ActivityGuide4Binding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final Button btnConfirm;

  @NonNull
  public final ConstraintLayout guide4view;

  @NonNull
  public final ImageView imageView5;

  @NonNull
  public final ImageView imageView8;

  private ActivityGuide4Binding(@NonNull ConstraintLayout rootView, @NonNull ImageButton btnClose,
      @NonNull Button btnConfirm, @NonNull ConstraintLayout guide4view,
      @NonNull ImageView imageView5, @NonNull ImageView imageView8) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnConfirm = btnConfirm;
    this.guide4view = guide4view;
    this.imageView5 = imageView5;
    this.imageView8 = imageView8;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGuide4Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGuide4Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attach set to false, so it only supplies layout parameters and
    // attaching happens below. When attachToParent is true the parent must be non-null, or addView
    // is called on null.
    View root = inflater.inflate(R.layout.activity_guide4, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGuide4Binding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.btnClose;
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnConfirm;
      Button btnConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirm == null) {
        break missingId;
      }

      // The root itself is used as guide4view, so this field and getRoot return the same object. A
      // root that is not a ConstraintLayout fails here with ClassCastException.
      ConstraintLayout guide4view = (ConstraintLayout) rootView;

      id = R.id.imageView5;
      ImageView imageView5 = ViewBindings.findChildViewById(rootView, id);
      if (imageView5 == null) {
        break missingId;
      }

      id = R.id.imageView8;
      ImageView imageView8 = ViewBindings.findChildViewById(rootView, id);
      if (imageView8 == null) {
        break missingId;
      }

      return new ActivityGuide4Binding((ConstraintLayout) rootView, btnClose, btnConfirm,
          guide4view, imageView5, imageView8);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
