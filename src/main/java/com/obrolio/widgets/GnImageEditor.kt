/*
 * Shows one image on a solid-colour canvas, lets the user drag a layer with a finger, and exports
 * what the canvas shows as a PNG. The host framework sets attributes through invokeObrolioMethod
 * and then calls onAllMethodsInvoked, which creates an empty CanvasView. setData decodes the
 * incoming picture into one or two CanvasView layers. getData renders the view into a timestamped
 * file and reports that file's path as the widget's value. CanvasView keeps the layer list, scales
 * and centres layers whenever its size changes, and moves the selected layer on touch.
 */
package com.obrolio.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.NinePatchDrawable
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import logging.Logger

import com.talrovik.ag.storage.api.entity.NamedFilterInputStream
import com.obrolio.ObrolioLauncherApplication
import com.obrolio.entities.DataType
import com.obrolio.entities.MediaAddress
import com.obrolio.entities.datatypes.DtMedia
import com.obrolio.entities.datatypes.DtPictures
import com.obrolio.layout.LayoutXmlInflater
import com.obrolio.storage.GnValue
import com.obrolio.storage.StorageHandler
import com.obrolio.widgets.configuration.GnResetWidget
import com.obrolio.widgets.configuration.GnWidgetDataChanges
import com.obrolio.widgets.configuration.GnWidgetLifeCycle

import app.action.ActionHandler
import app.diagnostics.BitmapUtils
import app.diagnostics.DateFormatter
import app.diagnostics.TagUtils
import app.resources.ResourceManager

import java.io.FileOutputStream
import java.util.Date

import kotlin.math.min

import files.AppDirectory
import files.AppStorage

class GnImageEditor(context: Context): FrameLayout(context), GnWidgetLifeCycle, GnWidgetDataChanges, GnResetWidget {

    var imageView: ImageView = ImageView(context)
    /**
     * Created only by loadCanvas, so setData or getData before onAllMethodsInvoked throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var canvasView: CanvasView
    private var canvasBackgroundColor: Int = Color.WHITE
    /**
     * Holds the media object that getData last filled; storeTakenMedia reuses it so repeated
     * exports replace its single address rather than adding more.
     */
    private var media: DtMedia? = null
    /**
     * Resource name of an overlay image that setData draws above a file-path picture; it stays
     * null unless the layout sets gn:centeredLockedImage.
     */
    private var centerdLockedImage: String? = null
    private lateinit var backgroundImage: String
    private lateinit var dragLayerModeTouch: TouchModes

    companion object {
        private val TAG = GnImageEditor::class.simpleName
    }

    enum class TouchModes(val touchModes: String) {
        SINGLE("single"),
        DOUBLE("double")
    }

    /**
     * Replaces any previous canvas with a fresh empty one, which drops all layers and their
     * positions; resetWidget relies on this.
     */
    private fun loadCanvas() {
        this.removeAllViews()

        canvasView = CanvasView(context, listOf(), canvasBackgroundColor)

        val bitmap = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        canvasView.draw(canvas)
        this.addView(canvasView)
    }

    /**
     * Leaves exactly one address, mediaPath, in the media list, creating a DtPictures on first
     * use.
     */
    private fun storeTakenMedia(mediaPath: String?) {
        media = media ?: DtPictures()
        media?.getMediaAddress()?.clear()
        media?.setMediaAddress(mutableListOf(MediaAddress(mediaPath)))
    }

    override fun getDataType(): DataType {
        return DataType.PICTURES
    }

    /**
     * Returns true only for the two attributes it consumes, so the inflater can treat any other
     * attribute as unhandled.
     */
    override fun invokeObrolioMethod(
        appId: String?,
        androidElement: View?,
        attributeName: String?,
        attributeValue: String,
        parser: LayoutXmlInflater?
    ): Boolean {
        if (attributeName == "gn:centeredLockedImage") {
            centerdLockedImage = attributeValue
            return true
        }
        // Color.parseColor throws IllegalArgumentException for text it cannot parse, such as a
        // colour name it does not know.
        if (attributeName == "gn:canvasBackgroundColor") {
            canvasBackgroundColor = Color.parseColor(attributeValue)
            return true
        }

        return false
    }

    override fun onAllMethodsInvoked(androidElement: View?) {
        loadCanvas()
    }

    /**
     * The new canvas starts with no layers, so a later getData returns an empty DtPictures until
     * setData is called again.
     */
    override fun resetWidget() {
        loadCanvas()
        media?.getMediaAddress()?.clear()
    }

    override fun setupWidget() {

    }

    override fun removeWidget() {

    }

    override fun storageConfiguration(): Map<Any, Any>? {
        return null
    }

    override fun layoutConfiguration(): Map<Any, Any>? {
        return null
    }

    override fun backLoad() {

    }

    override fun onSetTagComplete(tag: Any?) {

    }

    /**
     * This function will take a screen shot of the layout and save it
     */
    fun save(v: CanvasView, savePath: AppDirectory?) {
        // exists() returns a non-null Boolean, so this returns early only when savePath itself is
        // null; a missing file is created by the stream below.
        if (savePath?.exists() == null) return

        // Sized from the view's current layout, so a view with zero width or height makes
        // createBitmap throw before the try block.
        val bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        try {
            val canvas = Canvas(bitmap)
            v.draw(canvas)

            // PNG is lossless, so the quality argument has no effect; use closes the stream even
            // if compress throws.
            FileOutputStream(savePath).use { fos ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Removes a partly written file so getData's exists() check does not report a broken
            // export.
            savePath?.delete()
        }
    }

    override fun setGlobalEventHandlerReference(glEvHandler: ActionHandler?) {

    }

    /**
     * Accepts at most one address and turns it into canvas layers; the photo's source type decides
     * how it is decoded and how it can be dragged.
     */
    override fun setData(data: GnValue?): Boolean {
        Logger.log(
            Logger.LogCategory.GNVALUE,
            TAG,
            "setData() (id: ${TagUtils.getAttribute("android:id", this.tag)} , type: ${
                if (data == null)
                    "NULL): NULL"
                else
                    "${data.dataType} ): ${data.getValue(DtPictures::class.java)}"
            }"
        )

        if (data == null) {
            return false
        }

        // An unchecked cast, so a GnValue that is not a DtMedia throws ClassCastException here.
        val media = data as DtMedia

        if (media.getMediaAddress().size > 1) {
            Logger.log(Logger.LogCategory.EXCEPTION, TAG, "Only one image can be set.")
            return false
        }

        for (mediaData in media.getMediaAddress()) {
            when (mediaData.sourceType) {
                MediaAddress.MediaSourceType.PATH -> {
                    // decodeFile returns null when the path is unreadable or not an image, and the
                    // method then leaves the canvas unchanged.
                    var image = BitmapFactory.decodeFile(mediaData.getMediaAddress()) ?: return false
                    // The photo is enlarged to fit and centred but is not selected, so touches
                    // never move it.
                    var layers = mutableListOf(
                        CanvasView.Layer(
                            image = image,
                            pointPair = CanvasView.PointPair(0f, 0f),
                            isCenteredOnLoad = true,
                            isSelected = false,
                            isCanvasCenterPassable = true,
                            scaleMode = CanvasView.ScaleModes.SCALETOFIT
                        )
                    )

                    // The overlay is added after the photo, so onDraw paints it on top, and it is
                    // the selected layer that dragging moves, with no clamping.
                    if (centerdLockedImage != null) {
                        layers.add(
                            CanvasView.Layer(
                                image = BitmapUtils.drawableToBitmap(ResourceManager.instance.getImage(centerdLockedImage).drawable),
                                pointPair = CanvasView.PointPair(0f, 0f),
                                isCenteredOnLoad = true,
                                isSelected = true,
                                isCanvasCenterPassable = true,
                            )
                        )
                    }

                    canvasView.setLayers(layers)
                }

                MediaAddress.MediaSourceType.DATABASE -> {
                    val fileById: NamedFilterInputStream = StorageHandler.getInstance().createFileService(ObrolioLauncherApplication.getInstance().obrolioApp.appId).getFileById(mediaData.dbEntryId, mediaData.getMediaAddress())
                    // The stream is closed as soon as the drawable is built.
                    var inputForDrawable = fileById.use { Drawable.createFromStream(it, it.name) }

                    var image: Bitmap
                    // A nine-patch has no backing bitmap, so it is painted at its minimum size
                    // into a new bitmap; any other drawable type is assumed to be a
                    // BitmapDrawable.
                    if (inputForDrawable is NinePatchDrawable) {
                        image = Bitmap.createBitmap(inputForDrawable.minimumWidth, inputForDrawable.minimumHeight, Bitmap.Config.ARGB_8888)
                        inputForDrawable.setBounds(0, 0, image.width, image.height)
                        inputForDrawable.draw(Canvas(image))
                    } else {
                        image = (inputForDrawable as BitmapDrawable).bitmap
                    }

                    // This single layer is selected but not centre-passable, so dragging is
                    // clamped to keep it covering the canvas centre, and it keeps the default
                    // NOSCALE.
                    var layers = listOf(
                        CanvasView.Layer(
                            image = image,
                            pointPair = CanvasView.PointPair(0f, 0f),
                            isCenteredOnLoad = true,
                            isSelected = true,
                            isCanvasCenterPassable = false
                        )
                    )
                    canvasView.setLayers(layers)
                }
                else -> { }
            }
        }

        if (media.getMediaAddress().isEmpty()) {
            Logger.log(Logger.LogCategory.GNVALUE, TAG, "Document that contains image ID is null")
        }
        return false
    }

    /**
     * With no layers it returns an empty DtPictures; otherwise it exports the canvas and returns
     * the saved path only if the file exists afterwards.
     */
    override fun getData(): DtPictures? {
        var pictureData = DtPictures()

        if(canvasView.layers.isNotEmpty()) {
            val file = AppStorage.getAppFileLocator().getFile(fileName)
            save(canvasView, file)
            if (file?.exists() == true) {
                storeTakenMedia(file.absolutePath)
                // Wraps the same media instance that storeTakenMedia just updated.
                pictureData = DtPictures(media)
            }
        }

        return pictureData
    }

    override fun addData(data: GnValue?): Boolean {
        return false
    }

    /**
     * A new name is built on every read from the current time, so getData and any other caller
     * each get a name for the moment they ask.
     */
    val fileName: String
        get() = "gnImageEditor_" + DateFormatter.format(Date().time, "yyyyMMdd_HHmmss",null, null) + ".png"

    /**
     * Layers are drawn in list order over the background colour; only the first layer with
     * isSelected responds to touch.
     */
    class CanvasView(context: Context, layers: List<Layer>, private val canvasBackgroundColor: Int): View(context) {
        private var selectedLayer: Layer? = null
        /**
         * Only setLayers can replace the list from outside, and it also re-centres and redraws.
         */
        var layers: List<Layer> = layers
            private set
        /**
         * Difference between the raw touch point and the selected layer's position at ACTION_DOWN,
         * so dragging keeps the finger's grip point on the image.
         */
        private var xOffset: Float = 0f
        private var yOffset: Float = 0f

        enum class ScaleModes(val scaleMode: String) {
            NOSCALE("noscale"),
            SCALETOFIT("scaleToFit")
        }

        /**
         * pointPair is the top-left drawing position in view pixels; scaleFactor is overwritten by
         * configureScale for SCALETOFIT layers.
         */
        data class Layer(
            val image: Bitmap,
            var pointPair: PointPair,
            val isCenteredOnLoad: Boolean,
            val isSelected: Boolean,
            val isCanvasCenterPassable: Boolean,
            val scaleMode: ScaleModes = ScaleModes.NOSCALE,
            var scaleFactor: Float = 1f
        )

        data class PointPair(var x: Float, var y: Float)

        init {
            layers.find { it.isSelected }
        }

        fun Layer.scaledWidth(): Float = image.width * scaleFactor
        fun Layer.scaledHeight(): Float = image.height * scaleFactor

        /**
         * Recomputes each layer's scale on every draw so SCALETOFIT layers follow the current view
         * size.
         */
        @SuppressLint("DrawAllocation")
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)

            // Draw the background
            val backgroundPaint = Paint()
            backgroundPaint.color = canvasBackgroundColor
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), backgroundPaint)

            layers.forEach () { layer ->
                layer.scaleFactor = configureScale(layer)

                // The destination rectangle is truncated to whole pixels, so a layer at x = 10.7
                // with scaled width 99.9 is drawn from 10 to 109.
                canvas.drawBitmap(
                    layer.image,
                    Rect(0, 0, layer.image.width, layer.image.height),
                    Rect(
                        layer.pointPair.x.toInt(),
                        layer.pointPair.y.toInt(),
                        layer.pointPair.x.toInt() + layer.scaledWidth().toInt(),
                        layer.pointPair.y.toInt() + layer.scaledHeight().toInt()
                    ),
                    null
                )
            }
        }

        /**
         * SCALETOFIT only ever enlarges: for a 1000x800 view and a 500x200 image the factors are 2
         * and 4 and the smaller, 2, is used; a 1200x400 image gives 1 and 2, so it stays at 1.
         */
        fun configureScale(layer: Layer): Float {
            when (layer.scaleMode) {
                ScaleModes.SCALETOFIT -> {
                    val scaleFactorHeight = if (layer.image.height < height) height.toFloat() / layer.image.height.toFloat() else 1f
                    val scaleFactorWidth = if (layer.image.width < width) width.toFloat() / layer.image.width.toFloat() else 1f
                    // The result is stored on the layer as well as returned, so scaledWidth and
                    // scaledHeight agree with it.
                    layer.scaleFactor = min(scaleFactorWidth, scaleFactorHeight)
                }
                ScaleModes.NOSCALE -> {
                    return layer.scaleFactor
                }
            }
            return layer.scaleFactor
        }

        private fun centerLayers() {
            val layersToCenter = layers.filter { it.isCenteredOnLoad }
            layersToCenter.forEach { layer ->
                configureScale(layer)
                // Centring uses the scaled size, for example a 1000x800 view and a 1000x400 scaled
                // image gives position (0, 200); a layer larger than the view gets a negative
                // position.
                layer.pointPair = PointPair((width - layer.scaledWidth()) / 2f, (height - layer.scaledHeight()) / 2f)
            }
        }

        /**
         * Centring depends on width and height, so a layer set while the view is still unmeasured
         * is re-centred here once real sizes are known.
         */
        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            initialize()
        }

        /**
         * Also resets the position of every centre-on-load layer, so any earlier drag of those
         * layers is lost.
         */
        private fun initialize() {
            selectedLayer = layers.find {
                it.isSelected
            }

            centerLayers()
        }

        /**
         * Uses raw screen coordinates, so the stored offset absorbs where the view sits on screen.
         */
        override fun onTouchEvent(event: MotionEvent?): Boolean {
            // Get raw screen coordinates with some offsets
            val xCoordImage = (event?.rawX ?: 0f) - xOffset
            val yCoordImage = (event?.rawY ?: 0f) - yOffset

            if (selectedLayer == null) return true

            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    // With a layer at (100, 50) and a touch at raw (300, 400), the offset becomes
                    // (200, 350); a move to (320, 410) then places the layer at (120, 60).
                    xOffset = (event?.rawX ?: 0f) - selectedLayer!!.pointPair.x
                    yOffset = (event?.rawY ?: 0f) - selectedLayer!!.pointPair.y
                }

                MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_UP -> {
                    selectedLayer!!.pointPair.x = xCoordImage
                    selectedLayer!!.pointPair.y = yCoordImage
                    selectedLayer!!.pointPair = blockImagePassingCenterWithBorders(selectedLayer!!)
                    invalidate()
                }
            }

            return true
        }

        /**
         * For layers that cannot pass the centre, clamps the position so the scaled image always
         * covers the view's centre point.
         */
        private fun blockImagePassingCenterWithBorders(selectedLayer: Layer): PointPair {
            if (selectedLayer.isCanvasCenterPassable) return selectedLayer.pointPair

            return PointPair(
                blockImagePassingCenterLeftAndRightBorder(selectedLayer.pointPair.x),
                blockImagePassingCenterTopAndBottomBorder(selectedLayer.pointPair.y)
            )
        }

        /**
         * Reads the size from the selectedLayer field rather than a parameter, so it assumes the
         * field is the layer being moved, as it is when onTouchEvent calls it.
         */
        private fun blockImagePassingCenterLeftAndRightBorder(xCoordImage: Float): Float {

            // width / 2 is integer division; with width 800 and scaled width 300, x is held in
            // [100, 400], so the image's left edge never passes the centre and its right edge
            // always reaches it.
            return if (xCoordImage <= width / 2 - selectedLayer!!.scaledWidth()) {
                width / 2 - selectedLayer!!.scaledWidth()
            } else if (xCoordImage >= width / 2) {
                (width / 2).toFloat()
            } else {
                xCoordImage
            }
        }

        /**
         * Same rule on the vertical axis: with height 600 and scaled height 200, y is held in
         * [100, 300].
         */
        private fun blockImagePassingCenterTopAndBottomBorder(yCoordImage: Float): Float {
            return if (yCoordImage <= height / 2 - selectedLayer!!.scaledHeight()) {
                height / 2 - selectedLayer!!.scaledHeight()
            } else if (yCoordImage >= height / 2) {
                (height / 2).toFloat()
            } else {
                yCoordImage
            }
        }
        /**
         * Replaces all layers, picks the new selected layer, re-centres using the current size and
         * requests a redraw.
         */
        fun setLayers(layers: List<Layer>) {
            this.layers = layers
            initialize()
            invalidate()
        }
    }
}
