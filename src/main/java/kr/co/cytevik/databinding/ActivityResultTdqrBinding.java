/*
 * Binds five child views of R.layout.activity_result_tdqr (two buttons, an image, a LinearLayout
 * and a text view) to public non-null fields. inflate creates the layout and hands its root to
 * bind, and bind may also be used alone on a view tree that already exists. It finds the views in
 * a fixed order and throws, naming the first id it cannot find. On success it wraps them with the
 * root, which has to be a ConstraintLayout.
 */
package kr.co.cytevik.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.co.cytevik.R;

@SuppressWarnings("ALL") 
public final class ActivityResultTdqrBinding implements ViewBinding {
  /**
   * Private root, handed out by getRoot typed as ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnReScan;

  @NonNull
  public final Button btnReport;

  @NonNull
  public final ImageView imageView18;

  @NonNull
  public final LinearLayout linearLayout2;

  @NonNull
  public final TextView resultDoubtMent;

  /**
   * Private so that every instance goes through bind and its null checks.
   */
  private ActivityResultTdqrBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnReScan,
      @NonNull Button btnReport, @NonNull ImageView imageView18,
      @NonNull LinearLayout linearLayout2, @NonNull TextView resultDoubtMent) {
    this.rootView = rootView;
    this.btnReScan = btnReScan;
    this.btnReport = btnReport;
    this.imageView18 = imageView18;
    this.linearLayout2 = linearLayout2;
    this.resultDoubtMent = resultDoubtMent;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  @SuppressWarnings("null")
  public static ActivityResultTdqrBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form that inflates without a parent and without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  @SuppressWarnings("null")
  public static ActivityResultTdqrBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed on to the inflater, so this always returns the inflated root
    // that bind expects instead of parent.
    View root = inflater.inflate(R.layout.activity_result_tdqr, parent, false);
    // Adds the root by hand; parent must not be null when the flag is true.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after addView, so a failure leaves the root attached to parent.
    return bind(root);
  }

  @NonNull
  @SuppressWarnings("null")
  public static ActivityResultTdqrBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // A null lookup breaks out of this block with id left at the failed id. For example, a missing
    // R.id.imageView18 ends the search before linearLayout2 and resultDoubtMent.
    missingId: {
      id = R.id.btnReScan;
      Button btnReScan = ViewBindings.findChildViewById(rootView, id);
      if (btnReScan == null) {
        break missingId;
      }

      id = R.id.btnReport;
      Button btnReport = ViewBindings.findChildViewById(rootView, id);
      if (btnReport == null) {
        break missingId;
      }

      id = R.id.imageView18;
      ImageView imageView18 = ViewBindings.findChildViewById(rootView, id);
      if (imageView18 == null) {
        break missingId;
      }

      id = R.id.linearLayout2;
      LinearLayout linearLayout2 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout2 == null) {
        break missingId;
      }

      id = R.id.resultDoubt_ment;
      TextView resultDoubtMent = ViewBindings.findChildViewById(rootView, id);
      if (resultDoubtMent == null) {
        break missingId;
      }

      // The cast needs rootView to be a ConstraintLayout, otherwise it throws a
      // ClassCastException.
      return new ActivityResultTdqrBinding((ConstraintLayout) rootView, btnReScan, btnReport,
          imageView18, linearLayout2, resultDoubtMent);
    }
    // The message reports the resource name, not the raw integer id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
