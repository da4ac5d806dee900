// Stand-in for the GPrinter SDK's GpUtils (vendor jar, no registry).
package com.gprinter.command;

import java.util.Vector;

public class GpUtils {
    /** The command bytes as an array. */
    public static byte[] ByteTo_byte(Vector<Byte> data) {
        byte[] bytes = new byte[data.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = data.get(i);
        }
        return bytes;
    }
}
