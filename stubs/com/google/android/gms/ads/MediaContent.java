// Stand-in for Google Mobile Ads MediaContent: the media of a native ad (the blank stand-in ads carry none).
package com.google.android.gms.ads;

public interface MediaContent {
}
