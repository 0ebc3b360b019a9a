/*
 * Binding for the add screen's layout, built the same way: inflate attaches to the parent itself
 * and then delegates to bind. bind looks the three views up in turn inside a labeled block. The
 * first one missing breaks out with id still holding its resource id, so a single throw after the
 * block names whichever view was absent.
 */
package com.gallabex.matlab.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.blacksquircle.ui.editorkit.widget.TextProcessor;
import com.gallabex.matlab.R;

/**
 * Holds the views of R.layout.fragment_add; bind fills all three fields or throws.
 */
public final class FragmentAddBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout adContainer3;

  @NonNull
  public final TextProcessor editor;

  @NonNull
  public final Button saveButton;

  private FragmentAddBinding(@NonNull ConstraintLayout rootView, @NonNull FrameLayout adContainer3,
      @NonNull TextProcessor editor, @NonNull Button saveButton) {
    this.rootView = rootView;
    this.adContainer3 = adContainer3;
    this.editor = editor;
    this.saveButton = saveButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAddBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAddBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false returns the layout's own root, which bind casts.
    View root = inflater.inflate(R.layout.fragment_add, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAddBinding bind(@NonNull View rootView) {
    // id is set before each lookup so that, after a break, it holds the id that failed. With
    // adContainer3 and editor present but saveButton absent, the message names saveButton.
    int id;
    missingId: {
      id = R.id.adContainer3;
      FrameLayout adContainer3 = ViewBindings.findChildViewById(rootView, id);
      if (adContainer3 == null) {
        break missingId;
      }
      id = R.id.editor;
      TextProcessor editor = ViewBindings.findChildViewById(rootView, id);
      if (editor == null) {
        break missingId;
      }
      id = R.id.saveButton;
      Button saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }
      // Reached only when all three lookups succeed, and the root is cast to ConstraintLayout.
      return new FragmentAddBinding((ConstraintLayout) rootView, adContainer3, editor, saveButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
