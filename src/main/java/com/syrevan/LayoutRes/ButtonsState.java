/*
 * Three package-private states: buttons hidden, left side shown, or right side shown.
 */
package com.syrevan.LayoutRes;

enum ButtonsState {
    GONE,
    LEFT_VISIBLE,
    RIGHT_VISIBLE
}
