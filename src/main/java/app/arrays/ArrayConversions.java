/*
 * Converts between short or int arrays and byte arrays of one, two and three dimensions, and
 * compares short arrays element by element. Narrowing to byte keeps the low 8 bits, and widening
 * reads each byte as unsigned, so values 0 to 255 survive a round trip: 200 becomes byte -56 and
 * comes back as 200.
 */
package app.arrays;

public class ArrayConversions {
    public static byte[] shortsToBytes(short[] base) {
        byte[] out = new byte[base.length];
        for(int i = 0; i < base.length; i++) {
            // The cast keeps only the low 8 bits: 300 becomes 44, and -1 stays -1, which reads
            // back as 255.
            out[i] = (byte) base[i];
        }
        return out;
    }

    // bytes are read as unsigned values
    public static short[] bytesToShorts(byte[] base) {
        short[] out = new short[base.length];
        for(int i = 0; i < base.length; i++) {
            out[i] = (short) (base[i] & 0xFF);
        }
        return out;
    }

    public static byte[][] shortMatrixToBytes(short[][] base) {
        // All rows are sized from row 0, so the input must be rectangular; an empty outer array
        // throws ArrayIndexOutOfBoundsException on base[0].
        byte[][] out = new byte[base.length][base[0].length];
        for(int i = 0; i < base.length; i++) {
            for(int j = 0; j < base[0].length; j++) {
                out[i][j] = (byte) base[i][j];
            }
        }
        return out;
    }

    public static short[][] bytesToShortMatrix(byte[][] base) {
        short[][] out = new short[base.length][base[0].length];
        for(int i = 0; i < base.length; i++) {
            for(int j = 0; j < base[0].length; j++) {
                out[i][j] = (short) (base[i][j] & 0xFF);
            }
        }
        return out;
    }

    public static byte[][][] shortCubeToBytes(short[][][] base) {
        // Sizes come from base[0] and base[0][0], so every plane and row must match the first, and
        // an empty level throws.
        byte[][][] out = new byte[base.length][base[0].length][base[0][0].length];
        for(int i = 0; i < base.length; i++) {
            for(int j = 0; j < base[0].length; j++) {
                for(int k = 0; k < base[0][0].length; k++) {
                    out[i][j][k] = (byte) base[i][j][k];
                }
            }
        }
        return out;
    }

    public static short[][][] bytesToShortCube(byte[][][] base) {
        short[][][] out = new short[base.length][base[0].length][base[0][0].length];
        for(int i = 0; i < base.length; i++) {
            for(int j = 0; j < base[0].length; j++) {
                for(int k = 0; k < base[0][0].length; k++) {
                    out[i][j][k] = (short) (base[i][j][k] & 0xFF);
                }
            }
        }
        return out;
    }

    public static int[] bytesToInts(byte[] base) {
        int[] out = new int[base.length];
        for(int i = 0; i < base.length; i++) {
            // Masking with 0xFF yields 0 to 255 and never a negative int: byte -1 becomes 255.
            out[i] = base[i] & 0xFF;
        }
        return out;
    }

    public static byte[] intsToBytes(int[] base) {
        byte[] out = new byte[base.length];
        for(int i = 0; i < base.length; i++) {
            out[i] = (byte) base[i];
        }
        return out;
    }

    public static boolean shortsEqual(short[] a, short[] b) {
        if(a.length != b.length) return false;
        boolean out = true;
        // The loop visits every index even after a mismatch, folding each comparison into out.
        for(int i = a.length -1; i >= 0; i--) {
            out &= a[i] == b[i];
        }
        return out;
    }

    public static boolean shortMatricesEqual(short[][] a, short[][] b) {
        if(a.length != b.length) return false;
        boolean out = true;
        for(int i = a.length -1; i >= 0; i--) {
            // Delegates row by row, so rows may differ in length as long as each pair matches; a
            // null row throws NullPointerException.
            out &= shortsEqual(a[i], b[i]);
        }
        return out;
    }

    public static boolean shortCubesEqual(short[][][] a, short[][][] b) {
        if(a.length != b.length) return false;
        boolean out = true;
        for(int i = a.length -1; i >= 0; i--) {
            out &= shortMatricesEqual(a[i], b[i]);
        }
        return out;
    }

}
