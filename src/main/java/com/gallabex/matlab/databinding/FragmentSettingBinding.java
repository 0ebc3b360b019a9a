/*
 * Binds the fragment_setting layout to its ConstraintLayout root and ten typed children: four
 * LinearLayout cards or containers, a NestedScrollView, four TextViews and an ImageButton. Both
 * inflate overloads hand the new tree to bind. bind resolves every child by ID in a fixed order
 * and either builds the binding through the private constructor or throws naming the first missing
 * ID. All references are final, so a binding cannot be repointed after creation.
 */
package com.gallabex.matlab.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.gallabex.matlab.R;

public final class FragmentSettingBinding implements ViewBinding {
  /**
   * Exposed only through getRoot, typed as ConstraintLayout to match the cast in bind.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout fankuiCard;

  @NonNull
  public final LinearLayout settingsContent;

  @NonNull
  public final NestedScrollView settingsScroll;

  @NonNull
  public final TextView settingsTitle;

  @NonNull
  public final TextView textView3;

  @NonNull
  public final ImageButton thirdCloseButton2;

  @NonNull
  public final LinearLayout xieyiCard;

  @NonNull
  public final LinearLayout yinsiCard;

  @NonNull
  public final TextView yinsiFankui;

  @NonNull
  public final TextView yinsiXieyi;

  /**
   * Private, with only bind calling it, so all ten views arrive already checked for null.
   */
  private FragmentSettingBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout fankuiCard, @NonNull LinearLayout settingsContent,
      @NonNull NestedScrollView settingsScroll, @NonNull TextView settingsTitle,
      @NonNull TextView textView3, @NonNull ImageButton thirdCloseButton2,
      @NonNull LinearLayout xieyiCard, @NonNull LinearLayout yinsiCard,
      @NonNull TextView yinsiFankui, @NonNull TextView yinsiXieyi) {
    this.rootView = rootView;
    this.fankuiCard = fankuiCard;
    this.settingsContent = settingsContent;
    this.settingsScroll = settingsScroll;
    this.settingsTitle = settingsTitle;
    this.textView3 = textView3;
    this.thirdCloseButton2 = thirdCloseButton2;
    this.xieyiCard = xieyiCard;
    this.yinsiCard = yinsiCard;
    this.yinsiFankui = yinsiFankui;
    this.yinsiXieyi = yinsiXieyi;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attach; the caller is expected to place getRoot into a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is separate from inflation, so a true attachToParent with a null parent fails at
    // addView.
    View root = inflater.inflate(R.layout.fragment_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    missingId: {
      // Checks follow this order and stop at the first miss. If fankui_card and yinsi_xieyi are
      // both absent, only fankui_card appears in the message.
      id = R.id.fankui_card;
      LinearLayout fankuiCard = ViewBindings.findChildViewById(rootView, id);
      if (fankuiCard == null) {
        break missingId;
      }

      id = R.id.settings_content;
      LinearLayout settingsContent = ViewBindings.findChildViewById(rootView, id);
      if (settingsContent == null) {
        break missingId;
      }

      id = R.id.settings_scroll;
      // This NestedScrollView is a child looked up by ID, distinct from the root, which bind casts
      // to ConstraintLayout.
      NestedScrollView settingsScroll = ViewBindings.findChildViewById(rootView, id);
      if (settingsScroll == null) {
        break missingId;
      }

      id = R.id.settings_title;
      TextView settingsTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsTitle == null) {
        break missingId;
      }

      id = R.id.textView3;
      TextView textView3 = ViewBindings.findChildViewById(rootView, id);
      if (textView3 == null) {
        break missingId;
      }

      id = R.id.third_close_button2;
      ImageButton thirdCloseButton2 = ViewBindings.findChildViewById(rootView, id);
      if (thirdCloseButton2 == null) {
        break missingId;
      }

      id = R.id.xieyi_card;
      LinearLayout xieyiCard = ViewBindings.findChildViewById(rootView, id);
      if (xieyiCard == null) {
        break missingId;
      }

      id = R.id.yinsi_card;
      LinearLayout yinsiCard = ViewBindings.findChildViewById(rootView, id);
      if (yinsiCard == null) {
        break missingId;
      }

      id = R.id.yinsi_fankui;
      TextView yinsiFankui = ViewBindings.findChildViewById(rootView, id);
      if (yinsiFankui == null) {
        break missingId;
      }

      id = R.id.yinsi_xieyi;
      TextView yinsiXieyi = ViewBindings.findChildViewById(rootView, id);
      if (yinsiXieyi == null) {
        break missingId;
      }

      // Reached only when all ten lookups found views; the root must be a ConstraintLayout, or the
      // cast throws ClassCastException.
      return new FragmentSettingBinding((ConstraintLayout) rootView, fankuiCard, settingsContent,
          settingsScroll, settingsTitle, textView3, thirdCloseButton2, xieyiCard, yinsiCard,
          yinsiFankui, yinsiXieyi);
    }
    // getResourceName turns the failed ID into its package:type/entry name, for example ending in
    // id/yinsi_card.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
