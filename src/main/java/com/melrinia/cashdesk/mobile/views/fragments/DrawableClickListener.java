/*
 * Touch listener that reports presses on the right-hand compound drawable of a TextView through
 * onIconClick. It tests the touch point against a band at the view's right edge, widened by a slop
 * margin.
 */
package com.melrinia.cashdesk.mobile.views.fragments;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public abstract class DrawableClickListener implements View.OnTouchListener {
    private Drawable endDrawable;
    /**
     * Extra margin, in pixels, added around the icon's hit area.
     */
    private int touchSlop = 40;
    public DrawableClickListener(TextView textView) {
        Drawable[] drawables = textView.getCompoundDrawables();

        // Compound drawables are ordered left, top, right, bottom
        if (drawables != null && drawables.length == 4) {
            // Read once at construction, so a drawable set on the view later is not seen. Without
            // a right drawable, no touch counts as an icon click.
            endDrawable = drawables[2];
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_DOWN) {

            if (endDrawable != null) {
                int upX = (int) event.getX();
                int upY = (int) event.getY();
                // The vertical range runs from padding-top minus slop to height minus
                // padding-bottom plus slop. With height 120 and both paddings 16, that is −24 to
                // 144.
                Rect bounds = endDrawable.getBounds();

                // For example, with view width 500, drawable width 48, right padding 16 and slop 40,
                // x must lie between 412 and 524.
                if (upX >= v.getWidth() - bounds.width() - touchSlop &&
                        upX <= (v.getWidth() - v.getPaddingRight() + touchSlop) &&
                        upY >= v.getPaddingTop() - touchSlop &&
                        upY <= (v.getHeight() - v.getPaddingBottom() + touchSlop)) {
                    // Returning onIconClick's result lets the subclass decide whether the touch is
                    // consumed.
                    return onIconClick();
                }
            }
        }

        // Returning false leaves every other touch to the view's own handling.
        return false;
    }

    public abstract boolean onIconClick();
}
