/*
 * Defines the operations a list needs to support moving an item to a new position or dismissing
 * it.
 */
package com.brarifen.mfa.view.callback;

public interface ItemMoveCallback {

    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
