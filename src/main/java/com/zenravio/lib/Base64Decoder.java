/*
 * Decodes standard Base64 text into bytes with a 256-entry lookup table that the static block
 * builds once. Characters outside the alphabet, including '=' padding, map to -1 and are skipped.
 */
package com.zenravio.lib;

final public class Base64Decoder {
    private static byte[] DECODE_TABLE = new byte[256];
    static {
        int i;
        for ( i=0; i < 256; i++ ) {
                DECODE_TABLE[(i)] = (byte)(-1);
        }

        for ( i= 'A'; i <= 'Z'; i++ ) {
            DECODE_TABLE[(i)] = (byte)(i-'A');
        }
          
        for ( i='a'; i <= 'z'; i++ ) {
            DECODE_TABLE[(i)] = (byte)(26+i-'a');
        }

        for ( i= '0'; i <= '9'; i++ ) {
            DECODE_TABLE[(i)] = (byte)(52+i-'0');
        }
          
        DECODE_TABLE[('+')] = (byte)(62);
          
        DECODE_TABLE[('/')] = (byte)(63);
    }
    
    /**
     * The output size is worked out before decoding: every 4 characters give 3 bytes, minus one
     * byte for each trailing '='. For example, "QQ==" gives (4+3)/4*3 = 3, minus 2, so 1 byte.
     */
    public final static byte[] decode( char[] data ) {
        int len = ((data.length + 3) / 4) * 3;
        if ( data.length > 0 && data[ data.length - 1 ] == '=' ) {
                --len; 
        }
        if ( data.length > 1 && data[ data.length - 2 ] == '=' ) --len;
        
        byte[] out = new byte[ len ];
      
        int shift = 0, accum = 0, index = 0;

        for ( int ix=0; ix < data.length; ix++ ) {
            byte value = DECODE_TABLE[ data[ix] & 0xFF ];
            if ( value >= 0 ){
                accum <<= 6;
                shift += 6;
                accum |= value;
                // Each valid character adds 6 bits to accum. Once 8 or more bits are waiting, the
                // top 8 become the next byte and the leftover bits stay in accum.
                if (shift >= 8) {
                    shift -= 8;
                    out[ index++ ] = (byte) ((accum >> shift) & 0xff);
                }
            }
        }
          
        // This is reached when skipped characters make the decoded byte count differ from the
        // predicted length, for example when the text contains whitespace.
        if ( index != out.length)
            throw new Error( "miscalculated data length!" );
        
        return out;      
    }
}
