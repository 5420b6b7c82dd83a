/*
 * Binds the sbolpay widget layout's icon, info text, title and checkbox to typed public fields.
 * inflate adds the layout's views into the given parent and then binds that parent, so the parent
 * serves as the root. bind searches for the children in a fixed order and throws, naming the first
 * absent view. A returned binding always has all four fields set.
 */
package com.obvator.paylib.paylibnative.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obvator.paylib.paylibnative.ui.common.view.WidgetCheckBoxView;

import java.util.Objects;

import ru.rustore.sdk.billingclient.R;

public final class WidgetSbolpayBinding implements ViewBinding {
  private final View rootView;

  public final ImageView ivIcon;

  public final TextView tvInfo;

  public final TextView tvTitle;

  public final WidgetCheckBoxView widgetCheckbox;

  private WidgetSbolpayBinding(View rootView, ImageView ivIcon,
      TextView tvInfo, TextView tvTitle,
      WidgetCheckBoxView widgetCheckbox) {
    this.rootView = rootView;
    this.ivIcon = ivIcon;
    this.tvInfo = tvInfo;
    this.tvTitle = tvTitle;
    this.widgetCheckbox = widgetCheckbox;
  }

  /**
   * Returns the view passed to bind. After inflate, this is the parent supplied by the caller, not
   * a newly created view.
   */
  @Override
  public View getRoot() {
    return rootView;
  }

  public static WidgetSbolpayBinding inflate(LayoutInflater inflater,
      ViewGroup parent) {
    // Because the layout is merged into the parent, a parent must be supplied. A null parent
    // raises a NullPointerException with the message "parent".
    Objects.requireNonNull(parent, "parent");
    // Passing a non-null root attaches the inflated children to the parent, so bind(parent) can
    // find them there.
    inflater.inflate(R.layout.paylib_native_view_widget_sbolpay, parent);
    return bind(parent);
  }

  public static WidgetSbolpayBinding bind(View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its resource name.
    int id;
    // Each step assigns id before it searches, so a break leaves id naming the view that failed.
    // For example, if tv_title is missing, iv_icon and tv_info have already been found and the
    // message names tv_title.
    missingId: {
      id = R.id.iv_icon;
      ImageView ivIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivIcon == null) {
        break missingId;
      }

      id = R.id.tv_info;
      TextView tvInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvInfo == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.widget_checkbox;
      WidgetCheckBoxView widgetCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (widgetCheckbox == null) {
        break missingId;
      }

      return new WidgetSbolpayBinding(rootView, ivIcon, tvInfo, tvTitle, widgetCheckbox);
    }
    // Runs only after a break. It converts the failed id to its resource name so the missing view
    // can be identified.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
