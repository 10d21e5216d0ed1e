/*
 * Binds the twelve child views of R.layout.activity_scan_view_xactivity to public non-null fields.
 * They are a CameraX PreviewView, a SeekBar, four buttons, two image buttons, two images, a
 * LinearLayout and a text view. The inflate overloads inflate the layout and send its root to
 * bind, and bind can also be called on an existing tree. bind searches the ids in a fixed order
 * and throws at the first that is missing. Otherwise it builds a new instance around the root,
 * which must be a ConstraintLayout and is returned by getRoot.
 */
package kr.co.cytevik.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.co.cytevik.R;

@SuppressWarnings("ALL") 
public final class ActivityScanViewXactivityBinding implements ViewBinding {
  /**
   * Private root, returned by getRoot typed as ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Looked up under R.id.CameraZoomControls; bind requires that view to be a SeekBar.
   */
  @NonNull
  public final SeekBar CameraZoomControls;

  @NonNull
  public final Button btn10X;

  @NonNull
  public final Button btn1X;

  @NonNull
  public final Button btn2X;

  @NonNull
  public final Button btn5X;

  @NonNull
  public final ImageButton btnFlash;

  @NonNull
  public final ImageButton btnScannerBack;

  @NonNull
  public final ImageView imageView3;

  @NonNull
  public final ImageView imageView4;

  @NonNull
  public final LinearLayout linearLayout11;

  @NonNull
  public final TextView txtZoomRatio;

  /**
   * CameraX preview surface; bind requires the view under R.id.viewFinder to be a PreviewView.
   */
  @NonNull
  public final PreviewView viewFinder;

  /**
   * Private; instances come only from bind, after all twelve views are found.
   */
  private ActivityScanViewXactivityBinding(@NonNull ConstraintLayout rootView,
      @NonNull SeekBar CameraZoomControls, @NonNull Button btn10X, @NonNull Button btn1X,
      @NonNull Button btn2X, @NonNull Button btn5X, @NonNull ImageButton btnFlash,
      @NonNull ImageButton btnScannerBack, @NonNull ImageView imageView3,
      @NonNull ImageView imageView4, @NonNull LinearLayout linearLayout11,
      @NonNull TextView txtZoomRatio, @NonNull PreviewView viewFinder) {
    this.rootView = rootView;
    this.CameraZoomControls = CameraZoomControls;
    this.btn10X = btn10X;
    this.btn1X = btn1X;
    this.btn2X = btn2X;
    this.btn5X = btn5X;
    this.btnFlash = btnFlash;
    this.btnScannerBack = btnScannerBack;
    this.imageView3 = imageView3;
    this.imageView4 = imageView4;
    this.linearLayout11 = linearLayout11;
    this.txtZoomRatio = txtZoomRatio;
    this.viewFinder = viewFinder;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  @SuppressWarnings("null")
  public static ActivityScanViewXactivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and returns the root unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  @SuppressWarnings("null")
  public static ActivityScanViewXactivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false, so the inflater returns the layout root rather than parent, which is
    // what bind needs. A given parent still lets the inflater build the root's layout params.
    View root = inflater.inflate(R.layout.activity_scan_view_xactivity, parent, false);
    // With attachToParent true, parent must be non-null or addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after attaching, so a missing view throws with the root already added to parent.
    return bind(root);
  }

  @NonNull
  @SuppressWarnings("null")
  public static ActivityScanViewXactivityBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Each break skips the remaining lookups, with id set to the one that failed. For instance,
    // with btnFlash absent, the SeekBar and the four zoom buttons are found, and btnScannerBack
    // through viewFinder are never searched.
    missingId: {
      id = R.id.CameraZoomControls;
      SeekBar CameraZoomControls = ViewBindings.findChildViewById(rootView, id);
      if (CameraZoomControls == null) {
        break missingId;
      }

      id = R.id.btn10X;
      Button btn10X = ViewBindings.findChildViewById(rootView, id);
      if (btn10X == null) {
        break missingId;
      }

      id = R.id.btn1X;
      Button btn1X = ViewBindings.findChildViewById(rootView, id);
      if (btn1X == null) {
        break missingId;
      }

      id = R.id.btn2X;
      Button btn2X = ViewBindings.findChildViewById(rootView, id);
      if (btn2X == null) {
        break missingId;
      }

      id = R.id.btn5X;
      Button btn5X = ViewBindings.findChildViewById(rootView, id);
      if (btn5X == null) {
        break missingId;
      }

      id = R.id.btnFlash;
      ImageButton btnFlash = ViewBindings.findChildViewById(rootView, id);
      if (btnFlash == null) {
        break missingId;
      }

      id = R.id.btnScannerBack;
      ImageButton btnScannerBack = ViewBindings.findChildViewById(rootView, id);
      if (btnScannerBack == null) {
        break missingId;
      }

      id = R.id.imageView3;
      ImageView imageView3 = ViewBindings.findChildViewById(rootView, id);
      if (imageView3 == null) {
        break missingId;
      }

      id = R.id.imageView4;
      ImageView imageView4 = ViewBindings.findChildViewById(rootView, id);
      if (imageView4 == null) {
        break missingId;
      }

      id = R.id.linearLayout11;
      LinearLayout linearLayout11 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout11 == null) {
        break missingId;
      }

      id = R.id.txtZoomRatio;
      TextView txtZoomRatio = ViewBindings.findChildViewById(rootView, id);
      if (txtZoomRatio == null) {
        break missingId;
      }

      id = R.id.viewFinder;
      PreviewView viewFinder = ViewBindings.findChildViewById(rootView, id);
      if (viewFinder == null) {
        break missingId;
      }

      // Reached only when all twelve lookups return views. The cast throws a ClassCastException
      // unless rootView is a ConstraintLayout.
      return new ActivityScanViewXactivityBinding((ConstraintLayout) rootView, CameraZoomControls,
          btn10X, btn1X, btn2X, btn5X, btnFlash, btnScannerBack, imageView3, imageView4,
          linearLayout11, txtZoomRatio, viewFinder);
    }
    // getResourceName turns the failing id into a package:type/entry name, such as one ending in
    // id/viewFinder, and the message carries it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
