/*
 * Draws a circular connection indicator whose look follows the tunnel state, with a country flag
 * in the centre while connected. `render` stores the state and country code. Changing the country
 * rebuilds an emoji-based fallback flag bitmap, and changing the state starts or stops the
 * spinning animator. `onDraw` paints the outer ring, then the rim, then the inner disc, and when
 * UP it also draws the flag through `drawConnectedCoreFlag`. The animator only writes
 * `animationOffset` and invalidates the view; all geometry is recomputed from the view size on
 * every frame.
 */
package org.amnezia.awg.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SweepGradient
import android.graphics.Typeface
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.content.ContextCompat
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import org.amnezia.awg.R
import org.amnezia.awg.backend.Tunnel

class DashboardConnectionRing @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {
    /**
     * Shared fill paint for the ring, the centre and the flag. Its shader and color are reset at
     * the start of each draw step because every branch leaves different values on it.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val rimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        // A one-pixel hairline on any screen, because the stroke width equals the display density.
        strokeWidth = resources.displayMetrics.density
    }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create("sans-serif-medium", Typeface.BOLD)
    }
    private val flagClip = Path()
    private val innerRect = RectF()
    private var flag: Bitmap? = null
    /**
     * The crop area of `flag` in bitmap pixels. It stays empty whenever `flag` is null, and
     * `drawConnectedCoreFlag` checks both before drawing the bitmap.
     */
    private var flagBounds = Rect()
    private var animationOffset = 0f
    private var country = ""
    private var state = Tunnel.State.DOWN
    private val track = ContextCompat.getColor(context, R.color.dashboard_ring_idle)
    private val idleRim = ContextCompat.getColor(context, R.color.dashboard_ring_rim)
    private val tail = ContextCompat.getColor(context, R.color.dashboard_ring_tail)
    private val tip = ContextCompat.getColor(context, R.color.dashboard_ring_tip)
    private val center = ContextCompat.getColor(context, R.color.dashboard_surface)
    private val accent = ContextCompat.getColor(context, R.color.dashboard_accent)
    private val onAccent = ContextCompat.getColor(context, R.color.dashboard_on_accent)
    private val connectedStart = ContextCompat.getColor(context, R.color.dashboard_ring_connected_start)
    private val connectedEnd = ContextCompat.getColor(context, R.color.dashboard_ring_connected_end)
    private val connectedRim = ContextCompat.getColor(context, R.color.dashboard_ring_connected_rim)
    private val connectedGlow = ContextCompat.getColor(context, R.color.dashboard_ring_connected_glow)
    private val ruStart = ContextCompat.getColor(context, R.color.dashboard_ring_ru_start)
    private val ruEnd = ContextCompat.getColor(context, R.color.dashboard_ring_ru_end)
    private val ruRim = ContextCompat.getColor(context, R.color.dashboard_ring_ru_rim)
    private val ruGlow = ContextCompat.getColor(context, R.color.dashboard_ring_ru_glow)
    /**
     * The value runs 0→4 over 4800 ms, so the sweep makes four full turns per cycle (one every
     * 1200 ms), and the returned value is read once per frame in `onDraw`.
     */
    private val animator = ValueAnimator.ofFloat(0f, 4f).apply {
        duration = 4800L
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener {
            animationOffset = it.animatedValue as Float
            invalidate()
        }
    }

    fun render(newState: Tunnel.State, countryCode: String?) {
        // Null, blank and lower-case codes all collapse to the same key, so "ru " and "RU" count
        // as one country and do not rebuild the fallback flag.
        val normalized = countryCode.orEmpty().trim().uppercase(Locale.ROOT)
        if (normalized != this.country) {
            this.country = normalized
            prepareFallbackFlag()
        }
        // The animator is touched only on a real state change, but the view is redrawn on every
        // call so a new country shows even when the state is the same.
        val stateChanged = this.state != newState
        this.state = newState
        if (stateChanged) updateAnimation()
        invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updateAnimation()
    }

    /**
     * The animator is cancelled before the detach completes, so no update listener calls
     * `invalidate` on a detached view.
     */
    override fun onDetachedFromWindow() {
        animator.cancel()
        super.onDetachedFromWindow()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // Visibility changes can arrive while the view is not attached; `updateAnimation` would
        // just cancel in that case, so the call is skipped.
        if (isAttachedToWindow) updateAnimation()
    }

    private fun updateAnimation() {
        // `areAnimatorsEnabled` exists only from API 26, so older devices are treated as always
        // allowing animators. The spinner runs only in TOGGLE while the view is attached and its
        // window is visible.
        val canAnimate = (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled()) &&
            isAttachedToWindow && windowVisibility == VISIBLE && state == Tunnel.State.TOGGLE
        if (canAnimate) {
            // The `isStarted` check keeps a running cycle from restarting at 0, which would make
            // the sweep jump back.
            if (!animator.isStarted) animator.start()
        } else {
            animator.cancel()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val centerX = width / 2f
        val centerY = height / 2f
        // Example for a 200×200 view: outerRadius 100, progressRadius 84 and innerRadius 63. The
        // band between 84 and 100 is left for the UP glow.
        val outerRadius = min(centerX, centerY)
        val progressRadius = outerRadius * 0.84f
        // A zero-sized view gives radius 0 and nothing is drawn.
        if (progressRadius <= 0f) return
        val innerRadius = progressRadius * 0.75f

        paint.shader = null
        paint.style = Paint.Style.FILL
        paint.color = track
        var rimColor = idleRim
        when (state) {
            Tunnel.State.UP -> {
                // RU uses its own palette and skips the white halo layer; every other country, and
                // an empty code, uses the connected colors.
                val isRussia = country == "RU"
                val glow = if (isRussia) ruGlow else connectedGlow
                val fillStart = if (isRussia) ruStart else connectedStart
                val fillEnd = if (isRussia) ruEnd else connectedEnd
                rimColor = if (isRussia) ruRim else connectedRim
                if (!isRussia) {
                    // `glow and 0xFFFFFF` keeps the RGB but clears the alpha, so each gradient
                    // fades to a fully transparent copy of the glow at its edge.
                    paint.shader = RadialGradient(
                        centerX, centerY, outerRadius,
                        intArrayOf(Color.WHITE, 0x00FFFFFF, glow and 0xFFFFFF),
                        floatArrayOf(0f, 0.86f, 1f),
                        Shader.TileMode.CLAMP
                    )
                    canvas.drawCircle(centerX, centerY, outerRadius * 0.94f, paint)
                }
                paint.shader = RadialGradient(
                    centerX, centerY, outerRadius,
                    intArrayOf(glow, glow, glow and 0xFFFFFF),
                    floatArrayOf(0f, 0.8f, 1f),
                    Shader.TileMode.CLAMP
                )
                canvas.drawCircle(centerX, centerY, outerRadius, paint)
                // The diagonal runs corner to corner of the inner square, so the ring fill shifts
                // from `fillStart` at the top-left to `fillEnd` at the bottom-right.
                paint.shader = LinearGradient(
                    centerX - innerRadius, centerY - innerRadius,
                    centerX + innerRadius, centerY + innerRadius,
                    fillStart, fillEnd, Shader.TileMode.CLAMP
                )
                canvas.drawCircle(centerX, centerY, progressRadius, paint)
                paint.shader = null
            }
            Tunnel.State.TOGGLE -> {
                // The flat track is painted first, so the parts of the sweep that are
                // `track`-colored blend into it.
                canvas.drawCircle(centerX, centerY, progressRadius, paint)
                val amplitude = 0.2f
                // The phase sets where the `tip` color sits in the sweep. It swings between 0.27
                // and 0.67; for example an offset of 0.5 gives 0.47 + 0.2 = 0.67. The sine has a
                // period of 2, so it breathes twice per animator cycle.
                val phase = kotlin.math.sin(animationOffset * Math.PI).toFloat() * amplitude + 0.47f
                // The last stop is only 0.006 past `tip`, so the bright head cuts sharply back to
                // the track color, and `min` keeps that stop at or below 1.
                paint.shader = SweepGradient(
                    centerX, centerY,
                    intArrayOf(track, tail, tip, track),
                    floatArrayOf(0f, phase / 2f, phase, min(phase + 0.006f, 1f))
                )
                canvas.save()
                // The rotation is applied to the canvas rather than the shader, and `restore`
                // undoes it before the rim and centre are drawn.
                canvas.rotate(animationOffset * 360f, centerX, centerY)
                canvas.drawCircle(centerX, centerY, progressRadius, paint)
                canvas.restore()
                paint.shader = null
            }
            Tunnel.State.DOWN -> canvas.drawCircle(centerX, centerY, progressRadius, paint)
        }

        rimPaint.color = rimColor
        // The stroke is inset by half its width so the rim sits inside progressRadius and is not
        // clipped by the glow edge.
        canvas.drawCircle(centerX, centerY, progressRadius - rimPaint.strokeWidth / 2f, rimPaint)
        paint.color = center
        canvas.drawCircle(centerX, centerY, innerRadius, paint)
        if (state == Tunnel.State.UP) {
            val flagInset = resources.displayMetrics.density * 2.5f
            // The flag is inset 2.5 dp from the inner disc, but never below 72% of innerRadius, so
            // a tiny view still shows a flag.
            val flagRadius = max(innerRadius - flagInset, innerRadius * 0.72f)
            drawConnectedCoreFlag(canvas, centerX, centerY, flagRadius)
            rimPaint.color = rimColor
            canvas.drawCircle(centerX, centerY, flagRadius, rimPaint)
        } else {
            rimPaint.color = rimColor
            canvas.drawCircle(centerX, centerY, innerRadius, rimPaint)
        }
    }

    private fun drawConnectedCoreFlag(canvas: Canvas, centerX: Float, centerY: Float, flagRadius: Float) {
        innerRect.set(centerX - flagRadius, centerY - flagRadius, centerX + flagRadius, centerY + flagRadius)
        flagClip.reset()
        flagClip.addCircle(centerX, centerY, flagRadius, Path.Direction.CW)
        canvas.save()
        canvas.clipPath(flagClip)
        // A vector flag is tried first. If it reports no drawing, the cropped emoji bitmap is
        // used, and failing that the code text; an empty code or "ZZ" leaves only the plain
        // centre.
        if (!CountryFlagRenderer.drawVectorFlag(canvas, innerRect, country, paint)) {
            val bitmap = flag
            if (bitmap != null && !flagBounds.isEmpty) canvas.drawBitmap(bitmap, flagBounds, innerRect, paint)
            else if (country.isNotEmpty() && country != "ZZ") {
                // No flag available: show the country code as text on an accent background
                paint.color = accent
                canvas.drawRect(innerRect, paint)
                labelPaint.color = onAccent
                labelPaint.textSize = flagRadius * 0.72f
                // `ascent` is negative, so subtracting half of (descent + ascent) moves the
                // baseline so the glyphs are vertically centred on centerY.
                val textY = centerY - (labelPaint.descent() + labelPaint.ascent()) / 2f
                canvas.drawText(country, centerX, textY, labelPaint)
            }
        }
        canvas.restore()
    }

    private fun prepareFallbackFlag() {
        flag = null
        flagBounds.setEmpty()
        // A bitmap is built only for a two-letter A–Z code that is not "ZZ" and has no vector
        // flag. All other codes keep `flag` null, so the text fallback is used.
        if (CountryFlagRenderer.normalizeCode(country) in CountryFlagRenderer.supportedVectorCodes() ||
            country == "ZZ" || country.length != 2 || country.any { it !in 'A'..'Z' }) return

        // Map each letter to its regional indicator symbol to form the emoji flag
        val emojiFlag = country.map { char -> String(Character.toChars(0x1F1E6 - 'A'.code + char.code)) }
            .joinToString("")
        val measurePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 110f }
        // If the system font has no glyph for the pair, no bitmap is made and the text fallback is
        // used.
        if (!measurePaint.hasGlyph(emojiFlag)) return

        // Render the emoji and crop to its mostly opaque area, trimmed by 16% on each side
        val bitmap = Bitmap.createBitmap(196, 160, Bitmap.Config.ARGB_8888)
        // The baseline at 116 in a 160-pixel-tall bitmap leaves room for the glyph's descent, and
        // x centres the measured width horizontally.
        Canvas(bitmap).drawText(emojiFlag, (bitmap.width - measurePaint.measureText(emojiFlag)) / 2f, 116f, measurePaint)
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        var left = bitmap.width
        var top = bitmap.height
        var right = 0
        var bottom = 0
        for (y in 0 until bitmap.height) for (x in 0 until bitmap.width) {
            // Only pixels with alpha of at least 200 widen the box, so the soft anti-aliased edges
            // and shadows of the emoji are left out of the crop.
            if (Color.alpha(pixels[y * bitmap.width + x]) >= 200) {
                left = min(left, x); top = min(top, y)
                right = max(right, x + 1); bottom = max(bottom, y + 1)
            }
        }
        // A fully transparent render leaves left > right, so no flag is stored. Example: an opaque
        // box 100×80 wide trims 16 and 12 pixels from each side.
        if (left < right && top < bottom) {
            val insetX = ((right - left) * 0.16f).toInt()
            val insetY = ((bottom - top) * 0.16f).toInt()
            // The clamps keep at least one pixel in each direction even if the insets would cross,
            // so `flagBounds` is never empty once set.
            left = min(left + insetX, right - 1)
            top = min(top + insetY, bottom - 1)
            right = max(right - insetX, left + 1)
            bottom = max(bottom - insetY, top + 1)
            flag = bitmap
            flagBounds.set(left, top, right, bottom)
        }
    }
}
