/*
 * Glide transcoder that turns a Bitmap resource into a BitmapDrawable resource tied to the given
 * Resources.
 */
package glide.transcode;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.bumptech.glide.load.resource.bitmap.LazyBitmapDrawableResource;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

import com.bumptech.glide.util.Preconditions;

public class BitmapDrawableTranscoder implements ResourceTranscoder<Bitmap, BitmapDrawable>
{
    private final Resources resources;


    public BitmapDrawableTranscoder(Resources resources)
    {
        // Fails at construction on null Resources, since every transcode call hands them on to the
        // drawable wrapper.
        this.resources = Preconditions.checkNotNull(resources);
    }

    @Override
    public Resource<BitmapDrawable> transcode(Resource<Bitmap> toTranscode, Options options)
    {
        // Options are ignored; the drawable is created lazily from the bitmap resource when it is
        // first requested.
        return LazyBitmapDrawableResource.obtain(resources, toTranscode);
    }
}
