/*
 * Static helpers that build, reshape and decode bitmaps for thumbnails, file-type icons, media
 * artwork and wallpapers, backed by the ImageDecoder singleton for decoding, wrapping results,
 * cache trimming and asynchronous loads. Stream and byte decoders all end in decodeStream, which
 * wraps the input in a Thumbnail stream and decodes at original size unless both target edges are
 * positive. Many bitmap helpers recycle their input once they have made a new bitmap, so callers
 * must keep only the returned one. Artwork lookups combine MediaMetadataRetriever's embedded
 * picture, TagHelper tag parsing and MediaStoreHelper album art, each method in its own order.
 */
package app.util;

import android.annotation.TargetApi;
import android.app.WallpaperManager;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.tagging.TagHelper;
import app.taglib.CmnTag;
import app.taglib.Mp4Tag;

import com.fenbemex.AppImpl;
import com.fenbemex.addons.AddonRegistry;
import com.fenbemex.addons.ImageAddon;
import com.fenbemex.provider.CloudService;
import com.fenbemex.provider.FileSystemProvider;
import com.fenbemex.image.ImageDecoder;
import com.fenbemex.image.ImageEngine;
import com.fenbemex.image.ImageEngine.ImageTarget;
import com.fenbemex.image.ImageEngine.LoadTask;
import com.fenbemex.image.load.ThumbnailGenerator;
import com.fenbemex.image.loader.LoadResult;
import com.fenbemex.imaging.decode.DecodeMode;
import com.fenbemex.imaging.decode.DecodeOptions;
import com.fenbemex.imaging.decode.ExifOrientation;
import com.fenbemex.fileio.ContentRequest;
import com.fenbemex.fileio.Thumbnail;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.resources.MediaStoreHelper;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;

import lib.svg.SvgBuilder;
import lib.svg.SvgDocument;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

public final class ImageUtils {
    /**
     * String form of white at alpha 230 of 255, built once and passed with the TINT_FILE key to
     * Theme.getColor when drawExtensionIcon picks its text colour.
     */
    private static final String tintColorKey = AppUtils.formatColor(AppUtils.withAlpha(0xFFFFFFFF, 230), true, true);
    /**
     * Created on the first updateShaderMatrix call and reset there on every call, so one Matrix is
     * reused for all shader updates rather than one being allocated per call.
     */
    private static Matrix scaleMatrix = null;

    /**
     * Tries the allocation up to three times: an OutOfMemoryError frees memory and sleeps one
     * second before the next try, so the call can block about three seconds before giving null.
     * Any other throwable is logged and gives null at once.
     */
    public static Bitmap createBitmapSafe(int width, int height, Bitmap.Config config) {
        for (int i = 0; i < 3; i++) {
            try {
                return Bitmap.createBitmap(width, height, config);
            } catch (OutOfMemoryError error) {
                // free memory and retry after a short pause
                AppImpl.freeMemory();
                AppUtils.sleep(1000);
            } catch (Throwable th) {
                DebugLog.logErrorThrowable(ImageUtils.class.getSimpleName(), "CREATE_BITMAP", th);
                return null;
            }
        }
        return null;
    }

    /**
     * Keeps only the pixels inside a circle centred on the bitmap with radius half its width: the
     * circle is drawn first, then the bitmap with SRC_IN, which keeps source pixels only where the
     * circle already is. A 200x100 input gets radius 100, so the circle is cut off at top and
     * bottom. The input is not recycled; null or recycled input gives null.
     */
    public static Bitmap toCircle(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled())
            return null;
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas cs = new Canvas(result);
        Paint paint = new Paint();
        Rect rectImg = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        paint.setAntiAlias(true);
        // Starts from full transparency; pixels outside the circle keep it after SRC_IN.
        cs.drawARGB(0, 0, 0, 0);
        paint.setColor(0xFF424242);
        cs.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        cs.drawBitmap(bitmap, rectImg, rectImg, paint);
        return result;
    }

    /**
     * Shrinks the bitmap so its shorter side equals size, keeping the aspect ratio, and recycles
     * the input. When computeScaledSize reports no scaling (short side already within size, or
     * size not positive) the input comes back as is. Example: 1000x500 with size 250 becomes
     * 500x250.
     */
    public static Bitmap scaleToFit(Bitmap bitmap, int size) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        Point p = computeScaledSize(bitmap.getWidth(), bitmap.getHeight(), size);
        if (p.x == 0 || p.y == 0) {
            return bitmap;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, p.x, p.y, false);
        bitmap.recycle();
        return scaled;
    }

    /**
     * Draws the bitmap centred on a new width x height canvas filled with color, at alpha 0x8c
     * (140 of 255), then recycles the input. Offsets are integer halves of the size difference, so
     * a larger bitmap gets negative offsets and its edges are cut off. Any failure, allocation
     * included, returns the input untouched.
     */
    public static Bitmap centerOnCanvas(Bitmap bitmap, int color, int width, int height) {
        try {
            Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            p.setAlpha(0x8c);
            canvas.drawColor(color);
            canvas.drawBitmap(bitmap, (width - bitmap.getWidth()) / 2, (height - bitmap.getHeight()) / 2, p);
            bitmap.recycle();
            bitmap = result;
        } catch (Throwable th) {
        }
        return bitmap;
    }

    /**
     * Same three-try OutOfMemoryError retry as createBitmapSafe, but makes a filtered copy of the
     * whole bitmap mapped through matrix. The input is not recycled, so the caller still owns
     * both.
     */
    public static Bitmap transformBitmap(Bitmap bitmap, Matrix matrix) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        for (int i = 0; i < 3; i++) {
            try {
                return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            } catch (OutOfMemoryError error) {
                AppImpl.freeMemory();
                AppUtils.sleep(1000);
            } catch (Throwable th) {
                DebugLog.logErrorThrowable(ImageUtils.class.getSimpleName(), "CREATE_BITMAP", th);
                return null;
            }
        }
        return null;
    }

    public static Bitmap loadSvgDefault(InputStream inputStream, int width, int height) {
        // 1001 is the value loadSvg treats as no tint.
        return loadSvg(inputStream, width, height, 1001);
    }

    // a tint color of 1001 means no tint
    public static Bitmap loadSvg(InputStream inputStream, int width, int height, int tintColor) {
        try {
            SvgBuilder svgBuilder = new SvgBuilder();
            svgBuilder.input = inputStream;
            if (tintColor != 1001) {
                // One filter colours both the fills and the strokes.
                svgBuilder.colorFilter = new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            }
            SvgDocument svg = svgBuilder.build();
            // The output is always square and the picture is stretched into it: the edge is the
            // smaller requested side but never below Theme.thumbSize. Example: with a thumbSize of
            // 64, 48x96 gives 64x64 and 200x300 gives 200x200.
            int canvasEdge = Math.max(Math.min(width, height), Theme.thumbSize);
            Bitmap bitmap = Bitmap.createBitmap(canvasEdge, canvasEdge, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawPicture(svg.picture, new Rect(0, 0, canvasEdge, canvasEdge));
            return bitmap;
        } catch (Throwable th) {
            DebugLog.logErrorFormat(ImageUtils.class.getSimpleName(), "SVG", PathUtils.describeError(th));
            return null;
        } finally {
            // Closed on every path, so callers must not reuse the stream.
            CommonUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Renders text by laying out an off-screen TextView: white background, black 9px text,
     * SizeUtils.size10 padding. Both measure specs are UNSPECIFIED, so the bitmap's size follows
     * the text and padding, not size, which only sets the layout params. The result is the view's
     * drawing cache.
     */
    public static Bitmap textToBitmap(CharSequence text, int size) {
        TextView view = new TextView(CommonUtils.appContext);
        int d = SizeUtils.size10;
        view.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        view.setPadding(d, d, d, d);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.WHITE);
        view.setTextColor(Color.BLACK);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, 9);
        view.setText(text);
        view.setDrawingCacheEnabled(true);
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache(true);
        return view.getDrawingCache();
    }

    public static Bitmap createExtensionIcon(String extension) {
        return drawExtensionIcon(extension, Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
    }

    /**
     * Gets a picture for a media file and shrinks it with scaleToFit. Every reflective step may
     * fail silently; the retriever is released in finally, and MediaStoreHelper.videoThumbnail is
     * tried when nothing came out. An empty path gives null.
     */
    public static Bitmap loadThumbnail(String path, int size) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        Bitmap bitmap = null;
        // MediaMetadataRetriever is accessed through reflection
        Class<?> clazz = null;
        Object metaRetriever = null;
        try {
            clazz = Class.forName("android.media.MediaMetadataRetriever");
            metaRetriever = clazz.newInstance();
            Method method = null;
            // API 14 through 20 use the two-argument setDataSource with null headers; below 14 and
            // from 21 on, the single-argument form.
            if (AndroidVersion.atLeastSdk14() && (!AndroidVersion.atLeastSdk21())) {
                method = clazz.getMethod("setDataSource", String.class, Map.class);
                method.invoke(metaRetriever, path, null);
            } else {
                method = clazz.getMethod("setDataSource", String.class);
                method.invoke(metaRetriever, path);
            }
            // Below API 10 only captureFrame is tried; from 10 on the embedded picture is decoded
            // first and a frame is grabbed only when that yields no bitmap.
            if (!AndroidVersion.atLeastSdk10()) {
                method = clazz.getMethod("captureFrame");
                bitmap = (Bitmap) method.invoke(metaRetriever);
            } else {
                byte[] cover = null;
                try {
                    method = clazz.getMethod("getEmbeddedPicture");
                    cover = (byte[]) method.invoke(metaRetriever);
                } catch (Throwable th) {
                }
                if (cover != null) {
                    bitmap = BitmapFactory.decodeByteArray(cover, 0, cover.length);
                }
                if (bitmap == null) {
                    int opt = 2;
                    if (AndroidVersion.atLeastSdk24())
                        opt = MediaMetadataRetriever.OPTION_CLOSEST;
                    method = clazz.getMethod("getFrameAtTime", long.class, int.class);
                    // The time is in microseconds: 20 * 1024 * 1024 = 20,971,520, about 21 seconds
                    // in. Below API 24 the literal option 2 is passed, from 24 on OPTION_CLOSEST.
                    bitmap = (Bitmap) method.invoke(metaRetriever, 20 * 1024 * 1024, opt);
                }
            }
        } catch (Throwable th) {
        } finally {
            if (metaRetriever != null && clazz != null) {
                try {
                    Method method = clazz.getMethod("release");
                    method.invoke(metaRetriever);
                } catch (Exception e) {
                }
            }
        }
        if (bitmap == null) {
            bitmap = MediaStoreHelper.videoThumbnail(path);
        }
        // scaleToFit passes null through, so a failed lookup ends as null; a scaled copy replaces
        // and recycles the retrieved bitmap.
        bitmap = scaleToFit(bitmap, size);
        return bitmap;
    }

    /**
     * Builds a file-type icon: the base drawable depends on whether MimeTypes counts the full
     * extension as text, then at most four upper-cased characters are drawn centred in the
     * TINT_FILE colour. An empty extension or a missing base drawable gives null.
     */
    public static Bitmap drawExtensionIcon(String extension, Typeface typeface) {
        if (TextUtils.isEmpty(extension)) {
            return null;
        }
        boolean isText = MimeTypes.isText(extension);
        // Truncation comes after the text check, so "abcdef" is classified by its full name but
        // drawn as "ABCD".
        if (extension.length() > 4)
            extension = extension.substring(0, 4);
        String text = extension.toUpperCase();
        Bitmap bmp = Theme.loadBitmap(isText ? R.drawable.file_icon_script : R.drawable.file_icon_auto);
        if (bmp == null) {
            return null;
        }
        // The base is always scaled to a square, 1.5 times its width from API 21; this edge also
        // seeds the starting text size. Example: a 64px wide drawable gives a 96x96 icon with text
        // starting at 96px.
        int fontSize = AndroidVersion.atLeastSdk21() ? bmp.getWidth() * 3 / 2 : bmp.getWidth();
        bmp = Bitmap.createScaledBitmap(bmp, fontSize, fontSize, false);
        // Canvas needs a mutable bitmap, hence the ARGB_8888 copy; the scaled source is recycled
        // only when copy returned a different object.
        Bitmap bitmap = bmp.copy(Bitmap.Config.ARGB_8888, true);
        if (!bmp.equals(bitmap))
            bmp.recycle();
        int width = bitmap.getWidth();
        Canvas canvas = new Canvas(bitmap);
        int tintColor = Theme.getColor("TINT_FILE", tintColorKey);
        TextPaint paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(tintColor);
        paint.setTypeface(typeface);
        paint.setTextAlign(Paint.Align.CENTER);
        // Horizontal centre, used as drawText's x because the paint aligns text by its centre.
        int fontId = (width / 2);
        float textWidth;
        // shrink the text until it fits inside the icon
        do {
            // Each pass measures at the current size and then lowers it by 4px, so the paint keeps
            // the first size whose text is narrower than the icon minus two size10 margins.
            // Example: width 96 and size10 of 20 need text under 56px.
            paint.setTextSize(fontSize);
            textWidth = paint.measureText(text);
            fontSize -= 4;
        } while (textWidth >= width - 2 * SizeUtils.size10);
        int r = canvas.getHeight();
        float descent = paint.descent();
        float ascent = paint.ascent();
        // Centres the text vertically: ascent is negative, so (height - descent - ascent) / 2 puts
        // the glyph box's midpoint at half the height. Example: height 96, ascent -30, descent 8
        // gives floor(118 / 2) = 59.
        int cH = (int) Math.floor(((r) - descent - ascent) / 2f);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        canvas.drawText(text, fontId, cH, paint);
        return bitmap;
    }

    /**
     * Paints up to four colours as a 2x2 grid by layering rectangles: the first fills the whole
     * inset square, the second the right half, the third the bottom half, the fourth the
     * bottom-right quarter. Four colours read top-left, top-right, bottom-left, bottom-right; two
     * give left and right halves; three give two top quarters over a full-width bottom. Colours
     * past the fourth are ignored, and stroke insets only the outer edges. Null if allocation
     * fails.
     */
    public static Bitmap createColorBlocks(Integer[] colors, int alpha, int size, int stroke) {
        Rect rect;
        Paint paint = new Paint();
        Bitmap bitmap = createBitmapSafe(size, size, Bitmap.Config.ARGB_8888);
        if (bitmap == null) {
            return null;
        }
        Canvas canvas = new Canvas(bitmap);
        int section = 1;
        for (int color : colors) {
            if (section == 1) {
                rect = new Rect(stroke, stroke, size - stroke, size - stroke);
            } else if (section == 2) {
                rect = new Rect(size / 2, stroke, size - stroke, size - stroke);
            } else if (section == 3) {
                rect = new Rect(stroke, size / 2, size - stroke, size - stroke);
            } else if (section == 4) {
                rect = new Rect(size / 2, size / 2, size - stroke, size - stroke);
            } else {
                break;
            }
            paint.setColor(color);
            paint.setStrokeWidth(SizeUtils.size5);
            // Alpha is set after setColor because setColor also replaces the alpha channel.
            paint.setAlpha(alpha);
            canvas.drawRect(rect, paint);
            section++;
        }
        return bitmap;
    }

    /**
     * Makes the shorter side equal maxSize, rounding both sides up; no downscale is needed when
     * maxSize is not positive or the shorter side is already within it. Example: 1000x750 with 300
     * gives scale 0.4 and 400x300; 200x150 with 300 gives (0, 0).
     */
    public static Point computeScaledSize(int srcWidth, int srcHeight, int maxSize) {
        double scale = -1;
        if (maxSize > 0) {
            int minSide = Math.min(srcWidth, srcHeight);
            if (minSide > maxSize) {
                scale = maxSize / (double) minSide;
            }
        }
        // an empty point means no scaling is needed
        if (scale <= 0) {
            return new Point();
        } else {
            int fitWidth = (int) Math.ceil(srcWidth * scale);
            int fitHeight = (int) Math.ceil(srcHeight * scale);
            return new Point(fitWidth, fitHeight);
        }
    }

    /**
     * No inset, so the blocks reach the bitmap edges.
     */
    public static BitmapDrawable createColorDrawable(Integer[] colors, int alpha, int size) {
        return IntentUtils.toDrawable(createColorBlocks(colors, alpha, size, 0));
    }

    /**
     * When cropToSquareBitmap hands back the same bitmap the original result is returned;
     * otherwise the crop is wrapped in a new result. A null result gives null.
     */
    public static LoadResult<Bitmap> cropToSquare(LoadResult<Bitmap> result) {
        if (result == null)
            return null;
        Bitmap source = result.get();
        Bitmap cropped = cropToSquareBitmap(source);
        if ((source.equals(cropped))) {
            return result;
        } else {
            return ImageDecoder.getInstance().wrap(cropped);
        }
    }

    /**
     * Tries three paths in order: with the image addon installed, an embedded JPEG read from a
     * local file; for items with the directory flag on API 24+, the MediaStore thumbnail;
     * otherwise a fresh stream from file. Any throwable is logged under RAW and gives null. Both
     * streams, including one reopened midway, are closed in finally.
     */
    public static LoadResult<Bitmap> loadImage(InputStream stream, FileInfo file, int targetEdge) {
        InputStream embedded = null;
        Integer rotation = null;
        try {
            try {
                if (AddonRegistry.imageAddon.isInstalled((PackageInfo) null)) {
                    File target = new File(file.path);
                    // Falls back to a copy under the temp path named after file.hashKey; an
                    // existing copy is reused and, unlike in loadRawFile, not deleted afterwards.
                    if ((!target.exists()) || (!target.canRead())) {
                        target = new File(AppUtils.getTempPath(), "temp-" + file.hashKey);
                        if (!target.exists()) {
                            StreamUtils.copyStream(stream, FileSystemProvider.openOutputStream(target, false), 262144);
                        }
                    }
                    CommonUtils.closeQuietly(stream);
                    // The input stream is closed first because the addon works from the path; the
                    // returned stream is closed in the outer finally.
                    embedded = (InputStream) new ImageAddon().callMethod("getEmbeddedJpeg", new Class[]{String.class, long.class}, new Object[]{target.getPath(), Long.valueOf(262144L)});
                    LoadResult<Bitmap> result = decodeStream(false, embedded, null, targetEdge, targetEdge, DecodeMode.DEFAULT, 1);
                    return result;
                }
                if (file.directory) {
                    try {
                        int orientation = new android.a.b.a_2(stream, false).a("Orientation", -1);
                        // rotation is set only here, and stays null on a negative result or a
                        // throwable.
                        if (orientation >= 0) {
                            rotation = Integer.valueOf(orientation);
                        }
                    } catch (Throwable t) {
                    } finally {
                        CommonUtils.closeQuietly(stream);
                    }

                    // A positive rotation turns the thumbnail; a failed rotation still returns the
                    // unrotated one.
                    if (file.readable && AndroidVersion.atLeastSdk24()) {
                        Bitmap thumbnail = MediaStoreHelper.imageThumbnail(file.path);
                        if (thumbnail != null) {
                            if (rotation != null && rotation > 0) {
                                try {
                                    thumbnail = rotateBitmap(thumbnail, ExifOrientation.toDegrees(rotation));
                                } catch (Throwable th) {
                                }
                            }
                            return ImageDecoder.getInstance().wrap(thumbnail);
                        }
                    }
                    // the stream was consumed while reading the orientation
                    stream = null;
                }

                if (stream == null) {
                    stream = file.openStream(0);
                }
                // Rotation applies only when the branch above set it to a positive value; when i
                // is false the method falls through to return null.
                android.a.b.a_2 exif = new android.a.b.a_2(stream, true);
                if (exif.i) {
                    Bitmap bmp = exif.b();
                    if (bmp != null && rotation != null && rotation > 0) {
                        bmp = rotateBitmap(bmp, ExifOrientation.toDegrees(rotation));
                    }
                    return ImageDecoder.getInstance().wrap(bmp);
                }
            } catch (Throwable th) {
                DebugLog.logErrorFormat(ImageUtils.class.getSimpleName(), "RAW", PathUtils.getErrorMessage(th));
            }
            return null;
        } finally {
            CommonUtils.closeQuietly(embedded);
            CommonUtils.closeQuietly(stream);
        }
    }

    /**
     * Has the image addon render the file at fpath for width x height with the given orientation;
     * a zero width or height means the screen size for both. No addon, or any logged throwable,
     * gives null. The stream is always closed.
     */
    public static LoadResult<Bitmap> loadRawFile(InputStream stream, String fpath, int width, int height, Integer orientation) {
        File tmp = null;
        boolean delete = false;
        try {
            if (width == 0 || height == 0) {
                Point point = AppImpl.getScreenSize();
                width = point.x;
                height = point.y;
            }

            if (AddonRegistry.imageAddon.isInstalled((PackageInfo) null)) {
                tmp = new File(fpath);
                if (!tmp.exists() || (!tmp.canRead())) {
                    // delete is set whenever this copy is chosen, so it is removed in finally even
                    // if it existed before the call.
                    tmp = new File(AppUtils.getTempPath(), "temp-" + PathUtils.getFileName(fpath));
                    delete = true;
                    if (!tmp.exists()) {
                        StreamUtils.copyStream(stream, FileSystemProvider.openOutputStream(tmp, false), 262144);
                    }
                }
                Bitmap bitmap = new ImageAddon().getThumbnail(tmp.getPath(), width, height, orientation);
                return ImageDecoder.getInstance().wrap(bitmap);
            }
        } catch (Throwable th) {
            DebugLog.logErrorFormat(ImageUtils.class.getSimpleName(), "RAW", PathUtils.getErrorMessage(th));
        } finally {
            CommonUtils.closeQuietly(stream);
            if (delete && tmp != null) {
                FileSystemProvider.deleteRecursive(tmp);
            }
        }
        return null;
    }

    /**
     * Reads cover bytes from audio tags and decodes them with size for both edges. A null
     * theObject is opened from path only on API 21 and up. Objects that TagHelper.isValidTarget
     * accepts go through the tagger, taking the artwork as the second element of
     * getTypeAndArtwork; others are cast to Mp4Tag and read through its CmnTag tags. No bytes, or
     * a throwable logged under ARTWORK, gives null.
     */
    public static LoadResult<Bitmap> loadArtwork(Object theObject, String path, int size, DecodeMode decodeMode) {
        LoadResult<Bitmap> bitmapLoadResult = null;
        try {
            TagHelper tag = new TagHelper(null);
            if (tag.isAvailable()) {
                byte[] bytes = null;
                if (theObject == null) {
                    if (AndroidVersion.atLeastSdk21()) {
                        FileInfo info = FileSystemProvider.createFileInfo(path);
                        theObject = tag.openTagFile(info);
                    }
                }
                if (theObject != null) {
                    boolean valid = TagHelper.isValidTarget(theObject);
                    Object cover = null;
                    if (valid) {
                        cover = tag.tagger.getTag(theObject);
                    } else {
                        cover = ((Mp4Tag) theObject).hasTags() ? ((Mp4Tag) theObject).tags : null;
                    }
                    if (cover != null) {
                        if (!valid) {
                            bytes = ((CmnTag) cover).getArtworkBytes();
                        } else {
                            Object[] fields = tag.tagger.getTypeAndArtwork(cover);
                            if (fields != null) {
                                bytes = (byte[]) fields[1];
                            }
                        }
                    }
                }
                if (bytes != null) {
                    bitmapLoadResult = decodeBytes(false, bytes, size, size, decodeMode);
                }
            }
        } catch (Throwable th) {
            DebugLog.logErrorFormat(ImageUtils.class.getSimpleName(), "ARTWORK", PathUtils.getErrorMessage(th));
        }
        return bitmapLoadResult;
    }

    /**
     * Order: embedded picture, MediaStore album art if size is positive, tag artwork via
     * loadArtwork, then album art if size is zero or negative. A positive size thus puts album art
     * ahead of tag parsing; a non-positive one decodes at original size. Any hit is cropped to a
     * centred square.
     */
    public static LoadResult<Bitmap> loadAnyThumbnail(String path, int size, DecodeMode decodeMode) {
        if (TextUtils.isEmpty(path))
            return null;
        LoadResult<Bitmap> embedded = loadEmbeddedArt(path, size, decodeMode);
        if (embedded == null) {
            if (size > 0) {
                InputStream coverStream = MediaStoreHelper.openAlbumArtStream(path);
                embedded = decodeStream(false, coverStream, null, size, size, decodeMode, 1);
            }
        }
        if (embedded == null) {
            embedded = loadArtwork(null, path, size, decodeMode);
        }
        if (embedded == null) {
            if (size <= 0) {
                InputStream coverStream = MediaStoreHelper.openAlbumArtStream(path);
                embedded = decodeStream(false, coverStream, null, size, size, decodeMode, 1);
            }
        }
        return embedded == null ? null : cropToSquare(embedded);
    }

    /**
     * Both preferred edges are 0, so the file decodes at original size; failing to open it gives
     * null.
     */
    public static LoadResult<Bitmap> decodeFile(boolean square, File file, Integer orientation, DecodeMode decodeMode, int preferredConfig) {
        try {
            FileInputStream stream = new FileInputStream(file);
            return decodeStream(square, stream, orientation, 0, 0, decodeMode, preferredConfig);
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * square and orientation pass straight to the loader; decodeMode applies only when both edges
     * are positive, so 300x0 decodes at original size with DecodeMode.ORIGINAL. A null stream or a
     * throwable logged under DECODE_STREAM gives null.
     */
    public static LoadResult<Bitmap> decodeStream(boolean square, InputStream stream, Integer orientation, int preferredWidth, int preferredHeight, DecodeMode decodeMode, int preferredConfig) {
        if (stream == null) {
            return null;
        }
        try {
            // A stream that is already a Thumbnail is not wrapped again.
            if (!(stream instanceof Thumbnail)) {
                stream = new Thumbnail(stream);
            }
            ThumbnailGenerator options = new ThumbnailGenerator();
            options.set(DecodeOptions.PREFERRED_CONFIG, Integer.valueOf(preferredConfig));
            if (preferredWidth > 0 && (preferredHeight > 0)) {
                options.set(DecodeOptions.DECODE_MODE, decodeMode);
            } else {
                // no target size given: decode at original size
                preferredWidth = DecodeOptions.SIZE_ORIGINAL;
                preferredHeight = DecodeOptions.SIZE_ORIGINAL;
                options.set(DecodeOptions.DECODE_MODE, DecodeMode.ORIGINAL);
            }
            return ImageDecoder.getInstance().loader.decode(square, stream, orientation, preferredWidth, preferredHeight, options);
        } catch (Throwable th) {
            DebugLog.logErrorFormat(ImageUtils.class.getSimpleName(), "DECODE_STREAM", PathUtils.describeError(th));
        }
        return null;
    }

    public static LoadResult<Bitmap> decodeBytes(boolean square, byte[] bytes, int preferredWidth, int preferredHeight, DecodeMode mode) {
        // No orientation, and config value 1 as the other callers here pass.
        return decodeStream(square, new ByteArrayInputStream(bytes), null, preferredWidth, preferredHeight, mode, 1);
    }

    public static LoadResult<Bitmap> decodeBytesSquare(byte[] bytes, int size, boolean square) {
        return decodeBytes(square, bytes, size, size, DecodeMode.DEFAULT);
    }

    /**
     * Builds a label such as "IMAGE/PNG 640x480": width x height, prefixed by the upper-cased MIME
     * type when one was reported. Null when readImageInfo failed; readImageInfo also closes the
     * stream.
     */
    public static String getImageSizeLabel(InputStream stream) {
        Object[] sizeArgs = readImageInfo(stream);
        if (sizeArgs == null) {
            return null;
        }
        String sizeName = (sizeArgs[0] + "x" + sizeArgs[1]);
        if (sizeArgs[2] != null) {
            String formatName = ("" + sizeArgs[2]).toUpperCase();
            sizeName = formatName + " " + sizeName;
        }
        return sizeName;
    }

    /**
     * Only calls resumeLoading on the shared decoder, the same first step loadIntoCache takes.
     */
    public static void clearMemoryCache() {
        ImageDecoder.getInstance().resumeLoading();
    }

    /**
     * The outcome reaches the target's onResourceReady or onLoadFailed, which the callers here
     * rely on.
     */
    public static void loadIntoCache(ImageSource source, ImageTarget<Bitmap> target) {
        ImageDecoder.getInstance().resumeLoading();
        ImageDecoder.getInstance().load(source, target);
    }

    // scales a square bitmap shader to cover the view and centers it
    public static void updateShaderMatrix(BitmapShader shader, int bitmapSize, int left, int top, int viewWidth, int viewHeight) {
        if (scaleMatrix == null) {
            scaleMatrix = new Matrix();
        }
        scaleMatrix.set(null);
        float dy = 0.0F;
        float dx;
        float scale;
        // Both sides carry bitmapSize, so for a positive size this is viewHeight > viewWidth: a
        // taller view scales to its height and centres horizontally, otherwise to its width and
        // centres vertically. Example: bitmap 100, view 200x300 gives scale 3 and dx = (200 - 300)
        // / 2 = -50, cropping the sides.
        if (bitmapSize * viewHeight > viewWidth * bitmapSize) {
            float size = bitmapSize;
            scale = viewHeight / size;
            dx = (viewWidth - size * scale) * 0.5F;
        } else {
            float size = bitmapSize;
            scale = viewWidth / size;
            dy = (viewHeight - size * scale) * 0.5F;
            dx = 0.0F;
        }
        scaleMatrix.setScale(scale, scale);
        // Adding 0.5 then casting truncates toward zero for negatives, so dx -50 becomes -49; left
        // and top are then added.
        scaleMatrix.postTranslate((int) (dx + 0.5F) + left, (int) (dy + 0.5F) + top);
        shader.setLocalMatrix(scaleMatrix);
    }

    /**
     * Loads item at screen size through ItemImageSource and forwards a result to onLoaded and a
     * failure to onFailure.
     */
    public static void loadImageAsync(final FileInfo item, final ImageLoadCallback callback) {
        ImageUtils.loadIntoCache(new ItemImageSource(item), new ImageTarget<Bitmap>() {
            @Override
            public void onResourceReady(final LoadResult<Bitmap> result) {
                callback.onLoaded(result);
            }

            @Override
            public void onLoadFailed(Exception e) {
                callback.onFailure();
            }
        });
    }

    /**
     * Releases the result unless its bitmap is already recycled, then handles any LoadTask the
     * engine holds for this target. A null target returns early.
     */
    public static void releaseBitmap(ImageTarget<Bitmap> target) {
        ImageDecoder.getInstance();
        if (target == null) {
            return;
        }
        if (target.result != null) {
            if ((!target.result.get().isRecycled())) {
                target.result.release();
            }
        }
        LoadTask task = ImageEngine.getTask(target);
        if (task != null) {
            task.a();
        }
    }

    public static void setAsWallpaper(final FileInfo item) {
        // Screen size is read once here, when the call is made. The source mirrors ItemImageSource
        // but also reports item.extraSize as its length.
        final Point size = AppImpl.getScreenSize();
        ImageUtils.loadIntoCache(new ImageSource() {

            @Override
            public InputStream openStream() {
                return item.openStream(0);
            }

            @Override
            public String getCacheKey() {
                return item.getUniqueId() + ".large";
            }

            @Override
            public Point getSize() {
                return size;
            }

            @Override
            public CloudService getStorage() {
                return item.provider;
            }

            @Override
            public long getLength() {
                return item.extraSize;
            }

            @Override
            public boolean isCacheable() {
                return false;
            }
        }, new ImageTarget<Bitmap>() {
            @Override
            public void onResourceReady(LoadResult<Bitmap> result) {
                // A null result returns with no toast; only onLoadFailed or a throwing setBitmap
                // posts the failed message.
                if (result == null) {
                    return;
                }
                try {
                    WallpaperManager.getInstance(CommonUtils.appContext).setBitmap(result.get());
                    AppUtils.postToast(R.string.done);
                } catch (Throwable th) {
                    AppUtils.postToast(R.string.failed);
                }
            }

            @Override
            public void onLoadFailed(Exception e) {
                AppUtils.postToast(R.string.failed);
            }
        });
    }

    /**
     * Compresses at quality 100. A null bitmap gives null; otherwise the bitmap is recycled in
     * finally whether or not compression works, and any throwable gives null.
     */
    private static byte[] compressToBytes(Bitmap bitmap, Bitmap.CompressFormat format) {
        org.apache.commons.io.output.ByteArrayOutputStream output = null;
        if (bitmap == null) {
            return null;
        }
        try {
            output = new org.apache.commons.io.output.ByteArrayOutputStream();
            bitmap.compress(format, 100, output);
            return output.toByteArray();
        } catch (Throwable th) {
            return null;
        } finally {
            CommonUtils.closeQuietly(output);
            bitmap.recycle();
        }
    }

    /**
     * Returns 1 for items over 20480 bytes unless the name ends with ".9.png", else 0. Example: a
     * 30000-byte "a.png" gives 1, "a.9.png" of that size gives 0, and exactly 20480 bytes gives 0.
     */
    public static int needsDownsample(FileInfo item) {
        if (item.extraSize > 20480L && !item.getName().endsWith(".9.png"))
            return 1;
        return 0;
    }

    /**
     * Cuts one pixel from every edge, WxH becoming (W-2)x(H-2) from (1, 1), and recycles the
     * input. A throwable is logged and gives null with the input intact; a side of 2 or less makes
     * createBitmap reject the size.
     */
    public static Bitmap trimBorder(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        Bitmap crop = null;
        try {
            crop = Bitmap.createBitmap(bitmap, 1, 1, bitmap.getWidth() - 2, bitmap.getHeight() - 2);
            // The same object must not be recycled, so it is returned at once.
            if (crop.equals(bitmap)) {
                return crop;
            }
            bitmap.recycle();
        } catch (OutOfMemoryError e) {
            DebugLog.logErrorFormat(ImageUtils.class.getSimpleName(), "CROP", PathUtils.getErrorMessage(e));
        } catch (Throwable th) {
            DebugLog.logErrorTag(ImageUtils.class.getSimpleName(), PathUtils.getErrorMessage(th));
        }
        return crop;
    }

    /**
     * SRC_IN with a solid colour gives every pixel color while keeping the bitmap's alpha, so
     * transparent areas stay transparent. The input is recycled; callers must use only the result.
     */
    public static Bitmap tintBitmap(Bitmap bitmap, int color) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        paint.setFilterBitmap(true);

        Bitmap newbit = ImageUtils.createBitmapSafe(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas();
        canvas.setBitmap(newbit);
        canvas.drawBitmap(bitmap, 0f, 0f, paint);

        bitmap.recycle();
        return newbit;
    }

    /**
     * Reads the whole stream into bytes and passes them to i.c.a_2.a; a null result gives null,
     * otherwise the shorter side is capped at the larger of width and height. Errors are logged
     * under TARGA; the stream is always closed.
     */
    public static Bitmap loadTarga(InputStream inputStream, int width, int height) {
        try {
            byte[] png = StreamUtils.readBytes(inputStream, 65536, 0L, true);
            Bitmap result = i.c.a_2.a(png);
            if (result == null) {
                return null;
            }
            return scaleToFit(result, Math.max(width, height));
        } catch (Throwable th) {
            DebugLog.logErrorThrowable(ImageUtils.class.getSimpleName(), "TARGA", th);
            return null;
        } finally {
            CommonUtils.closeQuietly(inputStream);
        }
    }

    @TargetApi(10)
    private static LoadResult<Bitmap> loadEmbeddedArt(String path, int size, DecodeMode decodeMode) {
        if (AndroidVersion.atLeastSdk10()) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                byte[] embeddedPicture = retriever.getEmbeddedPicture();
                if (embeddedPicture != null) {
                    return decodeBytes(false, embeddedPicture, size, size, decodeMode);
                }
            } catch (Throwable th) {
                DebugLog.logErrorTag(ImageUtils.class.getSimpleName(), PathUtils.getErrorMessage(th));
            } finally {
                try {
                    retriever.release();
                } catch (Throwable th) {
                }
            }
        }
        return null;
    }

    /**
     * Shrinks the widest bitmap with scaleToFit to the larger of width and height. Ties keep the
     * first, since only a strictly wider one replaces it. Null entries are skipped; none usable
     * gives null. Only Exception is caught and logged under ICON, so an Error propagates; the
     * stream is always closed.
     */
    public static Bitmap loadIcon(InputStream stream, int width, int height) {
        try {
            Iterator<Bitmap> icons = i.a.a.b.a_2.a(stream).iterator();
            Bitmap winner = null;
            // keep the widest icon and recycle the others
            while (icons.hasNext()) {
                Bitmap bmp = icons.next();
                if (bmp == null) {
                    continue;
                }
                if (winner == null) {
                    winner = bmp;
                } else {
                    if (winner.getWidth() < bmp.getWidth()) {
                        winner.recycle();
                        winner = bmp;
                    } else {
                        bmp.recycle();
                    }
                }
            }
            if (winner == null) {
                return null;
            } else {
                return scaleToFit(winner, Math.max(width, height));
            }
        } catch (Exception e) {
            DebugLog.logErrorThrowable(ImageUtils.class.getSimpleName(), "ICON", e);
        } finally {
            CommonUtils.closeQuietly(stream);
        }
        return null;
    }

    public static LoadResult<Bitmap> wrapCropped(Bitmap source) {
        // May recycle source when a new cropped bitmap results.
        Bitmap result = cropToSquareBitmap(source);
        return ImageDecoder.getInstance().wrap(result);
    }

    public static LoadResult<Bitmap> wrapBitmap(Bitmap bitmap) {
        return ImageDecoder.getInstance().wrap(bitmap);
    }

    public static void trimCacheLarge() {
        // Level 60 here; trimCacheMedium passes 40.
        ImageDecoder.getInstance().trimMemory(60);
    }

    public static void trimCacheMedium() {
        ImageDecoder.getInstance().trimMemory(40);
    }

    public static void clearDecoders() {
        ImageDecoder decoder = ImageDecoder.getInstance();
        // Stopping the engine wakes the waiting loads and makes every pending or running one end
        // as failed; the next loadIntoCache resumes it.
        decoder.engine.setStopped(true);
    }

    /**
     * Trims the memory pool at TRIM_MEMORY_COMPLETE, then clears the disk cache. A throwable is
     * logged as a warning; if trimming throws, the disk cache stays uncleared.
     */
    public static void clearAll() {
        ImageDecoder decoder = ImageDecoder.getInstance();
        DebugLog.logDebug("ImageDecoder");
        try {
            decoder.memoryPool.trimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
            decoder.diskCacheFactory.get().clear();
        } catch (Throwable th) {
            DebugLog.logWarnTag("ImageDecoder", PathUtils.describeError(th));
        }
    }

    @TargetApi(10)
    public static InputStream openThumbnailStream(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        InputStream stream = null;
        byte[] bytes = null;
        // Get embedded picture at first
        try {
            if (AndroidVersion.atLeastSdk10()) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(path);
                    bytes = retriever.getEmbeddedPicture();
                    if (bytes != null) {
                        stream = new ByteArrayInputStream(bytes);
                    }
                } finally {
                    try {
                        retriever.release();
                    } catch (Throwable th) {
                    }
                }
            }
        } catch (Throwable th) {
        }
        if (stream == null) {
            try {
                // Try to get cover, since embedded picture fails
                TagHelper tag = new TagHelper(null);
                if (tag.isAvailable()) {
                    Object theObject = null;
                    FileInfo file = FileSystemProvider.createFileInfo(path);
                    if (MimeTypes.isAudioOrVideo(file.getMimeType())) {
                        theObject = tag.openTagFile(file);
                        if (theObject != null) {
                            boolean valid = TagHelper.isValidTarget(theObject);
                            Object cover = null;
                            if (valid) {
                                cover = tag.tagger.getTag(theObject);
                            } else {
                                cover = ((Mp4Tag) theObject).hasTags() ? ((Mp4Tag) theObject).tags : null;
                            }
                            if (cover != null) {
                                if (valid) {
                                    Object[] fields = tag.tagger.getTypeAndArtwork(cover);
                                    if (fields != null) {
                                        bytes = (byte[]) fields[1];
                                    }
                                } else {
                                    bytes = ((CmnTag) cover).getArtworkBytes();
                                }
                            }
                        }
                    }
                    if (bytes != null) {
                        stream = new ByteArrayInputStream(bytes);
                    }
                }
            } catch (Throwable th1) {
            }
        }
        if (stream == null) {
            return MediaStoreHelper.openAlbumArtStream(path);
        } else {
            return stream;
        }
    }

    /**
     * Decodes bounds only, no pixels, and returns {width, height, mimeType} in the order
     * getImageSizeLabel reads. A throwable gives null; the stream is always closed.
     */
    public static Object[] readImageInfo(InputStream stream) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, options);
            return new Object[]{options.outWidth, options.outHeight, options.outMimeType};
        } catch (Throwable th) {
            return null;
        } finally {
            CommonUtils.closeQuietly(stream);
        }
    }

    public static void placeholder() {

    }

    /**
     * Converts the decoder's raw orientation value to degrees; a null stream gives 0.
     */
    public static int getOrientation(InputStream stream) {
        if (stream == null) {
            return 0;
        }
        int degrees = 0;
        int orientation = ImageDecoder.getInstance().readOrientation(stream);
        degrees = ExifOrientation.toDegrees(orientation);
        return degrees;
    }

    /**
     * Rotates with filtering and recycles the input; zero or negative degrees return it untouched.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
        if (degrees <= 0)
            return bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        bitmap.recycle();
        return rotated;
    }

    public static Bitmap placeholderBitmap() {
        return null;
    }

    /**
     * The bytes are JPEG. The input bitmap is recycled whether
     * or not compression succeeds.
     */
    public static InputStream toJpegStream(Bitmap bitmap) {
        // A null bitmap or failed compression gives null; otherwise the bytes are wrapped in a
        // ContentRequest.
        byte[] jpegBytes = compressToBytes(bitmap, Bitmap.CompressFormat.JPEG);
        if (jpegBytes != null) {
            return new ContentRequest(jpegBytes);
        }
        return null;
    }

    /**
     * Example: 400x300 crops from x = 200 - 150 = 50 to 300x300, and the input is recycled. An
     * already square bitmap may come back as the same object, returned without recycling. Null or
     * recycled input, or any throwable, gives null.
     */
    private static Bitmap cropToSquareBitmap(Bitmap bitmap) {
        Bitmap cropped = null;
        if (bitmap != null) {
            if (bitmap.isRecycled()) {
                return null;
            }
            try {
                // crop the centered square of the shorter side
                cropped = bitmap.getWidth() >= bitmap.getHeight()
                        ? Bitmap.createBitmap(bitmap, bitmap.getWidth() / 2 - bitmap.getHeight() / 2,
                        0, bitmap.getHeight(), bitmap.getHeight())
                        : Bitmap.createBitmap(bitmap, 0,
                        bitmap.getHeight() / 2 - bitmap.getWidth() / 2, bitmap.getWidth(), bitmap.getWidth());
                if (!cropped.equals(bitmap)) {
                    bitmap.recycle();
                    return cropped;
                }
            } catch (OutOfMemoryError e) {
                DebugLog.logErrorFormat(ImageUtils.class.getSimpleName(), "CROPPED", PathUtils.getErrorMessage(e));
            } catch (Throwable th) {
                DebugLog.logErrorTag(ImageUtils.class.getSimpleName(), PathUtils.getErrorMessage(th));
                return cropped;
            }
        }
        return cropped;
    }

    /**
     * Receives loadImageAsync's outcome.
     */
    public interface ImageLoadCallback {
        void onFailure();

        void onLoaded(LoadResult<Bitmap> result);
    }

    /**
     * Describes what loadIntoCache loads. Defaults: no stream, no cache key, size (0, 0), length
     * 0, no rotation, not cacheable; getStorage throws a RuntimeException unless overridden, and
     * both subclasses shown override it.
     */
    public static class ImageSource {
        public InputStream openStream() {
            return null;
        }

        public String getCacheKey() {
            return null;
        }

        public Point getSize() {
            return new Point(0, 0);
        }

        public CloudService getStorage() {
            throw new RuntimeException("Fix ME!!!");
        }

        public long getLength() {
            return 0;
        }

        public Integer getRotation() {
            return null;
        }

        public boolean isCacheable() {
            return false;
        }
    }
}
