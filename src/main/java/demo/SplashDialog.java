/*
 * Full-screen black splash dialog with two white text lines stacked at the bottom centre, one for
 * a tip and one for a percentage. Its setters change only those two views and the layout
 * background, and showSplash and dismissSplash show or close it.
 */
package demo;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SplashDialog extends Dialog {
    private LinearLayout layout;
    private TextView tipsText;
    private TextView percentText;

    public SplashDialog(Context context) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // BOTTOM gravity with 60 px of bottom padding keeps both lines near the bottom edge, and
        // the addView order below puts the tip above the percentage.
        layout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        layout.setPadding(0, 0, 0, 60);
        layout.setBackgroundColor(Color.BLACK);
        tipsText = new TextView(context);
        percentText = new TextView(context);
        tipsText.setTextColor(Color.WHITE);
        percentText.setTextColor(Color.WHITE);
        layout.addView(tipsText);
        layout.addView(percentText);
        setContentView(layout);
        // Not cancelable, so the back key does not close the splash.
        setCancelable(false);
    }

    public void showSplash() {
        show();
    }

    public void dismissSplash() {
        dismiss();
    }

    public void setBackgroundColor(int color) {
        layout.setBackgroundColor(color);
    }

    public void setFontColor(int color) {
        tipsText.setTextColor(color);
        percentText.setTextColor(color);
    }

    public void showTips(String tips) {
        tipsText.setText(tips);
    }

    public void setPercent(int percent) {
        // Takes a whole number, so 42 is shown as 42%.
        percentText.setText(percent + "%");
    }

    public void showTextInfo(boolean isShowText) {
        int visibility = isShowText ? View.VISIBLE : View.GONE;
        tipsText.setVisibility(visibility);
        percentText.setVisibility(visibility);
    }
}
