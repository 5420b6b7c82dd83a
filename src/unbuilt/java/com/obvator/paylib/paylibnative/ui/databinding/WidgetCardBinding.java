/*
 * Binds the card widget layout to seven typed fields: a constraint barrier, a container, two text
 * lines, an icon, a checkbox view and a text view for changing the payment way. inflate adds the
 * layout's views into the given parent and then calls bind on that same parent, so the parent
 * becomes the root. bind checks all seven children in a fixed order and throws as soon as one is
 * missing. No binding object exists with any field set to null.
 */
package com.obvator.paylib.paylibnative.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obvator.paylib.paylibnative.ui.common.view.WidgetCheckBoxView;

import java.util.Objects;

import ru.rustore.sdk.billingclient.R;

public final class WidgetCardBinding implements ViewBinding {
  private final View rootView;

  public final Barrier barrier;

  public final ConstraintLayout cardContainer;

  public final TextView cardFirstLine;

  public final ImageView cardIcon;

  public final TextView cardSecondLine;

  public final WidgetCheckBoxView cardViewRadiobutton;

  public final TextView changePaymentWayView;

  private WidgetCardBinding(View rootView, Barrier barrier,
      ConstraintLayout cardContainer, TextView cardFirstLine,
      ImageView cardIcon, TextView cardSecondLine,
      WidgetCheckBoxView cardViewRadiobutton,
      TextView changePaymentWayView) {
    this.rootView = rootView;
    this.barrier = barrier;
    this.cardContainer = cardContainer;
    this.cardFirstLine = cardFirstLine;
    this.cardIcon = cardIcon;
    this.cardSecondLine = cardSecondLine;
    this.cardViewRadiobutton = cardViewRadiobutton;
    this.changePaymentWayView = changePaymentWayView;
  }

  /**
   * Returns the view that was given to bind, which after inflate is the parent passed in by the
   * caller.
   */
  @Override
  public View getRoot() {
    return rootView;
  }

  public static WidgetCardBinding inflate(LayoutInflater inflater,
      ViewGroup parent) {
    // A parent is required because the layout is attached to it directly. A null parent fails fast
    // with a NullPointerException carrying the message "parent".
    Objects.requireNonNull(parent, "parent");
    // Because the root is non-null, the inflated views are attached to the parent. The following
    // bind therefore searches the parent for them.
    inflater.inflate(R.layout.paylib_native_view_widget_card, parent);
    return bind(parent);
  }

  public static WidgetCardBinding bind(View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its resource name.
    int id;
    // The lookups run in declaration order, from barrier to change_payment_way_view. The first
    // null result breaks out of the block with id pointing at that view. For example, if the card
    // icon is absent, the barrier, container and first line have already been found, and the error
    // names card_icon.
    missingId: {
      id = R.id.barrier;
      Barrier barrier = ViewBindings.findChildViewById(rootView, id);
      if (barrier == null) {
        break missingId;
      }

      id = R.id.card_container;
      ConstraintLayout cardContainer = ViewBindings.findChildViewById(rootView, id);
      if (cardContainer == null) {
        break missingId;
      }

      id = R.id.card_first_line;
      TextView cardFirstLine = ViewBindings.findChildViewById(rootView, id);
      if (cardFirstLine == null) {
        break missingId;
      }

      id = R.id.card_icon;
      ImageView cardIcon = ViewBindings.findChildViewById(rootView, id);
      if (cardIcon == null) {
        break missingId;
      }

      id = R.id.card_second_line;
      TextView cardSecondLine = ViewBindings.findChildViewById(rootView, id);
      if (cardSecondLine == null) {
        break missingId;
      }

      id = R.id.card_view_radiobutton;
      WidgetCheckBoxView cardViewRadiobutton = ViewBindings.findChildViewById(rootView, id);
      if (cardViewRadiobutton == null) {
        break missingId;
      }

      id = R.id.change_payment_way_view;
      TextView changePaymentWayView = ViewBindings.findChildViewById(rootView, id);
      if (changePaymentWayView == null) {
        break missingId;
      }

      // Reached only when all seven lookups returned a view, so every field of the binding is
      // non-null.
      return new WidgetCardBinding(rootView, barrier, cardContainer, cardFirstLine, cardIcon,
          cardSecondLine, cardViewRadiobutton, changePaymentWayView);
    }
    // Runs only after a break. The id that failed is converted to its full resource name so the
    // message identifies the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
