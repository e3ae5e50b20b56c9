/*
 * Wraps 16-bit mono or stereo PCM in ALAC frames without compressing it. init checks the format
 * and creates the BitWriter. encode points that writer at the caller's output buffer for each
 * frame. release drops the writer, so encode works only between init and release.
 */
package com.doubleTwist.media;

import unnamed.BitWriter;

/**
 * Encodes 16-bit PCM, little-endian with interleaved channels, into ALAC frames. Each frame is an
 * uncompressed ("escape") frame, which every ALAC decoder reads: the channel element header, the
 * samples big-endian in the same interleaved order, and the end tag, padded to a whole byte.
 */
public class ALACEncoder {
    private static final int ID_SCE = 0;
    private static final int ID_CPE = 1;
    private static final int ID_END = 7;

    private int channels;
    private int framesPerPacket;
    private BitWriter writer;

    public void init(int sampleRate, int channels, int bitsPerSample, int framesPerPacket) {
        if (bitsPerSample != 16 || channels < 1 || channels > 2) {
            throw new IllegalArgumentException(channels + " channels of " + bitsPerSample + " bits");
        }
        this.channels = channels;
        this.framesPerPacket = framesPerPacket;
        writer = new BitWriter(null);
    }

    /**
     * Encodes all of pcm into one frame written to out from offset; returns the bytes written. A
     * frame shorter than framesPerPacket carries its frame count.
     */
    public int encode(byte[] pcm, byte[] out, int offset) {
        // Each frame takes 2 bytes per channel, so 1408 stereo bytes hold 352 frames; leftover
        // bytes are dropped.
        int frames = pcm.length / (2 * channels);
        boolean partial = frames != framesPerPacket;
        writer.setBuffer(out, offset * 8);
        writer.writeBits(channels == 2 ? ID_CPE : ID_SCE, 3);
        writer.writeBits(0, 4);  // element instance tag
        writer.writeBits(0, 12); // unused
        writer.writeBits(partial ? 1 : 0, 1);
        writer.writeBits(0, 2);  // bytes shifted
        writer.writeBits(1, 1);  // escape: uncompressed samples follow
        if (partial) {
            writer.writeInt(frames);
        }
        // i steps over bytes: the input's first, low byte is placed below its high byte to form
        // each 16-bit sample.
        for (int i = 0; i < frames * channels * 2; i += 2) {
            writer.writeBits((pcm[i + 1] & 0xFF) << 8 | (pcm[i] & 0xFF), 16);
        }
        writer.writeBits(ID_END, 3);
        // The size is counted, not read from the writer: 23 header bits, the optional 32-bit
        // count, 16 bits per sample and the 3-bit end tag. A full stereo frame of 352 gives 23 +
        // 11264 + 3 = 11290 bits, rounded up to 1412 bytes.
        int bits = 23 + (partial ? 32 : 0) + frames * channels * 16 + 3;
        return (bits + 7) / 8;
    }

    public void release() {
        writer = null;
    }
}
