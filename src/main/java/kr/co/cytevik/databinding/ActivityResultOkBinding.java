/*
 * Binds the views of the layout R.layout.activity_result_ok to typed, non-null fields, so callers
 * can reach them without their own id lookups. Callers either use one of the two inflate methods,
 * which inflate the layout and hand its root to bind, or call bind directly on a view tree they
 * already hold. bind looks up nine child views in a fixed order and throws at the first one that
 * is absent. Otherwise it builds a new instance through the private constructor. The root must be
 * a LinearLayout, which getRoot then returns.
 */
package kr.co.cytevik.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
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
public final class ActivityResultOkBinding implements ViewBinding {
  /**
   * Kept private and reached through getRoot, whose return type narrows the View declared by
   * ViewBinding to LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final Button btnReport;

  @NonNull
  public final Button btnScan;

  @NonNull
  public final ImageView imageView4;

  /**
   * Typed as ConstraintLayout, so the view found under R.id.linearLayout must have that type when
   * bind assigns it.
   */
  @NonNull
  public final ConstraintLayout linearLayout;

  @NonNull
  public final TextView retryInfo1;

  @NonNull
  public final TextView retryTitle;

  /**
   * Typed as LinearLayout, so the view with id R.id.textView3 has to be a LinearLayout for bind to
   * succeed.
   */
  @NonNull
  public final LinearLayout textView3;

  @NonNull
  public final TextView txtSerial;

  /**
   * Private, so instances come only from bind, which has already checked every argument against
   * null.
   */
  private ActivityResultOkBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull Button btnReport, @NonNull Button btnScan, @NonNull ImageView imageView4,
      @NonNull ConstraintLayout linearLayout, @NonNull TextView retryInfo1,
      @NonNull TextView retryTitle, @NonNull LinearLayout textView3, @NonNull TextView txtSerial) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnReport = btnReport;
    this.btnScan = btnScan;
    this.imageView4 = imageView4;
    this.linearLayout = linearLayout;
    this.retryInfo1 = retryInfo1;
    this.retryTitle = retryTitle;
    this.textView3 = textView3;
    this.txtSerial = txtSerial;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  @SuppressWarnings("null")
  public static ActivityResultOkBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the returned root is detached and the caller
    // must place it.
    return inflate(inflater, null, false);
  }

  @NonNull
  @SuppressWarnings("null")
  public static ActivityResultOkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false, so the inflater returns the layout's own root rather than parent, and
    // that root is what bind needs. A non-null parent still lets the inflater build layout params
    // for the root.
    View root = inflater.inflate(R.layout.activity_result_ok, parent, false);
    // Attaching is done by hand here instead. A true flag with a null parent fails with a
    // NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after attaching, so a missing view throws with the root already added to parent.
    return bind(root);
  }

  @NonNull
  @SuppressWarnings("null")
  public static ActivityResultOkBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Each failed lookup jumps straight to the error path below, with id still holding the id that
    // failed, so only the first absent view is reported. For example, if btnReport is absent, the
    // search stops there and btnScan and the later views are never looked up.
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnReport;
      Button btnReport = ViewBindings.findChildViewById(rootView, id);
      if (btnReport == null) {
        break missingId;
      }

      id = R.id.btnScan;
      Button btnScan = ViewBindings.findChildViewById(rootView, id);
      if (btnScan == null) {
        break missingId;
      }

      id = R.id.imageView4;
      ImageView imageView4 = ViewBindings.findChildViewById(rootView, id);
      if (imageView4 == null) {
        break missingId;
      }

      id = R.id.linearLayout;
      ConstraintLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      id = R.id.retry_info1;
      TextView retryInfo1 = ViewBindings.findChildViewById(rootView, id);
      if (retryInfo1 == null) {
        break missingId;
      }

      id = R.id.retry_title;
      TextView retryTitle = ViewBindings.findChildViewById(rootView, id);
      if (retryTitle == null) {
        break missingId;
      }

      id = R.id.textView3;
      LinearLayout textView3 = ViewBindings.findChildViewById(rootView, id);
      if (textView3 == null) {
        break missingId;
      }

      id = R.id.txtSerial;
      TextView txtSerial = ViewBindings.findChildViewById(rootView, id);
      if (txtSerial == null) {
        break missingId;
      }

      // Reached only when all nine views were found. The cast requires the root passed to bind to
      // be a LinearLayout, otherwise it throws a ClassCastException.
      return new ActivityResultOkBinding((LinearLayout) rootView, btnBack, btnReport, btnScan,
          imageView4, linearLayout, retryInfo1, retryTitle, textView3, txtSerial);
    }
    // getResourceName gives the full package:type/entry form, so a missing btnReport yields a
    // message ending in id/btnReport.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
