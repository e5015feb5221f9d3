// Replacement for the ESC/POS printer library: a bitmap as the hex of its ESC/POS raster image.
package com.dantsu.escposprinter.textparser;

import android.graphics.Bitmap;

import com.dantsu.escposprinter.EscPosPrinter;
import com.github.anastaciocintra.escpos.image.BitonalThreshold;
import com.github.anastaciocintra.escpos.image.CoffeeImage;
import com.github.anastaciocintra.escpos.image.EscPosImage;
import com.github.anastaciocintra.escpos.image.RasterBitImageWrapper;

import java.util.HexFormat;

public class PrinterTextParserImg {
    /** Scaled down to the printer's width when wider; dark pixels print black. */
    public static String bitmapToHexadecimalString(EscPosPrinter printer, Bitmap bitmap) {
        int width = printer.getPrinterWidthPx();
        if (bitmap.getWidth() > width) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, Math.max(1, bitmap.getHeight() * width / bitmap.getWidth()), true);
        }
        byte[] command = new RasterBitImageWrapper().getBytes(new EscPosImage(image(bitmap), new BitonalThreshold()));
        // Leaves out the leading justification (ESC a n): the line's [L], [C] or [R] sets it.
        return HexFormat.of().formatHex(command, 3, command.length);
    }

    private static CoffeeImage image(Bitmap bitmap) {
        return new CoffeeImage() {
            @Override
            public int getWidth() {
                return bitmap.getWidth();
            }

            @Override
            public int getHeight() {
                return bitmap.getHeight();
            }

            @Override
            public CoffeeImage getSubimage(int x, int y, int width, int height) {
                return image(Bitmap.createBitmap(bitmap, x, y, width, height));
            }

            @Override
            public int getRGB(int x, int y) {
                return bitmap.getPixel(x, y);
            }
        };
    }
}
