// Stand-in for the GPrinter SDK's EscCommand (vendor jar, no registry): builds ESC/POS receipt
// commands. Text is encoded as GBK.
package com.gprinter.command;

import java.nio.charset.Charset;
import java.util.Vector;

public class EscCommand {
    private final Vector<Byte> command = new Vector<Byte>();

    public enum ENABLE { OFF, ON }

    public enum FONT { FONTA, FONTB }

    public enum HEIGHT_ZOOM { MUL_1 }

    public enum HRI_POSITION { NO_PRINT }

    public enum JUSTIFICATION { LEFT, CENTER, RIGHT }

    public enum WIDTH_ZOOM { MUL_1 }

    private void add(int... bytes) {
        for (int one : bytes) {
            command.add((byte) one);
        }
    }

    private void add(String text) {
        for (byte one : text.getBytes(Charset.forName("GBK"))) {
            command.add(one);
        }
    }

    public void addText(String text) {
        add(text);
    }

    /** LF */
    public void addPrintAndLineFeed() {
        add(10);
    }

    public Vector<Byte> getCommand() {
        return command;
    }

    /** ESC 2 */
    public void addSelectDefualtLineSpacing() {
        add(27, 50);
    }

    /** ESC a n */
    public void addSelectJustification(JUSTIFICATION justification) {
        add(27, 97, justification.ordinal());
    }

    /** GS ! n, width in the high nibble */
    public void addSetCharcterSize(WIDTH_ZOOM width, HEIGHT_ZOOM height) {
        add(29, 33, width.ordinal() << 4 | height.ordinal());
    }

    /** ESC ! n */
    public void addSelectPrintModes(FONT font, ENABLE emphasized, ENABLE doubleHeight, ENABLE doubleWidth, ENABLE underline) {
        add(27, 33, font.ordinal() | emphasized.ordinal() << 3 | doubleHeight.ordinal() << 4
                | doubleWidth.ordinal() << 5 | underline.ordinal() << 7);
    }

    /** GS H n */
    public void addSelectPrintingPositionForHRICharacters(HRI_POSITION position) {
        add(29, 72, position.ordinal());
    }

    /** ESC d n */
    public void addPrintAndFeedLines(byte lines) {
        add(27, 100, lines);
    }

    /** GS h n */
    public void addSetBarcodeHeight(byte height) {
        add(29, 104, height);
    }

    /** GS w n */
    public void addSetBarcodeWidth(byte width) {
        add(29, 119, width);
    }

    /** GS k 73 n data; data not led by a code set gets code set B ("{B") */
    public void addCODE128(String content) {
        String data = content.startsWith("{") ? content : "{B" + content;
        byte[] bytes = data.getBytes(Charset.forName("GBK"));
        add(29, 107, 73, bytes.length);
        add(data);
    }
}
