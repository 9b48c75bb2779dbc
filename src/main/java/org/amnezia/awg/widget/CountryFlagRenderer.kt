/*
 * Paints small flag images straight onto an Android Canvas from built-in color tables and
 * hand-placed shapes, keyed by two-letter country codes. drawVectorFlag is the only drawing entry
 * point: it normalizes and checks the code, saves the caller's paint style, stroke width and
 * shader, and hands off to a table-driven band or cross helper or to a dedicated per-code routine.
 * All helpers share the caller's single Paint and change its color and style as they go, so the
 * order of their draw calls decides what covers what. supportedVectorCodes reports which codes the
 * dispatcher can handle.
 */
package org.amnezia.awg.widget

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import kotlin.math.min

/**
 * Draws simplified vector country flags procedurally.
 *
 * Unknown or invalid country codes return false and leave the paint untouched.
 */
object CountryFlagRenderer {
    /**
     * Three colors per code, drawn top to bottom as equal-height stripes by drawHorizontalBands.
     * Each array must hold exactly three entries to match the weights passed in drawVectorFlag.
     */
    private val horizontalTriColor = mapOf(
        "NL" to intArrayOf(0xFFAE1C28.toInt(), 0xFFFFFFFF.toInt(), 0xFF21468B.toInt()),
        "DE" to intArrayOf(0xFF141414.toInt(), 0xFFDD0000.toInt(), 0xFFFFCE00.toInt()),
        "RU" to intArrayOf(0xFFFFFFFF.toInt(), 0xFF0039A6.toInt(), 0xFFD52B1E.toInt()),
        "AT" to intArrayOf(0xFFED2939.toInt(), 0xFFFFFFFF.toInt(), 0xFFED2939.toInt()),
        "EE" to intArrayOf(0xFF0072CE.toInt(), 0xFF111111.toInt(), 0xFFFFFFFF.toInt()),
        "LT" to intArrayOf(0xFFFDB913.toInt(), 0xFF006A44.toInt(), 0xFFC1272D.toInt()),
        "BG" to intArrayOf(0xFFFFFFFF.toInt(), 0xFF00966E.toInt(), 0xFFD62612.toInt()),
        "HU" to intArrayOf(0xFFCD2A3E.toInt(), 0xFFFFFFFF.toInt(), 0xFF436F4D.toInt()),
        "LU" to intArrayOf(0xFFEA141D.toInt(), 0xFFFFFFFF.toInt(), 0xFF00A1DE.toInt()),
        "AM" to intArrayOf(0xFFD90012.toInt(), 0xFF0033A0.toInt(), 0xFFF2A800.toInt()),
        "HR" to intArrayOf(0xFFFF0000.toInt(), 0xFFFFFFFF.toInt(), 0xFF171796.toInt()),
        "RS" to intArrayOf(0xFFC6363C.toInt(), 0xFF0C4076.toInt(), 0xFFFFFFFF.toInt()),
        "SI" to intArrayOf(0xFFFFFFFF.toInt(), 0xFF005DA4.toInt(), 0xFFED1C24.toInt()),
        "SK" to intArrayOf(0xFFFFFFFF.toInt(), 0xFF0B4EA2.toInt(), 0xFFEE1C25.toInt()),
        "IN" to intArrayOf(0xFFFF9933.toInt(), 0xFFFFFFFF.toInt(), 0xFF138808.toInt())
    )

    /**
     * Three colors per code, drawn left to right as equal-width columns by drawVerticalBands.
     */
    private val verticalTriColor = mapOf(
        "FR" to intArrayOf(0xFF0055A4.toInt(), 0xFFFFFFFF.toInt(), 0xFFEF4135.toInt()),
        "IT" to intArrayOf(0xFF009246.toInt(), 0xFFFFFFFF.toInt(), 0xFFCE2B37.toInt()),
        "BE" to intArrayOf(0xFF141414.toInt(), 0xFFFDDA24.toInt(), 0xFFEF3340.toInt()),
        "IE" to intArrayOf(0xFF169B62.toInt(), 0xFFFFFFFF.toInt(), 0xFFFF883E.toInt()),
        "RO" to intArrayOf(0xFF002B7F.toInt(), 0xFFFCD116.toInt(), 0xFFCE1126.toInt()),
        "MD" to intArrayOf(0xFF0046AE.toInt(), 0xFFFFD200.toInt(), 0xFFCC092F.toInt())
    )

    /**
     * Two colors per code, drawn top then bottom as equal halves. A code may get an extra overlay
     * afterwards; see the SG case in drawVectorFlag.
     */
    private val biColorHorizontal = mapOf(
        "PL" to intArrayOf(0xFFFFFFFF.toInt(), 0xFFDC143C.toInt()),
        "UA" to intArrayOf(0xFF0057B7.toInt(), 0xFFFFDD00.toInt()),
        "ID" to intArrayOf(0xFFCE1126.toInt(), 0xFFFFFFFF.toInt()),
        "MC" to intArrayOf(0xFFCE1126.toInt(), 0xFFFFFFFF.toInt()),
        "SG" to intArrayOf(0xFFEF3340.toInt(), 0xFFFFFFFF.toInt())
    )

    /**
     * Pairs of background color and cross color. These are drawn without a border, because
     * drawVectorFlag passes 0 as the border argument.
     */
    private val nordicCross = mapOf(
        "FI" to intArrayOf(0xFFFFFFFF.toInt(), 0xFF003580.toInt()),
        "SE" to intArrayOf(0xFF006AA7.toInt(), 0xFFFECC02.toInt()),
        "DK" to intArrayOf(0xFFC8102E.toInt(), 0xFFFFFFFF.toInt())
    )

    /**
     * Triples of background, border and inner cross color, passed in that order to
     * drawNordicCross.
     */
    private val nordicDoubleCross = mapOf(
        "NO" to intArrayOf(0xFFBA0C2F.toInt(), 0xFFFFFFFF.toInt(), 0xFF00205B.toInt()),
        "IS" to intArrayOf(0xFF02529C.toInt(), 0xFFFFFFFF.toInt(), 0xFFDC1E35.toInt())
    )

    /**
     * Codes with their own drawing branch in drawVectorFlag. The set only feeds
     * supportedVectorCodes, so adding a code here without a matching when branch makes
     * drawVectorFlag return false for it.
     */
    private val specialCodes = setOf(
        "LV", "ES", "CH", "JP", "US", "GB", "CA", "CZ", "TR", "KZ", "AE", "IL", "GR", "PT",
        "GE", "BR", "KR", "HK", "AU"
    )

    /**
     * Builds a fresh union of every table key, the special codes and the alias "UK" on each call.
     * "UK" is listed because normalizeCode turns it into "GB" before drawing.
     */
    fun supportedVectorCodes(): Set<String> = horizontalTriColor.keys +
        verticalTriColor.keys +
        biColorHorizontal.keys +
        nordicCross.keys +
        nordicDoubleCross.keys +
        specialCodes +
        "UK"

    /**
     * Trims whitespace and upper-cases the input (Kotlin's uppercase() is locale-independent),
     * then maps the alias UK to GB. For example " uk " becomes "GB" and "de" becomes "DE". Nothing
     * else is validated here.
     */
    fun normalizeCode(rawCode: String): String {
        val code = rawCode.trim().uppercase()
        return if (code == "UK") "GB" else code
    }

    /**
     * Returns true only when something was drawn into bounds. Style, stroke width and shader are
     * put back on every return path, but paint.color is not: after a true result it holds the last
     * color a helper used, so callers must set the color again before their next draw.
     */
    fun drawVectorFlag(canvas: Canvas, bounds: RectF, rawCode: String, paint: Paint): Boolean {
        val code = normalizeCode(rawCode)
        // Rejects anything that is not exactly two ASCII letters after normalizing, and also
        // rejects "ZZ". This early return comes before the paint is touched, so nothing needs
        // restoring.
        if (code.length != 2 || code == "ZZ" || !code.all { it in 'A'..'Z' }) return false

        // These values are captured before any helper runs, because helpers such as
        // drawIndiaChakra, drawUnionJack and drawKazakhstanFlag switch to STROKE and set stroke
        // widths.
        val previousStyle = paint.style
        val previousStrokeWidth = paint.strokeWidth
        val previousShader = paint.shader
        // A leftover shader on the caller's paint would override the solid colors the helpers set,
        // so it is cleared for the duration of the draw.
        paint.shader = null
        paint.style = Paint.Style.FILL

        // The first matching branch wins. Table lookups are checked before the single-code
        // branches, so a code placed in both a table and the special list would take the table
        // branch.
        when {
            code in horizontalTriColor -> {
                drawHorizontalBands(canvas, bounds, paint, horizontalTriColor.getValue(code), floatArrayOf(1f, 1f, 1f))
                // The circle is stroked over the middle band after the stripes are drawn, so it
                // sits on top of them.
                if (code == "IN") drawIndiaChakra(canvas, bounds, paint)
            }
            code in verticalTriColor -> drawVerticalBands(canvas, bounds, paint, verticalTriColor.getValue(code), floatArrayOf(1f, 1f, 1f))
            code in biColorHorizontal -> {
                drawHorizontalBands(canvas, bounds, paint, biColorHorizontal.getValue(code), floatArrayOf(1f, 1f))
                // The crescent and dots go over the top band only after both halves are painted.
                if (code == "SG") drawSingaporeCrescent(canvas, bounds, paint)
            }
            code in nordicCross -> {
                val colors = nordicCross.getValue(code)
                // Passing 0 as the border selects the single-cross geometry in drawNordicCross.
                drawNordicCross(canvas, bounds, paint, colors[0], 0, colors[1])
            }
            code in nordicDoubleCross -> {
                val colors = nordicDoubleCross.getValue(code)
                // The middle color becomes the wider border strip, which is drawn under the
                // narrower inner cross.
                drawNordicCross(canvas, bounds, paint, colors[0], colors[1], colors[2])
            }
            // Weights 2:1:2 split the height into fifths; at a height of 50 the bands are 20, 10
            // and 20.
            code == "LV" -> drawHorizontalBands(canvas, bounds, paint, intArrayOf(0xFF9E3039.toInt(), 0xFFFFFFFF.toInt(), 0xFF9E3039.toInt()), floatArrayOf(2f, 1f, 2f))
            code == "ES" -> drawHorizontalBands(canvas, bounds, paint, intArrayOf(0xFFAA151B.toInt(), 0xFFF1BF00.toInt(), 0xFFAA151B.toInt()), floatArrayOf(1f, 2f, 1f))
            code == "CH" -> drawSwissCross(canvas, bounds, paint)
            code == "JP" -> {
                paint.color = Color.WHITE
                canvas.drawRect(bounds, paint)
                paint.color = 0xFFBC002D.toInt()
                // The radius is 30% of the shorter side, so the circle stays round and inside
                // non-square bounds.
                canvas.drawCircle(bounds.centerX(), bounds.centerY(), min(bounds.width(), bounds.height()) * 0.30f, paint)
            }
            code == "US" -> drawUsaFlag(canvas, bounds, paint)
            code == "GB" -> drawUnionJack(canvas, bounds, paint)
            code == "CA" -> drawCanadaFlag(canvas, bounds, paint)
            code == "CZ" -> drawCzechFlag(canvas, bounds, paint)
            code == "TR" -> drawTurkeyFlag(canvas, bounds, paint)
            code == "KZ" -> drawKazakhstanFlag(canvas, bounds, paint)
            code == "AE" -> drawUaeFlag(canvas, bounds, paint)
            code == "IL" -> drawIsraelFlag(canvas, bounds, paint)
            code == "GR" -> drawGreeceFlag(canvas, bounds, paint)
            code == "PT" -> drawPortugalFlag(canvas, bounds, paint)
            code == "GE" -> drawGeorgiaFlag(canvas, bounds, paint)
            code == "BR" -> drawBrazilFlag(canvas, bounds, paint)
            code == "KR" -> drawSouthKoreaFlag(canvas, bounds, paint)
            code == "HK" -> drawHongKongFlag(canvas, bounds, paint)
            code == "AU" -> drawAustraliaFlag(canvas, bounds, paint)
            else -> {
                // This branch is reached for well-formed codes with no renderer. The saved paint
                // state is put back here because this path returns early and skips the common
                // restore below.
                paint.style = previousStyle
                paint.strokeWidth = previousStrokeWidth
                paint.shader = previousShader
                return false
            }
        }

        // This is the common restore for every drawn flag. paint.color is deliberately left out of
        // the restore set.
        paint.style = previousStyle
        paint.strokeWidth = previousStrokeWidth
        paint.shader = previousShader
        return true
    }

    /**
     * Band i gets height × weights[i] / sum(weights). Weights must have at least as many entries
     * as colors, and a positive sum. The last band is snapped to bounds.bottom so float rounding
     * can never leave a gap. Example: height 60 with weights 1, 2, 1 gives bands spanning 0–15,
     * 15–45 and 45–60.
     */
    private fun drawHorizontalBands(canvas: Canvas, bounds: RectF, paint: Paint, colors: IntArray, weights: FloatArray) {
        val total = weights.sum()
        var y = bounds.top
        colors.forEachIndexed { index, color ->
            val h = bounds.height() * (weights[index] / total)
            // Only the last band ignores its computed height. Earlier bands accumulate y, so any
            // rounding drift is absorbed by the final band.
            val next = if (index == colors.lastIndex) bounds.bottom else y + h
            paint.color = color
            canvas.drawRect(bounds.left, y, bounds.right, next, paint)
            y = next
        }
    }

    /**
     * Column counterpart of drawHorizontalBands with the same weight rule and end snapping.
     * Example: width 100 with weights 2, 3 gives columns spanning 0–40 and 40–100.
     */
    private fun drawVerticalBands(canvas: Canvas, bounds: RectF, paint: Paint, colors: IntArray, weights: FloatArray) {
        val total = weights.sum()
        var x = bounds.left
        colors.forEachIndexed { index, color ->
            val w = bounds.width() * (weights[index] / total)
            // Snapping the last column to bounds.right closes any float gap at the right edge.
            val next = if (index == colors.lastIndex) bounds.right else x + w
            paint.color = color
            canvas.drawRect(x, bounds.top, next, bounds.bottom, paint)
            x = next
        }
    }

    /**
     * Fills bg, then draws a cross whose vertical bar is centered at 36% of the width and whose
     * horizontal bar is centered vertically. A border value of 0 is the sentinel for no border, so
     * a fully transparent border color cannot be requested.
     */
    private fun drawNordicCross(canvas: Canvas, bounds: RectF, paint: Paint, bg: Int, border: Int, inner: Int) {
        paint.color = bg
        canvas.drawRect(bounds, paint)
        // The cross is offset to the left of center. At width 100 the vertical bar is centered at
        // x = 36.
        val x = bounds.left + bounds.width() * 0.36f
        val y = bounds.centerY()
        // The border cross is drawn first, at 22% of width and height. The inner cross drawn
        // afterwards is narrower, so a strip of border color shows on each side of it.
        if (border != 0) {
            val w = bounds.width() * 0.22f
            val h = bounds.height() * 0.22f
            paint.color = border
            canvas.drawRect(x - w / 2f, bounds.top, x + w / 2f, bounds.bottom, paint)
            canvas.drawRect(bounds.left, y - h / 2f, bounds.right, y + h / 2f, paint)
        }
        // The inner bar is 13% thick inside a border and 19% thick on its own. At width 100 the
        // border bar spans 25–47 and the inner bar spans 29.5–42.5.
        val w = bounds.width() * if (border != 0) 0.13f else 0.19f
        val h = bounds.height() * if (border != 0) 0.13f else 0.19f
        paint.color = inner
        canvas.drawRect(x - w / 2f, bounds.top, x + w / 2f, bounds.bottom, paint)
        canvas.drawRect(bounds.left, y - h / 2f, bounds.right, y + h / 2f, paint)
    }

    /**
     * Both arms are measured from the shorter side, so the cross stays square in any rectangle.
     * Each arm is 58% of that side long and 19% thick.
     */
    private fun drawSwissCross(canvas: Canvas, bounds: RectF, paint: Paint) {
        paint.color = 0xFFFF0000.toInt()
        canvas.drawRect(bounds, paint)
        // Example: bounds 120×80 gives s = 80, so each arm is 46.4 long and 15.2 thick, centered
        // on the middle.
        val s = min(bounds.width(), bounds.height())
        val cx = bounds.centerX()
        val cy = bounds.centerY()
        paint.color = Color.WHITE
        canvas.drawRect(cx - s * 0.095f, cy - s * 0.29f, cx + s * 0.095f, cy + s * 0.29f, paint)
        canvas.drawRect(cx - s * 0.29f, cy - s * 0.095f, cx + s * 0.29f, cy + s * 0.095f, paint)
    }

    /**
     * Draws a ring of radius 12% of the height with a stroke 3% of the height. The stroke width is
     * not restored here; drawVectorFlag restores it.
     */
    private fun drawIndiaChakra(canvas: Canvas, bounds: RectF, paint: Paint) {
        paint.color = 0xFF000080.toInt()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = bounds.height() * 0.03f
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.height() * 0.12f, paint)
        // Switching back to FILL matters because drawVectorFlag's restore happens only after this
        // helper returns, and the style is checked by no later step here.
        paint.style = Paint.Style.FILL
    }

    /**
     * The crescent is made by overpainting: a white disc, then a band-colored disc shifted right
     * by 0.35r with radius 0.88r, which leaves a white sliver on the left. The fill color of that
     * second disc must match the top band color in biColorHorizontal, or the trick shows.
     */
    private fun drawSingaporeCrescent(canvas: Canvas, bounds: RectF, paint: Paint) {
        val cx = bounds.left + bounds.width() * 0.31f
        val cy = bounds.top + bounds.height() * 0.25f
        val r = bounds.height() * 0.16f
        paint.color = Color.WHITE
        canvas.drawCircle(cx, cy, r, paint)
        paint.color = 0xFFEF3340.toInt()
        // This circle covers most of the white disc, so its offset and radius set how thick the
        // crescent looks.
        canvas.drawCircle(cx + r * 0.35f, cy, r * 0.88f, paint)
        paint.color = Color.WHITE
        // Five dots sit on a circle of radius 0.42r centered 0.82r right of cx, 72° apart,
        // starting at -90°. In screen coordinates, where y grows downward, -90° is straight up.
        repeat(5) { index ->
            val angle = Math.toRadians((-90 + index * 72).toDouble())
            val sx = cx + r * 0.82f + kotlin.math.cos(angle).toFloat() * r * 0.42f
            val sy = cy + kotlin.math.sin(angle).toFloat() * r * 0.42f
            canvas.drawCircle(sx, sy, r * 0.13f, paint)
        }
    }

    /**
     * Draws 13 alternating stripes starting with red at index 0, then a canton covering seven
     * stripes and 48% of the width, then rows of dots standing in for stars.
     */
    private fun drawUsaFlag(canvas: Canvas, bounds: RectF, paint: Paint) {
        val stripeHeight = bounds.height() / 13f
        repeat(13) { index ->
            paint.color = if (index % 2 == 0) 0xFFB22234.toInt() else Color.WHITE
            val top = bounds.top + index * stripeHeight
            // The last stripe is snapped to the bottom edge so the 13 equal slices always fill the
            // bounds.
            val bottom = if (index == 12) bounds.bottom else top + stripeHeight
            canvas.drawRect(bounds.left, top, bounds.right, bottom, paint)
        }
        val cantonWidth = bounds.width() * 0.48f
        // Seven stripe heights make the canton end exactly at the bottom edge of the seventh
        // stripe.
        val cantonHeight = stripeHeight * 7f
        paint.color = 0xFF3C3B6E.toInt()
        canvas.drawRect(bounds.left, bounds.top, bounds.left + cantonWidth, bounds.top + cantonHeight, paint)
        paint.color = Color.WHITE
        val starSize = min(cantonWidth, cantonHeight) * 0.045f
        // Five rows alternate between 6 and 5 dots. Row r is centered at top + (r + 1) ×
        // cantonHeight / 6, so the rows are evenly spaced inside the canton.
        repeat(5) { row ->
            val cols = if (row % 2 == 0) 6 else 5
            val y = bounds.top + row * cantonHeight / 6f + cantonHeight / 6f
            repeat(cols) { col ->
                val offset = if (row % 2 == 0) 0f else 0.5f
                // Columns step by cantonWidth / 6.7, and odd rows shift half a step right.
                // Example: canton width 96 puts row 0, column 0 at about 12.2 px from the left,
                // and row 1, column 0 at about 19.3 px.
                val x = bounds.left + (col + 0.85f + offset) * cantonWidth / 6.7f
                canvas.drawCircle(x, y, starSize, paint)
            }
        }
    }

    /**
     * Layers are painted in this order: blue field, wide white diagonals, narrow red diagonals,
     * white upright cross (30% thick), red upright cross (18% thick). Every thickness comes from
     * the shorter side. Each layer partly covers the one before, so reordering the steps changes
     * the picture.
     */
    private fun drawUnionJack(canvas: Canvas, bounds: RectF, paint: Paint) {
        paint.color = 0xFF012169.toInt()
        canvas.drawRect(bounds, paint)
        val cx = bounds.centerX()
        val cy = bounds.centerY()
        val side = min(bounds.width(), bounds.height())
        // The diagonals are stroked lines from corner to corner. The stroke straddles the line, so
        // the ends are clipped only by whatever is drawn outside bounds.
        paint.style = Paint.Style.STROKE
        paint.color = Color.WHITE
        paint.strokeWidth = side * 0.22f
        canvas.drawLine(bounds.left, bounds.top, bounds.right, bounds.bottom, paint)
        canvas.drawLine(bounds.right, bounds.top, bounds.left, bounds.bottom, paint)
        // A red diagonal is drawn over each white one, leaving white edges of (0.22 − 0.085) / 2
        // of the shorter side on each side.
        paint.color = 0xFFC8102E.toInt()
        paint.strokeWidth = side * 0.085f
        canvas.drawLine(bounds.left, bounds.top, bounds.right, bounds.bottom, paint)
        canvas.drawLine(bounds.right, bounds.top, bounds.left, bounds.bottom, paint)
        // The style goes back to FILL for the rectangles below. The stroke width stays changed
        // until drawVectorFlag restores it.
        paint.style = Paint.Style.FILL
        paint.color = Color.WHITE
        canvas.drawRect(cx - side * 0.15f, bounds.top, cx + side * 0.15f, bounds.bottom, paint)
        canvas.drawRect(bounds.left, cy - side * 0.15f, bounds.right, cy + side * 0.15f, paint)
        paint.color = 0xFFC8102E.toInt()
        canvas.drawRect(cx - side * 0.09f, bounds.top, cx + side * 0.09f, bounds.bottom, paint)
        canvas.drawRect(bounds.left, cy - side * 0.09f, bounds.right, cy + side * 0.09f, paint)
    }

    /**
     * Bands of 1:2:1 put a white square-ish center between red sides. A symmetric 17-point outline
     * is then filled in red, scaled by r = 26% of the height around the center.
     */
    private fun drawCanadaFlag(canvas: Canvas, bounds: RectF, paint: Paint) {
        drawVerticalBands(canvas, bounds, paint, intArrayOf(0xFFFF0000.toInt(), Color.WHITE, 0xFFFF0000.toInt()), floatArrayOf(1f, 2f, 1f))
        val cx = bounds.centerX()
        val cy = bounds.centerY()
        val r = bounds.height() * 0.26f
        paint.color = 0xFFFF0000.toInt()
        // Each point on the right side has a mirrored twin on the left (the same y, with x
        // reflected about cx). The two points at ±0.06r form the narrow stem at the bottom.
        val path = Path().apply {
            moveTo(cx, cy - r)
            lineTo(cx + r * 0.22f, cy - r * 0.42f)
            lineTo(cx + r * 0.72f, cy - r * 0.50f)
            lineTo(cx + r * 0.48f, cy - r * 0.05f)
            lineTo(cx + r * 0.85f, cy + r * 0.12f)
            lineTo(cx + r * 0.30f, cy + r * 0.36f)
            lineTo(cx + r * 0.36f, cy + r * 0.62f)
            lineTo(cx + r * 0.06f, cy + r * 0.56f)
            lineTo(cx + r * 0.06f, cy + r * 0.92f)
            lineTo(cx - r * 0.06f, cy + r * 0.92f)
            lineTo(cx - r * 0.06f, cy + r * 0.56f)
            lineTo(cx - r * 0.36f, cy + r * 0.62f)
            lineTo(cx - r * 0.30f, cy + r * 0.36f)
            lineTo(cx - r * 0.85f, cy + r * 0.12f)
            lineTo(cx - r * 0.48f, cy - r * 0.05f)
            lineTo(cx - r * 0.72f, cy - r * 0.50f)
            lineTo(cx - r * 0.22f, cy - r * 0.42f)
            close()
        }
        canvas.drawPath(path, paint)
    }

    /**
     * Splits the area into white over red halves, then fills a triangle from both left corners to
     * a point at 52% of the width on the center line.
     */
    private fun drawCzechFlag(canvas: Canvas, bounds: RectF, paint: Paint) {
        drawHorizontalBands(canvas, bounds, paint, intArrayOf(Color.WHITE, 0xFFD7141A.toInt()), floatArrayOf(1f, 1f))
        paint.color = 0xFF11457E.toInt()
        val path = Path().apply {
            moveTo(bounds.left, bounds.top)
            // This apex sets how far the triangle reaches into the flag. At width 100 it reaches x
            // = 52.
            lineTo(bounds.left + bounds.width() * 0.52f, bounds.centerY())
            lineTo(bounds.left, bounds.bottom)
            close()
        }
        canvas.drawPath(path, paint)
    }

    /**
     * Uses the same overpainting crescent as drawSingaporeCrescent: a white disc at 42% of the
     * width, then a red disc shifted right by 0.26r with radius 0.8r.
     */
    private fun drawTurkeyFlag(canvas: Canvas, bounds: RectF, paint: Paint) {
        paint.color = 0xFFE30A17.toInt()
        canvas.drawRect(bounds, paint)
        val cx = bounds.left + bounds.width() * 0.42f
        val cy = bounds.centerY()
        val r = bounds.height() * 0.26f
        paint.color = Color.WHITE
        canvas.drawCircle(cx, cy, r, paint)
        paint.color = 0xFFE30A17.toInt()
        // This red disc must match the background color drawn above, or the cut-out edge shows.
        canvas.drawCircle(cx + r * 0.26f, cy, r * 0.80f, paint)
        paint.color = Color.WHITE
        // The star is drawn after the crescent, 1.15r right of the disc center, so no later step
        // covers it.
        drawStar(canvas, cx + r * 1.15f, cy, r * 0.40f, paint)
    }

    /**
     * Fills the field, places a yellow disc at the center, and strokes a vertical bar at 14% of
     * the width that stops 15% short of the top and bottom edges.
     */
    private fun drawKazakhstanFlag(canvas: Canvas, bounds: RectF, paint: Paint) {
        paint.color = 0xFF00AFCA.toInt()
        canvas.drawRect(bounds, paint)
        paint.color = 0xFFFEC50C.toInt()
        val cx = bounds.centerX()
        val cy = bounds.centerY()
        canvas.drawCircle(cx, cy, bounds.height() * 0.20f, paint)
        // The bar's thickness comes from the stroke width, which is 4% of the flag's width.
        // Because the style is STROKE, drawLine needs a non-zero stroke width to be visible.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = bounds.width() * 0.04f
        val lineX = bounds.left + bounds.width() * 0.14f
        canvas.drawLine(lineX, bounds.top + bounds.height() * 0.15f, lineX, bounds.bottom - bounds.height() * 0.15f, paint)
        paint.style = Paint.Style.FILL
    }

    /**
     * Draws three equal stripes of green, white and black, then covers the left 28% with a red
     * bar, which hides the stripes under it.
     */
    private fun drawUaeFlag(canvas: Canvas, bounds: RectF, paint: Paint) {
        drawHorizontalBands(canvas, bounds, paint, intArrayOf(0xFF00732F.toInt(), Color.WHITE, Color.BLACK), floatArrayOf(1f, 1f, 1f))
        paint.color = 0xFFFF0000.toInt()
        canvas.drawRect(bounds.left, bounds.top, bounds.left + bounds.width() * 0.28f, bounds.bottom, paint)
    }

    /**
     * Draws two blue stripes between 14% and 29% of the height from the top and bottom edges, then
     * strokes two overlapping triangles at the center.
     */
    private fun drawIsraelFlag(canvas: Canvas, bounds: RectF, paint: Paint) {
        paint.color = Color.WHITE
        canvas.drawRect(bounds, paint)
        paint.color = 0xFF0038B8.toInt()
        canvas.drawRect(bounds.left, bounds.top + bounds.height() * 0.14f, bounds.right, bounds.top + bounds.height() * 0.29f, paint)
        canvas.drawRect(bounds.left, bounds.bottom - bounds.height() * 0.29f, bounds.right, bounds.bottom - bounds.height() * 0.14f, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = bounds.height() * 0.04f
        val cx = bounds.centerX()
        val cy = bounds.centerY()
        val size = bounds.height() * 0.16f
        // The vertices lie on a circle of radius size. 0.866 is √3/2, so each triangle is
        // equilateral, and the second, pointing down, is this one flipped vertically.
        val up = Path().apply {
            moveTo(cx, cy - size)
            lineTo(cx + size * 0.866f, cy + size * 0.5f)
            lineTo(cx - size * 0.866f, cy + size * 0.5f)
            close()
        }
        val down = Path().apply {
            moveTo(cx, cy + size)
            lineTo(cx + size * 0.866f, cy - size * 0.5f)
            lineTo(cx - size * 0.866f, cy - size * 0.5f)
            close()
        }
        canvas.drawPath(up, paint)
        canvas.drawPath(down, paint)
        paint.style = Paint.Style.FILL
    }

    /**
     * Draws nine alternating stripes starting with blue, then a canton square five stripes tall,
     * overpainted with a white cross whose arms are one stripe thick.
     */
    private fun drawGreeceFlag(canvas: Canvas, bounds: RectF, paint: Paint) {
        val stripe = bounds.height() / 9f
        repeat(9) { index ->
            paint.color = if (index % 2 == 0) 0xFF0D5EAF.toInt() else Color.WHITE
            val top = bounds.top + index * stripe
            val bottom = if (index == 8) bounds.bottom else top + stripe
            canvas.drawRect(bounds.left, top, bounds.right, bottom, paint)
        }
        // The canton side equals five stripe heights for both width and height, so it stays square
        // only in stripe units, not in relation to the flag's width.
        val cantonSide = stripe * 5f
        paint.color = 0xFF0D5EAF.toInt()
        canvas.drawRect(bounds.left, bounds.top, bounds.left + cantonSide, bounds.top + cantonSide, paint)
        paint.color = Color.WHITE
        // Both cross arms span the band between stripe 2 and stripe 3 units. This lines them up
        // with the white fourth stripe in the canton's vertical middle.
        canvas.drawRect(bounds.left + stripe * 2f, bounds.top, bounds.left + stripe * 3f, bounds.top + cantonSide, paint)
        canvas.drawRect(bounds.left, bounds.top + stripe * 2f, bounds.left + cantonSide, bounds.top + stripe * 3f, paint)
    }

    /**
     * Columns weighted 2:3 put the split at 40% of the width. The disc is centered on that split
     * and its radius is 21% of the height.
     */
    private fun drawPortugalFlag(canvas: Canvas, bounds: RectF, paint: Paint) {
        drawVerticalBands(canvas, bounds, paint, intArrayOf(0xFF006600.toInt(), 0xFFFF0000.toInt()), floatArrayOf(2f, 3f))
        paint.color = 0xFFFFFF00.toInt()
        canvas.drawCircle(bounds.left + bounds.width() * 0.40f, bounds.centerY(), bounds.height() * 0.21f, paint)
    }

    /**
     * Draws one big red cross with arms 20% of the height thick, plus a small cross at each of the
     * four points inset 24% from both edges.
     */
    private fun drawGeorgiaFlag(canvas: Canvas, bounds: RectF, paint: Paint) {
        paint.color = Color.WHITE
        canvas.drawRect(bounds, paint)
        paint.color = 0xFFFF0000.toInt()
        val cx = bounds.centerX()
        val cy = bounds.centerY()
        val arm = bounds.height() * 0.20f
        canvas.drawRect(cx - arm / 2f, bounds.top, cx + arm / 2f, bounds.bottom, paint)
        canvas.drawRect(bounds.left, cy - arm / 2f, bounds.right, cy + arm / 2f, paint)
        // These two x values are paired with the two y values from ys in the nested loop, giving
        // four corner positions.
        val xs = listOf(
            bounds.left + bounds.width() * 0.24f, bounds.right - bounds.width() * 0.24f
        )
        val ys = listOf(
            bounds.top + bounds.height() * 0.24f, bounds.bottom - bounds.height() * 0.24f
        )
        val s = bounds.height() * 0.08f
        val bar = bounds.height() * 0.035f
        // Each small cross is two bars: length 2s (16% of the height) and thickness 2·bar (7% of
        // the height).
        for (x in xs) for (y in ys) {
            canvas.drawRect(x - bar, y - s, x + bar, y + s, paint)
            canvas.drawRect(x - s, y - bar, x + s, y + bar, paint)
        }
    }

    /**
     * Fills green, adds a yellow diamond whose points are inset 14% from each edge, then draws a
     * blue disc of radius 20% of the height at the center.
     */
    private fun drawBrazilFlag(canvas: Canvas, bounds: RectF, paint: Paint) {
        paint.color = 0xFF009C3B.toInt()
        canvas.drawRect(bounds, paint)
        paint.color = 0xFFFFDF00.toInt()
        val path = Path().apply {
            moveTo(bounds.centerX(), bounds.top + bounds.height() * 0.14f)
            lineTo(bounds.right - bounds.width() * 0.14f, bounds.centerY())
            lineTo(bounds.centerX(), bounds.bottom - bounds.height() * 0.14f)
            lineTo(bounds.left + bounds.width() * 0.14f, bounds.centerY())
            close()
        }
        canvas.drawPath(path, paint)
        paint.color = 0xFF002776.toInt()
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), bounds.height() * 0.20f, paint)
    }

    /**
     * Draws a two-color disc of radius r = 25% of the height. Android arc angles run clockwise
     * from the positive x-axis, so start 180° with a 180° sweep is the upper half and start 0° is
     * the lower half.
     */
    private fun drawSouthKoreaFlag(canvas: Canvas, bounds: RectF, paint: Paint) {
        paint.color = Color.WHITE
        canvas.drawRect(bounds, paint)
        val cx = bounds.centerX()
        val cy = bounds.centerY()
        val r = bounds.height() * 0.25f
        val rect = RectF(cx - r, cy - r, cx + r, cy + r)
        paint.color = 0xFFCD2E3A.toInt()
        // useCenter = true fills the arc as a pie slice, so the two calls together cover the full
        // disc.
        canvas.drawArc(rect, 180f, 180f, true, paint)
        paint.color = 0xFF0047A0.toInt()
        canvas.drawArc(rect, 0f, 180f, true, paint)
        paint.color = 0xFFCD2E3A.toInt()
        // Each small disc of radius r/2 reaches from the center to one edge. Red bulges into the
        // blue half on the left and blue into the red half on the right, which curves the dividing
        // line into an S shape.
        canvas.drawCircle(cx - r / 2f, cy, r / 2f, paint)
        paint.color = 0xFF0047A0.toInt()
        canvas.drawCircle(cx + r / 2f, cy, r / 2f, paint)
    }

    /**
     * Fills red, then places five white discs of radius 0.42r on a circle of radius 0.65r around
     * the center, 72° apart, starting from the top. r is 20% of the height.
     */
    private fun drawHongKongFlag(canvas: Canvas, bounds: RectF, paint: Paint) {
        paint.color = 0xFFDE2910.toInt()
        canvas.drawRect(bounds, paint)
        paint.color = Color.WHITE
        val cx = bounds.centerX()
        val cy = bounds.centerY()
        val r = bounds.height() * 0.20f
        repeat(5) { index ->
            val angle = Math.toRadians((-90 + index * 72).toDouble())
            canvas.drawCircle(cx + kotlin.math.cos(angle).toFloat() * r * 0.65f, cy + kotlin.math.sin(angle).toFloat() * r * 0.65f, r * 0.42f, paint)
        }
    }

    /**
     * The navy field is drawn first. drawUnionJack then repaints the top-left quarter with its own
     * background and leaves the paint in FILL, which the circles below rely on.
     */
    private fun drawAustraliaFlag(canvas: Canvas, bounds: RectF, paint: Paint) {
        paint.color = 0xFF00008B.toInt()
        canvas.drawRect(bounds, paint)
        // The quarter rect spans left to centerX and top to centerY. drawUnionJack measures its
        // bar widths from the shorter side of this smaller rect.
        drawUnionJack(canvas, RectF(bounds.left, bounds.top, bounds.centerX(), bounds.centerY()), paint)
        paint.color = Color.WHITE
        canvas.drawCircle(bounds.left + bounds.width() * 0.25f, bounds.top + bounds.height() * 0.74f, bounds.height() * 0.08f, paint)
        // Each pair gives a dot position as fractions of width and height, and every dot has a
        // radius of 4.5% of the height.
        listOf(0.75f to 0.28f, 0.65f to 0.48f, 0.84f to 0.46f, 0.75f to 0.75f).forEach { (xf, yf) ->
            canvas.drawCircle(bounds.left + bounds.width() * xf, bounds.top + bounds.height() * yf, bounds.height() * 0.045f, paint)
        }
    }

    /**
     * Builds a ten-point outline that alternates between the outer radius and 40% of it, stepping
     * 36° from the top (-90°). The first point starts the path and close() joins the last inner
     * point back to it.
     */
    private fun drawStar(canvas: Canvas, cx: Float, cy: Float, radius: Float, paint: Paint) {
        val path = Path()
        repeat(10) { index ->
            val r = if (index % 2 == 0) radius else radius * 0.4f
            val angle = Math.toRadians((-90 + index * 36).toDouble())
            val x = cx + kotlin.math.cos(angle).toFloat() * r
            val y = cy + kotlin.math.sin(angle).toFloat() * r
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        path.close()
        canvas.drawPath(path, paint)
    }
}
