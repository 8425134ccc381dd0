/*
 * Stand-in for javax.microedition.media.Manager (JSR-135). MicroEmulator 2.0.4's Manager returns
 * null from createPlayer(String) for every locator, and this machine has no camera, microphone or
 * sound output. This copy answers "capture://" locators with a plain camera or microphone stand-in
 * and otherwise does what MicroEmulator's Manager does: createPlayer(InputStream, String) plays
 * audio/x-wav, audio/basic and audio/mpeg through MicroEmulator's SampledAudioPlayer and
 * audio/midi through its MidiAudioPlayer, playTone plays through MicroEmulator's PCTone, and every
 * other locator or type gives null. It is compiled from stubs/ into target/classes, which comes
 * before MicroEmulator's jars on the class path.
 *
 * Sound (createPlayer(InputStream, String)): where MicroEmulator's player cannot open the sound
 * (no sound output, as here), a silent player takes its place and runs as long as the sound
 * (END_OF_MEDIA at the end). Both give the VolumeControl that MIDP 2.0 phones have and
 * MicroEmulator's players lack; it keeps the level and the mute flag but does not change the sound.
 *
 * Camera: "capture://" followed by anything but "audio" (the program tries "image", "camera",
 * "video", ...). Its VideoControl has a 320x240 source. getSnapshot draws a picture (a sky over
 * green ground with a sun) of the size the type string asks for with "width=" and "height="
 * (320x240 otherwise) and encodes it as PNG ("encoding=png", or no encoding) or JPEG
 * ("encoding=jpeg" or "encoding=jpg"); any other encoding throws MediaException. The live preview
 * is not drawn on the canvas.
 *
 * Microphone: "capture://audio" with any parameters. Its RecordControl records while the player is
 * started and writes, on commit, a WAV file (8000 Hz, 8-bit, mono PCM) as long as the time it
 * recorded, holding a 440 Hz tone. It writes WAV whatever encoding the locator asks for, because
 * MicroEmulator plays WAV and not AMR. Listeners get STARTED, STOPPED, CLOSED and RECORD_STARTED.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;
import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {
    private static final PCTone pcTone = new PCTone();

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null || !locator.startsWith("capture://")) {
            return null;
        }
        Player player = locator.startsWith("capture://audio") ? new Microphone() : new Camera();
        MIDletBridge.addMediaPlayer(player);
        return player;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        boolean sampled = type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg");
        if (!sampled && !type.equals("audio/midi")) {
            return null;
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = stream.read(buf)) != -1; ) {
            all.write(buf, 0, n);
        }
        byte[] bytes = all.toByteArray();
        Player sound = null;
        try {
            if (sampled) {
                SampledAudioPlayer player = new SampledAudioPlayer();
                sound = player.open(new ByteArrayInputStream(bytes), type) ? player : null;
            } else {
                MidiAudioPlayer player = new MidiAudioPlayer();
                sound = player.open(new ByteArrayInputStream(bytes), type) ? player : null;
            }
        } catch (Throwable cannotPlay) {
            sound = null;
        }
        Player player = new Speaker(sound, type, bytes);
        MIDletBridge.addMediaPlayer(player);
        return player;
    }

    /** The note of each tone asked for, in order (tests read it: this host may have no sound device). */
    public static final Vector<Integer> tones = new Vector<Integer>();

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        tones.addElement(note);
        pcTone.play(note, duration, volume);
    }

    /**
     * The states and events the stand-ins share. Events go to the listeners at once, on the
     * caller's thread.
     */
    private abstract static class StandIn implements Player {
        int state = UNREALIZED;
        private final Vector<PlayerListener> listeners = new Vector<PlayerListener>();

        void post(String event) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.elementAt(i).playerUpdate(this, event, null);
            }
        }

        void check() {
            if (state == CLOSED) {
                throw new IllegalStateException("closed");
            }
        }

        /** Called when the player starts or stops, after the state has changed. */
        abstract void running(boolean on);

        public void realize() throws MediaException {
            check();
            if (state == UNREALIZED) {
                state = REALIZED;
            }
        }

        public void prefetch() throws MediaException {
            realize();
            if (state == REALIZED) {
                state = PREFETCHED;
            }
        }

        public void start() throws MediaException {
            prefetch();
            if (state != STARTED) {
                state = STARTED;
                post(PlayerListener.STARTED);
                running(true);
            }
        }

        public void stop() throws MediaException {
            check();
            if (state == STARTED) {
                state = PREFETCHED;
                running(false);
                post(PlayerListener.STOPPED);
            }
        }

        public void deallocate() {
            check();
            if (state == STARTED) {
                state = PREFETCHED;
                running(false);
                post(PlayerListener.STOPPED);
            }
            if (state == PREFETCHED) {
                state = REALIZED;
            }
        }

        public void close() {
            if (state != CLOSED) {
                if (state == STARTED) {
                    running(false);
                }
                state = CLOSED;
                MIDletBridge.removeMediaPlayer(this);
                post(PlayerListener.CLOSED);
            }
        }

        public long setMediaTime(long now) throws MediaException {
            throw new MediaException("no media time");
        }

        public long getMediaTime() {
            return TIME_UNKNOWN;
        }

        public int getState() {
            return state;
        }

        public long getDuration() {
            return TIME_UNKNOWN;
        }

        public void setLoopCount(int count) {
        }

        public void addPlayerListener(PlayerListener listener) {
            check();
            if (listener != null) {
                listeners.addElement(listener);
            }
        }

        public void removePlayerListener(PlayerListener listener) {
            check();
            listeners.removeElement(listener);
        }

        public Control[] getControls() {
            check();
            return new Control[] {(Control) this};
        }

        /** Accepts the short and the full name of the one control the player has. */
        Control control(String name, String controlName) {
            check();
            if (state == UNREALIZED) {
                throw new IllegalStateException("not realized");
            }
            if (name.equals(controlName) || name.equals("javax.microedition.media.control." + controlName)) {
                return (Control) this;
            }
            return null;
        }
    }

    /** Sound playback: MicroEmulator's player, or silence as long as the sound. */
    private static final class Speaker extends StandIn implements VolumeControl {
        private final Player sound;
        private final String type;
        private final long duration;
        private int level = 100;
        private boolean muted;
        private long playedMicros;
        private long since = -1;
        private int run;

        Speaker(Player sound, String type, byte[] bytes) {
            this.sound = sound;
            this.type = type;
            long micros = TIME_UNKNOWN;
            try {
                if (type.equals("audio/midi")) {
                    micros = MidiSystem.getSequence(new ByteArrayInputStream(bytes)).getMicrosecondLength();
                } else {
                    AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(bytes));
                    micros = (long) (in.getFrameLength() * 1000000.0 / in.getFormat().getFrameRate());
                }
            } catch (Exception unknown) {
            }
            duration = micros;
            if (sound != null) {
                // MicroEmulator's player tells when it comes to the end of the sound.
                sound.addPlayerListener(new PlayerListener() {
                    public void playerUpdate(Player player, String event, Object eventData) {
                        if (END_OF_MEDIA.equals(event)) {
                            ended(run);
                        }
                    }
                });
            }
        }

        synchronized void ended(int which) {
            if (which == run && state == STARTED) {
                state = PREFETCHED;
                running(false);
                playedMicros = 0;
                post(PlayerListener.END_OF_MEDIA);
            }
        }

        synchronized void running(boolean on) {
            run++;
            if (since != -1) {
                playedMicros += (System.currentTimeMillis() - since) * 1000;
                since = -1;
            }
            if (on && sound == null) {
                since = System.currentTimeMillis();
                final int which = run;
                final long left = duration == TIME_UNKNOWN ? 0 : Math.max(0, duration - playedMicros);
                new Thread() {
                    public void run() {
                        try {
                            Thread.sleep(left / 1000);
                        } catch (InterruptedException e) {
                        }
                        ended(which);
                    }
                }.start();
            }
        }

        public void realize() throws MediaException {
            if (sound != null) {
                sound.realize();
            }
            super.realize();
        }

        public void prefetch() throws MediaException {
            if (sound != null) {
                sound.prefetch();
            }
            super.prefetch();
        }

        public void start() throws MediaException {
            if (sound != null) {
                sound.start();
            }
            super.start();
        }

        public void stop() throws MediaException {
            if (sound != null) {
                sound.stop();
            }
            super.stop();
        }

        public void deallocate() {
            if (sound != null) {
                sound.deallocate();
            }
            super.deallocate();
        }

        public void close() {
            if (sound != null) {
                sound.close();
            }
            super.close();
        }

        public long getDuration() {
            return sound != null ? sound.getDuration() : duration;
        }

        public long getMediaTime() {
            return sound != null ? sound.getMediaTime() : playedMicros;
        }

        public String getContentType() {
            check();
            return type;
        }

        public Control getControl(String name) {
            Control volume = control(name, "VolumeControl");
            return volume != null || sound == null ? volume : sound.getControl(name);
        }

        public void setMute(boolean mute) {
            muted = mute;
        }

        public boolean isMuted() {
            return muted;
        }

        public int setLevel(int level) {
            this.level = Math.max(0, Math.min(100, level));
            return this.level;
        }

        public int getLevel() {
            return level;
        }
    }

    /** The camera stand-in: a VideoControl with a generated picture. */
    private static final class Camera extends StandIn implements VideoControl {
        private static final int SOURCE_WIDTH = 320;
        private static final int SOURCE_HEIGHT = 240;
        private Canvas canvas;
        private int x, y;
        private int width = SOURCE_WIDTH, height = SOURCE_HEIGHT;
        private int savedWidth, savedHeight;
        private boolean fullScreen;

        void running(boolean on) {
        }

        public String getContentType() {
            check();
            return "video/raw";
        }

        public Control getControl(String name) {
            return control(name, "VideoControl");
        }

        public Object initDisplayMode(int mode, Object arg) {
            if (mode != USE_DIRECT_VIDEO || !(arg instanceof Canvas)) {
                throw new IllegalArgumentException("only USE_DIRECT_VIDEO on a Canvas");
            }
            canvas = (Canvas) arg;
            return null;
        }

        public void setDisplayLocation(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public int getDisplayX() {
            return x;
        }

        public int getDisplayY() {
            return y;
        }

        public void setVisible(boolean visible) {
        }

        public void setDisplaySize(int width, int height) throws MediaException {
            if (width < 1 || height < 1) {
                throw new IllegalArgumentException("size");
            }
            fullScreen = false;
            this.width = width;
            this.height = height;
        }

        public void setDisplayFullScreen(boolean on) throws MediaException {
            if (on && !fullScreen) {
                savedWidth = width;
                savedHeight = height;
                width = canvas.getWidth();
                height = canvas.getHeight();
            } else if (!on && fullScreen) {
                width = savedWidth;
                height = savedHeight;
            }
            fullScreen = on;
        }

        public int getDisplayWidth() {
            return width;
        }

        public int getDisplayHeight() {
            return height;
        }

        public byte[] getSnapshot(String imageType) throws MediaException {
            check();
            String format = "png";
            int w = SOURCE_WIDTH, h = SOURCE_HEIGHT;
            if (imageType != null) {
                String encoding = param(imageType, "encoding");
                if (encoding != null) {
                    format = encoding.toLowerCase();
                }
                w = number(param(imageType, "width"), w);
                h = number(param(imageType, "height"), h);
            }
            if (format.equals("jpg")) {
                format = "jpeg";
            }
            if (!format.equals("png") && !format.equals("jpeg")) {
                throw new MediaException("unsupported encoding " + format);
            }
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            for (int row = 0; row < h; row++) {
                int sky = 255 * row / h;
                g.setColor(row < h * 2 / 3 ? new Color(sky / 2, 128 + sky / 2, 255) : new Color(40, 140, 50));
                g.drawLine(0, row, w - 1, row);
            }
            g.setColor(Color.YELLOW);
            g.fillOval(w * 2 / 3, h / 8, w / 5, w / 5);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(image, format, out);
            } catch (IOException e) {
                throw new MediaException(e.toString());
            }
            return out.toByteArray();
        }

        /** The value of "name=" in a type string such as "encoding=jpeg&width=320&height=240". */
        private static String param(String spec, String name) {
            int at = ("&" + spec).indexOf("&" + name + "=");
            if (at == -1) {
                return null;
            }
            int start = at + name.length() + 1;
            int end = spec.indexOf('&', start);
            return spec.substring(start, end == -1 ? spec.length() : end);
        }

        private static int number(String text, int otherwise) {
            try {
                int n = Integer.parseInt(text);
                return n > 0 ? n : otherwise;
            } catch (RuntimeException e) {
                return otherwise;
            }
        }
    }

    /** The microphone stand-in: a RecordControl that writes a generated WAV file. */
    private static final class Microphone extends StandIn implements RecordControl {
        private static final int RATE = 8000;
        private OutputStream stream;
        private boolean recording;
        private long recordedMillis;
        private long since = -1;

        void running(boolean on) {
            if (recording) {
                pause();
                if (on) {
                    since = System.currentTimeMillis();
                    post(PlayerListener.RECORD_STARTED);
                }
            }
        }

        private void pause() {
            if (since != -1) {
                recordedMillis += System.currentTimeMillis() - since;
                since = -1;
            }
        }

        public String getContentType() {
            check();
            return "audio/x-wav";
        }

        public Control getControl(String name) {
            return control(name, "RecordControl");
        }

        public void setRecordStream(OutputStream stream) {
            if (stream == null) {
                throw new IllegalArgumentException("stream");
            }
            if (recording) {
                throw new IllegalStateException("recording");
            }
            this.stream = stream;
        }

        public void startRecord() {
            if (stream == null) {
                throw new IllegalStateException("no record stream");
            }
            if (!recording) {
                recording = true;
                running(state == STARTED);
            }
        }

        public void commit() throws IOException {
            if (stream == null) {
                throw new IllegalStateException("no record stream");
            }
            pause();
            int samples = (int) (recordedMillis * RATE / 1000);
            byte[] wav = new byte[44 + samples];
            header(wav, samples);
            for (int i = 0; i < samples; i++) {
                wav[44 + i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / RATE));
            }
            OutputStream out = stream;
            recording = false;
            recordedMillis = 0;
            stream = null;
            out.write(wav);
            out.flush();
        }

        private static void header(byte[] wav, int samples) {
            put(wav, 0, "RIFF");
            int32(wav, 4, 36 + samples);
            put(wav, 8, "WAVEfmt ");
            int32(wav, 16, 16);
            wav[20] = 1; // PCM
            wav[22] = 1; // mono
            int32(wav, 24, RATE);
            int32(wav, 28, RATE); // bytes per second
            wav[32] = 1; // bytes per sample
            wav[34] = 8; // bits per sample
            put(wav, 36, "data");
            int32(wav, 40, samples);
        }

        private static void put(byte[] b, int at, String ascii) {
            for (int i = 0; i < ascii.length(); i++) {
                b[at + i] = (byte) ascii.charAt(i);
            }
        }

        private static void int32(byte[] b, int at, int v) {
            b[at] = (byte) v;
            b[at + 1] = (byte) (v >> 8);
            b[at + 2] = (byte) (v >> 16);
            b[at + 3] = (byte) (v >> 24);
        }
    }
}
