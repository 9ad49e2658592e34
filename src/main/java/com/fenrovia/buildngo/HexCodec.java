package com.fenrovia.buildngo;

/**
 * Convert bytes to hex pairs.
 **/

public final class HexCodec
{
    // Hex character -> value, -1 for non-hex characters
    private final static byte[] hexDecodeTable;
    private final static char[] hexDigits;

    static {
        hexDecodeTable = new byte[128];
        hexDigits = new char[16];
        for (int i = 0; i < 128; i++)
        {
            hexDecodeTable[i] = (byte)0xFF;
        }

        for (int i = (byte)'9'; i >= '0'; i--)
        {
            hexDecodeTable[i] = (byte)(i - '0');
        }

        for (int i = (byte)'F'; i >= 'A'; i--)
        {
            hexDecodeTable[i] = (byte)(i - 'A' + 10);
        }

        for (int i = (byte)'f'; i >= 'a'; i--)
        {
            hexDecodeTable[i] = (byte)(i - 'a' + 10);
        }

        for (int i = 0; i < 10; i++)
        {
            hexDigits[i] = (char)(i + '0');
        }

        for (int i = 10; i <= 15; i++)
        {
            hexDigits[i] = (char)(i + 'A' - 10);
        }
    }

    // Converts an Array of bytes into a string of hex characters
    public static String encodeHex(byte[] bytes)
    {
        String result = null;
        if (bytes == null)
        {
            result = null;
        }
        else
        {
            int length = bytes.length;
            char[] chars = new char[length * 2];

            for (int i = 0; i < length; i++)
            {
            	int i_byte = (int)bytes[i];
            	if (i_byte < 0)
            		i_byte += 256; // Need to make sure we use the correct byte value that we expect instead of using it's signed value
                chars[i * 2] = hexDigits[i_byte >> 4];
                chars[(i * 2) + 1] =  hexDigits[i_byte & 15];
            }

            result = new String(chars);
        }

        return result;
    }

}
