// Replacement for the ESC/POS printer library: prints formatted text, encoded by escpos-coffee.
package com.dantsu.escposprinter;

import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection;
import com.github.anastaciocintra.escpos.EscPos;
import com.github.anastaciocintra.escpos.EscPosConst.Justification;
import com.github.anastaciocintra.escpos.Style;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EscPosPrinter {
    private static final Pattern ALIGNMENT = Pattern.compile("\\[([LCR])\\]");

    private final BluetoothConnection connection;
    private final int printerWidthPx;
    private final int charsPerLine;

    public EscPosPrinter(BluetoothConnection connection, int printerDpi, float printerWidthMM,
                         int printerNbrCharactersPerLine) {
        this.connection = connection;
        this.printerWidthPx = Math.round(printerWidthMM * printerDpi / 25.4f);
        this.charsPerLine = printerNbrCharactersPerLine;
    }

    public int getPrinterWidthPx() {
        return printerWidthPx;
    }

    /** [L], [C] and [R] place what follows them; <img>HEX</img> holds a raster image's ESC/POS bytes. */
    public void printFormattedTextAndCut(String text) throws IOException {
        // Only [L], [C] and [R], and a line that is all <img>, are read here. The library's other
        // tags, such as <b>, <u>, <font>, <barcode> and <qrcode>, which it formats, reach the
        // printer here as plain text.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        EscPos escPos = new EscPos(bytes).initializePrinter();
        for (String line : text.split("\n")) {
            String[] columns = { "", "", "" };
            int column = 0;
            int start = 0;
            for (Matcher tag = ALIGNMENT.matcher(line); tag.find(); start = tag.end()) {
                columns[column] += line.substring(start, tag.start());
                column = "LCR".indexOf(tag.group(1));
            }
            columns[column] += line.substring(start);
            printLine(escPos, columns);
        }
        escPos.feed(5).cut(EscPos.CutMode.FULL);
        connection.write(bytes.toByteArray());
    }

    private void printLine(EscPos escPos, String[] columns) throws IOException {
        String text = String.join("", columns);
        for (int i = 0; i < columns.length; i++) {
            if (columns[i].equals(text)) {
                Style style = new Style().setJustification(Justification.values()[i]);
                if (text.startsWith("<img>")) {
                    byte[] raster = HexFormat.of().parseHex(text, 5, text.indexOf("</img>"));
                    escPos.write(style, "").write(raster, 0, raster.length);
                } else {
                    escPos.writeLF(style, text);
                }
                return;
            }
        }
        // Several alignments: laid out over charsPerLine characters.
        String left = pad(columns[0], (charsPerLine - columns[1].length()) / 2) + columns[1];
        escPos.writeLF(pad(left, charsPerLine - columns[2].length()) + columns[2]);
    }

    private static String pad(String text, int width) {
        return text + " ".repeat(Math.max(0, width - text.length()));
    }
}
