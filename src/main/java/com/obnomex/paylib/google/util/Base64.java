package com.obnomex.paylib.google.util;

/**
 * Plain Base64 (RFC 4648 alphabet) as used for store keys and signatures.
 */
public class Base64
{
    private Base64()
    {
    }

    /**
     * Line breaks and other whitespace in the input are ignored.
     */
    public static byte[] decode(String s) throws Base64DecoderException
    {
        if (s == null)
            throw new Base64DecoderException("null input");
        try
        {
            return java.util.Base64.getDecoder().decode(s.replaceAll("\\s", ""));
        }
        catch (IllegalArgumentException e)
        {
            throw new Base64DecoderException("bad Base64 input", e);
        }
    }
}
