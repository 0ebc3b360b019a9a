/*
 * Binds the fragment_pigai layout, with a RelativeLayout root, to an ad FrameLayout, a ProgressBar
 * with its accompanying TextView, and a MarkdownIt view from an external markdown library.
 * Construction always goes from inflate to bind to the private constructor. bind verifies that all
 * four children exist and throws a NullPointerException naming the first missing one before any
 * binding object is created.
 */
package com.gallabex.matlab.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.github.imcloudfloating.markdown.MarkdownIt;
import com.gallabex.matlab.R;

public final class FragmentPigaiBinding implements ViewBinding {
  /**
   * getRoot returns this typed as RelativeLayout, matching the cast made in bind.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout adContainer4;

  @NonNull
  public final ProgressBar loadingIndicator;

  @NonNull
  public final TextView loadingText;

  @NonNull
  public final MarkdownIt markdownView;

  /**
   * Private; bind is the only caller, after all four lookups have succeeded.
   */
  private FragmentPigaiBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout adContainer4, @NonNull ProgressBar loadingIndicator,
      @NonNull TextView loadingText, @NonNull MarkdownIt markdownView) {
    this.rootView = rootView;
    this.adContainer4 = adContainer4;
    this.loadingIndicator = loadingIndicator;
    this.loadingText = loadingText;
    this.markdownView = markdownView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPigaiBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent; LayoutParams for the root come from whatever container it is later
    // added to.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPigaiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand below, so passing true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.fragment_pigai, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPigaiBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    missingId: {
      // Lookups run in this order; with both adContainer4 and markdown_view absent, only
      // adContainer4 is named.
      id = R.id.adContainer4;
      FrameLayout adContainer4 = ViewBindings.findChildViewById(rootView, id);
      if (adContainer4 == null) {
        break missingId;
      }

      id = R.id.loading_indicator;
      ProgressBar loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      id = R.id.loading_text;
      TextView loadingText = ViewBindings.findChildViewById(rootView, id);
      if (loadingText == null) {
        break missingId;
      }

      id = R.id.markdown_view;
      // The lookup's generic return type is inferred from the declared MarkdownIt, so a view with
      // this ID but another class fails with ClassCastException at the assignment, not with null.
      MarkdownIt markdownView = ViewBindings.findChildViewById(rootView, id);
      if (markdownView == null) {
        break missingId;
      }

      // The root must be a RelativeLayout, or this cast throws ClassCastException.
      return new FragmentPigaiBinding((RelativeLayout) rootView, adContainer4, loadingIndicator,
          loadingText, markdownView);
    }
    // id holds the ID that failed, because it was set immediately before that lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
