package com.fenbemex.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.print.PrintAttributes;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;

import app.util.AndroidVersion;
import app.util.AppUtils;
import app.util.DebugLog;
import app.util.ImageUtils;
import app.util.PrintUtils;
import app.util.UriUtils;
import app.util.WorkerThread;
import app.util.XmlUtils;

import com.fenbemex.AppImpl;
import com.fenbemex.adapter.MenuItemAdapter;
import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.dialog.ListDialog;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.image.ImageEngine;
import com.fenbemex.image.loader.LoadResult;
import com.fenbemex.provider.FileOperations;
import com.fenbemex.resources.AppSettings;
import com.fenbemex.resources.IntentHelper;
import com.fenbemex.resources.MediaStoreHelper;
import com.fenbemex.resources.MetadataHelper;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiCircleView;
import com.fenbemex.widgets.MiSliderLayout;
import com.fenbemex.widgets.RotatableImageView;
import com.fenbemex.widgets.viewer.ImageSlideItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Full-screen image slider. Images are loaded on a worker thread, shown in a MiSliderLayout, and
 * the user can mark them for selection. The overflow menu offers edit, rotate, print, slideshow,
 * delete and other actions on the current image.
 */
public class ImageViewerActivity extends HostActivity implements
        MiSliderLayout.SlideListener
{

    /**
     * Reads a viewer setting from the cached properties and returns value when the key is absent.
     * Both callers parse the result as an int, so any stored value has to be numeric text.
     */
    private static String getSetting(String key, String value)
    {
        Properties props = AppImpl.settings
                .getImageViewerProps();
        value = props.getProperty(key, value);
        return value;
    }

    // Stores the viewer's animation and orientation both as preference text and as cached properties
    static void saveViewerSettings(int animationType, int orientation)
    {
        AppSettings settings = AppImpl.settings;
        Properties props = new Properties();
        props.setProperty("animation", String.valueOf(animationType));
        props.setProperty("orientation", String.valueOf(orientation));
        // The preference string repeats the properties in key=value lines so it can be parsed back
        // the same way. With animation 2 and orientation 0 it stores "animation=2\norientation=0".
        String value = "animation=" + String.valueOf(animationType) + "\norientation="
                + String.valueOf(orientation);
        settings.editor.putString("image_viewer", value);
        settings.editor.commit();
        // The cached properties are swapped only after the commit, so getSetting sees the new
        // values without a reload.
        settings.imageViewerProps = props;
    }

    /**
     * The only handle to the current load. cancelLoading interrupts it, and a new load replaces
     * it.
     */
    private WorkerThread loaderThread;

    int animation;
    /**
     * Selection is kept by FileInfo identity through contains/remove, so toggling the same item
     * twice removes it again.
     */
    final List<FileInfo> selectedItems = new ArrayList<FileInfo>();
    final Handler ownHandler = AppImpl.createMainHandler();
    boolean sliding;
    MiSliderLayout slider;
    MiCircleView loadingCircle;

    private AdapterView.OnItemClickListener menuItemListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int pos, long itemId)
        {
            ListItem item = (ListItem) parent.getAdapter().getItem(pos);
            switch (item.id)
            {
                case R.id.menu_edit:
                {
                    FileInfo lr = getCurrentImage();
                    IntentHelper.launchFile(ImageViewerActivity.this, false, lr, "image/*",
                            false, UriUtils.toContentUri(UriUtils.toFileUri(lr.path)), null,
                            android.content.Intent.ACTION_EDIT, true, null, false);
                    break;
                }

                case R.id.menu_set_as:
                {
                    FileInfo lr = getCurrentImage();
                    // Before SDK 21 this entry is labelled "set as wallpaper" and only sets the
                    // wallpaper. From SDK 21 on it sends ACTION_ATTACH_DATA with a content
                    // URI.
                    if (!AndroidVersion.atLeastSdk21())
                    {
                        ImageUtils.setAsWallpaper(lr);
                    }
                    else
                    {
                        try
                        {
                            Uri uri = UriUtils.toContentUri(UriUtils.toFileUri(lr.path));
                            IntentHelper.launchFile(ImageViewerActivity.this, false, lr,
                                    lr.getMimeType(), false, uri, null, Intent.ACTION_ATTACH_DATA,
                                    true, null, false);
                        }
                        catch (Exception e)
                        {
                            DebugLog.logErrorException(ImageViewerActivity.class.getSimpleName(),
                                    e);
                            AppUtils.postToast(ResourceHelper.getText(R.string.failed));
                        }
                    }
                    break;
                }

                case R.id.menu_rotate:
                {
                    ImageSlideItem sliderView = slider.getCurrentSlider();
                    if (sliderView != null && sliderView.imageView != null)
                    {
                        RotatableImageView imageView = sliderView.imageView;
                        // Advances the rotation by one step. The view is then re-rotated, redrawn
                        // and re-laid out, because a quarter turn can swap its width and height.
                        imageView.rotationStep = RotatableImageView
                                .nextRotation(imageView.rotationStep);
                        imageView.applyRotation(false);
                        imageView.invalidate();
                        imageView.requestLayout();
                        // Normalizes the applied orientation so that the value saved and written
                        // to the media store stays within one full turn.
                        int degrees = (int) RotatableImageView
                                .normalizeDegrees((float) imageView.getAppliedOrientation());
                        // write the new orientation back to the file when enabled
                        if (imageView.persistRotation)
                        {
                            FileInfo info = imageView.getTargetFile(degrees);
                            if (info != null)
                            {
                                // savedRotation is set only when a target file exists, which keeps
                                // it in step with the value passed to the media store.
                                imageView.savedRotation = degrees;
                                MediaStoreHelper.setOrientation(info, degrees);
                            }
                        }
                    }
                    break;
                }
                case R.id.menu_print:
                {
                    // Decodes a fresh bitmap of the current source for printing. An image wider
                    // than tall prints on landscape A4, otherwise on portrait A4; a square image
                    // prints portrait.
                    ImageUtils.loadIntoCache(slider.getCurrentSlider().source,
                            new ImageEngine.ImageTarget<Bitmap>()
                            {
                                @Override
                                @TargetApi(19)
                                public void onResourceReady(LoadResult<Bitmap> block)
                                {
                                    PrintAttributes.MediaSize mediaSize = block.getBitmap()
                                            .getWidth() > block.getBitmap().getHeight()
                                                    ? PrintAttributes.MediaSize.ISO_A4
                                                            .asLandscape()
                                                    : PrintAttributes.MediaSize.ISO_A4
                                                            .asPortrait();
                                    PrintUtils.printBitmap(block.getBitmap(),
                                            titleView.getText().toString(), mediaSize);
                                }
                            });
                    break;
                }

                case R.id.menu_animation:
                {
                    Drawable activeIcon = Theme.getDrawable(R.drawable.btn_radio_on, false);
                    Drawable inActiveIcon = Theme.getDrawable(R.drawable.btn_radio_off, false);

                    final List<ListItem> items = new ArrayList<ListItem>();
                    // Builds six radio entries, one for each slider transformer preset 0 to 5. The
                    // entry equal to the current animation gets the active icon.
                    items.add(new ListItem(0, animation == 0 ? activeIcon : inActiveIcon,
                            MiSliderLayout.transformerLabel(0)));
                    items.add(new ListItem(1, animation == 1 ? activeIcon : inActiveIcon,
                            MiSliderLayout.transformerLabel(1)));
                    items.add(new ListItem(2, animation == 2 ? activeIcon : inActiveIcon,
                            MiSliderLayout.transformerLabel(2)));
                    items.add(new ListItem(3, animation == 3 ? activeIcon : inActiveIcon,
                            MiSliderLayout.transformerLabel(3)));
                    items.add(new ListItem(4, animation == 4 ? activeIcon : inActiveIcon,
                            MiSliderLayout.transformerLabel(4)));
                    items.add(new ListItem(5, animation == 5 ? activeIcon : inActiveIcon,
                            MiSliderLayout.transformerLabel(5)));

                    final ListDialog dialog = new ListDialog(ImageViewerActivity.this,
                            ResourceHelper.getText(R.string.animation), null);
                    ListDialog listDialog = dialog.setList(items, new ListDialog.ItemListener()
                    {

                        @Override
                        public void onItemClicked(View anchor, int index)
                        {
                            dialog.dismiss();
                            animation = items.get(index).id;
                            slider.setPresetTransformer(animation);
                            // The choice is persisted together with the current orientation mode,
                            // so both settings survive a restart.
                            saveViewerSettings(animation, orientationMode);
                        }
                    }, false);
                    listDialog.dismissOnItemClick = true;
                    listDialog.setCancelable(false);
                    listDialog.show();
                    break;
                }

                case R.id.menu_orientation_by:
                {
                    ImageViewerActivity.this.showOrientationDialog(
                            new OrientationListenerBridge(ImageViewerActivity.this));
                    break;
                }

                case R.id.menu_share:
                {
                    IntentHelper.openFileAsync(ImageViewerActivity.this, getCurrentImage());
                    break;
                }

                case R.id.menu_toggle_slide_show:
                {
                    if (slider.slideShowRunning)
                    {
                        stopSlideShow();
                    }
                    else
                    {
                        // Keeps the screen on only while the slideshow runs. stopSlideShow clears
                        // the flag again.
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        slider.startSlideShow();
                        toggleTopBar();
                    }
                    break;
                }
                case R.id.menu_refresh:
                {
                    slider.getCurrentSlider().load();
                    break;
                }
                case R.id.menu_details:
                {
                    new WorkerThread(new ImageInfoLoader(ImageViewerActivity.this)).start();
                    break;
                }

                case R.id.menu_delete:
                {
                    FormDialog dialog = new AlertDialog(ImageViewerActivity.this,
                            ResourceHelper.getText(R.string.delete), ResourceHelper
                                    .getString2(R.string.delete_msg,
                                            ResourceHelper.getQuantityString(R.plurals.num_items,
                                                    Math.max(1, selectedItems.size()))))
                                            .setOkTextRes(R.string.confirm);
                    dialog.okListener = new ImageShareClickListener(ImageViewerActivity.this);
                    dialog.show();
                    break;
                }
                case R.id.menu_metadata:
                {
                    ImageSlideItem lr = slider.getCurrentSlider();
                    new MetadataHelper().showMetadata(lr.item, null);
                    break;
                }
            }
            // Every menu action closes the popup, including those that open their own dialog.
            helper.popup.dismiss();
        }
    };

    private void loadImages(Intent intent)
    {
        // Interrupts any earlier load before starting a new one, so results from a stale intent
        // are dropped in applyLoadedImages.
        cancelLoading();
        loaderThread = new WorkerThread(new ImageLoadTask(this, intent));
        loaderThread.start();
    }

    private String buildCounterText(int current, int total)
    {
        // Gives "current/total", plus " - N selected" when any items are selected, for example
        // "3/10 - 2 selected".
        return current + "/" + total
                + (selectedItems.size() > 0
                        ? " - "
                                + ResourceHelper.getString2(R.string.x_selected, ResourceHelper
                                        .formatItemCount(new Point(selectedItems.size(), 0)))
                        : "");
    }

    private void cancelLoading()
    {
        // A thread that is already interrupted is left alone, so calling this twice does nothing
        // more.
        if (loaderThread != null && !loaderThread.isInterrupted())
        {
            loaderThread.interrupt();
        }
    }

    private void stopSlideShow()
    {
        if (slider.slideShowRunning)
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            MiSliderLayout layout = slider;
            // Restores the transition with a 400 ms duration before the timer and task are
            // cancelled.
            layout.setTransition(layout.transformerIndex, 400,
                    Theme.getInterpolator(R.anim.pager_interpolator));
            if (layout.slideTimer != null)
            {
                layout.slideTimer.cancel();
            }
            if (layout.slideTask != null)
            {
                layout.slideTask.cancel();
            }
            // Clears both flags so that a slideshow that was only pending does not start later.
            layout.slideShowRunning = false;
            layout.slideShowPending = false;
        }
    }

    final void applyLoadedImages(Thread currentThread, List<ImageSlideItem> result, int sel)
    {
        // A load that was cancelled while running must not replace the sliders of a newer load.
        if (currentThread.isInterrupted())
            return;
        slider.setSliders(result, sel);
        loadingCircle.stop();
        // sel is zero-based while the counter is one-based.
        detailsView.setText(buildCounterText(sel + 1, result.size()));
    }

    final FileInfo getCurrentImage()
    {
        ImageSlideItem sliderView = slider.getCurrentSlider();
        FileInfo lr = FileOperations.findInfo(sliderView.item.path);
        return lr;
    }

    @Override
    public void toggleTopBar()
    {
        // The bar is shown when it is currently hidden, and hidden when it is currently visible.
        boolean visible = rootView.getVisibility() != View.VISIBLE;
        super.animateTopBar(visible, !visible);
    }

    @Override
    public void toggleSelection()
    {
        // Marking an item brings the top bar back so the counter with the selection count can be
        // seen.
        if (rootView.getVisibility() != View.VISIBLE)
        {
            super.animateTopBar(true, true);
        }

        FileInfo sliderView = slider.getCurrentSlider().item;
        if (this.selectedItems.contains(sliderView))
        {
            this.selectedItems.remove(sliderView);
        }
        else
        {
            this.selectedItems.add(sliderView);
        }
        detailsView.setText(buildCounterText(slider.getCurrentPosition() + 1,
                slider.getSliderCount()));
    }

    @Override
    public boolean isSlideShowRunning()
    {
        return slider.slideShowRunning;
    }

    final void onSlideTap()
    {
        toggleTopBar();
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.overflow:
                onMoreMenuClick(v);
                break;

            case R.id.toggle:
                onBackPressed();
                break;
        }
    }

    @TargetApi(11)
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        super.initLayout(R.layout.page_viewer_image, true);
        super.setTitle(ResourceHelper.getText(R.string.image_viewer));
        super.styleTitleViews(Color.BLACK);
        super.initOverflowButton();
        super.initToggleButton();
        super.setFullscreen(true);
        // The stored orientation defaults to 0 and is applied before the layout is filled.
        super.setOrientation(Integer.parseInt(getSetting("orientation", "0")));

        container.setOnClickListener(new ImageMenuClickListener(this));

        int colorTint = AppUtils.withAlpha(Theme.getColorOrBlack("TINT_POPUP_CONTROLS_PRESSED"),
                180);

        slider = (MiSliderLayout) findViewById(R.id.slider);

        // The animation preset defaults to 2. The saved value must be an int, or parsing throws
        // and creation fails.
        animation = Integer.valueOf(getSetting("animation", "2"));
        slider.setTransition(animation, 240,
                Theme.getInterpolator(R.anim.pager_interpolator));
        slider.setOverlayColor(colorTint);
        slider.setSlideListener(this);
        slider.setOnSlide((slide, index, count) ->
        {
            // The slide callback can pass null. In that case the title and counter keep their old
            // text.
            if (slide == null)
                return;
            FileInfo lr = slide.item;
            titleView.setText(lr.getName());
            detailsView.setText(buildCounterText(index + 1, count));
        });

        loadingCircle = (MiCircleView) findViewById(R.id.main_image_loader);
        loadingCircle.setCircleColors(colorTint);
        loadingCircle.start();

        loadImages(getIntent());
    }

    @Override
    protected void onDestroy()
    {
        int currentPosition = slider.getCurrentPosition();
        // Frees the current slider and both neighbours, which are assumed to be the ones kept
        // loaded. The indices can fall outside the list at either end.
        slider.clearSliderAt(currentPosition - 1);
        slider.clearSliderAt(currentPosition);
        slider.clearSliderAt(currentPosition + 1);
        ImageUtils.clearDecoders();
        cancelLoading();
        super.onDestroy();
    }

    @Override
    public void onMoreMenuClick(View v)
    {
        List<ListItem> list = XmlUtils.parseMenu(this, R.menu.gallery_menu);

        slider.getCurrentSlider();
        for (Iterator<ListItem> it = list.iterator(); it.hasNext();)
        {
            ListItem item = it.next();

            switch (item.id)
            {
                case R.id.menu_set_as:
                {
                    if (!AndroidVersion.atLeastSdk21())
                    {
                        item.cachedLabel = ResourceHelper.getText(R.string.set_as_wallpaper);
                    }
                    else
                    {
                        item.cachedLabel = item.getLabel() + "\u2026";
                    }
                    break;
                }

                case R.id.menu_orientation_by:
                case R.id.menu_animation:
                case R.id.menu_share:
                {
                    item.cachedLabel = item.getLabel() + "\u2026";
                    break;
                }
                case R.id.menu_print:
                {
                    if (!AndroidVersion.atLeastSdk19())
                    {
                        it.remove();
                    }
                    break;
                }
            }
        }

        MenuItemAdapter adapter = new MenuItemAdapter<ListItem>(this, list,
                R.dimen.popup_item_height, 0);
        helper.setAdapter(adapter, 0);
        helper.setOnItemClickListener(menuItemListener);
        helper.show(v);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        loadImages(intent);
    }

    @Override
    protected void onPause()
    {
        stopSlideShow();
        // Cache trimming runs before super.onPause, and resetCache runs after it.
        ImageUtils.trimCacheMedium();
        AppImpl.collectGarbage();
        super.onPause();
        ImageUtils.clearMemoryCache();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Clears the memory cache on return so that images changed elsewhere are decoded again.
        ImageUtils.clearMemoryCache();
    }
}
