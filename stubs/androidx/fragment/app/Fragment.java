// Stand-in for androidx.fragment: the type Glide's request-manager lookup names; the app uses no fragments.
package androidx.fragment.app;

public class Fragment
{
}
