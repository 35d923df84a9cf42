/*
 * Shows every item of the mainMenu resource at once as a plain button, with none of the library's
 * folding or animation; the listener's boolean result is ignored.
 */
package client.yalantis.com.foldingtabbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;

import priririo.mpc.R;

/**
 * Stand-in for the FoldingTabBar library: a row with one button per item of the menu resource
 * named by its mainMenu attribute; a press hands that item to the listener.
 */
public class FoldingTabBar extends LinearLayout {
    private OnFoldingItemSelectedListener listener;

    public interface OnFoldingItemSelectedListener {
        boolean onFoldingItemSelected(MenuItem item);
    }

    public FoldingTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FoldingTabBar);
        Menu menu = new PopupMenu(context, this).getMenu();
        new MenuInflater(context).inflate(a.getResourceId(R.styleable.FoldingTabBar_mainMenu, 0), menu);
        a.recycle();
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            Button button = new Button(context);
            button.setText(item.getTitle());
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onFoldingItemSelected(item);
                    }
                }
            });
            addView(button);
        }
    }

    public void setOnFoldingItemClickListener(OnFoldingItemSelectedListener listener) {
        this.listener = listener;
    }
}
