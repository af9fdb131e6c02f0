/*
 * Shows a simple share dialog with SMS and Weibo buttons, both wired to the same caller-supplied
 * click listener.
 */
package com.elromex.live255.share;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.elromex.live255.R;

public class ShareDialog extends Dialog {

    public ShareDialog(Context context, View.OnClickListener listener) {

        super(context, R.style.PlatoDialogSimple);
        setContentView(R.layout.dialog_share);

        setCancelable(false);
        setCanceledOnTouchOutside(true);
        View v = null;
        v = findViewById(R.id.dialog_share_sms);
        // The one listener must tell the two buttons apart by view id.
        v.setOnClickListener(listener);

        v = findViewById(R.id.dialog_share_weibo);
        v.setOnClickListener(listener);
        
    }

}
