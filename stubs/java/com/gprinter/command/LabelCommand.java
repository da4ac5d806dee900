// Stand-in for the GPrinter SDK's LabelCommand (vendor jar, no registry): builds TSPL label
// commands. Commands are encoded as GBK.
package com.gprinter.command;

import java.nio.charset.Charset;
import java.util.Vector;

/** Each enum holds only the constants its callers use; a command writes the value of that constant. */
public class LabelCommand {
    private final Vector<Byte> command = new Vector<Byte>();

    public enum BARCODETYPE {
        CODE128("128");
        private final String value;
        BARCODETYPE(String value) { this.value = value; }
        public String getValue() { return value; }
    }

    public enum DENSITY { DNESITY15 }

    public enum DIRECTION { BACKWARD }

    /** QR error correction level */
    public enum EEC { LEVEL_L }

    public enum FONTMUL { MUL_1 }

    public enum FONTTYPE { SIMPLIFIED_CHINESE }

    public enum MIRROR { NORMAL }

    public enum READABEL {
        EANBEL;
        public int getValue() { return 1; }
    }

    public enum ROTATION {
        ROTATION_0;
        public int getValue() { return 0; }
    }

    public enum SPEED { SPEED4 }

    private void add(String text) {
        for (byte one : text.getBytes(Charset.forName("GBK"))) {
            command.add(one);
        }
    }

    public void clrCommand() {
        command.clear();
    }

    public void addCls() {
        add("CLS\r\n");
    }

    public Vector<Byte> getCommand() {
        return command;
    }

    /** In mm. */
    public void addSize(int width, int height) {
        add("SIZE " + width + " mm," + height + " mm\r\n");
    }

    /** In mm. */
    public void addGap(int gap) {
        add("GAP " + gap + " mm,0 mm\r\n");
    }

    /**
     * Both arguments are ignored and "1,0" is always written. The SDK writes the values of the
     * constants given, which here can only be BACKWARD and NORMAL.
     */
    public void addDirection(DIRECTION direction, MIRROR mirror) {
        add("DIRECTION 1,0\r\n");
    }

    public void addReference(int x, int y) {
        add("REFERENCE " + x + "," + y + "\r\n");
    }

    public void addSpeed(SPEED speed) {
        add("SPEED 4\r\n");
    }

    public void addDensity(DENSITY density) {
        add("DENSITY 15\r\n");
    }

    public void addPeel(EscCommand.ENABLE peel) {
        add("SET PEEL " + peel + "\r\n");
    }

    public void addTear(EscCommand.ENABLE tear) {
        add("SET TEAR " + tear + "\r\n");
    }

    public void addPrintKey(EscCommand.ENABLE printKey) {
        add("SET PRINTKEY " + printKey + "\r\n");
    }

    /** In font TSS24.BF2 (simplified Chinese). */
    public void addText(int x, int y, FONTTYPE font, ROTATION rotation, FONTMUL xMul, FONTMUL yMul, String text) {
        // The font and both multipliers are ignored, with "TSS24.BF2" and 1,1 fixed. The SDK
        // writes the values of the constants passed.
        add("TEXT " + x + "," + y + ",\"TSS24.BF2\"," + rotation.getValue() + ",1,1,\"" + text + "\"\r\n");
    }

    /** Automatic encoding mode. */
    public void addQRCode(int x, int y, EEC level, int cellWidth, ROTATION rotation, String content) {
        add("QRCODE " + x + "," + y + ",L," + cellWidth + ",A," + rotation.getValue() + ",\"" + content + "\"\r\n");
    }

    /** Narrow and wide bars 2 dots. */
    public void add1DBarcode(int x, int y, BARCODETYPE type, int height, READABEL readable, ROTATION rotation, String content) {
        add("BARCODE " + x + "," + y + ",\"" + type.getValue() + "\"," + height + "," + readable.getValue() + ","
                + rotation.getValue() + ",2,2,\"" + content + "\"\r\n");
    }

    /** m sets, n copies */
    public void addPrint(int sets, int copies) {
        add("PRINT " + sets + "," + copies + "\r\n");
    }
}
