/*
 * Shows agreement text read from a raw resource. The "protocol_type" param chooses the variant.
 * With 0, the default, it shows the protocol text and a close button and hides the covert text.
 * With any other value it shows the heroid text, hides the close button and closes the dialog on a
 * single tap on the covert text, through a GestureDetector. protocolType is read in initContent
 * and readProtocolText, so it affects the dialog only if initData sets it before they run.
 */
package com.ralsatec.global.ui.dialog;

import android.app.Activity;
import android.content.res.Resources;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralsatec.global.R;
import com.ralsatec.global.ui.dialog.manger.BaseDialog;
import com.ralsatec.global.utils.ResUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

public class ProtocolDialog extends BaseDialog implements View.OnTouchListener {
    private TextView protocolText;
    private ImageView closeButton7;
    private GestureDetector gestureDetector;
    private TextView covertText;
    /**
     * 0 selects the default agreement and the close button; any other value selects the alternate
     * text and tap-to-close.
     */
    private int protocolType = 0;

    public ProtocolDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected int getContentLayoutId() {
        return R.layout.hg_sdk_dialog_user_agreement;
    }

    @Override
    protected void initContent(Map<String, Object> params) {
        protocolText = (TextView) findView(R.id.txt_protocol);
        closeButton7 = (ImageView) findView(R.id.img_close);
        covertText = (TextView) findView(R.id.txt_covert);
        closeButton7.setOnClickListener(this);
        gestureDetector = new GestureDetector(this.activity, new ProtocolDialog.GestureTapListener());
        if (this.protocolType == 0) {
            closeButton7.setVisibility(View.VISIBLE);
            covertText.setVisibility(View.GONE);
            // Clears any touch listener so the hidden view cannot close the dialog.
            covertText.setOnTouchListener(null);
        } else {
            // Only the close button is hidden here; covertText keeps the visibility set by the
            // layout.
            closeButton7.setVisibility(View.GONE);
            covertText.setOnTouchListener(this);
        }

        protocolText.setText(readProtocolText());
    }

    @Override
    public void initData(Map<String, Object> params) {
        super.initData(params);
        // A missing key keeps the default 0; a value that is not an Integer throws
        // ClassCastException.
        if (params.get("protocol_type") != null) {
            this.protocolType = (Integer) params.get("protocol_type");
        }

    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == closeButton7) {
            onToolBarBack();
        }
    }

    /**
     * Reads the whole resource line by line and appends "\n" after every line, including the last,
     * so "a" and "b" on two lines become "a\nb\n". The finally block closes the streams before the
     * return in try completes.
     */
    private CharSequence readProtocolText() {
        InputStream inputStream = null;
        InputStreamReader inputreader = null;
        BufferedReader buffreader = null;

        StringBuilder sb = new StringBuilder();
        try {
            Resources res = this.getActivity().getResources();
            if (this.protocolType == 0) {
                inputStream = res.openRawResource(ResUtils.id(activity, R.raw.hg_sdk_protocol));
            } else {
                inputStream = res.openRawResource(ResUtils.id(activity, R.raw.hg_sdk_heroid));
            }

            // No charset is given, so the platform default is used, which is UTF-8 on Android.
            inputreader = new InputStreamReader(inputStream);
            buffreader = new BufferedReader(inputreader);

            String line;
            while ((line = buffreader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }

            return sb;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try, so an exception from one close does not skip
            // the others.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (inputreader != null) {
                try {
                    inputreader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (buffreader != null) {
                try {
                    buffreader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        // Reached only after an IOException, so a read failure shows empty text instead of
        // throwing.
        return "";
    }

    public void setContentView(View view) {
        // Same full-screen setup as ProtocolConfirmDialog: the two-argument overload with
        // match-parent params, then a window stretched to fill the screen.
        this.setContentView(view, new ViewGroup.LayoutParams(-1, -1));
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        params.width = -1;
        params.height = -1;
        params.gravity = Gravity.CENTER;
        this.getWindow().setAttributes(params);
    }

    public boolean onTouch(View v, MotionEvent event) {
        this.gestureDetector.onTouchEvent(event);
        // Returns true for every event, including the down event, so the rest of each gesture
        // keeps reaching the detector.
        return true;
    }

    class GestureTapListener extends GestureDetector.SimpleOnGestureListener {
        GestureTapListener() {
        }

        public boolean onSingleTapUp(MotionEvent e) {
            // Any single tap on the covert text closes the dialog.
            ProtocolDialog.this.onToolBarBack();
            return true;
        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The detector's result is ignored, because onTouch returns true regardless.
            return false;
        }
    }
}
