// Stand-in for play-services-basement: marks members other SDK parts call, so shrinkers keep them.
package com.google.android.gms.common.annotation;

import java.lang.annotation.Documented;

@Documented
public @interface KeepForSdk
{
}
