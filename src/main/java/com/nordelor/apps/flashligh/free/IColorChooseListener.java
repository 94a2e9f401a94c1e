/*
 * Callback for a color choice, carrying a flag and the chosen color value.
 */
package com.nordelor.apps.flashligh.free;

// 颜色选择回调
public interface IColorChooseListener {
    public void select(boolean state, int color);
}
