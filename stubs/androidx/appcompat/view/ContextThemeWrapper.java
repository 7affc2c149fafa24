// Stand-in for androidx.appcompat: ContextThemeWrapper, which Glide's placeholder and error drawables name (the framework's wrapper does the work).
package androidx.appcompat.view;

import android.content.Context;
import android.content.res.Resources;

public class ContextThemeWrapper extends android.view.ContextThemeWrapper
{
    public ContextThemeWrapper(Context base, Resources.Theme theme)
    {
        super(base, theme);
    }
}
