package glide.transcode;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import bitmap.BitmapDrawableResourceFactory;

import engine.Resource;

import load.Options;

import util.Preconditions;

/**
 * Wraps a decoded Bitmap in a BitmapDrawable that uses the given Resources.
 */
public class BitmapDrawableTranscoder implements ResourceTranscoder<Bitmap, BitmapDrawable>
{
    private final Resources resources;


    public BitmapDrawableTranscoder(Resources resources)
    {
        // Rejects null at construction time rather than on first transcode.
        this.resources = Preconditions.checkNotNull(resources);
    }

    @Override
    public Resource<BitmapDrawable> transcode(Resource<Bitmap> toTranscode, Options options)
    {
        // Options are not used.
        return BitmapDrawableResourceFactory.obtain(resources, toTranscode);
    }
}
