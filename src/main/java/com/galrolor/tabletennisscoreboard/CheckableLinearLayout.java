/*
 * A layout that list views can mark as checked, as a ListView in single-choice mode does with
 * Checkable item views. Each change of the flag, through setChecked or toggle, repaints the
 * background: faint cyan when checked, transparent otherwise.
 */
package com.galrolor.tabletennisscoreboard;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

public class CheckableLinearLayout extends ConstraintLayout implements Checkable {

    /**
     * Starts unchecked, and nothing is painted until the first setChecked or toggle call.
     */
    private boolean isChecked = false;

    public CheckableLinearLayout(Context context) {
        super(context);
    }

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setChecked(boolean checked) {
        isChecked = checked;
        changeColor(checked);
    }

    @Override
    public boolean isChecked() {
        return isChecked;
    }

    @Override
    public void toggle() {
        // Flips the flag and repaints through the same path as setChecked, so the flag and the
        // colour stay in step.
        isChecked = !isChecked;
        changeColor(isChecked);
    }

    private void changeColor(boolean checked) {
        if (checked)
        {
            setBackgroundColor(ContextCompat.getColor(getContext(), R.color.cyan));
            // The background now holds the cyan colour, and alpha 81 of 255 makes it about 32%
            // opaque.
            getBackground().setAlpha(81);
        }
        else
        {
            setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
        }
    }
}
