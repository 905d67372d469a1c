/*
 * Pairs one TextView of a letter grid with a correct flag and the view's bounds, captured once
 * when the cell is created.
 */
package com.mibelia.tvimc.Objects;

import android.widget.TextView;

public class SoupCell {

    private TextView layout;
    private boolean correcta;
    private int [] location;

    /**
     * Copies left, top, right and bottom into location[0..3]; these are relative to the parent and
     * stay 0 if the view has not been laid out yet.
     */
    public SoupCell(TextView layout) {
        location = new int [4];
        this.layout = layout;
        this.location[0] = layout.getLeft();
        this.location[1] = layout.getTop();
        this.location[2] = layout.getRight();
        this.location[3] = layout.getBottom();
    }


    public boolean isCorrecta() {
        return correcta;
    }

    public void setCorrecta(boolean correcta) {
        this.correcta = correcta;
    }

    public TextView getLayout() {
        return layout;
    }

    /**
     * Returns the array itself, not a copy.
     */
    public int[] getLocation() {
        return location;
    }
}
