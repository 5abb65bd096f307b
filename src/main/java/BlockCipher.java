public final class BlockCipher 
{
    private int subkeys[] = new int[18];
    private int substitutionA[] = new int[256];
    private int substitutionB[] = new int[256];
    private int substitutionC[] = new int[256];
    private int substitutionD[] = new int[256];
    private byte block[] = new byte[8];
    private long seed;
    private int chainRight;
    private int chainLeft;
    private static int crc;

    public BlockCipher(String key)
    {
        byte k[] = key.getBytes();
        int len  = key.getBytes().length;
        seed      = 25215062877L;
        initTables();      
        expandKey(k, 0, len);
    }
    
    private void expandKey(byte key[], int of, int len) 
    {
        if(len == 0)
        {
            return;
        }
        int j1 = 0;
        int l1 = of;
        int mark = of + len;
        
        for(int k1 = 0; k1 < 18; k1++) 
        {
            for(int j2 = 0; j2 < 4; j2++)
            {
                j1 = j1 << 8 | key[of] & 0xff;     
                if(++of == mark) 
                {
                    of = l1;
                }
            }
            subkeys[k1] ^= j1;
        }
        
        for(int bi = 0; bi < 8; bi++)
        {
            block[bi] = 0;
        }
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

    private int encryptBlock(byte in[], int inOffset, byte out[], int outOffset, int len) 
    {
        int i2 = subkeys[0];
        int j2 = subkeys[1];
        int k2 = subkeys[2];
        int l2 = subkeys[3];
        int i3 = subkeys[4];
        int j3 = subkeys[5];
        int k3 = subkeys[6];
        int l3 = subkeys[7];
        int i4 = subkeys[8];
        int j4 = subkeys[9];
        int k4 = subkeys[10];
        int l4 = subkeys[11];
        int i5 = subkeys[12];
        int j5 = subkeys[13];
        int k5 = subkeys[14];
        int l5 = subkeys[15];
        int i6 = subkeys[16];
        int j6 = subkeys[17];
        int A[] = substitutionA;
        int B[] = substitutionB;
        int C[] = substitutionC;
        int D[] = substitutionD;
        for(; inOffset < 8; inOffset++) 
        {
            int k6 = in[inOffset++] << 24 | in[inOffset++] << 16 & 0xff0000 | in[inOffset++] << 8 & 0xff00 | in[inOffset] & 0xff;
            int l6 = in[++inOffset] << 24 | in[++inOffset] << 16 & 0xff0000 | in[++inOffset] << 8 & 0xff00 | in[++inOffset] & 0xff;
            int i7 = k6 ^ i2;
            int k7 = l6 ^ (j2 ^ (A[i7 >>>  24] + B[i7 >>> 16 & 0xff] ^ C[i7 >>>  8 & 0xff]) + D[i7 & 0xff]);
            i7 ^= k2 ^ (A[k7 >>>  24] + B[k7 >>> 16 & 0xff] ^ C[k7 >>>  8 & 0xff]) + D[k7 & 0xff];
            k7 ^= l2 ^ (A[i7 >>>  24] + B[i7 >>> 16 & 0xff] ^ C[i7 >>>  8 & 0xff]) + D[i7 & 0xff];
            i7 ^= i3 ^ (A[k7 >>>  24] + B[k7 >>> 16 & 0xff] ^ C[k7 >>>  8 & 0xff]) + D[k7 & 0xff];
            k7 ^= j3 ^ (A[i7 >>>  24] + B[i7 >>> 16 & 0xff] ^ C[i7 >>>  8 & 0xff]) + D[i7 & 0xff];
            i7 ^= k3 ^ (A[k7 >>>  24] + B[k7 >>> 16 & 0xff] ^ C[k7 >>>  8 & 0xff]) + D[k7 & 0xff];
            k7 ^= l3 ^ (A[i7 >>>  24] + B[i7 >>> 16 & 0xff] ^ C[i7 >>>  8 & 0xff]) + D[i7 & 0xff];
            i7 ^= i4 ^ (A[k7 >>>  24] + B[k7 >>> 16 & 0xff] ^ C[k7 >>>  8 & 0xff]) + D[k7 & 0xff];
            k7 ^= j4 ^ (A[i7 >>>  24] + B[i7 >>> 16 & 0xff] ^ C[i7 >>>  8 & 0xff]) + D[i7 & 0xff];
            i7 ^= k4 ^ (A[k7 >>>  24] + B[k7 >>> 16 & 0xff] ^ C[k7 >>>  8 & 0xff]) + D[k7 & 0xff];
            k7 ^= l4 ^ (A[i7 >>>  24] + B[i7 >>> 16 & 0xff] ^ C[i7 >>>  8 & 0xff]) + D[i7 & 0xff];
            i7 ^= i5 ^ (A[k7 >>>  24] + B[k7 >>> 16 & 0xff] ^ C[k7 >>>  8 & 0xff]) + D[k7 & 0xff];
            k7 ^= j5 ^ (A[i7 >>>  24] + B[i7 >>> 16 & 0xff] ^ C[i7 >>>  8 & 0xff]) + D[i7 & 0xff];
            i7 ^= k5 ^ (A[k7 >>>  24] + B[k7 >>> 16 & 0xff] ^ C[k7 >>>  8 & 0xff]) + D[k7 & 0xff];
            k7 ^= l5 ^ (A[i7 >>>  24] + B[i7 >>> 16 & 0xff] ^ C[i7 >>>  8 & 0xff]) + D[i7 & 0xff];
            i7 ^= i6 ^ (A[k7 >>>  24] + B[k7 >>> 16 & 0xff] ^ C[k7 >>>  8 & 0xff]) + D[k7 & 0xff];
            k7 ^= j6;
            out[outOffset++] = (byte)(k7 >> 24);
            out[outOffset++] = (byte)(k7 >>> 16);
            out[outOffset++] = (byte)(k7 >>>  8);
            out[outOffset++] = (byte)k7;
            out[outOffset++] = (byte)(i7 >> 24);
            out[outOffset++] = (byte)(i7 >>> 16);
            out[outOffset++] = (byte)(i7 >>>  8);
            out[outOffset++] = (byte)i7;
        }

        return 8;
    }

    private static final int readInt(byte block[], int off)
    {
        return block[off] << 24 | (block[off + 1] & 0xff) << 16 | (block[off + 2] & 0xff) << 8 | block[off + 3] & 0xff;
    }

    private synchronized int nextRandom()
    {
        seed = seed * 25214903917L + 11L & 0xffffffffffffL;
        return (int)(seed >>> 16);
    }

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
    
    private int alignToBlock(int len)
    {
        int rem = len % 8;
        if(rem == 0)
        {
            return len;
        }
        return len - rem + 8;
    }

    public final String toHex(byte[] bytes) 
    {
        int len = bytes.length;
        StringBuffer stringBuffer = new StringBuffer(len);
        for(int i = 0; i < len; i++) 
        {
            int u = bytes[i] & 0xff;
            if(u < 16) 
            {
                String output = "0" + Integer.toHexString(u).toString();
                stringBuffer.append(output);
            } 
            else 
            {
                stringBuffer.append(Integer.toHexString(u));
            }
        }
        return stringBuffer.toString();
    }
    
    public final byte[] encrypt(byte[] out, String s)
    {
        chainRight = 0;
        chainLeft  = 0;
        byte input[]  = new byte[alignToBlock(s.getBytes().length)];
        byte stringb[] = s.getBytes();
        byte output[] = new byte[alignToBlock(stringb.length)];

        for(int i = 0; i < input.length; i++)
        {
            if(i < stringb.length) 
            {
                input[i] = stringb[i];
            } 
            else
            {
                 input[i] = 0;
            }
        }

        int inputLen = input.length;
        int k = 0;
        int outOffset = 0;
        byte out2[] = output;
        byte in[] = input;
        int len = inputLen;
        int kstart = k;
        int kend = k + (len - len % 8);
        int i2 = subkeys[0];
        int j2 = subkeys[1];
        int k2 = subkeys[2];
        int l2 = subkeys[3];
        int i3 = subkeys[4];
        int j3 = subkeys[5];
        int k3 = subkeys[6];
        int l3 = subkeys[7];
        int i4 = subkeys[8];
        int j4 = subkeys[9];
        int k4 = subkeys[10];
        int l4 = subkeys[11];
        int i5 = subkeys[12];
        int j5 = subkeys[13];
        int k5 = subkeys[14];
        int l5 = subkeys[15];
        int i6 = subkeys[16];
        int j6 = subkeys[17];
        int A[] = substitutionA;
        int B[] = substitutionB;
        int C[] = substitutionC;
        int D[] = substitutionD;
        int k8 = chainLeft;
        int l8 = chainRight;
        // each block is chained with the previous ciphertext block
        for(k = kstart; k < kend;)
        {
            int k6 = in[k++] << 24 | in[k++] << 16 & 0xff0000 | in[k++] << 8  & 0xff00 | in[k++] & 0xff;
            int l6 = in[k++] << 24 | in[k++] << 16 & 0xff0000 | in[k++] << 8  & 0xff00 | in[k++] & 0xff;
            k6 ^= k8;
            l6 ^= l8;
            int i7 = k6 ^ i2;
            int k7 = l6 ^ (j2 ^ (A[i7 >>>  24] + B[i7 >>> 16 & 0xff] ^ C[i7 >>>  8 & 0xff]) + D[i7 & 0xff]);
            i7 ^= k2 ^ (A[k7 >>>  24] + B[k7 >>> 16 & 0xff] ^ C[k7 >>>  8 & 0xff]) + D[k7 & 0xff];
            k7 ^= l2 ^ (A[i7 >>>  24] + B[i7 >>> 16 & 0xff] ^ C[i7 >>>  8 & 0xff]) + D[i7 & 0xff];
            i7 ^= i3 ^ (A[k7 >>>  24] + B[k7 >>> 16 & 0xff] ^ C[k7 >>>  8 & 0xff]) + D[k7 & 0xff];
            k7 ^= j3 ^ (A[i7 >>>  24] + B[i7 >>> 16 & 0xff] ^ C[i7 >>>  8 & 0xff]) + D[i7 & 0xff];
            i7 ^= k3 ^ (A[k7 >>>  24] + B[k7 >>> 16 & 0xff] ^ C[k7 >>>  8 & 0xff]) + D[k7 & 0xff];
            k7 ^= l3 ^ (A[i7 >>>  24] + B[i7 >>> 16 & 0xff] ^ C[i7 >>>  8 & 0xff]) + D[i7 & 0xff];
            i7 ^= i4 ^ (A[k7 >>>  24] + B[k7 >>> 16 & 0xff] ^ C[k7 >>>  8 & 0xff]) + D[k7 & 0xff];
            k7 ^= j4 ^ (A[i7 >>>  24] + B[i7 >>> 16 & 0xff] ^ C[i7 >>>  8 & 0xff]) + D[i7 & 0xff];
            i7 ^= k4 ^ (A[k7 >>>  24] + B[k7 >>> 16 & 0xff] ^ C[k7 >>>  8 & 0xff]) + D[k7 & 0xff];
            k7 ^= l4 ^ (A[i7 >>>  24] + B[i7 >>> 16 & 0xff] ^ C[i7 >>>  8 & 0xff]) + D[i7 & 0xff];
            i7 ^= i5 ^ (A[k7 >>>  24] + B[k7 >>> 16 & 0xff] ^ C[k7 >>>  8 & 0xff]) + D[k7 & 0xff];
            k7 ^= j5 ^ (A[i7 >>>  24] + B[i7 >>> 16 & 0xff] ^ C[i7 >>>  8 & 0xff]) + D[i7 & 0xff];
            i7 ^= k5 ^ (A[k7 >>>  24] + B[k7 >>> 16 & 0xff] ^ C[k7 >>>  8 & 0xff]) + D[k7 & 0xff];
            k7 ^= l5 ^ (A[i7 >>>  24] + B[i7 >>> 16 & 0xff] ^ C[i7 >>>  8 & 0xff]) + D[i7 & 0xff];
            i7 ^= i6 ^ (A[k7 >>>  24] + B[k7 >>> 16 & 0xff] ^ C[k7 >>>  8 & 0xff]) + D[k7 & 0xff];
            k7 ^= j6;
            out2[outOffset++] = (byte)(k7 >> 24);
            out2[outOffset++] = (byte)(k7 >>> 16);
            out2[outOffset++] = (byte)(k7 >>>  8);
            out2[outOffset++] = (byte)k7;
            out2[outOffset++] = (byte)(i7 >> 24);
            out2[outOffset++] = (byte)(i7 >>> 16);
            out2[outOffset++] = (byte)(i7 >>>  8);
            out2[outOffset++] = (byte)i7;
            k8 = k7;
            l8 = i7;
        }
        chainLeft  = k8;
        chainRight = l8;
        return output;
    }

    // CRC-32 over the encrypted bytes, returned as hex
    public final String encryptWithChecksum(byte[] key, String text)
    {
        byte enc[] = encrypt(key, text);
        for (int i = 0; i < enc.length; i++) 
        {
            int j = crc;
            j = j >>> 8 & 0xffffff;
            int k = (crc ^ enc[i]) & 0xff;
            for (int l = 8; l > 0; l--) 
            {
                if ((k & 1) == 1) 
                {
                    k = k >>> 1 ^ 0xedb88320;
                } 
                else
                {
                    k >>>= 1;
                }
            }
            j ^= k;
            crc = j;
        }
        int value = crc;
        crc = 0;
        return Integer.toHexString(value);
    }
    
}
