// Stand-in for androidx.fragment: the type Glide's request-manager lookup checks activities against.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity
{
}
