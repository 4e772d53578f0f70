/*
 * Connects RecyclerView's ItemTouchHelper to a list whose rows can be dragged up or down and
 * swiped left. Drags pass adapter positions to the subclass's onItemMove, and drag start and end
 * go to an optional listener. A left swipe returns the row to its place and asks the subclass to
 * confirm deletion, while a scaled delete icon is painted beside the row as it slides.
 */
package com.brarifen.mfa.view.callback;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.brarifen.mfa.R;

public abstract class ItemTouchHelperCallback extends ItemTouchHelper.SimpleCallback {

    /**
     * Fraction of the row's width that a swipe must cover before it counts as a swipe.
     */
    private final float swipeThreshold = 0.5f;
    private final float iconScale = 1.5f;
    private final Drawable deleteIcon;
    private final int intrinsicWidth;
    private final int intrinsicHeight;
    private final Paint clearPaint;
    private final OnDragStateChangedListener mDragStateChangedListener;

    public ItemTouchHelperCallback(Context context, OnDragStateChangedListener dragStateChangedListener){
        super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT);
        deleteIcon = ContextCompat.getDrawable(context, R.drawable.ic_delete);
        mDragStateChangedListener = dragStateChangedListener;
        // The icon bounds are the drawable's intrinsic size times 1.5, truncated; a 24-pixel icon
        // becomes 36 pixels.
        intrinsicWidth = (int) (this.deleteIcon.getIntrinsicWidth() * iconScale);
        intrinsicHeight = (int) (this.deleteIcon.getIntrinsicHeight() * iconScale);
        clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        // The boolean result tells ItemTouchHelper whether the move took effect.
        return onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        int adapterPosition = viewHolder.getBindingAdapterPosition();
        // Rebinding the row redraws it in place instead of leaving it swiped off screen.
        viewHolder.getBindingAdapter().notifyItemChanged(adapterPosition);
        // This holds whenever getSwipeThreshold returns at most 0.5, which the override below does
        // unless a subclass changes it.
        if (getSwipeThreshold(viewHolder) <= swipeThreshold) onShowDeleteDialog(adapterPosition);
    }

    @Override
    public float getSwipeThreshold(@NonNull RecyclerView.ViewHolder viewHolder) {
        return swipeThreshold;
    }

    @Override
    public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && mDragStateChangedListener != null) {
            mDragStateChangedListener.onDragStarted();
        } else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE && mDragStateChangedListener != null) {
            mDragStateChangedListener.onDragEnded();
        }
    }

    @Override
    public void onChildDraw(@NonNull Canvas canvas, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View itemView = viewHolder.itemView;
        int itemHeight = itemView.getHeight();
        int itemWidth = itemView.getWidth();

        if (dX < 0f) { // swipe to left
            // The icon is centred vertically and inset from the right edge by the same gap; with a
            // 100-pixel row and a 36-pixel icon, padding is 32, so the icon spans from right-68 to
            // right-32.
            int top = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
            int padding = (itemHeight - intrinsicHeight) / 2;

            int left = itemView.getRight() - padding - intrinsicWidth;
            int right = itemView.getRight() - padding;
            int bottom = top + intrinsicHeight;

            deleteIcon.setBounds(left, top, right, bottom);
            deleteIcon.draw(canvas);
        }

        // The superclass call offsets the row by dX and dY; the icon was drawn on the same canvas
        // just before it.
        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    public abstract boolean onItemMove(int fromPosition, int toPosition);
    public abstract void onShowDeleteDialog(int position);

    /**
     * The listener is optional; each notification checks it for null first.
     */
    public interface OnDragStateChangedListener {
        void onDragStarted();

        void onDragEnded();
    }
}
