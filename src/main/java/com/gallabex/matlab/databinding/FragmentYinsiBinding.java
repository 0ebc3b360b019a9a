/*
 * Gives typed access to the views of one LinearLayout-rooted layout: a close button, an error
 * container with its message and retry button, a progress bar, a title and a WebView. Callers
 * reach bind either directly with an inflated tree or through an inflate overload. bind checks the
 * seven ids in a fixed order and stops at the first one that is missing. Fields are set once in
 * the private constructor and hold the same view objects that were found in the tree.
 */
package com.gallabex.matlab.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.gallabex.matlab.R;

public final class FragmentYinsiBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton thirdCloseButton;

  @NonNull
  public final LinearLayout thirdErrorContainer;

  @NonNull
  public final TextView thirdErrorMessage;

  @NonNull
  public final ProgressBar thirdProgress;

  @NonNull
  public final MaterialButton thirdRetryButton;

  @NonNull
  public final TextView thirdTitle;

  @NonNull
  public final WebView thirdWebview;

  private FragmentYinsiBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton thirdCloseButton, @NonNull LinearLayout thirdErrorContainer,
      @NonNull TextView thirdErrorMessage, @NonNull ProgressBar thirdProgress,
      @NonNull MaterialButton thirdRetryButton, @NonNull TextView thirdTitle,
      @NonNull WebView thirdWebview) {
    this.rootView = rootView;
    this.thirdCloseButton = thirdCloseButton;
    this.thirdErrorContainer = thirdErrorContainer;
    this.thirdErrorMessage = thirdErrorMessage;
    this.thirdProgress = thirdProgress;
    this.thirdRetryButton = thirdRetryButton;
    this.thirdTitle = thirdTitle;
    this.thirdWebview = thirdWebview;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentYinsiBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent, so the inflated root stays detached and has no container layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentYinsiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only lends layout params during inflation, and attaching happens through addView.
    // That call needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_yinsi, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentYinsiBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id, which is reported below.
    int id;
    // The order of the lookups below decides which id is reported when several are missing,
    // because only the first failing one reaches the exception.
    missingId: {
      id = R.id.third_close_button;
      ImageButton thirdCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (thirdCloseButton == null) {
        break missingId;
      }

      id = R.id.third_error_container;
      LinearLayout thirdErrorContainer = ViewBindings.findChildViewById(rootView, id);
      if (thirdErrorContainer == null) {
        break missingId;
      }

      id = R.id.third_error_message;
      TextView thirdErrorMessage = ViewBindings.findChildViewById(rootView, id);
      if (thirdErrorMessage == null) {
        break missingId;
      }

      id = R.id.third_progress;
      ProgressBar thirdProgress = ViewBindings.findChildViewById(rootView, id);
      if (thirdProgress == null) {
        break missingId;
      }

      id = R.id.third_retry_button;
      MaterialButton thirdRetryButton = ViewBindings.findChildViewById(rootView, id);
      if (thirdRetryButton == null) {
        break missingId;
      }

      id = R.id.third_title;
      TextView thirdTitle = ViewBindings.findChildViewById(rootView, id);
      if (thirdTitle == null) {
        break missingId;
      }

      id = R.id.third_webview;
      WebView thirdWebview = ViewBindings.findChildViewById(rootView, id);
      if (thirdWebview == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root. A different root type throws ClassCastException
      // here rather than the missing-view exception.
      return new FragmentYinsiBinding((LinearLayout) rootView, thirdCloseButton,
          thirdErrorContainer, thirdErrorMessage, thirdProgress, thirdRetryButton, thirdTitle,
          thirdWebview);
    }
    // id still holds the value from the lookup that failed. For example, if only the WebView is
    // absent, all six earlier lookups pass and the message names the third_webview resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
