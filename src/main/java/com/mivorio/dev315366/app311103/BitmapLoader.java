package com.mivorio.dev315366.app311103;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

public final class BitmapLoader {

    /**
     * These stay 0 until set elsewhere, and until then calculateSampleSize falls back to 1024.
     */
    static int maxTextureWidth;
    static int maxTextureHeight;

    /**
     * The result is always a power of two. For a 3000x2000 image and a 1024x1024 request, 2 gives
     * 1500 wide, still too big, so the result is 4 (750x500).
     */
    private static int calculateSampleSize(final BitmapFactory.Options options, final int maxWidth, final int maxHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;

        int inSampleSize = 1;

        // get the max texture sizes. if they have not yet been set, then they default to 1024
        final int texWidth = maxTextureWidth > 0 ? maxTextureWidth : 1024;
        final int texHeight = maxTextureHeight > 0 ? maxTextureHeight : 1024;

        // clamp the requested width and height to the max texture size
        final int requestWidth = maxWidth > texWidth ? texWidth : maxWidth;
        final int requestHeight = maxHeight > texHeight ? texHeight : maxHeight;

        // double the sample size until the image fits the requested size
        while (height / inSampleSize > requestHeight || width / inSampleSize > requestWidth) {
            inSampleSize *= 2;
        }

        return inSampleSize;
    }

    public static void loadScaledBitmap(final ImageView imageView, final Resources resources, final int drawable) {
        if (imageView == null) return;

        // decode the image once to get the bounds
        final BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
        // This pass only fills outWidth and outHeight and allocates no pixels.
        boundsOptions.inJustDecodeBounds = true;

        BitmapFactory.decodeResource(resources, drawable, boundsOptions);

        boundsOptions.inSampleSize = calculateSampleSize(boundsOptions, 1024, 1024);

        Bitmap bitmap;

        // decode again using the sample size and inJustDecodeBounds to false
        final BitmapFactory.Options loadOptions = new BitmapFactory.Options();
        loadOptions.inSampleSize = boundsOptions.inSampleSize;

        bitmap = BitmapFactory.decodeResource(resources, drawable, loadOptions);

        // A failed decode leaves the view's current image in place.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

}
