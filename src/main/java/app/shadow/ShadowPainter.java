/*
 * Paints soft shadows onto a canvas under a given matrix: a radial gradient for arcs and a linear
 * gradient for rectangles. Both use three alpha levels of one shadow colour. The static colour and
 * position arrays are refilled on every draw, and both draw methods change the passed rectangle in
 * place.
 */
package app.shadow;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

public class ShadowPainter {

    public void drawArcShadow(Canvas canvas, Matrix matrix, RectF rect, int radius, float startAngle, float sweepAngle)
    {
        // A negative sweep skips building the wedge path and growing the rect. It also reverses
        // the colours, so the shadow fades from clear inside to the dense band at the outer edge.
        boolean flipped = sweepAngle < 0;
        int[] radialColors;
        Path arcPath = path;
        if (flipped) {
            radialColors = ShadowPainter.radialColors;
            radialColors[0] = 0;
            radialColors[1] = clearColor;
            radialColors[2] = lightColor;
            radialColors[3] = mediumColor;
        }
        else {
            arcPath.rewind();
            arcPath.moveTo(rect.centerX(), rect.centerY());
            arcPath.arcTo(rect, startAngle, sweepAngle);
            arcPath.close();
            // Grows the rect by radius on every side; for a rect 100 wide with radius 10, the
            // gradient radius becomes 60.
            rect.inset(-radius, -radius);
            radialColors  = ShadowPainter.radialColors;
            radialColors[0] = 0;
            radialColors[1] = mediumColor;
            radialColors[2] = lightColor;
            radialColors[3] = clearColor;
        }
        float radiusActual = rect.width() / 2;
        // An empty or inverted rect gives no gradient radius, so nothing is drawn.
        if (radiusActual <= 0.0f) {
            return;
        }
        // Where the shadow band starts, as a fraction of the gradient radius: radius 10 and
        // radiusActual 60 give 1 - 10/60 ≈ 0.833, and the middle stop lands at about 0.917.
        float effectivePadding = 1.0f - radius / radiusActual;
        float[] radialPositions = ShadowPainter.radialPositions;
        radialPositions[1] = effectivePadding;
        radialPositions[2] = (1.0f - effectivePadding) / 2 + effectivePadding;
        radialPaint.setShader(new RadialGradient(
                rect.centerX(),
                rect.centerY(),
                radiusActual,
                radialColors, radialPositions, Shader.TileMode.CLAMP));
        canvas.save();
        canvas.concat(matrix);
        if (!flipped) {
            // keep the inner arc area free of shadow
            canvas.clipPath(arcPath, Region.Op.DIFFERENCE);
            canvas.drawPath(arcPath, clipPaint);
        }
        // useCenter true fills a pie slice, so the gradient covers the wedge from the centre out
        // to the rect's edge.
        canvas.drawArc(rect, startAngle, sweepAngle, true, radialPaint);
        canvas.restore();
    }

    private final Path path = new Path();
    private Paint clipPaint = new Paint();

    public void drawRectShadow(Canvas canvas, Matrix matrix, RectF rect, int radius)
    {
        // The net effect moves the top up by radius and keeps the bottom: top 50 and bottom 100
        // with radius 10 become 40 and 100, fading from clear at the top to the dense band at the
        // bottom.
        rect.bottom += radius;
        rect.offset(0, -radius);
        int[] colors = ShadowPainter.linearColors;
        colors[0] = clearColor;
        colors[1] = lightColor;
        colors[2] = mediumColor;
        linearPaint.setShader(new LinearGradient(
                rect.left, rect.top,
                rect.left, rect.bottom,
                colors,
                linearPositions,
                Shader.TileMode.CLAMP));
        canvas.save();
        canvas.concat(matrix);
        canvas.drawRect(rect, linearPaint);
        canvas.restore();
    }

    private final Paint fillPaint = new Paint();
    private int mediumColor, lightColor, clearColor;

    public Paint getFillPaint()
    {
        return fillPaint;
    }

    public void setColor(int shadowColor)
    {
        // Keeps the colour's RGB and replaces its alpha: 0x44 for the dense band, 0x14 for the
        // faint band, 0 for fully transparent.
        mediumColor = androidx.core.graphics.ColorUtils.setAlphaComponent(shadowColor, 0x44);
        lightColor = androidx.core.graphics.ColorUtils.setAlphaComponent(shadowColor, 0x14);
        clearColor = androidx.core.graphics.ColorUtils.setAlphaComponent(shadowColor, 0x00);
        fillPaint.setColor(mediumColor);
    }

    public ShadowPainter(int shadowColor)
    {
        setColor(shadowColor);
        clipPaint.setColor(0);
    }

    public ShadowPainter()
    {
        this(0xff000000);
    }

    private final Paint radialPaint;
    private final Paint linearPaint;

    private static final float[] linearPositions = new float[] {0, 0.5f, 1};
    private static final int[] linearColors = new int[3];

    private static final float[] radialPositions = new float[] {0, 0, 0.5f, 1.0f};
    private static final int[] radialColors = new int[4];
    {
        // Runs before either constructor body; the linear paint copies the dithered fill settings
        // of the radial one.
        radialPaint = new Paint(Paint.DITHER_FLAG);
        radialPaint.setStyle(Paint.Style.FILL);
        linearPaint = new Paint(radialPaint);
    }
}
