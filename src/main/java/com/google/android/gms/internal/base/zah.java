/*
 * Constant state whose newDrawable delegates to zai.zaa() and which reports no changing
 * configurations; the parent passed to the constructor is not stored.
 */
package com.google.android.gms.internal.base;

import android.graphics.drawable.Drawable;

final class zah extends Drawable.ConstantState {
    public zah(zag parent) {
    }

    @Override // android.graphics.drawable.Drawable.ConstantState
    public final Drawable newDrawable() {
        return zai.zaa();
    }

    @Override // android.graphics.drawable.Drawable.ConstantState
    public final int getChangingConfigurations() {
        return 0;
    }
}
