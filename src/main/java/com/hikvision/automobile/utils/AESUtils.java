package com.hikvision.automobile.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES decryption of the vehicle telemetry block carried in the video stream.
 */
public class AESUtils {

    private static final String TAG = AESUtils.class.getSimpleName();

    /**
     * Decrypts the whole 16-byte blocks of in[0..inLen) with key (AES/ECB, mode 0) into out,
     * writing at most min(outLen, out.length) bytes.
     *
     * @return 0 on success; -1 without a valid key (16, 24 or 32 bytes) or for another mode;
     * -2 when decryption fails
     */
    public static int AESDecrypt(byte[] in, int inLen, byte[] out, int outLen, int mode, byte[] key) {
        if (key == null || (key.length != 16 && key.length != 24 && key.length != 32) || mode != 0
                || in == null || out == null) {
            HikLog.errorLog(TAG, "no valid key or mode");
            return -1;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
            byte[] plain = cipher.doFinal(in, 0, Math.min(inLen, in.length) / 16 * 16);
            System.arraycopy(plain, 0, out, 0, Math.min(plain.length, Math.min(outLen, out.length)));
            return 0;
        } catch (Exception e) {
            HikLog.errorLog(TAG, e.getMessage());
            return -2;
        }
    }
}
