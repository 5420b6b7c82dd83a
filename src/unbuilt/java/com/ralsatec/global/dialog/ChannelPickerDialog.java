package com.ralsatec.global.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;

import com.ralsatec.global.adapter.PayDialogAdapter;
import com.ralsatec.global.pay.PayItem;

import java.util.List;

/**
 * Lets the player choose one channel of a pay group; the listener gets the chosen item's index.
 */
public class ChannelPickerDialog extends Dialog {
    public interface ChannelPickerListener {
        void onSelect(int pos);
    }

    private ChannelPickerListener listener;

    public ChannelPickerDialog(Activity activity, List<PayItem> items) {
        super(activity);
        ListView list = new ListView(activity);
        list.setAdapter(new PayDialogAdapter(activity, items, 0));
        list.setOnItemClickListener((parent, view, position, id) -> {
            dismiss();
            if (listener != null) {
                listener.onSelect(position);
            }
        });
        setContentView(list);
    }

    public void setListener(ChannelPickerListener listener) {
        this.listener = listener;
    }
}
