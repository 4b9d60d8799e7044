package com.fenbemex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * The video player's output when it renders to a texture rather than to a surface view.
 */
public class VideoTextureView extends TextureView {

	public VideoTextureView(Context context) {
		this(context, null);
	}

	public VideoTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
