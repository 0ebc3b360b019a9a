/*
 * Ties the fragment_gongju layout to typed view references so callers need no findViewById calls
 * or casts. Both inflate overloads build the view tree and always pass it to bind. bind looks up
 * nine required children by ID under the root, casts the root to ConstraintLayout, and hands
 * everything to the private constructor. The fields are final and set once, so a binding keeps
 * pointing at the views it found when it was built. Callers reach the whole tree through getRoot.
 */
package com.gallabex.matlab.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.gallabex.matlab.R;

public final class FragmentGongjuBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, which narrows the ViewBinding return type from
   * View to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout adContainer888;

  @NonNull
  public final MaterialCardView cvInteractiveAlgo;

  @NonNull
  public final ImageView ivSpecialIcon;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView tvHeaderSubtitle;

  @NonNull
  public final TextView tvHeaderTitle;

  @NonNull
  public final TextView tvSpecialDesc;

  @NonNull
  public final TextView tvSpecialEyebrow;

  @NonNull
  public final TextView tvSpecialTitle;

  /**
   * Private, so an instance can only come from bind, and bind has already checked every view
   * argument for null.
   */
  private FragmentGongjuBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout adContainer888, @NonNull MaterialCardView cvInteractiveAlgo,
      @NonNull ImageView ivSpecialIcon, @NonNull RecyclerView recyclerView,
      @NonNull TextView tvHeaderSubtitle, @NonNull TextView tvHeaderTitle,
      @NonNull TextView tvSpecialDesc, @NonNull TextView tvSpecialEyebrow,
      @NonNull TextView tvSpecialTitle) {
    this.rootView = rootView;
    this.adContainer888 = adContainer888;
    this.cvInteractiveAlgo = cvInteractiveAlgo;
    this.ivSpecialIcon = ivSpecialIcon;
    this.recyclerView = recyclerView;
    this.tvHeaderSubtitle = tvHeaderSubtitle;
    this.tvHeaderTitle = tvHeaderTitle;
    this.tvSpecialDesc = tvSpecialDesc;
    this.tvSpecialEyebrow = tvSpecialEyebrow;
    this.tvSpecialTitle = tvSpecialTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGongjuBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes have no parent to build LayoutParams from, so
    // they take no effect until the view is added to some container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGongjuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach. A non-null parent still supplies LayoutParams, and
    // attaching happens separately below. When attachToParent is true, parent must therefore be
    // non-null.
    View root = inflater.inflate(R.layout.fragment_gongju, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGongjuBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    missingId: {
      // id is reassigned before each lookup, so after a break it holds exactly the ID that failed.
      // Checks run in this fixed order and only the first miss is reported: with both
      // tvHeaderTitle and tvSpecialDesc absent, the message names tvHeaderTitle.
      id = R.id.adContainer888;
      FrameLayout adContainer888 = ViewBindings.findChildViewById(rootView, id);
      if (adContainer888 == null) {
        break missingId;
      }

      id = R.id.cvInteractiveAlgo;
      MaterialCardView cvInteractiveAlgo = ViewBindings.findChildViewById(rootView, id);
      if (cvInteractiveAlgo == null) {
        break missingId;
      }

      id = R.id.ivSpecialIcon;
      ImageView ivSpecialIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivSpecialIcon == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.tvHeaderSubtitle;
      TextView tvHeaderSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (tvHeaderSubtitle == null) {
        break missingId;
      }

      id = R.id.tvHeaderTitle;
      TextView tvHeaderTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvHeaderTitle == null) {
        break missingId;
      }

      id = R.id.tvSpecialDesc;
      TextView tvSpecialDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvSpecialDesc == null) {
        break missingId;
      }

      id = R.id.tvSpecialEyebrow;
      TextView tvSpecialEyebrow = ViewBindings.findChildViewById(rootView, id);
      if (tvSpecialEyebrow == null) {
        break missingId;
      }

      id = R.id.tvSpecialTitle;
      TextView tvSpecialTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSpecialTitle == null) {
        break missingId;
      }

      // Reached only when all nine lookups returned views. The cast throws ClassCastException if
      // the layout's root is not a ConstraintLayout.
      return new FragmentGongjuBinding((ConstraintLayout) rootView, adContainer888,
          cvInteractiveAlgo, ivSpecialIcon, recyclerView, tvHeaderSubtitle, tvHeaderTitle,
          tvSpecialDesc, tvSpecialEyebrow, tvSpecialTitle);
    }
    // Runs only after a break out of the labeled block. getResourceName gives the full
    // package:type/entry form, for example ending in id/adContainer888, and throws if the ID has
    // no resource entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
