/*
 * Draws map-marker bitmaps. The public createBitmap picks a compact or an expanded layout from
 * isFocuse. Both private overloads stretch a shared nine-patch over a new ARGB_8888 bitmap, then
 * paint icons and text onto it. The decoded bitmaps and the two Paint objects are created once,
 * when the object is first used, and every call reuses them, so changing any of them changes all
 * later markers. The compact layout has a fixed size. The expanded one widens to fit its top row
 * and grows taller to fit the wrapped address lines plus the time.
 */
package com.meltara.flutter.plugins.marker

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.NinePatch
import android.graphics.Paint
import android.graphics.RectF

import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.Utils
import com.meltara.flutter.plugins.R

object MakerCreater {

    var nineBitmap = BitmapFactory.decodeResource(Utils.getApp().resources, R.drawable.map_pop)

    var arrowBitmap =
        BitmapFactory.decodeResource(Utils.getApp().resources, R.drawable.icon_arrow2)

    var wifiBitmap =
        BitmapFactory.decodeResource(Utils.getApp().resources, R.drawable.icon_map_2)

    var mobileBitmap =
        BitmapFactory.decodeResource(Utils.getApp().resources, R.drawable.icon_map_1)

    /**
     * Object properties initialise in order, so nineBitmap must already be decoded when its chunk
     * is read here.
     */
    var ninePath = NinePatch(nineBitmap, nineBitmap.ninePatchChunk, null)

    var upBitmap = BitmapFactory.decodeResource(Utils.getApp().resources,R.drawable.icon_upload)

    var downBitmap = BitmapFactory.decodeResource(Utils.getApp().resources,R.drawable.icon_download)

    var whitePaint = Paint().apply {
        textSize = SizeUtils.sp2px(16F).toFloat()
        color = Color.parseColor("#eeeeee")
        isAntiAlias = true
    }

    var grayPaint = Paint().apply {
        textSize = SizeUtils.sp2px(8F).toFloat()
        color = Color.parseColor("#8fa8c7")
        isAntiAlias = true
    }


    fun createBitmap(
        down: String = "",
        up: String = "",
        address: String = "",
        time: String = "",
        isFocuse:Boolean = false,
        netType:Int = 1
    ) : Bitmap{

        if(!isFocuse){
            // The compact layout ignores up and address.
            return createBitmap(down,time,netType)
        }else{
            return createBitmap(down,up,address,time,netType)
        }
    }


    /**
     * not focused
     * @param down 下载
     * @param time  时间
     */
    private fun createBitmap(
        down: String,
        time: String = "",
        netType: Int,
    ): Bitmap {

        // Base padding in pixels, used for the icon offset and both text baselines.
        val dp = SizeUtils.dp2px(6f)

        val arrowHeight = SizeUtils.dp2px(6f)
        val arrowX = SizeUtils.dp2px(11f)

        val bimapWidth = SizeUtils.dp2px(89f)
        val bitmapHeight = SizeUtils.dp2px(43f)

        val bimapRect = RectF(0F, 0F, bimapWidth.toFloat(), bitmapHeight.toFloat())

        val bitamp = Bitmap.createBitmap(
            bimapRect.width().toInt(),
            bimapRect.height().toInt(),
            Bitmap.Config.ARGB_8888
        )

        val canvas = Canvas(bitamp)
        ninePath.draw(canvas, bimapRect)

        // The arrow sits arrowX pixels in from the right edge and is centred vertically in the
        // height minus arrowHeight.
        val arrowLeft = bimapRect.width()-arrowX
        canvas.drawBitmap(arrowBitmap,
            arrowLeft,
            (bimapRect.height()-arrowHeight-arrowBitmap.height)/2f,
            Paint())


        // Any netType other than 1 selects mobileBitmap.
        val iconBitmap = if(netType == 1){
            wifiBitmap
        }else{
            mobileBitmap
        }

        canvas.drawBitmap(iconBitmap, dp.toFloat(), dp.toFloat()/2, Paint())

        val fm = whitePaint.fontMetrics

        // (bottom - top)/2 - bottom equals -(top + bottom)/2, so a baseline of exactly that value
        // puts the middle of the glyph box at y = 0. Adding dp*2 moves that middle down to 12dp.
        val baseY = (fm.bottom - fm.top) / 2 - fm.bottom + dp*2

        canvas.drawText(
            "$down",
            dp * 2 + wifiBitmap.width.toFloat(),
            baseY,
            whitePaint
        )

        val fm2 = grayPaint.fontMetrics

        val baseY2 = (fm2.bottom - fm2.top) / 2 - fm2.bottom + dp + dp/2

        // The time baseline is measured up from the bottom edge, so it follows the fixed 43dp
        // height.
        canvas.drawText(
            "$time",
            dp.toFloat(),
            bimapRect.height() - baseY2,
            grayPaint
        )

        return bitamp
    }


    /**
     * focuse
     * @param down 下载
     * @param up 上传
     * @param address 详细地址
     * @param time  时间
     */
    private fun createBitmap(
        down: String = "",
        up: String = "",
        address: String = "",
        time: String = "",
        netType: Int,
    ): Bitmap {


        val dp = SizeUtils.dp2px(7f).toFloat()

        val paint = Paint()

        // 宽度 140
        var width = SizeUtils.dp2px(140f).toFloat()

        // Minimum height
        var height = SizeUtils.dp2px(64f).toFloat()

        val addressArray = arrayListOf<String>()

        // Text font
        val fm = grayPaint.fontMetrics

        // Text line height
        val textHeight= ((fm.bottom-fm.top)/2 - fm.bottom)*2 + SizeUtils.dp2px(5f)

        // Width needed by the top row
        val minWidth = whitePaint.measureText("$down") + whitePaint.measureText("$up") + downBitmap.width*2 + SizeUtils.dp2px(20f) + dp*2 + SizeUtils.dp2px(5f)*2

        // Width only grows. A short top row keeps the 140dp minimum.
        if(minWidth > width){
            width = minWidth
        }
        val addressWidth = grayPaint.measureText(address) + dp*2

        // If the address is too long, it is split into several lines
        if(addressWidth > width){

            // Wrapping assumes every character is as wide as this one sample glyph, so lines are
            // split by character count, not by measured text width.
            val spaceWidth = grayPaint.measureText("国")

            var startindex = 0

            var index = 0

            address.toCharArray().forEach {

                val charLen = index - startindex

                val mathLen = charLen*spaceWidth + dp*2F

                // Once (index - startindex) * spaceWidth + 2*dp exceeds width, the text up to
                // index-1 becomes a line and the next line starts at index-1. For example, if the
                // limit is passed at index 12 with startindex 0, the line is characters 0 to 10
                // and the next line starts at 11.
                if(mathLen > width){
                    addressArray.add(address.substring(startindex,index-1))
                    startindex = index - 1
                }
                index++
            }
            // The leftover tail becomes the last address line, even when it is empty.
            addressArray.add(address.substring(startindex,address.length))
        }else{
            addressArray.add(address)
        }

        // The time is added as a final line, so there are always at least two text lines.
        addressArray.add(time)

        // The height is the icon, the padding, one textHeight for each line, and 10dp. It is only
        // used when it exceeds the 64dp minimum.
        val contentHeight = downBitmap.height + dp*2 + textHeight*addressArray.size + SizeUtils.dp2px(10f)
        if(contentHeight > height){
            height = contentHeight
        }

        val bimapRect = RectF(0F, 0F, width, height)

        val bitamp = Bitmap.createBitmap(
            bimapRect.width().toInt(),
            bimapRect.height().toInt(),
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitamp)

        ninePath.draw(canvas, bimapRect)


        // top text
        canvas.drawBitmap(downBitmap, dp, dp, paint)

        val fm0 = whitePaint.fontMetrics

        val baseY0 = (fm0.bottom-fm0.top)/2-fm0.bottom + dp*2

        // startx moves right along the top row: download icon, down text, a 20dp gap, upload icon,
        // then up text.
        var startx = dp + SizeUtils.dp2px(5f) + downBitmap.width

        canvas.drawText("$down",
            startx,
            baseY0,
            whitePaint
        )

        startx += whitePaint.measureText("$down") + SizeUtils.dp2px(20f)

        canvas.drawBitmap(upBitmap, startx, dp, paint)

        startx += upBitmap.width + SizeUtils.dp2px(5f)

        canvas.drawText("$up",
            startx,
            baseY0,
            whitePaint
        )

        // center
        var baseY = (fm.bottom-fm.top)/2 - fm.bottom + SizeUtils.dp2px(35f)

        // let returns the value of baseY from before the increment. Each line is drawn at the
        // current baseline, then baseY advances by textHeight, starting with the first line
        // centred near 35dp.
        addressArray.forEachIndexed { index, item ->
            canvas.drawText("$item",
                dp,
                baseY.let { baseY += textHeight;it },
                grayPaint)
        }

        return bitamp
    }
}
