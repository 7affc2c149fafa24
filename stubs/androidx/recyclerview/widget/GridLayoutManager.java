// Stand-in for androidx.recyclerview: GridLayoutManager, the column count RecyclerView lays its rows out in.
package androidx.recyclerview.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager
{
    private final int spanCount;

    public GridLayoutManager(Context context, int spanCount)
    {
        // No range check here; the library throws IllegalArgumentException for a span count below
        // one.
        this.spanCount = spanCount;
    }

    @Override
    public int getSpanCount()
    {
        return spanCount;
    }
}
