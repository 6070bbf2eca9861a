// Stand-in for a sound card, for machines that have none (CI, headless servers): a Java Sound mixer
// with one output line that takes the audio and drops it, at the pace a real card would play it.
// MicroEmulator plays the game's MIDI music through Java's software synthesizer, which needs such a
// line; with none, its player never starts a song nor ends one. Java lists real cards first, so where
// one exists this stand-in is not used. Registered in META-INF/services.
import javax.sound.sampled.*;
import javax.sound.sampled.spi.MixerProvider;

public class NullAudioDevice extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Null audio", "stand-in", "Drops the audio", "1") { };

    public Mixer.Info[] getMixerInfo() { return new Mixer.Info[] {INFO}; }
    public Mixer getMixer(Mixer.Info info) { return info == null || INFO.equals(info) ? new NullAudioLine() : null; }
}

/** The mixer and its one output line. */
class NullAudioLine implements Mixer, SourceDataLine {
    static final Mixer.Info INFO = NullAudioDevice.INFO;
    static final Line.Info LINE = new DataLine.Info(SourceDataLine.class, new AudioFormat[0], 0, AudioSystem.NOT_SPECIFIED);
    AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
    boolean open, running;
    long frames, started;

    // Mixer
    public Mixer.Info getMixerInfo() { return INFO; }
    public Line.Info[] getSourceLineInfo() { return new Line.Info[] {LINE}; }
    public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
    public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0]; }
    public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
    public boolean isLineSupported(Line.Info info) { return info.getLineClass().isAssignableFrom(SourceDataLine.class); }
    public Line getLine(Line.Info info) throws LineUnavailableException {
        if (!isLineSupported(info)) throw new IllegalArgumentException("not supported: " + info);
        return new NullAudioLine();
    }
    public int getMaxLines(Line.Info info) { return AudioSystem.NOT_SPECIFIED; }
    public Line[] getSourceLines() { return new Line[0]; }
    public Line[] getTargetLines() { return new Line[0]; }
    public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException(); }
    public void unsynchronize(Line[] lines) { }
    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }

    // Line
    public Line.Info getLineInfo() { return LINE; }
    public void open() { open = true; }
    public void close() { open = running = false; }
    public boolean isOpen() { return open; }
    public Control[] getControls() { return new Control[0]; }
    public boolean isControlSupported(Control.Type control) { return false; }
    public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
    public void addLineListener(LineListener listener) { }
    public void removeLineListener(LineListener listener) { }

    // DataLine and SourceDataLine
    public void open(AudioFormat f, int bufferSize) { format = f; open = true; }
    public void open(AudioFormat f) { open(f, getBufferSize()); }
    public void start() { running = true; started = System.nanoTime() - frames * 1000000000L / (long) format.getFrameRate(); }
    public void stop() { running = false; }
    public void drain() { }
    public void flush() { }
    public boolean isRunning() { return running; }
    public boolean isActive() { return running; }
    public AudioFormat getFormat() { return format; }
    public int getBufferSize() { return (int) format.getFrameRate() / 10 * format.getFrameSize(); }
    public int available() { return getBufferSize(); }
    public int getFramePosition() { return (int) frames; }
    public long getLongFramePosition() { return frames; }
    public long getMicrosecondPosition() { return frames * 1000000L / (long) format.getFrameRate(); }
    public float getLevel() { return AudioSystem.NOT_SPECIFIED; }

    /** Takes the bytes and returns once a card would have played them. */
    public int write(byte[] b, int off, int len) {
        frames += len / format.getFrameSize();
        long due = started + frames * 1000000000L / (long) format.getFrameRate() - 100000000L;
        try {
            while (running && System.nanoTime() < due) Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return len;
    }
}
