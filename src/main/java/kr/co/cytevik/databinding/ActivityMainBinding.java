/*
 * Gives typed access to the views of the activity_main layout: the row of image buttons, their
 * LinearLayout containers, the language, privacy and terms buttons, two dividers, an image and
 * three text views. The inflate overloads build the tree and delegate to bind. bind checks each
 * required id in a fixed order and constructs the binding only when all are found, so a caller
 * either gets every field non-null or an exception naming the first missing id. One binding holds
 * one tree, and its fields point into that tree for as long as the binding is kept.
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

/**
 * Each public field is final and set once in the private constructor, so a field always refers to
 * the view that was found when bind ran, even if the tree is later changed.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton btnBrtc;

  @NonNull
  public final ImageButton btnCliv;

  @NonNull
  public final ImageButton btnEssenherb;

  @NonNull
  public final ImageButton btnFossula;

  @NonNull
  public final ImageButton btnKineff;

  @NonNull
  public final Button btnLang;

  @NonNull
  public final ImageButton btnNeker;

  @NonNull
  public final Button btnPrivacy;

  @NonNull
  public final ImageButton btnPureheals;

  @NonNull
  public final ImageButton btnScan;

  @NonNull
  public final Button btnTerms;

  /**
   * divider and divider2 are declared as plain View, so only View methods are available on them
   * without a further cast.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final View divider2;

  @NonNull
  public final ImageView imageView2;

  @NonNull
  public final LinearLayout linearBrtc;

  @NonNull
  public final LinearLayout linearCliv;

  @NonNull
  public final LinearLayout linearEssenherb;

  @NonNull
  public final LinearLayout linearFossula;

  @NonNull
  public final LinearLayout linearKineff;

  @NonNull
  public final LinearLayout linearLayout2;

  @NonNull
  public final LinearLayout linearLayout4;

  @NonNull
  public final LinearLayout linearLayout7;

  @NonNull
  public final LinearLayout linearNeker;

  @NonNull
  public final LinearLayout linearPureheals;

  @NonNull
  public final TextView txtCopyRight;

  @NonNull
  public final TextView txtMainTitleComment;

  @NonNull
  public final TextView txtVersion;

  /**
   * Only bind calls this constructor, after each argument has passed its null check, which is what
   * makes the NonNull annotations on the fields hold.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton btnBrtc,
      @NonNull ImageButton btnCliv, @NonNull ImageButton btnEssenherb,
      @NonNull ImageButton btnFossula, @NonNull ImageButton btnKineff, @NonNull Button btnLang,
      @NonNull ImageButton btnNeker, @NonNull Button btnPrivacy,
      @NonNull ImageButton btnPureheals, @NonNull ImageButton btnScan, @NonNull Button btnTerms,
      @NonNull View divider, @NonNull View divider2, @NonNull ImageView imageView2,
      @NonNull LinearLayout linearBrtc, @NonNull LinearLayout linearCliv,
      @NonNull LinearLayout linearEssenherb, @NonNull LinearLayout linearFossula,
      @NonNull LinearLayout linearKineff, @NonNull LinearLayout linearLayout2,
      @NonNull LinearLayout linearLayout4, @NonNull LinearLayout linearLayout7,
      @NonNull LinearLayout linearNeker, @NonNull LinearLayout linearPureheals,
      @NonNull TextView txtCopyRight, @NonNull TextView txtMainTitleComment,
      @NonNull TextView txtVersion) {
    this.rootView = rootView;
    this.btnBrtc = btnBrtc;
    this.btnCliv = btnCliv;
    this.btnEssenherb = btnEssenherb;
    this.btnFossula = btnFossula;
    this.btnKineff = btnKineff;
    this.btnLang = btnLang;
    this.btnNeker = btnNeker;
    this.btnPrivacy = btnPrivacy;
    this.btnPureheals = btnPureheals;
    this.btnScan = btnScan;
    this.btnTerms = btnTerms;
    this.divider = divider;
    this.divider2 = divider2;
    this.imageView2 = imageView2;
    this.linearBrtc = linearBrtc;
    this.linearCliv = linearCliv;
    this.linearEssenherb = linearEssenherb;
    this.linearFossula = linearFossula;
    this.linearKineff = linearKineff;
    this.linearLayout2 = linearLayout2;
    this.linearLayout4 = linearLayout4;
    this.linearLayout7 = linearLayout7;
    this.linearNeker = linearNeker;
    this.linearPureheals = linearPureheals;
    this.txtCopyRight = txtCopyRight;
    this.txtMainTitleComment = txtMainTitleComment;
    this.txtVersion = txtVersion;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with attachToParent false yields a tree that is not attached to anything,
    // which the caller can then set as content or add to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false and adding the view afterwards keeps the parent's layout
    // parameters on the root while leaving the attach step under the flag. With attachToParent
    // true the parent must be non-null, since addView is called on it directly.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Lookups run in the order written, which decides the reported id when several are absent. For
   * example, if both btnLang and txtVersion are missing, the loop stops at btnLang, id still holds
   * R.id.btnLang, and the exception names btnLang; txtVersion is never checked.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.btnBrtc;
      // findChildViewById is generic, so the cast to the declared type happens at this assignment.
      // A view with this id but a different class throws ClassCastException here instead of
      // breaking out.
      ImageButton btnBrtc = ViewBindings.findChildViewById(rootView, id);
      if (btnBrtc == null) {
        break missingId;
      }

      id = R.id.btnCliv;
      ImageButton btnCliv = ViewBindings.findChildViewById(rootView, id);
      if (btnCliv == null) {
        break missingId;
      }

      id = R.id.btnEssenherb;
      ImageButton btnEssenherb = ViewBindings.findChildViewById(rootView, id);
      if (btnEssenherb == null) {
        break missingId;
      }

      id = R.id.btnFossula;
      ImageButton btnFossula = ViewBindings.findChildViewById(rootView, id);
      if (btnFossula == null) {
        break missingId;
      }

      id = R.id.btnKineff;
      ImageButton btnKineff = ViewBindings.findChildViewById(rootView, id);
      if (btnKineff == null) {
        break missingId;
      }

      id = R.id.btnLang;
      Button btnLang = ViewBindings.findChildViewById(rootView, id);
      if (btnLang == null) {
        break missingId;
      }

      id = R.id.btnNeker;
      ImageButton btnNeker = ViewBindings.findChildViewById(rootView, id);
      if (btnNeker == null) {
        break missingId;
      }

      id = R.id.btnPrivacy;
      Button btnPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (btnPrivacy == null) {
        break missingId;
      }

      id = R.id.btnPureheals;
      ImageButton btnPureheals = ViewBindings.findChildViewById(rootView, id);
      if (btnPureheals == null) {
        break missingId;
      }

      id = R.id.btnScan;
      ImageButton btnScan = ViewBindings.findChildViewById(rootView, id);
      if (btnScan == null) {
        break missingId;
      }

      id = R.id.btnTerms;
      Button btnTerms = ViewBindings.findChildViewById(rootView, id);
      if (btnTerms == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.divider2;
      View divider2 = ViewBindings.findChildViewById(rootView, id);
      if (divider2 == null) {
        break missingId;
      }

      id = R.id.imageView2;
      ImageView imageView2 = ViewBindings.findChildViewById(rootView, id);
      if (imageView2 == null) {
        break missingId;
      }

      id = R.id.linearBrtc;
      LinearLayout linearBrtc = ViewBindings.findChildViewById(rootView, id);
      if (linearBrtc == null) {
        break missingId;
      }

      id = R.id.linearCliv;
      LinearLayout linearCliv = ViewBindings.findChildViewById(rootView, id);
      if (linearCliv == null) {
        break missingId;
      }

      id = R.id.linearEssenherb;
      LinearLayout linearEssenherb = ViewBindings.findChildViewById(rootView, id);
      if (linearEssenherb == null) {
        break missingId;
      }

      id = R.id.linearFossula;
      LinearLayout linearFossula = ViewBindings.findChildViewById(rootView, id);
      if (linearFossula == null) {
        break missingId;
      }

      id = R.id.linearKineff;
      LinearLayout linearKineff = ViewBindings.findChildViewById(rootView, id);
      if (linearKineff == null) {
        break missingId;
      }

      id = R.id.linearLayout2;
      LinearLayout linearLayout2 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout2 == null) {
        break missingId;
      }

      id = R.id.linearLayout4;
      LinearLayout linearLayout4 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout4 == null) {
        break missingId;
      }

      id = R.id.linearLayout7;
      LinearLayout linearLayout7 = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout7 == null) {
        break missingId;
      }

      id = R.id.linearNeker;
      LinearLayout linearNeker = ViewBindings.findChildViewById(rootView, id);
      if (linearNeker == null) {
        break missingId;
      }

      id = R.id.linearPureheals;
      LinearLayout linearPureheals = ViewBindings.findChildViewById(rootView, id);
      if (linearPureheals == null) {
        break missingId;
      }

      id = R.id.txtCopyRight;
      TextView txtCopyRight = ViewBindings.findChildViewById(rootView, id);
      if (txtCopyRight == null) {
        break missingId;
      }

      id = R.id.txtMainTitleComment;
      TextView txtMainTitleComment = ViewBindings.findChildViewById(rootView, id);
      if (txtMainTitleComment == null) {
        break missingId;
      }

      id = R.id.txtVersion;
      TextView txtVersion = ViewBindings.findChildViewById(rootView, id);
      if (txtVersion == null) {
        break missingId;
      }

      // Reached only when every lookup above returned non-null. The root cast fails with
      // ClassCastException if the layout's root is not a ConstraintLayout.
      return new ActivityMainBinding((ConstraintLayout) rootView, btnBrtc, btnCliv, btnEssenherb,
          btnFossula, btnKineff, btnLang, btnNeker, btnPrivacy, btnPureheals, btnScan, btnTerms,
          divider, divider2, imageView2, linearBrtc, linearCliv, linearEssenherb, linearFossula,
          linearKineff, linearLayout2, linearLayout4, linearLayout7, linearNeker, linearPureheals,
          txtCopyRight, txtMainTitleComment, txtVersion);
    }
    // getResourceName gives the full resource name in package:type/entry form, so the message
    // reads, for example, "Missing required view with ID: " followed by the package name and
    // "id/btnScan". If id is not a known resource, this call itself throws before the intended
    // message is built.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
