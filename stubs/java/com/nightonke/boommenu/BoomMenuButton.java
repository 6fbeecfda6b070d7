package com.nightonke.boommenu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nightonke.boommenu.BoomButtons.TextOutsideCircleButton;
import com.nightonke.boommenu.BoomButtons.d;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for BoomMenu's menu button (the library is not served): a coloured button that holds
 * the entries added with a(builder); b(), or a click on it, lists them (image and text) and calls
 * the chosen entry's listener with its index.
 */
public class BoomMenuButton extends View {
    private final List<TextOutsideCircleButton.a> entries = new ArrayList<>();
    private int normalColor;
    private int highlightedColor;

    public BoomMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                b();
            }
        });
    }

    public void setNormalColor(int color) {
        normalColor = color;
        updateBackground();
    }

    public void setHighlightedColor(int color) {
        highlightedColor = color;
        updateBackground();
    }

    private void updateBackground() {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(highlightedColor));
        background.addState(new int[]{}, new ColorDrawable(normalColor));
        setBackground(background);
    }

    /**
     * These setters for piece placement, button placement, button kind and delay do nothing in
     * this stub, while the library uses them to arrange and time its boom animation.
     */
    public void setPiecePlaceEnum(com.nightonke.boommenu.Piece.c place) {
    }

    public void setButtonPlaceEnum(d place) {
    }

    public void setButtonEnum(c kind) {
    }

    public void setDelay(long delay) {
    }

    public void a(TextOutsideCircleButton.a builder) {
        entries.add(builder);
    }

    /**
     * The entries are listed in a plain AlertDialog, not in the library's animated ring of circle
     * buttons, and the chosen entry's listener is called once the dialog row is clicked.
     */
    public void b() {
        ArrayAdapter<TextOutsideCircleButton.a> adapter = new ArrayAdapter<TextOutsideCircleButton.a>(
                getContext(), android.R.layout.simple_list_item_1, entries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                TextOutsideCircleButton.a entry = getItem(position);
                view.setText(entry.textRes);
                view.setTextColor(entry.textColor);
                view.setBackgroundColor(entry.normalColor);
                view.setCompoundDrawablesWithIntrinsicBounds(entry.imageRes, 0, 0, 0);
                return view;
            }
        };
        new AlertDialog.Builder(getContext())
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        entries.get(which).listener.a(which);
                    }
                })
                .show();
    }
}
