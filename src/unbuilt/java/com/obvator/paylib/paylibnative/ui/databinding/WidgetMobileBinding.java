/*
 * Binds the mobile widget layout's three children (an icon, a title and a checkbox) to typed
 * fields. Unlike the bistro, sbolpay and tbank bindings, it has no info text view. inflate
 * attaches the layout's views to a parent and binds that parent as the root. bind throws if any of
 * the three children is missing.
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

public final class WidgetMobileBinding implements ViewBinding {
  private final View rootView;

  public final ImageView ivIcon;

  public final TextView tvTitle;

  public final WidgetCheckBoxView widgetCheckbox;

  private WidgetMobileBinding(View rootView, ImageView ivIcon,
      TextView tvTitle, WidgetCheckBoxView widgetCheckbox) {
    this.rootView = rootView;
    this.ivIcon = ivIcon;
    this.tvTitle = tvTitle;
    this.widgetCheckbox = widgetCheckbox;
  }

  /**
   * Returns the view given to bind. When the binding comes from inflate, this is the caller's
   * parent.
   */
  @Override
  public View getRoot() {
    return rootView;
  }

  public static WidgetMobileBinding inflate(LayoutInflater inflater,
      ViewGroup parent) {
    // The layout is attached straight into the parent, so a null parent is rejected here with the
    // message "parent".
    Objects.requireNonNull(parent, "parent");
    // The two-argument inflate with a non-null root attaches the views to the parent, which is why
    // bind then runs on the parent.
    inflater.inflate(R.layout.paylib_native_view_widget_mobile, parent);
    return bind(parent);
  }

  public static WidgetMobileBinding bind(View rootView) {
    // Looks up each required child in turn; the first missing one is reported by its resource name.
    int id;
    // id is updated before each search, so on a break it still holds the missing view's id. For
    // example, if widget_checkbox is absent, the icon and title have already been found and the
    // error names widget_checkbox.
    missingId: {
      id = R.id.iv_icon;
      ImageView ivIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivIcon == null) {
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

      return new WidgetMobileBinding(rootView, ivIcon, tvTitle, widgetCheckbox);
    }
    // Reached only through a break. The numeric id is turned into its resource name for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
