/**
 * Fixed table of 32 colours as 0xRRGGBB ints, filled once in a static initializer. Index 0 is left
 * as 0. getColor indexes the array directly, so any byte outside 0 to 31, including negative ones,
 * throws ArrayIndexOutOfBoundsException.
 */
public final class Palette {
    private static int[] palette;

    private Palette() {
    }

    public static final int getColor(byte n) {
        return palette[n];
    }

    static {
        int[] palette = new int[32];
        palette[1] = 8421504;
        palette[2] = 12632256;
        palette[3] = 16777215;
        palette[4] = 16711680;
        palette[5] = 8388608;
        palette[6] = 8388736;
        palette[7] = 16711935;
        palette[8] = 32768;
        palette[9] = 65280;
        palette[10] = 8421376;
        palette[11] = 16776960;
        palette[12] = 255;
        palette[13] = 128;
        palette[14] = 32896;
        palette[15] = 65535;
        palette[16] = 8900331;
        palette[17] = 49151;
        palette[18] = 2003199;
        palette[19] = 4286945;
        palette[20] = 65407;
        palette[21] = 3329330;
        palette[22] = 11403055;
        palette[23] = 16737095;
        palette[24] = 16729344;
        palette[25] = 16753920;
        palette[26] = 16766720;
        palette[27] = 14329120;
        palette[28] = 15787660;
        palette[29] = 16777100;
        palette[30] = 11393254;
        palette[31] = 8900346;
        Palette.palette = palette;
    }
}
