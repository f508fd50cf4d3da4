/*
 * An image view that stores the drawable level it last applied and can step that level through a
 * cycle from 0 to maxLevel - 1, for example to show successive loading frames.
 */
package com.telrario.qbankill;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

public class LoadingImageView extends AppCompatImageView {

    /**
     * 当前图片等级
     */
    private int imageLevel = 0;
    /**
     * 最大等级 超过则从0开始
     */
    private int maxLevel = 9;

    public LoadingImageView(Context context) {
        super(context);
    }

    public LoadingImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadingImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Repeating the current level does nothing, so nextLevel and callers never push the same level
     * to the drawable twice.
     */
    @Override
    public void setImageLevel(int level) {
        if (imageLevel == level) return;
        super.setImageLevel(level);
        imageLevel = level;
    }

    public int getImageLevel() {
        return imageLevel;
    }

    /**
     * With the default maxLevel of 9, levels run 0 to 8 and then wrap, so 8 becomes 0. maxLevel
     * must be positive, because zero makes the modulo throw ArithmeticException.
     */
    public void nextLevel() {
        setImageLevel((imageLevel + 1) % maxLevel);
    }

    public void setMaxLevel(int maxLevel) {
        this.maxLevel = maxLevel;
    }
}
