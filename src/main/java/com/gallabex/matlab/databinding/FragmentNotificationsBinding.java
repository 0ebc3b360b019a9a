/*
 * Binds the fragment_notifications layout to its ConstraintLayout root and to a Button, a
 * RecyclerView and a TextView. Both inflate overloads route into bind. bind resolves the three
 * children by ID under the root and throws a NullPointerException naming the first one it cannot
 * find. Otherwise the private constructor stores them in final fields that stay fixed for the
 * binding's lifetime.
 */
package com.gallabex.matlab.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gallabex.matlab.R;

public final class FragmentNotificationsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnChangeTheme;

  @NonNull
  public final RecyclerView recyclerView2;

  @NonNull
  public final TextView thirdText;

  /**
   * Only bind calls this, so all three view arguments have already been checked for null.
   */
  private FragmentNotificationsBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnChangeTheme, @NonNull RecyclerView recyclerView2,
      @NonNull TextView thirdText) {
    this.rootView = rootView;
    this.btnChangeTheme = btnChangeTheme;
    this.recyclerView2 = recyclerView2;
    this.thirdText = thirdText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNotificationsBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attach. The caller adds getRoot to a container
    // later.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNotificationsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed to the inflater. When it is true, parent.addView runs
    // afterwards, so a null parent combined with true fails there.
    View root = inflater.inflate(R.layout.fragment_notifications, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNotificationsBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    missingId: {
      // The lookup order decides the error: with btnChangeTheme and thirdText both absent, the
      // message names btnChangeTheme.
      id = R.id.btnChangeTheme;
      Button btnChangeTheme = ViewBindings.findChildViewById(rootView, id);
      if (btnChangeTheme == null) {
        break missingId;
      }

      id = R.id.recyclerView2;
      RecyclerView recyclerView2 = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView2 == null) {
        break missingId;
      }

      id = R.id.thirdText;
      TextView thirdText = ViewBindings.findChildViewById(rootView, id);
      if (thirdText == null) {
        break missingId;
      }

      // The cast assumes the layout's root element is a ConstraintLayout; any other root type
      // throws ClassCastException here.
      return new FragmentNotificationsBinding((ConstraintLayout) rootView, btnChangeTheme,
          recyclerView2, thirdText);
    }
    // Converts the failed numeric ID into its resource name, so the message shows the layout's ID
    // name rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
