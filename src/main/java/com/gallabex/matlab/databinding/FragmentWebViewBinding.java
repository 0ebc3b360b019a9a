/*
 * Binds the fragment_web_view layout to its ConstraintLayout root and nine typed children: a
 * WebView, a top bar with back button and title, a loading ProgressBar, an error panel with
 * message and retry button, and an ad container. Either inflate overload produces the tree and
 * passes it to bind. bind looks up each child in a fixed order and throws a NullPointerException
 * naming the first ID it cannot resolve. Otherwise it returns a binding whose final fields all
 * refer to views inside that one tree.
 */
package com.gallabex.matlab.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.gallabex.matlab.R;

public final class FragmentWebViewBinding implements ViewBinding {
  /**
   * Returned by getRoot as a ConstraintLayout. It is distinct from webTopBar, which has the same
   * type but is looked up as a child.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout adContainer889;

  @NonNull
  public final ImageButton webBack;

  @NonNull
  public final TextView webErrorMessage;

  @NonNull
  public final LinearLayout webErrorPanel;

  @NonNull
  public final ProgressBar webLoading;

  @NonNull
  public final MaterialButton webRetry;

  @NonNull
  public final TextView webTitle;

  /**
   * Same class as the root but a separate view found by the webTopBar ID, so it is not the object
   * getRoot returns.
   */
  @NonNull
  public final ConstraintLayout webTopBar;

  @NonNull
  public final WebView webView;

  /**
   * Private; the only caller is bind, which passes views it has already checked for null.
   */
  private FragmentWebViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout adContainer889, @NonNull ImageButton webBack,
      @NonNull TextView webErrorMessage, @NonNull LinearLayout webErrorPanel,
      @NonNull ProgressBar webLoading, @NonNull MaterialButton webRetry,
      @NonNull TextView webTitle, @NonNull ConstraintLayout webTopBar, @NonNull WebView webView) {
    this.rootView = rootView;
    this.adContainer889 = adContainer889;
    this.webBack = webBack;
    this.webErrorMessage = webErrorMessage;
    this.webErrorPanel = webErrorPanel;
    this.webLoading = webLoading;
    this.webRetry = webRetry;
    this.webTitle = webTitle;
    this.webTopBar = webTopBar;
    this.webView = webView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentWebViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attach, leaving placement and LayoutParams to whatever
    // container later receives getRoot.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWebViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches. A true attachToParent relies on addView below and so needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.fragment_web_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWebViewBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    missingId: {
      // id is updated before each lookup, so after a break it names the failing view. The order
      // here also decides which of several missing views is reported.
      id = R.id.adContainer889;
      FrameLayout adContainer889 = ViewBindings.findChildViewById(rootView, id);
      if (adContainer889 == null) {
        break missingId;
      }

      id = R.id.webBack;
      ImageButton webBack = ViewBindings.findChildViewById(rootView, id);
      if (webBack == null) {
        break missingId;
      }

      id = R.id.webErrorMessage;
      TextView webErrorMessage = ViewBindings.findChildViewById(rootView, id);
      if (webErrorMessage == null) {
        break missingId;
      }

      id = R.id.webErrorPanel;
      LinearLayout webErrorPanel = ViewBindings.findChildViewById(rootView, id);
      if (webErrorPanel == null) {
        break missingId;
      }

      id = R.id.webLoading;
      ProgressBar webLoading = ViewBindings.findChildViewById(rootView, id);
      if (webLoading == null) {
        break missingId;
      }

      id = R.id.webRetry;
      MaterialButton webRetry = ViewBindings.findChildViewById(rootView, id);
      if (webRetry == null) {
        break missingId;
      }

      id = R.id.webTitle;
      TextView webTitle = ViewBindings.findChildViewById(rootView, id);
      if (webTitle == null) {
        break missingId;
      }

      id = R.id.webTopBar;
      ConstraintLayout webTopBar = ViewBindings.findChildViewById(rootView, id);
      if (webTopBar == null) {
        break missingId;
      }

      id = R.id.webView;
      // webView is checked last, so an error naming it means all eight earlier lookups succeeded.
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root element is not a ConstraintLayout.
      return new FragmentWebViewBinding((ConstraintLayout) rootView, adContainer889, webBack,
          webErrorMessage, webErrorPanel, webLoading, webRetry, webTitle, webTopBar, webView);
    }
    // Runs only after a break; the message ends in the failing entry, for example id/webRetry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
