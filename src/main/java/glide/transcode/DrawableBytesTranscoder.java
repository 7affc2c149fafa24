/*
 * Converts a Glide Drawable resource to bytes by checking its runtime type. A BitmapDrawable's
 * bitmap is wrapped as a pool-backed Bitmap resource and given to the bitmap byte transcoder. A
 * GifDrawable resource is passed, retyped, to the GIF byte transcoder. Any other drawable yields
 * null, so callers must handle a null result. Both delegates do the actual encoding.
 */
package glide.transcode;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.resource.gif.GifDrawable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;

public final class DrawableBytesTranscoder implements ResourceTranscoder<Drawable, byte[]>
{
    /**
     * Pool handed to each wrapped bitmap resource, so recycling that resource returns the bitmap
     * to this pool.
     */
    private final BitmapPool bitmapPool;
    private final ResourceTranscoder<Bitmap, byte[]> bitmapTranscoder;
    private final ResourceTranscoder<GifDrawable, byte[]> gifTranscoder;


    public DrawableBytesTranscoder(BitmapPool bitmapPool,
        ResourceTranscoder<Bitmap, byte[]> bitmapTranscoder,
        ResourceTranscoder<GifDrawable, byte[]> gifTranscoder)
    {
        this.bitmapPool = bitmapPool;
        this.bitmapTranscoder = bitmapTranscoder;
        this.gifTranscoder = gifTranscoder;
    }


    @Override
    public Resource<byte[]> transcode(Resource<Drawable> toTranscode, Options options)
    {
        Drawable drawable = toTranscode.get();
        if (drawable instanceof BitmapDrawable) {
            Resource<Bitmap> bitmapResource = BitmapResource.obtain(((BitmapDrawable) drawable).getBitmap(), bitmapPool);
            return bitmapTranscoder.transcode(bitmapResource, options);
        } else if (drawable instanceof GifDrawable) {
            // The incoming resource object itself is passed on; only its generic type changes.
            return gifTranscoder.transcode(castToGif(toTranscode), options);
        } else {
            // We can only handle BitmapDrawable and GifDrawable.
            return null;
        }
    }

    // Only called after the wrapped drawable was checked to be a GifDrawable.
    @SuppressWarnings("unchecked")
    private static Resource<GifDrawable> castToGif(
        Resource<Drawable> toTranscode)
    {
        // The cast through the raw type is needed because Java forbids a direct cast between these
        // parameterized types; nothing is checked at runtime.
        return (Resource<GifDrawable>) (Resource) toTranscode;
    }
}
