/*
 * Registers, through the Java Sound service-provider interface, one mixer that offers a single
 * kind of line: a 16-bit stereo output. The mixer and each of its lines are dynamic proxies that
 * answer by method name. Any method not named in a switch returns a zero, false, an empty array or
 * null. A line's write sleeps for as long as the bytes would take to play, so playback keeps real
 * pace with no sound hardware.
 */
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A silent sound device for the tests, on machines with no sound card: one mixer whose lines
 * take the audio at its real pace and drop it, so the MIDI player really opens and plays.
 */
public class SilentMixerProvider extends MixerProvider {
    /**
     * Mixer.Info's constructor is protected, hence the empty anonymous subclass.
     */
    private static final Mixer.Info INFO = new Mixer.Info("silent", "tests", "drops audio", "1") {
    };
    /**
     * 44100 Hz, 16-bit, two channels, signed and little-endian, which gives 4-byte frames.
     */
    private static final Line.Info LINE = new DataLine.Info(SourceDataLine.class,
            new AudioFormat(44100, 16, 2, true, false));

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { INFO };
    }

    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { Mixer.class }, (mixer, method, args) -> {
                    switch (method.getName()) {
                        case "getMixerInfo":
                            return INFO;
                        case "isLineSupported":
                            // Only source data lines count as supported. getSourceLineInfo with no
                            // argument lists the one line, and the filtered form lists none.
                            return ((Line.Info) args[0]).getLineClass() == SourceDataLine.class;
                        case "getSourceLineInfo":
                            return args == null ? new Line.Info[] { LINE } : new Line.Info[0];
                        case "getLine":
                            // Each getLine call builds a new line that starts closed.
                            return line();
                        default:
                            return defaultValue(method.getReturnType());
                    }
                });
    }

    private static SourceDataLine line() {
        // A one-slot array lets the handler replace the format. A null format means the line is
        // closed.
        final AudioFormat[] format = { null };
        return (SourceDataLine) Proxy.newProxyInstance(SilentMixerProvider.class.getClassLoader(),
                new Class<?>[] { SourceDataLine.class }, (line, method, args) -> {
                    switch (method.getName()) {
                        case "open":
                            // open() with no format uses the same format as LINE.
                            format[0] = args == null ? new AudioFormat(44100, 16, 2, true, false)
                                    : (AudioFormat) args[0];
                            return null;
                        case "getFormat":
                            return format[0];
                        case "isOpen":
                            return format[0] != null;
                        case "getLineInfo":
                            return LINE;
                        case "getBufferSize":
                        case "available":
                            return 4096;
                        case "write":
                            int length = (Integer) args[2];
                            // Sleeps for the time the bytes take to play. For example, 4096 bytes
                            // at 4-byte frames and 44100 frames a second gives 1000 * 4096 /
                            // 176400 = 23 ms; Math.max keeps the divisor at least 1.
                            Thread.sleep(1000L * length / (long) Math.max(1,
                                    format[0].getFrameSize() * (int) format[0].getFrameRate()));
                            return length;
                        case "close":
                            format[0] = null;
                            return null;
                        default:
                            return defaultValue(method.getReturnType());
                    }
                });
    }

    /**
     * Gives a return value that fits the method's declared type. That is a boxed zero or false for
     * the four primitives checked, an empty array for array types, and null otherwise, including
     * void.
     */
    private static Object defaultValue(Class<?> type) {
        if (type == boolean.class) {
            return Boolean.FALSE;
        }
        if (type == int.class) {
            return 0;
        }
        if (type == long.class) {
            return 0L;
        }
        if (type == float.class) {
            return 0f;
        }
        return type.isArray() ? java.lang.reflect.Array.newInstance(type.getComponentType(), 0)
                : null;
    }
}
