/*
 * Base screen for the viewers, built around a top bar (rootView) holding title, details, toggle
 * and overflow views. initLayout runs whenever a content view is set; it places the bar at the top
 * or bottom from settings and applies window colours. The bar fades in and out through animators
 * kept in topBarAnimator and fadeAnimator, and showTopBarTemporarily with hideTopBarRunnable on
 * the main handler hides it again after a pause. Orientation mode 0 or 1 is picked in a dialog;
 * mode 1 keeps an orientation sensor listener that is enabled on resume and disabled on pause.
 */
package com.fenbemex.activities;

import android.a.a.a.a.a_2;
import android.a.a.a.a.b_2;
import android.a.a.a.a.j_2;
import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.ViewTinter;
import app.util.AppUtils;

import com.fenbemex.AppImpl;
import com.fenbemex.dialog.ListDialog;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiImageView;
import com.fenbemex.widgets.MiToggleView;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("Registered")
class HostActivity extends BaseActivity
{
	/**
	 * Receives the item id picked in showOrientationDialog: 0 for the system entry, 1 for the
	 * sensor entry.
	 */
	interface OrientationListener
	{
		public void onOrientationSelected(int orientation);
	}

	static final int TOOLBAR_HEIGHT = AppUtils.withAlpha(0, 80);

	protected MiImageView overflowButton;
	protected MiToggleView toggleButton;
	protected MiImageView iconView;
	protected TextView titleView;
	protected TextView detailsView;

	/**
	 * Current orientation choice; 1 is the only value that turns the sensor listener on.
	 */
	int orientationMode;
	a_2 fadeAnimator;

	private Drawable fallbackBackground;
	private int rippleColor;
	private android.a.a.a.a.a_2 topBarAnimator;
	private boolean orientationSensorEnabled;
	/**
	 * Non-null only while the sensor mode is on; onResume and onPause enable and disable it
	 * without dropping it.
	 */
	private app.util.OrientationListener orientationSensorListenr;

	/**
	 * Schedules and cancels hideTopBarRunnable; both run on this one handler so removeCallbacks
	 * can find the pending hide.
	 */
	final Handler handler = AppImpl.mainHandler();

	/**
	 * Enabling disables any listener already present before creating a new one, so two never run
	 * at once; disabling also drops the reference, which keeps onResume from re-enabling it.
	 */
	private void setOrientationSensorEnabled(boolean enable)
	{
		orientationSensorEnabled = enable;
		if (orientationSensorEnabled)
		{
			if (orientationSensorListenr != null)
			{
				orientationSensorListenr.disable();
			}
			orientationSensorListenr = new app.util.OrientationListener(this, new com.fenbemex.activities.OrientationListener(this));
			orientationSensorListenr.enable();
		}
		else
		{
			if (orientationSensorListenr != null)
			{
				orientationSensorListenr.disable();
				orientationSensorListenr = null;
			}
		}
	}

	/**
	 * Title and details get white text (-1 as an ARGB int); passing 1001 skips the shadow, any
	 * other value is used as the shadow colour.
	 */
	protected final void styleTitleViews(final int textShadow)
	{
		titleView = (TextView) findViewById(R.id.bar_title);
		titleView.setTextColor(-1);
		if (textShadow != 1001)
		{
			titleView.setShadowLayer(1, 1, 1, textShadow);
		}
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, SizeUtils.primaryTextSize);

		detailsView = (TextView) findViewById(R.id.bar_details);
		detailsView.setTextColor(-1);
		if (textShadow != 1001)
		{
			detailsView.setShadowLayer(1, 1, 1, textShadow);
		}
		detailsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, SizeUtils.secondaryTextSize);
	}

	public void initLayout(final int contentViewId, final boolean darkTheme)
	{
		super.applyStatusBarFlags();

		// Calls the superclass setContentView, because this class overrides it to call initLayout
		// and would otherwise recurse forever.
		super.setContentView(contentViewId);

		container = (FrameLayout) findViewById(R.id.content1);

		rootView = (ViewGroup) findViewById(R.id.top_bar);

		if (rootView != null)
		{
			final FrameLayout.LayoutParams rootViewLayoutParams = (android.widget.FrameLayout.LayoutParams) rootView.getLayoutParams();
			// Places the bar at the bottom of the frame when the bottom-bar setting is on, else at
			// the top.
			rootViewLayoutParams.gravity = AppImpl.settings.getBottomBar() ? Gravity.BOTTOM : Gravity.TOP;
		}

		final int statusBarHeight = TOOLBAR_HEIGHT;
		final int navBarHeight = statusBarHeight;
		super.applyWindowColors(statusBarHeight, navBarHeight);

		isDarkTheme = darkTheme;
	}

	/**
	 * Sends every layout through initLayout with darkTheme false; callers wanting the dark path
	 * call initLayout directly.
	 */
	@Override
	public void setContentView(int layoutResID)
	{
		initLayout(layoutResID, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		helper.onDismissListener = new PopupDismissListener(this);
		helper.preShowListener = new PopupDismissListener2(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back with a popup showing only dismisses the popup and returns false without reaching
		// super; otherwise the keyboard is hidden and super handles the key.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (helper != null && helper.popup.window.isShowing())
			{
				helper.popup.dismiss();
				return false;
			}
			AppUtils.hideKeyboard(this);
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			if (helper == null || !helper.popup.window.isShowing())
			{
				onMoreMenuClick(findViewById(R.id.overflow));
			}
			else
			{
				helper.popup.dismiss();
			}

			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Builds a two-item radio list whose filled icon marks the current orientationMode. A click
	 * stores the id, turns the sensor on only for id 1, then tells the listener; the dialog can't
	 * be cancelled, so it closes only through a choice.
	 */
	final void showOrientationDialog(final OrientationListener listener)
	{
		final Drawable on = Theme.getDrawable(R.drawable.btn_radio_on, false);
		final Drawable off = Theme.getDrawable(R.drawable.btn_radio_off, false);

		final List<ListItem> list = new ArrayList<ListItem>();

		list.add(new ListItem(0, orientationMode == 0 ? on : off, ResourceHelper.getText(R.string.system)));
		list.add(new ListItem(1, orientationMode == 1 ? on : off, ResourceHelper.getText(R.string.sensor)));

		final ListDialog dialog = new ListDialog(this, ResourceHelper.getText(R.string.orientation_by), null);
		final ListDialog listDialog = dialog.setList(list, new ListDialog.ItemListener()
		{
			@Override
			public void onItemClicked(View v, int itemId)
			{
				dialog.dismiss();

				orientationMode = itemId;

				setOrientationSensorEnabled(itemId == 1);

				listener.onOrientationSelected(itemId);
			}
		}, false);
		listDialog.dismissOnItemClick = true;
		listDialog.setCancelable(false);
		listDialog.show();
	}

	public void applyRippleBackground(final MiImageView button)
	{
		// The fallback background and ripple colour are built once, on the first call, and reused
		// for later buttons.
		if (fallbackBackground == null)
		{
			rippleColor = AppUtils.withAlpha(-1, 70);
			fallbackBackground = Theme.createStateList( //
					Theme.emptyDrawable, //
					AppImpl.settings.getAnimations() ? null : new ColorDrawable(rippleColor), //
					null, null, false);
		}
		// Each button gets its own copy from Theme.copyDrawable rather than the shared instance.
		ViewTinter.applyBackground(button, Theme.copyDrawable(fallbackBackground));
		if (AppImpl.settings.getAnimations())
		{
			button.setRippleColor(rippleColor);
		}
	}

	final void animateTopBar(final boolean show, final boolean force)
	{
		rootView.clearAnimation();
		rootView.setAnimation(null);

		if (topBarAnimator != null)
		{
			topBarAnimator.b();
		}

		super.applyFullscreenMode(force);

		// Fades alpha 0 to 1 when showing and 1 to 0 when hiding.
		topBarAnimator = j_2.a(rootView, "alpha", new float[]
				{ show ? 0 : 1, show ? 1 : 0 });

		// Durations: 150 ms to show, 320 ms to hide, 0 when animations are off in settings.
		topBarAnimator.a(AppImpl.settings.getAnimations() ? (show ? 150 : 320) : 0L);

		topBarAnimator.a(new b_2()
		{
			@Override
			public void b(android.a.a.a.a.a_2 animation)
			{
				rootView.postInvalidateOnAnimation();

				// After a hide the bar becomes GONE so it takes no touches or space, and
				// fullscreen is applied again.
				if (!show)
				{
					if (rootView.getVisibility() != View.GONE)
					{
						rootView.setVisibility(View.GONE);
					}
				}
				if (!show)
				{
					reapplyFullscreen();
				}
			}
		});

		// The bar must be visible before the fade-in starts, or the animation would run on a view
		// that isn't drawn.
		if (show && rootView.getVisibility() != View.VISIBLE)
		{
			rootView.setVisibility(View.VISIBLE);
		}

		topBarAnimator.a();
	}

	final void setOrientation(int mode)
	{
		orientationMode = mode;
		setOrientationSensorEnabled(orientationMode == 1);
	}

	/**
	 * In dark theme fullscreen is forced 10 ms later through the main handler; otherwise it is
	 * applied at once without force.
	 */
	final void reapplyFullscreen()
	{
		if (isDarkTheme)
		{
			AppImpl.mainHandler().postDelayed(() -> super.applyFullscreenMode(true), 10);
		}
		else
		{
			super.applyFullscreenMode(false);
		}
	}

	protected final MiImageView initOverflowButton()
	{
		overflowButton = (MiImageView) findViewById(R.id.overflow);
		overflowButton.setTag(ResourceHelper.getText(R.string.menu));
		applyRippleBackground(overflowButton);
		overflowButton.setImageDrawable(Theme.getDrawableOrError(R.drawable.button_overflow_action));
		overflowButton.setScaleType(ImageView.ScaleType.CENTER);
		overflowButton.setOnClickListener(this);
		overflowButton.setOnLongClickListener(longClickListener);
		return overflowButton;
	}

	protected final MiImageView initToggleButton()
	{
		toggleButton = (MiToggleView) findViewById(R.id.toggle);
		toggleButton.setTag(ResourceHelper.getText(R.string.back));
		toggleButton.setTint(Color.WHITE);
		applyRippleBackground(toggleButton);
		toggleButton.setImageDrawable(Theme.getDrawerToggleTinted(AppUtils.formatColor(Color.WHITE, true, true)));
		toggleButton.setScaleType(ImageView.ScaleType.CENTER);
		// The toggle's width comes from SizeUtils.toggleWidth instead of the layout.
		toggleButton.getLayoutParams().width = SizeUtils.toggleWidth;
		toggleButton.setOnClickListener(this);
		toggleButton.setOnLongClickListener(longClickListener);
		toggleButton.setAnimationState(3);
		return toggleButton;
	}

	/**
	 * Fades the bar from 1 to 0 over 200 ms, then sets it GONE and reapplies fullscreen, the same
	 * end steps as a hide in animateTopBar.
	 */
	final Runnable hideTopBarRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (fadeAnimator != null)
			{
				fadeAnimator.b();
			}
			fadeAnimator = j_2.a(rootView, "alpha", new float[]
					{ 1, 0 });
			fadeAnimator.a(200);
			fadeAnimator.a(new b_2()
			{
				@Override
				public void b(a_2 animation)
				{
					rootView.postInvalidateOnAnimation();
					if (rootView.getVisibility() != View.GONE)
					{
						rootView.setVisibility(View.GONE);
					}
					reapplyFullscreen();
				}
			});
			fadeAnimator.a();
		}
	};

	/**
	 * Each call removes the pending hide, so calls extend the time shown: calls at 0 ms and 1500
	 * ms hide the bar at 3500 ms. A hidden bar reappears with a zero-length fade.
	 */
	final void showTopBarTemporarily()
	{
		handler.removeCallbacks(hideTopBarRunnable);

		if (fadeAnimator != null)
		{
			fadeAnimator.b();
		}

		if (rootView.getVisibility() != View.VISIBLE)
		{
			rootView.setVisibility(View.VISIBLE);

			fadeAnimator = j_2.a(rootView, "alpha", new float[]
					{ 0, 1 });
			fadeAnimator.a(0);
			fadeAnimator.a();
		}
		handler.postDelayed(hideTopBarRunnable, 2000);
	}

	@Override
	public void onBackPressed()
	{
		// Finishes straight away instead of passing the press to the superclass.
		finish();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (orientationSensorEnabled && orientationSensorListenr != null)
		{
			orientationSensorListenr.enable();
		}
		reapplyFullscreen();
	}

	@Override
	protected void onPause()
	{
		// The listener is disabled but kept, so onResume can enable the same one while the sensor
		// mode is still on.
		if (orientationSensorEnabled && orientationSensorListenr != null)
		{
			orientationSensorListenr.disable();
		}
		super.onPause();
	}

	/**
	 * Does nothing here; the Menu key branch of onKeyDown calls it with the overflow view.
	 */
	public void onMoreMenuClick(final View view)
	{

	}
}
