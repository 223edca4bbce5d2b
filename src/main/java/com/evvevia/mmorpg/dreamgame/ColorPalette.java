/*
 * Holds a fixed table of 32 packed integer colors and returns one by its byte index.
 */
package com.evvevia.mmorpg.dreamgame;

public final class ColorPalette {
    /**
     * Colors are looked up by position, so reordering entries changes the color each index yields.
     */
    static public final int[] palette = {
        0x00000000, 0x00808080, 0x00C0C0C0, 0x00FFFFFF, 0x00FF0000, 0x00800000,
        0x00800080, 0x00FF00FF, 0x00008000, 0x0000FF00, 0x00808000, 0x00FFFF00,
        0x000000FF, 0x00000080, 0x00008080, 0x0000FFFF, 0x0087CEEB, 0x0000BFFF,
        0x001E90FF, 0x004169E1, 0x0000FF7F, 0x0032CD32, 0x00ADFF2F, 0x00FF6347,
        0x00FF4500, 0x00FFA500, 0x00FFD700, 0x00DAA520, 0x00F0E68C, 0x00FFFF8C,
        0x00ADD8E6, 0x0087CEFA
    };

//-- Privates --------------------------------------------------------------

    /*
     * 禁止建立實體。
     */
    private ColorPalette()
    {
    }

//-- Gettings/Settings -----------------------------------------------------
    static public final int getColor(byte index)
    {
        // Only indices 0 to 31 are valid; a negative byte or 32 and up throws
        // ArrayIndexOutOfBoundsException.
        return palette[index];
    }
}
