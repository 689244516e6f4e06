/*
 * Decodes an LZMA stream into the byte stream. Each step reads an isMatch bit, then either decodes
 * one literal byte or a copy whose distance lands in reps[0] and whose length comes from a length
 * decoder. The shared state tracker and the reps history steer which probabilities each bit uses.
 * Both are updated by every packet, so packets must be decoded strictly in stream order.
 */
package codec.lzma;

import rangecoder.RangeDecoder;

import java.io.IOException;

import lz.ByteStream;

public final class LzmaDecoder extends LzmaCoder {

    private final LenDecoder       lenDecoder    = new LenDecoder();
    private final LenDecoder       repLenDecoder = new LenDecoder();
    private final ByteStream       byteStream;
    private final RangeDecoder     rangeDecoder;
    private final LiteralDecoder   literalDecoder;

    public LzmaDecoder( ByteStream byteStream, RangeDecoder rangeDecoder, int lc, int lp, int pb ) {
        super( pb );
        this.byteStream = byteStream;
        this.rangeDecoder = rangeDecoder;
        literalDecoder = new LiteralDecoder( lc, lp );
        reset();
    }

    @Override
    public void reset() {
        super.reset();

        literalDecoder.reset();
        lenDecoder.reset();
        repLenDecoder.reset();
    }

    public void decode() throws IOException {
        // Lets the stream finish a pending repeat before any new symbol is decoded.
        byteStream.repeatPending();

        while( byteStream.hasSpace() ) {
            // Low bits of the output position; for example, posMask 3 and position 13 give 1.
            int pos_state = byteStream.getPos() & posMask;

            if( rangeDecoder.decodeBit( isMatch[state.getState()], pos_state ) == 0 ) {
                literalDecoder.decode();
            } else {
                int len;

                // A 0 here means a fresh distance follows, and a 1 means a distance from the reps
                // history is reused.
                if( rangeDecoder.decodeBit( isRep, state.getState() ) == 0 ) {
                    len = decodeDistance( pos_state );
                } else {
                    len = decodeRep( pos_state );
                }

                // Copies len bytes that lie reps[0] positions back.
                byteStream.repeat( reps[0], len );
            }
        }

        rangeDecoder.normalize();
    }

    public boolean isFinished() {
        // A decoded distance of all ones reads as -1 in an int and marks the end of the stream.
        return reps[0] == -1;
    }

    /**
     * The parameter arrives as the position state and is then overwritten with the decoded length.
     */
    private int decodeDistance( int len ) throws IOException {
        state.updateAfterMatch();

        // Shift the distance history to make room for the new distance
        reps[3] = reps[2];
        reps[2] = reps[1];
        reps[1] = reps[0];

        len = lenDecoder.decodeLength( len );

        int posSlot = rangeDecoder.decodeBitTree( posSlotDecoders[getDistState( len )] );

        if( posSlot < 4 ) {
            reps[0] = posSlot;
        } else {
            // For example, posSlot 9 gives 3 extra bits and a base of (2|1)<<3 = 24, so the
            // distance falls in 24–31.
            int numDirectBits = ( posSlot >> 1 ) - 1;

            reps[0] = ( 2 | ( posSlot & 1 ) ) << numDirectBits;

            if( posSlot < 14 ) {
                reps[0] |= rangeDecoder.decodeReverseBitTree( posDecoders[posSlot - 4] );
            } else {
                // Slots 14 and up take the high extra bits raw, then the lowest 4 through the
                // align tree; slot 14 reads 2 raw bits and 4 aligned bits.
                reps[0] |= rangeDecoder.decodeDirectBits( numDirectBits - 4 ) << 4;
                reps[0] |= rangeDecoder.decodeReverseBitTree( alignDecoder );
            }
        }

        return len;
    }

    private int decodeRep( int posState ) throws IOException {
        // A 0 on isRepG0 followed by a 0 on isRep0Long is a short rep, which reuses reps[0] for
        // exactly one byte.
        if( rangeDecoder.decodeBit( isRepG0, state.getState() ) == 0 ) {
            if( rangeDecoder.decodeBit( isRep0Long[state.getState()], posState ) == 0 ) {
                state.updateAfterShortRep();

                return 1;
            }
        } else {
            int distance;

            if( rangeDecoder.decodeBit( isRepG1, state.getState() ) == 0 ) {
                distance = reps[1];
            } else {
                if( rangeDecoder.decodeBit( isRepG2, state.getState() ) == 0 ) {
                    distance = reps[2];
                } else {
                    distance = reps[3];
                    reps[3] = reps[2];
                }

                reps[2] = reps[1];
            }

            // The chosen distance moves to the front, and the ones before it each shift back one
            // place.
            reps[1] = reps[0];
            reps[0] = distance;
        }
        state.updateAfterRep();

        return repLenDecoder.decodeLength( posState );
    }

    private final class LiteralDecoder extends LiteralCoderBase {
        private final LiteralSubcoder[] subcoders;

        LiteralDecoder( int lc, int lp ) {
            super( lc, lp );

            // One subcoder per context: lc 3 and lp 0 give 8.
            subcoders = new LiteralSubcoder[1 << ( lc + lp )];

            for( var i = 0; i < subcoders.length; ++i )
                subcoders[i] = new LiteralSubcoder();
        }

        void decode() throws IOException {
            int plainSubcoder = getSubcoderIndex( byteStream.getByte( 0 ), byteStream.getPos() );

            subcoders[plainSubcoder].decodeSymbol();
        }

        void reset() {
            for( var i = 0; i < subcoders.length; ++i )
                subcoders[i].reset();
        }

        private final class LiteralSubcoder extends LiteralSubcoderBase {
            void decodeSymbol() throws IOException {
                int symbol = 1;

                if( state.isLiteral() ) {
                    // Reads 8 bits, most significant first; symbol starts at 1 and ends in
                    // 0x100–0x1FF, and the byte cast drops the top bit.
                    do symbol = ( symbol << 1 ) | rangeDecoder.decodeBit( probs, symbol ); while( symbol < 0x100 );
                } else {
                    // After a match the byte at the last distance steers the probabilities
                    int matchByte = byteStream.getByte( reps[0] );
                    int offset = 0x100;

                    do {
                        matchByte <<= 1;

                        int matchBit = matchByte & offset;

                        int bit = rangeDecoder.decodeBit( probs, offset + matchBit + symbol );

                        symbol = ( symbol << 1 ) | bit;

                        // offset stays 0x100 only while the decoded bit equals the match bit.
                        // After the first mismatch it becomes 0, and the remaining bits use the
                        // plain probabilities.
                        offset &= ~matchBit ^ -bit;
                    } while( symbol < 0x100 );
                }

                byteStream.putByte( (byte)symbol );
                state.updateAfterLiteral();
            }
        }
    }

    private class LenDecoder extends TreeDecoderBase {
        int decodeLength( int len ) throws IOException {
            // Lengths from low start at 2, from mid at 10 and from high at 18.
            if( rangeDecoder.decodeBit( choice, 0 ) == 0 )
                return rangeDecoder.decodeBitTree( low[len] ) + 2;

            if( rangeDecoder.decodeBit( choice, 1 ) == 0 )
                return rangeDecoder.decodeBitTree( mid[len] ) + 2 + 8;

            return rangeDecoder.decodeBitTree( high ) + 2 + 8 + 8;
        }
    }
}
