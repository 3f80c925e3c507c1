// Stands in for the device's media demuxer behind android.media.MediaExtractor, which reads no
// files under Robolectric: parses the MP4 file's header with isoparser and hands out the samples
// of the selected track, as far as they have arrived in the (growing) file. For the device's
// decoders it registers with Robolectric's MediaCodec a pass-through decoder for each track's type,
// its buffers as large as the track's largest sample (the fake codec's default holds 512 bytes).
package shadows;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.mp4parser.IsoFile;
import org.mp4parser.PropertyBoxParserImpl;
import org.mp4parser.boxes.iso14496.part12.MovieBox;
import org.mp4parser.boxes.iso14496.part12.SampleSizeBox;
import org.mp4parser.boxes.iso14496.part12.SampleTableBox;
import org.mp4parser.boxes.iso14496.part12.TimeToSampleBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.sampleentry.AudioSampleEntry;
import org.mp4parser.boxes.sampleentry.SampleEntry;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

@Implements(MediaExtractor.class)
public class ShadowMp4MediaExtractor {
    private static final class Track {
        MediaFormat format;
        long[] offsets;
        long[] sizes;
        long[] timesUs;
    }

    private final List<Track> tracks = new ArrayList<>();
    private File file;
    private int selected = -1;
    private int sample;

    @Implementation
    protected void setDataSource(final String path) throws IOException {
        file = new File(path);
        if (PropertyBoxParserImpl.BOX_MAP_CACHE == null) {
            // isoparser looks for its box table on the system class path only, which the example's
            // runner does not put the project's libraries on
            final Properties boxes = new Properties();
            try (InputStream in = IsoFile.class.getResourceAsStream("/isoparser2-default.properties")) {
                boxes.load(in);
            }
            PropertyBoxParserImpl.BOX_MAP_CACHE = boxes;
        }
        try (IsoFile isoFile = new IsoFile(path)) {
            final MovieBox movie = isoFile.getMovieBox();
            if (movie == null) {
                throw new IOException("no movie header in " + path);
            }
            for (TrackBox trackBox : movie.getBoxes(TrackBox.class)) {
                final Track track = track(trackBox);
                final int maxSize = track.format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                ShadowMediaCodec.addDecoder(track.format.getString(MediaFormat.KEY_MIME),
                        new ShadowMediaCodec.CodecConfig(maxSize, maxSize, (in, out) -> out.put(in)));
                tracks.add(track);
            }
        } catch (RuntimeException e) {
            throw new IOException("unreadable header in " + path, e);
        }
    }

    private static Track track(final TrackBox trackBox) {
        final Track track = new Track();
        final long timescale = trackBox.getMediaBox().getMediaHeaderBox().getTimescale();
        final SampleTableBox table = trackBox.getSampleTableBox();
        final SampleSizeBox sizes = table.getSampleSizeBox();
        final int count = (int) sizes.getSampleCount();
        final long[] chunkOffsets = table.getChunkOffsetBox().getChunkOffsets();
        final long[] perChunk = table.getSampleToChunkBox().blowup(chunkOffsets.length);
        final long[] durations =
                TimeToSampleBox.blowupTimeToSamples(table.getTimeToSampleBox().getEntries());
        track.offsets = new long[count];
        track.sizes = new long[count];
        track.timesUs = new long[count];
        int i = 0;
        long time = 0L;
        for (int chunk = 0; chunk < chunkOffsets.length && i < count; chunk++) {
            long offset = chunkOffsets[chunk];
            for (long n = 0; n < perChunk[chunk] && i < count; n++, i++) {
                track.offsets[i] = offset;
                track.sizes[i] = sizes.getSampleSizeAtIndex(i);
                track.timesUs[i] = time * 1_000_000L / timescale;
                offset += track.sizes[i];
                time += durations[i];
            }
        }
        final long durationUs = time * 1_000_000L / timescale;
        long maxSize = 0L;
        for (long size : track.sizes) {
            maxSize = Math.max(maxSize, size);
        }
        // The formats carry no codec-specific data (csd-0), which the platform extractor includes
        // for AVC and AAC tracks.
        final SampleEntry entry = table.getSampleDescriptionBox().getSampleEntry();
        if (entry instanceof VisualSampleEntry) {
            final VisualSampleEntry visual = (VisualSampleEntry) entry;
            track.format = MediaFormat.createVideoFormat(
                    "avc1".equals(entry.getType()) ? "video/avc" : "video/" + entry.getType(),
                    visual.getWidth(), visual.getHeight());
        } else if (entry instanceof AudioSampleEntry) {
            final AudioSampleEntry audio = (AudioSampleEntry) entry;
            track.format = MediaFormat.createAudioFormat(
                    "mp4a".equals(entry.getType()) ? "audio/mp4a-latm" : "audio/" + entry.getType(),
                    (int) audio.getSampleRate(), audio.getChannelCount());
        } else {
            track.format = new MediaFormat();
            track.format.setString(MediaFormat.KEY_MIME, "application/" + entry.getType());
        }
        track.format.setLong(MediaFormat.KEY_DURATION, durationUs);
        track.format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, (int) maxSize);
        return track;
    }

    @Implementation
    protected int getTrackCount() {
        return tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(final int index) {
        return tracks.get(index).format;
    }

    /**
     * Only one track is read at a time. Selecting another replaces the first and restarts at its
     * first sample, while the platform extractor interleaves the samples of all selected tracks.
     */
    @Implementation
    protected void selectTrack(final int index) {
        selected = index;
        sample = 0;
    }

    /**
     * The mode is ignored: the seek lands on the last sample at or before timeUs, key frame or
     * not, where the platform's sync modes move to a sync sample. For example, sample times 0,
     * 33333 and 66666 with a seek to 50000 give sample 1; a time before the first sample gives
     * sample 0.
     */
    @Implementation
    protected void seekTo(final long timeUs, final int mode) {
        final long[] times = tracks.get(selected).timesUs;
        sample = 0;
        while (sample + 1 < times.length && times[sample + 1] <= timeUs) {
            sample++;
        }
    }

    @Implementation
    protected boolean advance() {
        if (selected < 0 || sample >= tracks.get(selected).sizes.length) {
            return false;
        }
        sample++;
        return sample < tracks.get(selected).sizes.length;
    }

    @Implementation
    protected int getSampleTrackIndex() {
        return selected >= 0 && sample < tracks.get(selected).sizes.length ? selected : -1;
    }

    @Implementation
    protected long getSampleTime() {
        return getSampleTrackIndex() < 0 ? -1L : tracks.get(selected).timesUs[sample];
    }

    /** -1 at the end of the track, or while the sample has not arrived in the file yet. */
    @Implementation
    protected int readSampleData(final ByteBuffer buffer, final int offset) {
        if (getSampleTrackIndex() < 0) {
            return -1;
        }
        final Track track = tracks.get(selected);
        final int size = (int) track.sizes[sample];
        if (track.offsets[sample] + size > file.length()) {
            return -1;
        }
        final byte[] bytes = new byte[size];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.seek(track.offsets[sample]);
            in.readFully(bytes);
        } catch (IOException e) {
            return -1;
        }
        buffer.clear();
        buffer.position(offset);
        buffer.put(bytes);
        buffer.flip();
        buffer.position(offset);
        return size;
    }

    @Implementation
    protected void release() {
        tracks.clear();
    }
}
