package com.velsavan.vision.android.ui

import android.content.Context
import android.view.Gravity
import android.view.TextureView
import android.widget.FrameLayout

/**
 * Holds the [textureView] a video is drawn into and fits it, centred, to the video's aspect ratio
 * once [setVideoSize] is known; until then the texture fills the layout.
 */
class AspectRatioFrameLayout(context: Context) : FrameLayout(context) {
    val textureView = TextureView(context)
    private var videoAspect = 0f

    init {
        addView(textureView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
    }

    fun setVideoSize(width: Int, height: Int) {
        if (width <= 0 || height <= 0) return
        videoAspect = width.toFloat() / height
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Until a video size is known, or while the layout has no size yet, the texture keeps
        // filling the layout, and no division by a zero height can happen.
        if (videoAspect <= 0f || measuredWidth == 0 || measuredHeight == 0) return
        var width = measuredWidth
        var height = measuredHeight
        // Fit inside the layout: a 1920x1080 layout with 4:3 video (1.333) is wider than the
        // video, so the width becomes 1080 * 1.333 = 1440 and the height stays.
        if (width.toFloat() / height > videoAspect) width = (height * videoAspect).toInt() else height = (width / videoAspect).toInt()
        textureView.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
        )
    }
}
