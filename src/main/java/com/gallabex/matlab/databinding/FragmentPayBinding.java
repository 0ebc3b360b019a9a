/*
 * Binds the fragment_pay layout, whose root is a NestedScrollView, to eight typed child views,
 * among them the pay button and the price, reason and status texts. inflate builds the tree
 * without attaching, optionally adds it to a parent, and always ends in bind. bind looks up each
 * child by ID in a fixed order. It either returns a fully populated binding or throws naming the
 * first absent view, so callers never see a partly filled instance.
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
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.gallabex.matlab.R;

public final class FragmentPayBinding implements ViewBinding {
  /**
   * getRoot returns this as a NestedScrollView rather than a plain View, so callers can use
   * scrolling methods without a cast.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final TextView huifugoumai;

  @NonNull
  public final TextView memberServiceAgreement;

  @NonNull
  public final ImageButton payBack;

  @NonNull
  public final MaterialButton payButton;

  @NonNull
  public final LinearLayout payContent;

  @NonNull
  public final TextView payPrice;

  @NonNull
  public final TextView payReason;

  @NonNull
  public final TextView payStatus;

  /**
   * Private and reached only from bind, after every one of the eight lookups has returned a view.
   */
  private FragmentPayBinding(@NonNull NestedScrollView rootView, @NonNull TextView huifugoumai,
      @NonNull TextView memberServiceAgreement, @NonNull ImageButton payBack,
      @NonNull MaterialButton payButton, @NonNull LinearLayout payContent,
      @NonNull TextView payPrice, @NonNull TextView payReason, @NonNull TextView payStatus) {
    this.rootView = rootView;
    this.huifugoumai = huifugoumai;
    this.memberServiceAgreement = memberServiceAgreement;
    this.payBack = payBack;
    this.payButton = payButton;
    this.payContent = payContent;
    this.payPrice = payPrice;
    this.payReason = payReason;
    this.payStatus = payStatus;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPayBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attach, so the root's own layout_ attributes are not applied until
    // it is placed in a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; a true attachToParent is honoured by addView below and so
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_pay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPayBinding bind(@NonNull View rootView) {
    // Looks up each required child; the first missing one is reported by its resource name.
    int id;
    missingId: {
      // IDs in this layout mix styles, for example huifugoumai and pay_back. The R.id constant,
      // not the camelCase field name, is what must match the layout.
      id = R.id.huifugoumai;
      TextView huifugoumai = ViewBindings.findChildViewById(rootView, id);
      if (huifugoumai == null) {
        break missingId;
      }

      id = R.id.member_service_agreement;
      TextView memberServiceAgreement = ViewBindings.findChildViewById(rootView, id);
      if (memberServiceAgreement == null) {
        break missingId;
      }

      id = R.id.pay_back;
      ImageButton payBack = ViewBindings.findChildViewById(rootView, id);
      if (payBack == null) {
        break missingId;
      }

      id = R.id.pay_button;
      MaterialButton payButton = ViewBindings.findChildViewById(rootView, id);
      if (payButton == null) {
        break missingId;
      }

      id = R.id.pay_content;
      LinearLayout payContent = ViewBindings.findChildViewById(rootView, id);
      if (payContent == null) {
        break missingId;
      }

      id = R.id.pay_price;
      TextView payPrice = ViewBindings.findChildViewById(rootView, id);
      if (payPrice == null) {
        break missingId;
      }

      id = R.id.pay_reason;
      TextView payReason = ViewBindings.findChildViewById(rootView, id);
      if (payReason == null) {
        break missingId;
      }

      id = R.id.pay_status;
      TextView payStatus = ViewBindings.findChildViewById(rootView, id);
      if (payStatus == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a NestedScrollView; any other type
      // throws ClassCastException.
      return new FragmentPayBinding((NestedScrollView) rootView, huifugoumai, memberServiceAgreement,
          payBack, payButton, payContent, payPrice, payReason, payStatus);
    }
    // For example, if pay_button were absent, the message would end in id/pay_button, because id
    // was set to that constant just before its lookup and nothing changed it after the break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
