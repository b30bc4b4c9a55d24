/*
 * Turns frames of unsigned 8-bit PCM into smoothed band levels between 0 and 1. update() removes
 * the DC offset and applies a Hann window, then runs an in-place radix-2 FFT over buffers cached
 * by prepare(). It takes the peak magnitude in each logarithmically spaced band, from 65 Hz up to
 * 12 kHz or 45% of the sample rate, and compresses it logarithmically. Each frame's loudness goes
 * into a small ring buffer, and higher bands read older entries so loudness changes ripple across
 * the bars. Levels persist between calls until reset().
 */
package cn.ka587.xingling;

import java.util.Arrays;

/** Log-band FFT spectrum with a short rhythmic memory. */
public final class NativeAudioSpectrum {
    private final float[] levels;
    private final float[] bands;
    /**
     * Ring of per-frame RMS values, two longer than the level count, so the largest delay update()
     * uses still lands on a stored frame.
     */
    private final float[] rhythm;
    private double[] real, imaginary, window;
    private double[] cosine, sine;
    private int rhythmHead;

    public NativeAudioSpectrum(int bands) {
        // At least four bands; the band scratch array and the rhythm ring follow this length.
        levels = new float[Math.max(4, bands)];
        this.bands = new float[levels.length];
        rhythm = new float[levels.length + 2];
    }

    public void reset() {
        Arrays.fill(levels, 0f);
        Arrays.fill(bands, 0f);
        Arrays.fill(rhythm, 0f);
        rhythmHead = 0;
    }

    private void prepare(int size) {
        // Buffers and tables are rebuilt only when the frame size changes.
        if (real != null && real.length == size) return;
        real = new double[size];
        imaginary = new double[size];
        window = new double[size];
        int half = size / 2;
        cosine = new double[half];
        sine = new double[half];
        for (int index = 0; index < size; index++) {
            window[index] = .5 - .5 * Math.cos(2 * Math.PI * index / (size - 1));
        }
        for (int index = 0; index < half; index++) {
            // Twiddle factors for angles -2πk/N with k below N/2. fft() steps through them with a
            // stride of N/block.
            cosine[index] = Math.cos(-2 * Math.PI * index / size);
            sine[index] = Math.sin(-2 * Math.PI * index / size);
        }
    }

    private void fft(int size) {
        // Bit-reversal reordering. Only the real array is swapped because update() zeroes every
        // imaginary entry before calling.
        for (int index = 1, reversed = 0; index < size; index++) {
            int bit = size >> 1;
            while ((reversed & bit) != 0) {
                reversed ^= bit;
                bit >>= 1;
            }
            reversed ^= bit;
            if (index < reversed) {
                double value = real[index];
                real[index] = real[reversed];
                real[reversed] = value;
            }
        }
        // Butterfly passes for blocks of 2, 4, … N. tw = index*size/block stays below size/2,
        // inside the tables.
        for (int block = 2; block <= size; block <<= 1) {
            int half = block >> 1;
            int tableStep = size / block;
            for (int start = 0; start < size; start += block) {
                for (int index = 0; index < half; index++) {
                    int even = start + index;
                    int odd = even + half;
                    int tw = index * tableStep;
                    double wr = real[odd] * cosine[tw] - imaginary[odd] * sine[tw];
                    double wi = real[odd] * sine[tw] + imaginary[odd] * cosine[tw];
                    real[odd] = real[even] - wr;
                    imaginary[odd] = imaginary[even] - wi;
                    real[even] += wr;
                    imaginary[even] += wi;
                }
            }
        }
    }

    /**
     * @param raw unsigned 8-bit PCM
     * @param sampleRate Hz; values up to 1000 fall back to 44100
     */
    public float[] update(byte[] raw, int sampleRate) {
        int size = raw == null ? 0 : raw.length;
        // A frame shorter than 32 bytes or not a power of two is not analysed; the levels decay
        // instead. For example, a 1000-byte frame turns a level of 0.5 into 0.4.
        if (size < 32 || (size & (size - 1)) != 0) {
            for (int i = 0; i < levels.length; i++) levels[i] *= .8f;
            return levels.clone();
        }
        prepare(size);
        double mean = 0;
        // Byte 128 maps to 0, 0 maps to -1 and 255 to about 0.99. The mean is subtracted below to
        // drop any DC offset.
        for (byte value : raw) mean += ((value & 0xff) - 128) / 128d;
        mean /= size;
        double energy = 0;
        for (int i = 0; i < size; i++) {
            double value = (((raw[i] & 0xff) - 128) / 128d) - mean;
            energy += value * value;
            real[i] = value * window[i];
            imaginary[i] = 0;
        }
        // A full-scale sine has RMS 0.707; times 2.2 that gives 1.56, which is capped at 1.
        float rms = Math.min(1f, (float) Math.sqrt(energy / size) * 2.2f);
        rhythmHead = (rhythmHead + 1) % rhythm.length;
        rhythm[rhythmHead] = rms;
        fft(size);
        // At 44100 Hz the top is min(12000, 19845) = 12000 Hz. At 16000 Hz it drops to 7200 Hz.
        double rate = sampleRate > 1000 ? sampleRate : 44100, maxFrequency = Math.min(12000, rate * .45), minFrequency = 65;
        for (int band = 0; band < bands.length; band++) {
            double startFrequency = minFrequency * Math.pow(maxFrequency / minFrequency, (double) band / bands.length);
            double endFrequency = minFrequency * Math.pow(maxFrequency / minFrequency, (double) (band + 1) / bands.length);
            // Example with 16 bands and 1024 samples at 44100 Hz: band 0 spans 65 to about 90 Hz,
            // giving bins floor(1.51)=1 through ceil(2.09)=3. Bin 0 is always skipped, and the end
            // stays below the Nyquist bin.
            int startBin = Math.max(1, (int) Math.floor(startFrequency * size / rate));
            int endBin = Math.min(size / 2 - 1, Math.max(startBin, (int) Math.ceil(endFrequency * size / rate)));
            double peak = 0;
            for (int bin = startBin; bin <= endBin; bin++) {
                // The Hann window halves a tone's amplitude and the one-sided spectrum halves it
                // again, so 4/size scales a full-scale tone at a bin centre to about 1.
                peak = Math.max(peak, Math.hypot(real[bin], imaginary[bin]) * 4 / size);
            }
            // log1p(24x)/ln 25 maps 0 to 0 and 1 to 1. A peak of 0.1 becomes about 0.38.
            bands[band] = Math.min(1f, (float) (Math.log1p(peak * 24) / Math.log(25)));
        }
        for (int band = 0; band < levels.length; band++) {
            // At the edges the band stands in for its own missing neighbour.
            float neighbor = (bands[Math.max(0, band - 1)] * .2f + bands[band] * .6f + bands[Math.min(bands.length - 1, band + 1)] * .2f);
            // Weight of 0.55 for the outer bands, rising toward 1 in the middle.
            float fold = .55f + .45f * (float) Math.sin(Math.PI * (band + .5) / levels.length);
            // The delay grows with band index, so higher bands show the RMS from earlier frames.
            int delay = Math.round(band * .65f);
            float pulse = rhythm[(rhythmHead - delay + rhythm.length) % rhythm.length];
            float target = Math.min(1, neighbor * .7f + pulse * fold * .18f + rms * fold * .12f);
            // Levels rise by half the gap per frame and fall by 16% of it.
            float smoothing = target > levels[band] ? .5f : .16f;
            levels[band] += (target - levels[band]) * smoothing;
        }
        // A copy is returned so callers cannot alter the stored levels.
        return levels.clone();
    }
}
