package com.ringdroid.soundfile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for Ringdroid's SoundFile: decodes any sound that the machine's ffmpeg (Debian's)
 * reads into 16-bit PCM at the sound's own sample rate and channel count, and writes a part of it
 * as a WAV file.
 */
public class SoundFile {
    private int sampleRate;
    private int channels;
    private short[] samples;

    public static class InvalidInputException extends Exception {
        public InvalidInputException(String message) {
            super(message);
        }
    }

    public void ReadFile(File inputFile) throws IOException, InvalidInputException {
        if (!inputFile.isFile()) {
            throw new FileNotFoundException(inputFile.getPath());
        }
        Process process = new ProcessBuilder("ffmpeg", "-v", "error", "-i", inputFile.getPath(),
                "-f", "wav", "-acodec", "pcm_s16le", "-")
                .redirectError(ProcessBuilder.Redirect.to(new File("/dev/null"))).start();
        process.getOutputStream().close();
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        InputStream in = process.getInputStream();
        byte[] buffer = new byte[65536];
        for (int n; (n = in.read(buffer)) != -1; ) {
            wav.write(buffer, 0, n);
        }
        try {
            if (process.waitFor() != 0 || !readWav(ByteBuffer.wrap(wav.toByteArray()).order(ByteOrder.LITTLE_ENDIAN))) {
                throw new InvalidInputException("ffmpeg can't decode " + inputFile);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** Reads the format and the samples of the WAV that ffmpeg wrote to a pipe, chunk by chunk. */
    private boolean readWav(ByteBuffer wav) {
        int position = 12;
        while (position + 8 <= wav.limit()) {
            String id = new String(wav.array(), position, 4);
            int size = wav.getInt(position + 4);
            if (id.equals("fmt ")) {
                channels = wav.getShort(position + 10);
                sampleRate = wav.getInt(position + 12);
            } else if (id.equals("data") && channels > 0) {
                wav.position(position + 8);
                samples = new short[wav.remaining() / 2 / channels * channels];
                wav.asShortBuffer().get(samples);
                return samples.length > 0;
            }
            position += 8 + size + (size & 1);
        }
        return false;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }

    /** The number of samples in each channel. */
    public int getNumSamples() {
        return samples.length / channels;
    }

    /** The samples of all channels, interleaved. */
    public short[] getSamples() {
        return samples;
    }

    /** Writes the part from startTime to endTime, in seconds, as a 16-bit PCM WAV file. */
    public void WriteWAVFile(File outputFile, float startTime, float endTime) throws IOException {
        int start = Math.max(0, Math.round(startTime * sampleRate)) * channels;
        int end = Math.min(getNumSamples(), Math.round(endTime * sampleRate)) * channels;
        int dataSize = Math.max(0, end - start) * 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) channels).putInt(sampleRate)
                .putInt(sampleRate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16)
                .put("data".getBytes()).putInt(dataSize);
        wav.asShortBuffer().put(samples, start, dataSize / 2);
        try (OutputStream out = new FileOutputStream(outputFile)) {
            out.write(wav.array());
        }
    }
}
