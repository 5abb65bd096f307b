/**
 * Encrypts strings with a keyed 64-bit block cipher: a 16-round Feistel network over two 32-bit
 * halves, driven by 18 round subkeys and four 256-entry lookup tables. The constructor fills the
 * subkeys and tables from a fixed-seed 48-bit linear congruential generator. For a non-empty key,
 * expandKey then mixes in the key bytes and rebuilds the subkeys and tables by repeatedly
 * encrypting a running block. encrypt zero-pads the text to whole 8-byte blocks and chains each
 * block with the previous ciphertext block, starting from zero. encryptWithChecksum runs encrypt
 * and folds the output into a CRC-32 style checksum returned as hex.
 */
public final class BlockCipher 
{
    /**
     * Round subkeys: 0 is XORed into the left half before the rounds, 1 to 16 enter one round
     * each, and 17 is XORed into the right half at the end.
     */
    private int subkeys[] = new int[18];
    /**
     * The round function reads one table per byte of a 32-bit half, with the most significant byte
     * indexing substitutionA, and combines the four entries with 32-bit wraparound.
     */
    private int substitutionA[] = new int[256];
    private int substitutionB[] = new int[256];
    private int substitutionC[] = new int[256];
    private int substitutionD[] = new int[256];
    /**
     * Running buffer used only by expandKey: it starts zeroed, and each encryption feeds its
     * output into the next.
     */
    private byte block[] = new byte[8];
    /**
     * Generator state; only its low 48 bits are kept after each step.
     */
    private long seed;
    /**
     * Chain values for the next block, reset at the start of every encrypt call and holding the
     * last ciphertext words afterwards.
     */
    private int chainRight;
    private int chainLeft;
    /**
     * Static, so calls on any instance share this one register; encryptWithChecksum clears it
     * after each use.
     */
    private static int crc;

    /**
     * initTables must run first, because expandKey XORs key bytes into the generator-filled
     * subkeys and encrypts with the tables. getBytes uses the platform default charset, so one key
     * string can give different bytes on platforms whose defaults differ.
     */
    public BlockCipher(String key)
    {
        byte bytes[] = key.getBytes();
        seed      = 25215062877L;
        initTables();      
        expandKey(bytes, 0, bytes.length);
    }
    
    private void expandKey(byte key[], int offset, int len) 
    {
        // With an empty key the generator-filled subkeys and tables stay as they are and form the
        // whole key state.
        if(len == 0)
        {
            return;
        }
        int word = 0;
        int start = offset;
        int end = offset + len;
        
        // Packs the key bytes big-endian into 18 words, wrapping to the start of the key when it
        // runs out; a 3-byte key k0 k1 k2 gives word 0 = k0 k1 k2 k0 and word 1 = k1 k2 k0 k1.
        for(int i = 0; i < 18; i++) 
        {
            for(int b = 0; b < 4; b++)
            {
                // Masking with 0xff stops a negative byte from sign-extending over the bytes
                // already shifted in; after four shifts the previous word is fully pushed out.
                word = word << 8 | key[offset] & 0xff;     
                if(++offset == end) 
                {
                    offset = start;
                }
            }
            subkeys[i] ^= word;
        }
        
        for(int bi = 0; bi < 8; bi++)
        {
            block[bi] = 0;
        }
        // Each encryption yields two words, so 9 encryptions replace the 18 subkeys and 128 fill
        // each 256-entry table; each encryption already uses the values replaced before it.
        int l = 0;
        while(l < 18) 
        {
            encryptBlock(block, 0, block, 0, 8);
            subkeys[l++] = readInt(block, 0);
            subkeys[l++] = readInt(block, 4);
        }
        int x = 0;
        while(x < 256) 
        {
            encryptBlock(block, 0, block, 0, 8);
            substitutionA[x++] = readInt(block, 0);
            substitutionA[x++] = readInt(block, 4);
        }
        int z = 0;
        while(z < 256)
        {
            encryptBlock(block, 0, block, 0, 8);
            substitutionB[z++] = readInt(block, 0);
            substitutionB[z++] = readInt(block, 4);
        }
        int c = 0;
        while(c < 256)
        {
            encryptBlock(block, 0, block, 0, 8);
            substitutionC[c++] = readInt(block, 0);
            substitutionC[c++] = readInt(block, 4);
        }
        int v = 0;
        while(v < 256) 
        {
            encryptBlock(block, 0, block, 0, 8);
            substitutionD[v++] = readInt(block, 0);
            substitutionD[v++] = readInt(block, 4);
        }
    }

    /**
     * Encrypts the 8 bytes at in[inOffset] into out[outOffset]; with inOffset 0, as in every call
     * here, the body runs once because the index moves 7 inside it and 1 in the update. It returns
     * 8 whatever len is.
     */
    private int encryptBlock(byte in[], int inOffset, byte out[], int outOffset, int len) 
    {
        int p0 = subkeys[0];
        int p1 = subkeys[1];
        int p2 = subkeys[2];
        int p3 = subkeys[3];
        int p4 = subkeys[4];
        int p5 = subkeys[5];
        int p6 = subkeys[6];
        int p7 = subkeys[7];
        int p8 = subkeys[8];
        int p9 = subkeys[9];
        int p10 = subkeys[10];
        int p11 = subkeys[11];
        int p12 = subkeys[12];
        int p13 = subkeys[13];
        int p14 = subkeys[14];
        int p15 = subkeys[15];
        int p16 = subkeys[16];
        int p17 = subkeys[17];
        int A[] = substitutionA;
        int B[] = substitutionB;
        int C[] = substitutionC;
        int D[] = substitutionD;
        for(; inOffset < 8; inOffset++) 
        {
            // Reads bytes 0 to 3 big-endian; each mask after a shift strips sign extension from a
            // negative byte. The index is left on byte 3, so the pre-increments on the next line
            // read bytes 4 to 7.
            int left = in[inOffset++] << 24 | in[inOffset++] << 16 & 0xff0000 | in[inOffset++] << 8 & 0xff00 | in[inOffset] & 0xff;
            int right = in[++inOffset] << 24 | in[++inOffset] << 16 & 0xff0000 | in[++inOffset] << 8 & 0xff00 | in[++inOffset] & 0xff;
            int xl = left ^ p0;
            // Each round XORs one half with its subkey and with F of the other half, where F =
            // ((A[b0] + B[b1]) ^ C[b2]) + D[b3] over that half's bytes from most to least
            // significant. The grouping follows from Java precedence, where + binds tighter than
            // ^.
            int xr = right ^ (p1 ^ (A[xl >>>  24] + B[xl >>> 16 & 0xff] ^ C[xl >>>  8 & 0xff]) + D[xl & 0xff]);
            xl ^= p2 ^ (A[xr >>>  24] + B[xr >>> 16 & 0xff] ^ C[xr >>>  8 & 0xff]) + D[xr & 0xff];
            xr ^= p3 ^ (A[xl >>>  24] + B[xl >>> 16 & 0xff] ^ C[xl >>>  8 & 0xff]) + D[xl & 0xff];
            xl ^= p4 ^ (A[xr >>>  24] + B[xr >>> 16 & 0xff] ^ C[xr >>>  8 & 0xff]) + D[xr & 0xff];
            xr ^= p5 ^ (A[xl >>>  24] + B[xl >>> 16 & 0xff] ^ C[xl >>>  8 & 0xff]) + D[xl & 0xff];
            xl ^= p6 ^ (A[xr >>>  24] + B[xr >>> 16 & 0xff] ^ C[xr >>>  8 & 0xff]) + D[xr & 0xff];
            xr ^= p7 ^ (A[xl >>>  24] + B[xl >>> 16 & 0xff] ^ C[xl >>>  8 & 0xff]) + D[xl & 0xff];
            xl ^= p8 ^ (A[xr >>>  24] + B[xr >>> 16 & 0xff] ^ C[xr >>>  8 & 0xff]) + D[xr & 0xff];
            xr ^= p9 ^ (A[xl >>>  24] + B[xl >>> 16 & 0xff] ^ C[xl >>>  8 & 0xff]) + D[xl & 0xff];
            xl ^= p10 ^ (A[xr >>>  24] + B[xr >>> 16 & 0xff] ^ C[xr >>>  8 & 0xff]) + D[xr & 0xff];
            xr ^= p11 ^ (A[xl >>>  24] + B[xl >>> 16 & 0xff] ^ C[xl >>>  8 & 0xff]) + D[xl & 0xff];
            xl ^= p12 ^ (A[xr >>>  24] + B[xr >>> 16 & 0xff] ^ C[xr >>>  8 & 0xff]) + D[xr & 0xff];
            xr ^= p13 ^ (A[xl >>>  24] + B[xl >>> 16 & 0xff] ^ C[xl >>>  8 & 0xff]) + D[xl & 0xff];
            xl ^= p14 ^ (A[xr >>>  24] + B[xr >>> 16 & 0xff] ^ C[xr >>>  8 & 0xff]) + D[xr & 0xff];
            xr ^= p15 ^ (A[xl >>>  24] + B[xl >>> 16 & 0xff] ^ C[xl >>>  8 & 0xff]) + D[xl & 0xff];
            xl ^= p16 ^ (A[xr >>>  24] + B[xr >>> 16 & 0xff] ^ C[xr >>>  8 & 0xff]) + D[xr & 0xff];
            // After the 16th round the halves are written swapped: xr first, then xl.
            xr ^= p17;
            out[outOffset++] = (byte)(xr >> 24);
            out[outOffset++] = (byte)(xr >>> 16);
            out[outOffset++] = (byte)(xr >>>  8);
            out[outOffset++] = (byte)xr;
            out[outOffset++] = (byte)(xl >> 24);
            out[outOffset++] = (byte)(xl >>> 16);
            out[outOffset++] = (byte)(xl >>>  8);
            out[outOffset++] = (byte)xl;
        }

        return 8;
    }

    /**
     * Big-endian word from four bytes; the first byte needs no mask because shifting it by 24
     * pushes its sign-extended bits out.
     */
    private static final int readInt(byte block[], int off)
    {
        return block[off] << 24 | (block[off + 1] & 0xff) << 16 | (block[off + 2] & 0xff) << 8 | block[off + 3] & 0xff;
    }

    /**
     * Steps a 48-bit linear congruential generator (multiply by 25214903917, add 11, keep the low
     * 48 bits) and returns bits 16 to 47 as an int. synchronized keeps concurrent steps from
     * interleaving on seed.
     */
    private synchronized int nextRandom()
    {
        seed = seed * 25214903917L + 11L & 0xffffffffffffL;
        return (int)(seed >>> 16);
    }

    /**
     * Fills the subkeys first, then the four tables interleaved by index (A[0], B[0], C[0], D[0],
     * A[1], ...). With the fixed seed every instance starts from the same values, and reordering
     * these calls changes every derived key schedule.
     */
    private void initTables() 
    {
        for(int i = 0; i < subkeys.length; i++)
        {
            subkeys[i] = nextRandom();
        }

        for(int j = 0; j < substitutionA.length; j++)
        {
            substitutionA[j] = nextRandom();
            substitutionB[j] = nextRandom();
            substitutionC[j] = nextRandom();
            substitutionD[j] = nextRandom();
        }
    }
    
    /**
     * Rounds up to a multiple of 8: 13 has remainder 5 and gives 13 - 5 + 8 = 16, 16 stays 16, and
     * 0 stays 0.
     */
    private int alignToBlock(int len)
    {
        int rem = len % 8;
        if(rem == 0)
        {
            return len;
        }
        return len - rem + 8;
    }

    /**
     * Two lowercase hex digits per byte; byte 5 gives "05", because single digits get a leading
     * zero, and byte -1 masks to 255 and gives "ff".
     */
    public final String toHex(byte[] bytes) 
    {
        int len = bytes.length;
        StringBuffer stringBuffer = new StringBuffer(len);
        for(int i = 0; i < len; i++) 
        {
            int u = bytes[i] & 0xff;
            if(u < 16) 
            {
                stringBuffer.append("0" + Integer.toHexString(u));
            } 
            else 
            {
                stringBuffer.append(Integer.toHexString(u));
            }
        }
        return stringBuffer.toString();
    }
    
    /**
     * Pads the text's default-charset bytes with zeros to the next multiple of 8 and encrypts
     * block by block; 13 bytes become 16, and empty text gives an empty array.
     */
    public final byte[] encrypt(byte[] out, String s)
    {
        // Resetting the chain makes each call independent: the first block is XORed with zero.
        chainRight = 0;
        chainLeft  = 0;
        byte input[]  = new byte[alignToBlock(s.getBytes().length)];
        byte bytes[] = s.getBytes();
        byte output[] = new byte[alignToBlock(bytes.length)];

        for(int i = 0; i < input.length; i++)
        {
            if(i < bytes.length) 
            {
                input[i] = bytes[i];
            } 
            else
            {
                 input[i] = 0;
            }
        }

        int outOffset = 0;
        // input.length is already a multiple of 8, so end equals it.
        int end = input.length - input.length % 8;
        int p0 = subkeys[0];
        int p1 = subkeys[1];
        int p2 = subkeys[2];
        int p3 = subkeys[3];
        int p4 = subkeys[4];
        int p5 = subkeys[5];
        int p6 = subkeys[6];
        int p7 = subkeys[7];
        int p8 = subkeys[8];
        int p9 = subkeys[9];
        int p10 = subkeys[10];
        int p11 = subkeys[11];
        int p12 = subkeys[12];
        int p13 = subkeys[13];
        int p14 = subkeys[14];
        int p15 = subkeys[15];
        int p16 = subkeys[16];
        int p17 = subkeys[17];
        int A[] = substitutionA;
        int B[] = substitutionB;
        int C[] = substitutionC;
        int D[] = substitutionD;
        int lastLeft = chainLeft;
        int lastRight = chainRight;
        // each block is chained with the previous ciphertext block
        for(int inOffset = 0; inOffset < end;)
        {
            int left = input[inOffset++] << 24 | input[inOffset++] << 16 & 0xff0000 | input[inOffset++] << 8  & 0xff00 | input[inOffset++] & 0xff;
            int right = input[inOffset++] << 24 | input[inOffset++] << 16 & 0xff0000 | input[inOffset++] << 8  & 0xff00 | input[inOffset++] & 0xff;
            // Chaining: this plaintext block is XORed with the previous ciphertext block before
            // encryption.
            left ^= lastLeft;
            right ^= lastRight;
            int xl = left ^ p0;
            int xr = right ^ (p1 ^ (A[xl >>>  24] + B[xl >>> 16 & 0xff] ^ C[xl >>>  8 & 0xff]) + D[xl & 0xff]);
            xl ^= p2 ^ (A[xr >>>  24] + B[xr >>> 16 & 0xff] ^ C[xr >>>  8 & 0xff]) + D[xr & 0xff];
            xr ^= p3 ^ (A[xl >>>  24] + B[xl >>> 16 & 0xff] ^ C[xl >>>  8 & 0xff]) + D[xl & 0xff];
            xl ^= p4 ^ (A[xr >>>  24] + B[xr >>> 16 & 0xff] ^ C[xr >>>  8 & 0xff]) + D[xr & 0xff];
            xr ^= p5 ^ (A[xl >>>  24] + B[xl >>> 16 & 0xff] ^ C[xl >>>  8 & 0xff]) + D[xl & 0xff];
            xl ^= p6 ^ (A[xr >>>  24] + B[xr >>> 16 & 0xff] ^ C[xr >>>  8 & 0xff]) + D[xr & 0xff];
            xr ^= p7 ^ (A[xl >>>  24] + B[xl >>> 16 & 0xff] ^ C[xl >>>  8 & 0xff]) + D[xl & 0xff];
            xl ^= p8 ^ (A[xr >>>  24] + B[xr >>> 16 & 0xff] ^ C[xr >>>  8 & 0xff]) + D[xr & 0xff];
            xr ^= p9 ^ (A[xl >>>  24] + B[xl >>> 16 & 0xff] ^ C[xl >>>  8 & 0xff]) + D[xl & 0xff];
            xl ^= p10 ^ (A[xr >>>  24] + B[xr >>> 16 & 0xff] ^ C[xr >>>  8 & 0xff]) + D[xr & 0xff];
            xr ^= p11 ^ (A[xl >>>  24] + B[xl >>> 16 & 0xff] ^ C[xl >>>  8 & 0xff]) + D[xl & 0xff];
            xl ^= p12 ^ (A[xr >>>  24] + B[xr >>> 16 & 0xff] ^ C[xr >>>  8 & 0xff]) + D[xr & 0xff];
            xr ^= p13 ^ (A[xl >>>  24] + B[xl >>> 16 & 0xff] ^ C[xl >>>  8 & 0xff]) + D[xl & 0xff];
            xl ^= p14 ^ (A[xr >>>  24] + B[xr >>> 16 & 0xff] ^ C[xr >>>  8 & 0xff]) + D[xr & 0xff];
            xr ^= p15 ^ (A[xl >>>  24] + B[xl >>> 16 & 0xff] ^ C[xl >>>  8 & 0xff]) + D[xl & 0xff];
            xl ^= p16 ^ (A[xr >>>  24] + B[xr >>> 16 & 0xff] ^ C[xr >>>  8 & 0xff]) + D[xr & 0xff];
            xr ^= p17;
            output[outOffset++] = (byte)(xr >> 24);
            output[outOffset++] = (byte)(xr >>> 16);
            output[outOffset++] = (byte)(xr >>>  8);
            output[outOffset++] = (byte)xr;
            output[outOffset++] = (byte)(xl >> 24);
            output[outOffset++] = (byte)(xl >>> 16);
            output[outOffset++] = (byte)(xl >>>  8);
            output[outOffset++] = (byte)xl;
            // The next chain value follows output order: xr was written first, so it pairs with
            // the next block's left word.
            lastLeft = xr;
            lastRight = xl;
        }
        chainLeft  = lastLeft;
        chainRight = lastRight;
        return output;
    }

    // CRC-32 over the encrypted bytes, returned as hex
    public final String encryptWithChecksum(byte[] key, String text)
    {
        byte enc[] = encrypt(key, text);
        for (int i = 0; i < enc.length; i++) 
        {
            // Bytewise CRC step with no lookup table: shift the register right 8 bits, then XOR in
            // the byte's table entry, worked out by eight shift-and-conditional-XOR steps with the
            // reflected polynomial 0xedb88320.
            int next = crc >>> 8 & 0xffffff;
            // The 0xff mask drops the sign extension of the byte.
            int entry = (crc ^ enc[i]) & 0xff;
            for (int bit = 8; bit > 0; bit--) 
            {
                if ((entry & 1) == 1) 
                {
                    entry = entry >>> 1 ^ 0xedb88320;
                } 
                else
                {
                    entry >>>= 1;
                }
            }
            next ^= entry;
            crc = next;
        }
        // The register starts at zero and is not inverted before or after. Clearing it here makes
        // the next call start fresh. toHexString drops leading zeros, so 0x00ab12cd gives
        // "ab12cd".
        int value = crc;
        crc = 0;
        return Integer.toHexString(value);
    }
    
}
