/*
 * Gives typed access to the views of one ConstraintLayout-rooted layout: a download button and
 * panel, an image, a scroll view and a title text. Both inflate overloads end in bind. bind looks
 * up each child by id and either builds the binding or throws, naming the first id it could not
 * find. The private constructor sets every field once, so a binding always holds the views of the
 * tree it was built from.
 */
package com.gallabex.matlab.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.gallabex.matlab.R;

public final class FragmentXuexiBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton buttonDownload;

  @NonNull
  public final LinearLayout downloadPanel;

  @NonNull
  public final ImageView materialsCatalog;

  @NonNull
  public final NestedScrollView materialsScrollView;

  @NonNull
  public final TextView materialsTitle;

  private FragmentXuexiBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton buttonDownload, @NonNull LinearLayout downloadPanel,
      @NonNull ImageView materialsCatalog, @NonNull NestedScrollView materialsScrollView,
      @NonNull TextView materialsTitle) {
    this.rootView = rootView;
    this.buttonDownload = buttonDownload;
    this.downloadPanel = downloadPanel;
    this.materialsCatalog = materialsCatalog;
    this.materialsScrollView = materialsScrollView;
    this.materialsTitle = materialsTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentXuexiBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentXuexiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with false lets it supply layout params to the root, while attaching
    // stays a separate step. A non-null parent is needed when attachToParent is true, because
    // addView is called on it.
    View root = inflater.inflate(R.layout.fragment_xuexi, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentXuexiBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which is reported below.
    int id;
    missingId: {
      id = R.id.button_download;
      MaterialButton buttonDownload = ViewBindings.findChildViewById(rootView, id);
      if (buttonDownload == null) {
        break missingId;
      }

      id = R.id.download_panel;
      LinearLayout downloadPanel = ViewBindings.findChildViewById(rootView, id);
      if (downloadPanel == null) {
        break missingId;
      }

      id = R.id.materials_catalog;
      ImageView materialsCatalog = ViewBindings.findChildViewById(rootView, id);
      if (materialsCatalog == null) {
        break missingId;
      }

      id = R.id.materials_scroll_view;
      NestedScrollView materialsScrollView = ViewBindings.findChildViewById(rootView, id);
      if (materialsScrollView == null) {
        break missingId;
      }

      id = R.id.materials_title;
      TextView materialsTitle = ViewBindings.findChildViewById(rootView, id);
      if (materialsTitle == null) {
        break missingId;
      }

      // The cast needs the root to be a ConstraintLayout. Any other root type throws
      // ClassCastException even after all children were found.
      return new FragmentXuexiBinding((ConstraintLayout) rootView, buttonDownload, downloadPanel,
          materialsCatalog, materialsScrollView, materialsTitle);
    }
    // This point is reached only by a break, so id still holds the first id whose lookup returned
    // null. getResourceName turns it into a readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
