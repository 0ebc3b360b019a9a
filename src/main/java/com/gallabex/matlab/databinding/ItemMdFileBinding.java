/*
 * Gives typed access to a CardView-rooted item layout and the file name text inside it. bind
 * treats the root itself as the card, so only the text view is found by id, and both inflate
 * overloads route through bind.
 */
package com.gallabex.matlab.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gallabex.matlab.R;

public final class ItemMdFileBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final CardView cardView;

  @NonNull
  public final TextView fileNameTextView;

  private ItemMdFileBinding(@NonNull CardView rootView, @NonNull CardView cardView,
      @NonNull TextView fileNameTextView) {
    this.rootView = rootView;
    this.cardView = cardView;
    this.fileNameTextView = fileNameTextView;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMdFileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMdFileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_md_file, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMdFileBinding bind(@NonNull View rootView) {
    // The root view itself is the card.
    CardView cardView = (CardView) rootView;

    // The cast above runs before any id lookup. A root that is not a CardView therefore throws
    // ClassCastException even when the text view exists.
    int id;
    missingId: {
      id = R.id.fileNameTextView;
      TextView fileNameTextView = ViewBindings.findChildViewById(rootView, id);
      if (fileNameTextView == null) {
        break missingId;
      }

      // rootView and cardView are the same object, so getRoot and the cardView field return one
      // view.
      return new ItemMdFileBinding((CardView) rootView, cardView, fileNameTextView);
    }
    // This is reached only when the single lookup fails, so the message always names the
    // fileNameTextView resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
