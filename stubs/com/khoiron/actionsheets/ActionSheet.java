/*
 * Stand-in for the khoiron ActionSheet library (not served): only the members the app calls. A
 * bottom dialog lists the options under an optional title, with a cancel row at the end.
 */
package com.khoiron.actionsheets;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.khoiron.actionsheets.callback.ActionSheetCallBack;

import java.util.ArrayList;

/**
 * Shows a plain Dialog at the bottom of the window, listing a title row, one centred row per
 * option and a cancel row. A font of 0 keeps the default typeface. Picking an option dismisses the
 * dialog and passes its text and index to the callback, while the cancel row cancels with no
 * callback.
 */
public class ActionSheet {
    private final Context context;
    private final ArrayList<String> data;
    private boolean showTitle = true;
    private String cancelTitle = "Cancel";
    private int fontData, fontCancel, fontTitle;
    private float sizeData = 16, sizeCancel = 16, sizeTitle = 14;
    private int colorData = Color.BLACK, colorCancel = Color.BLACK, colorTitle = Color.GRAY;

    public ActionSheet(Context context, ArrayList<String> data) {
        this.context = context;
        this.data = data;
    }

    public ActionSheet hideTitle() {
        showTitle = false;
        return this;
    }

    public ActionSheet setFontData(int font) {
        fontData = font;
        return this;
    }

    public ActionSheet setFontCancelTitle(int font) {
        fontCancel = font;
        return this;
    }

    public ActionSheet setFontTitle(int font) {
        fontTitle = font;
        return this;
    }

    public ActionSheet setSizeTextCancel(float size) {
        sizeCancel = size;
        return this;
    }

    public ActionSheet setSizeTextData(float size) {
        sizeData = size;
        return this;
    }

    public ActionSheet setSizeTextTitle(float size) {
        sizeTitle = size;
        return this;
    }

    public ActionSheet setCancelTitle(String title) {
        cancelTitle = title;
        return this;
    }

    public ActionSheet setColorTitle(int color) {
        colorTitle = color;
        return this;
    }

    public ActionSheet setColorTitleCancel(int color) {
        colorCancel = color;
        return this;
    }

    public ActionSheet setColorData(int color) {
        colorData = color;
        return this;
    }

    /** Shows the sheet; a picked option goes to the callback and closes it. */
    public void create(ActionSheetCallBack callBack) {
        Dialog dialog = new Dialog(context);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        if (showTitle) {
            // The title row's text is always empty, since this stub has no setter for it.
            list.addView(row("", fontTitle, sizeTitle, colorTitle, null));
        }
        for (int i = 0; i < data.size(); i++) {
            final int position = i;
            list.addView(row(data.get(i), fontData, sizeData, colorData, v -> {
                dialog.dismiss();
                callBack.data(data.get(position), position);
            }));
        }
        list.addView(row(cancelTitle, fontCancel, sizeCancel, colorCancel, v -> dialog.cancel()));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(list);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    private TextView row(String text, int font, float size, int color, View.OnClickListener listener) {
        TextView row = new TextView(context);
        row.setText(text);
        row.setTextSize(size);
        row.setTextColor(color);
        row.setGravity(Gravity.CENTER);
        int padding = (int) (14 * context.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        if (font != 0) {
            Typeface typeface = ResourcesCompat.getFont(context, font);
            if (typeface != null) row.setTypeface(typeface);
        }
        row.setOnClickListener(listener);
        return row;
    }
}
