/*
 * Binds the activity_photo1 layout, exposing its back and history image buttons, contents and
 * retry buttons, a CardView, two images, several label TextViews and three LinearLayouts as typed
 * final fields. The inflate overloads create the tree and hand it to bind. bind resolves every
 * required id in order and either builds the binding or throws a NullPointerException naming the
 * first id it could not find. The root is kept privately and returned by getRoot.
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
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.co.cytevik.R;

/**
 * All public fields are assigned once and refer into the single tree this binding was built from.
 */
public final class ActivityPhoto1Binding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final Button btnContents;

  @NonNull
  public final ImageButton btnHistory;

  @NonNull
  public final Button btnRetry;

  @NonNull
  public final CardView cardView;

  @NonNull
  public final ImageView imgBack;

  @NonNull
  public final ImageView imgCharName;

  @NonNull
  public final LinearLayout infomation;

  @NonNull
  public final LinearLayout infomation1;

  @NonNull
  public final TextView lblAppled1;

  @NonNull
  public final TextView lblAppled2;

  @NonNull
  public final TextView lblOwner;

  @NonNull
  public final TextView lblSerial;

  @NonNull
  public final TextView lblTemplateId;

  @NonNull
  public final LinearLayout linearLayout9;

  /**
   * Private so that construction only happens through bind, where each argument has already been
   * checked against null.
   */
  private ActivityPhoto1Binding(@NonNull ConstraintLayout rootView, @NonNull ImageButton btnBack,
      @NonNull Button btnContents, @NonNull ImageButton btnHistory, @NonNull Button btnRetry,
      @NonNull CardView cardView, @NonNull ImageView imgBack, @NonNull ImageView imgCharName,
      @NonNull LinearLayout infomation, @NonNull LinearLayout infomation1,
      @NonNull TextView lblAppled1, @NonNull TextView lblAppled2, @NonNull TextView lblOwner,
      @NonNull TextView lblSerial, @NonNull TextView lblTemplateId,
      @NonNull LinearLayout linearLayout9) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnContents = btnContents;
    this.btnHistory = btnHistory;
    this.btnRetry = btnRetry;
    this.cardView = cardView;
    this.imgBack = imgBack;
    this.imgCharName = imgCharName;
    this.infomation = infomation;
    this.infomation1 = infomation1;
    this.lblAppled1 = lblAppled1;
    this.lblAppled2 = lblAppled2;
    this.lblOwner = lblOwner;
    this.lblSerial = lblSerial;
    this.lblTemplateId = lblTemplateId;
    this.linearLayout9 = linearLayout9;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPhoto1Binding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, giving a detached tree.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPhoto1Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here, because the attach step is done separately
    // under the flag. attachToParent true with a null parent calls addView on null.
    View root = inflater.inflate(R.layout.activity_photo1, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any tree whose root is a ConstraintLayout and that contains all of these ids. A
   * missing view ends the labeled block early and skips the return, so control reaches the lines
   * after the block only on failure.
   */
  @NonNull
  public static ActivityPhoto1Binding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnContents;
      Button btnContents = ViewBindings.findChildViewById(rootView, id);
      if (btnContents == null) {
        break missingId;
      }

      id = R.id.btnHistory;
      ImageButton btnHistory = ViewBindings.findChildViewById(rootView, id);
      if (btnHistory == null) {
        break missingId;
      }

      id = R.id.btnRetry;
      Button btnRetry = ViewBindings.findChildViewById(rootView, id);
      if (btnRetry == null) {
        break missingId;
      }

      id = R.id.cardView;
      // CardView comes from the androidx cardview library, so this lookup needs that widget class
      // on the classpath like the other typed lookups.
      CardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.imgBack;
      ImageView imgBack = ViewBindings.findChildViewById(rootView, id);
      if (imgBack == null) {
        break missingId;
      }

      // The resource id is written with an underscore, imgChar_name, while the field uses the
      // camel-case name imgCharName. Renaming the id in the layout changes both, and this
      // reference must match the layout.
      id = R.id.imgChar_name;
      ImageView imgCharName = ViewBindings.findChildViewById(rootView, id);
      if (imgCharName == null) {
        break missingId;
      }

      id = R.id.infomation;
      LinearLayout infomation = ViewBindings.findChildViewById(rootView, id);
      if (infomation == null) {
        break missingId;
      }

      id = R.id.infomation1;
      LinearLayout infomation1 = ViewBindings.findChildViewById(rootView, id);
      if (infomation1 == null) {
        break missingId;
      }

      id = R.id.lblAppled1;
      TextView lblAppled1 = ViewBindings.findChildViewById(rootView, id);
      if (lblAppled1 == null) {
        break missingId;
      }

      id = R.id.lblAppled2;
      TextView lblAppled2 = ViewBindings.findChildViewById(rootView, id);
      if (lblAppled2 == null) {
        break missingId;
      }

      id = R.id.lblOwner;
      TextView lblOwner = ViewBindings.findChildViewById(rootView, id);
      if (lblOwner == null) {
        break missingId;
      }

      id = R.id.lblSerial;
      TextView lblSerial = ViewBindings.findChildViewById(rootView, id);
      if (lblSerial == null) {
        break missingId;
      }

      // Same naming split as above: the id is lblTemplate_id and the field is lblTemplateId.
      id = R.id.lblTemplate_id;
      TextView lblTemplateId = ViewBindings.findChildViewById(rootView, id);
      if (lblTemplateId == null) {
        break missingId;
      }

      id = R.id.linearLayout9;
      LinearLayout linearLayout9 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout9 == null) {
        break missingId;
      }

      // Reached only after all fifteen lookups succeed. The cast of rootView throws
      // ClassCastException if the root is some other ViewGroup.
      return new ActivityPhoto1Binding((ConstraintLayout) rootView, btnBack, btnContents, btnHistory,
          btnRetry, cardView, imgBack, imgCharName, infomation, infomation1, lblAppled1, lblAppled2,
          lblOwner, lblSerial, lblTemplateId, linearLayout9);
    }
    // id still holds the last id assigned before the break, which is the missing one. For example,
    // a tree lacking only lblSerial produces a message ending in "id/lblSerial".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
