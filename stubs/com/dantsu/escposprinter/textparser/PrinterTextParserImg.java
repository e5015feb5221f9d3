// Replacement for the ESC/POS printer library: a bitmap as the hex of its ESC/POS raster image.
package com.dantsu.escposprinter.textparser;

import android.graphics.Bitmap;

import com.dantsu.escposprinter.EscPosPrinter;
import com.github.anastaciocintra.escpos.image.BitonalThreshold;
import com.github.anastaciocintra.escpos.image.CoffeeImageImpl;
import com.github.anastaciocintra.escpos.image.EscPosImage;
import com.github.anastaciocintra.escpos.image.RasterBitImageWrapper;

import java.awt.image.BufferedImage;
import java.util.HexFormat;

public class PrinterTextParserImg {
    /** Scaled down to the printer's width when wider; dark pixels print black. */
    public static String bitmapToHexadecimalString(EscPosPrinter printer, Bitmap bitmap) {
        int width = printer.getPrinterWidthPx();
        if (bitmap.getWidth() > width) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, Math.max(1, bitmap.getHeight() * width / bitmap.getWidth()), true);
        }
        width = bitmap.getWidth();
        int[] pixels = new int[width * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, bitmap.getHeight());
        BufferedImage image = new BufferedImage(width, bitmap.getHeight(), BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, bitmap.getHeight(), pixels, 0, width);
        byte[] command = new RasterBitImageWrapper().getBytes(new EscPosImage(new CoffeeImageImpl(image), new BitonalThreshold()));
        // Leaves out the leading justification (ESC a n): the line's [L], [C] or [R] sets it.
        return HexFormat.of().formatHex(command, 3, command.length);
    }
}
