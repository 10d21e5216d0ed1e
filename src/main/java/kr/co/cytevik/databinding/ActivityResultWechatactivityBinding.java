/*
 * Binds six child views of R.layout.activity_result_wechatactivity (two buttons, two LinearLayouts
 * and two text views) to public non-null fields. Both inflate overloads build the layout and end
 * in bind, which can also be called on a tree that is already inflated. bind looks the views up
 * one by one and stops with an exception at the first that is absent. Otherwise it returns a new
 * instance holding them with the root, which must be a ConstraintLayout.
 */
package kr.co.cytevik.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.co.cytevik.R;

@SuppressWarnings("ALL") 
public final class ActivityResultWechatactivityBinding implements ViewBinding {
  /**
   * Reached by callers only through getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnReScan;

  @NonNull
  public final Button btnReport;

  /**
   * Typed as LinearLayout, so the view under R.id.imageView18 must be a LinearLayout for bind to
   * assign it.
   */
  @NonNull
  public final LinearLayout imageView18;

  @NonNull
  public final LinearLayout linearLayout2;

  @NonNull
  public final TextView resultDoubtMent;

  @NonNull
  public final TextView txtUrl;

  /**
   * Private; bind is the only route to an instance.
   */
  private ActivityResultWechatactivityBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnReScan, @NonNull Button btnReport, @NonNull LinearLayout imageView18,
      @NonNull LinearLayout linearLayout2, @NonNull TextView resultDoubtMent,
      @NonNull TextView txtUrl) {
    this.rootView = rootView;
    this.btnReScan = btnReScan;
    this.btnReport = btnReport;
    this.imageView18 = imageView18;
    this.linearLayout2 = linearLayout2;
    this.resultDoubtMent = resultDoubtMent;
    this.txtUrl = txtUrl;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  @SuppressWarnings("null")
  public static ActivityResultWechatactivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, returning an unattached root.
    return inflate(inflater, null, false);
  }

  @NonNull
  @SuppressWarnings("null")
  public static ActivityResultWechatactivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached in every case, so the returned view is the layout root passed to bind.
    // With a parent, the inflater still uses it to build the root's layout params.
    View root = inflater.inflate(R.layout.activity_result_wechatactivity, parent, false);
    // With attachToParent true, a null parent makes addView throw a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  @SuppressWarnings("null")
  public static ActivityResultWechatactivityBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // On the first null lookup, control leaves the block with id holding that view's id. If only
    // txtUrl is missing, the five earlier views are found and the search then fails on the sixth.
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
      LinearLayout imageView18 = ViewBindings.findChildViewById(rootView, id);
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

      id = R.id.txtUrl;
      TextView txtUrl = ViewBindings.findChildViewById(rootView, id);
      if (txtUrl == null) {
        break missingId;
      }

      // Only reached when all six views exist. The cast throws a ClassCastException unless
      // rootView is a ConstraintLayout.
      return new ActivityResultWechatactivityBinding((ConstraintLayout) rootView, btnReScan,
          btnReport, imageView18, linearLayout2, resultDoubtMent, txtUrl);
    }
    // Resolves id to its full resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
