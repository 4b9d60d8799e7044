/*
 * Identifies an audio file by its sound. The first audio track is decoded with MediaExtractor and
 * MediaCodec, and up to one minute of 16-bit samples is fed to the fingerprinting addon, which
 * AutoTagAddon calls by method name. The fingerprint and duration are then sent to the AcoustID
 * lookup service, and the best-scoring result's first recording supplies a title and artist for an
 * iTunes search. iTunes tags are merged in when found; otherwise a Cover Art Archive front image
 * is probed. The WorkerThread is checked after network calls, so a cancelled lookup returns null
 * early, and any thrown error is logged and also gives null.
 */
package app.tagging;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.text.TextUtils;

import app.util.AndroidVersion;
import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.PathUtils;
import app.util.WorkerThread;

import com.fenbemex.AppImpl;
import com.fenbemex.addons.AutoTagAddon;
import com.fenbemex.http.HttpBase;
import com.fenbemex.http.HttpResponse2;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.scanner.TagScanner;
import com.fenbemex.test.R;

import errors.NotSupportedException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

@TargetApi(16)
final class AcoustidLookup implements Callable {

    private final String filePath;
    private final HttpBase httpClient;
    /**
     * Result cap passed to ItunesSearch; the constructor fixes it at 1, so at most one iTunes hit
     * is merged.
     */
    private final int limit;

    /**
     * Compressed fallback value for the client parameter, expanded with
     * CommonUtils.decompressString only when settings hold no usable custom key.
     */
    private final String fallbackKey = "-3-e9s2XwLM_";
    /**
     * Checked after each network call; when interrupted, lookup returns null. It is also handed to
     * ItunesSearch for the same check.
     */
    private final WorkerThread thread;

    AcoustidLookup(final String fp, final HttpBase hc, final WorkerThread t) {
        this.filePath = fp;
        this.httpClient = hc;
        this.limit = 1;
        this.thread = t;
    }

    /**
     * Scans tracks in order and picks the first whose MIME type contains "audio", reading its
     * sample rate, channel count and duration and starting a decoder for it. Returns null when no
     * track is audio. A decoder that cannot be created, configured or started is reported as
     * NotSupportedException carrying the MIME type, which lookup turns into a toast.
     */
    private DecodedTrack openAudioTrack(final String filePath) throws IOException {
        final MediaExtractor ext = new MediaExtractor();
        ext.setDataSource(filePath);
        final int nTracks = ext.getTrackCount();
        for (int i = 0; i < nTracks; i++) {
            final MediaFormat f = ext.getTrackFormat(i);
            final String mime = f.getString(MediaFormat.KEY_MIME);
            if (mime.contains("audio")) {
                final DecodedTrack ret = new DecodedTrack();
                ret.sampleRate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                ret.channelCount = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                // Stores the format duration divided by 1,000,000 in whole seconds, e.g.
                // 215,400,000 becomes 215; this integer is sent as the duration parameter of the
                // lookup URL.
                ret.durationUs = f.getLong(MediaFormat.KEY_DURATION) / 1000000;
                try {
                    ret.decoder = MediaCodec.createDecoderByType(mime);
                    ret.decoder.configure(f, null, null, 0);
                    ret.decoder.start();
                } catch (final Throwable e) {
                    throw new NotSupportedException(mime);
                }
                ret.extractor = ext;
                // The extractor stays open with this track selected so lookup can read samples
                // from it; DecodedTrack.release closes it together with the decoder.
                ext.selectTrack(i);
                return ret;
            }
        }
        return null;
    }

    public final TrackInfo lookup() {

        try {
            final AutoTagAddon chromaprint = new AutoTagAddon();
            DecodedTrack track = null;
            int nSamplesForFingerprint;
            String fp;

            try {
                // Once a track is opened, the finally block below releases its decoder and
                // extractor on every exit from this block, including exceptions.
                track = openAudioTrack(filePath);
                if (track == null) {
                    return null;
                }

                // init fingerprint extraction
                chromaprint.payload = chromaprint.callMethod("init",
                        new Class[]{int.class, int.class}, new Object[]{track.sampleRate, track.channelCount});

                // one minute of samples at most
                nSamplesForFingerprint = track.channelCount * 60 * track.sampleRate;

                // Staging buffer for one compressed sample: readSampleData fills it, then its
                // bytes are copied into the decoder's own input buffer.
                final ByteBuffer eb = ByteBuffer.allocate(8192);
                final MediaCodec decoder = track.decoder;
                final MediaExtractor extractor = track.extractor;
                long presentationTimeUs = 0;
                int extractorState = 0;
                ShortBuffer outBuff;
                ByteBuffer inBuff;
                boolean inputDone = false;

                // Feeds input and drains output in the same pass; the loop ends only through the
                // break after the fingerprint is taken, or through an exception.
                while (true) {
                    if (!inputDone) {
                        // A timeout of -1 blocks until the decoder frees an input buffer.
                        final int dstBufNdx = decoder.dequeueInputBuffer(-1);
                        eb.clear();
                        final int decodedDataSize = track.channelCount = extractor.readSampleData(eb, 0);
                        // A negative size means the track is exhausted. In that case an empty
                        // buffer flagged END_OF_STREAM is queued and inputDone stops further
                        // reads.
                        if (decodedDataSize >= 0) {
                            presentationTimeUs = extractor.getSampleTime();
                        }
                        // Before API 21 only the buffer array is available, indexed by the
                        // dequeued index.
                        inBuff = AndroidVersion.atLeastSdk21() ? decoder.getInputBuffer(dstBufNdx)
                                : decoder.getInputBuffers()[dstBufNdx];
                        inBuff.put(eb);
                        decoder.queueInputBuffer(
                                dstBufNdx,
                                0,
                                decodedDataSize >= 0 ? decodedDataSize : 0,
                                decodedDataSize >= 0 ? presentationTimeUs : 0,
                                decodedDataSize >= 0 ? 0 : MediaCodec.BUFFER_FLAG_END_OF_STREAM
                        );
                        if (decodedDataSize < 0) {
                            inputDone = true;
                        }
                        extractor.advance();
                    }

                    if (extractorState >= 0) {
                        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                        // Waits up to 10,000 microseconds for decoded output. A negative index,
                        // meaning no buffer is ready or the format or buffers changed, just falls
                        // through to the next pass.
                        final int decBufNdx = decoder.dequeueOutputBuffer(info, 10000);
                        if (decBufNdx >= 0) {
                            outBuff = (AndroidVersion.atLeastSdk21()
                                    ? decoder.getOutputBuffer(decBufNdx)
                                    : decoder.getOutputBuffers()[decBufNdx]).asShortBuffer();
                            // Never takes more than the remaining budget. For example, with 3,000
                            // shorts left and 4,096 available, only 3,000 are fed, which brings
                            // the budget to zero.
                            final int count = Math.min(nSamplesForFingerprint, outBuff.remaining());
                            final short[] pcm = new short[count];
                            outBuff.get(pcm, 0, pcm.length);
                            chromaprint.callMethod("feed", new Class[]{Object.class,
                                    short[].class}, new Object[]{chromaprint.payload, pcm});
                            // The output buffer is returned to the decoder only after its samples
                            // were copied into pcm, so the decoder can reuse it.
                            decoder.releaseOutputBuffer(decBufNdx, true);
                            // The fingerprint is taken once the budget reaches zero, or at the
                            // decoder's end of stream for a shorter file.
                            nSamplesForFingerprint -= pcm.length;
                            if (nSamplesForFingerprint <= 0
                                    || (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                fp = (String) chromaprint.callMethod("getFingerprint",
                                        new Class[]{Object.class}, new Object[]{chromaprint.payload});
                                break;
                            }
                        }

                        // After END_OF_STREAM no more output is dequeued.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            extractorState = -1;
                        }
                    }
                }
            } finally {
                if (track != null) {
                    track.release();
                }
            }

            // query
            final String key = AppImpl.settings.getCustomKey("CHROMA");
            final String apiKey = TextUtils.isEmpty(key) || (key.equalsIgnoreCase("xxxxx")) ? CommonUtils.decompressString(fallbackKey) : key;
            final String url = String.format("https://api.acoustid.org/v2/lookup?client=%s&duration=%s&meta=%s&fingerprint=%s", apiKey, track.durationUs, "recordings", fp);
            final HttpResponse2 rsp = httpClient.getWithAccept(url, httpClient.jsonContentType, false);
            if (this.thread.isInterrupted()) {
                return null;
            }
            final JSONObject json = rsp.getJson();
            // Only a status of ok is parsed; any other response falls through to the final return
            // null.
            if (json.optString("status").equals("ok")) {
                final JSONArray arr = json.optJSONArray("results");
                if (arr != null && arr.length() > 0) {
                    float maxScore = 0;
                    JSONArray bestRecordings = null;
                    // Keeps the result with the strictly highest score, so the first one wins on
                    // ties. Because maxScore starts at 0, a result scoring 0 or less is never
                    // chosen.
                    for (int n = 0; n < arr.length(); n++) {
                        final JSONObject result = arr.optJSONObject(n);
                        final float score = AppUtils.parseFloatSafe(result.optString("score"));
                        result.optString("id");
                        final JSONArray recordings = result.optJSONArray("recordings");

                        // keep result with the highest score
                        if (score > maxScore) {
                            bestRecordings = recordings;
                            maxScore = score;
                        }
                    }

                    // Null here means no result scored above zero.
                    if (bestRecordings == null) {
                        return null;
                    }

                    // get first recording metadata
                    if (bestRecordings.length() > 0) {
                        // Only the first recording of the best result is used; its id later forms
                        // the Cover Art Archive path.
                        final JSONObject metaData = bestRecordings.optJSONObject(0);
                        final TrackInfo tag = new TrackInfo();
                        final String mbid = metaData.optString("id");
                        tag.title = metaData.optString("title");
                        // set the artist
                        final List<ReleaseMatch.ArtistCredit> artistList = new ArrayList<>();
                        final JSONArray artists = metaData.optJSONArray("artists");
                        // tag.artist is the first credited name. Without an artists array it is
                        // left unset. An empty array makes get(0) throw, and the outer catch logs
                        // that and returns null.
                        if (artists != null) {
                            JSONObject artistJson;
                            for (int i = 0; i < artists.length(); i++) {
                                artistJson = artists.getJSONObject(i);
                                artistList.add(new ReleaseMatch.ArtistCredit(artistJson.optString("name"), new ArrayList<String>()));
                            }
                            tag.artist = artistList.get(0).name;
                        }

                        // get tags from itunes
                        if (this.thread.isInterrupted()) {
                            return null;
                        }
                        // Searches songs rather than albums, using the recognised title and
                        // artist, with a result limit of this.limit.
                        final ArrayList<ItunesResult> releases = new ItunesSearch(tag.title, tag.artist, httpClient, false, limit, this.thread).search();

                        // prefer itunes
                        if (releases != null && releases.size() > 0) {
                            return TagScanner.mergeTags(releases, tag);
                        } else {
                            // no itunes results, use the cover art archive url
                            // if a HEAD request finds the cover
                            final String artworkPath = "http://coverartarchive.org/release/" + mbid + "/front";
                            final String accept = httpClient.jsonContentType;
                            final Request.Builder request = HttpBase.newRequest(HttpBase.safeUri(artworkPath));
                            if (accept != null) {
                                request.header("Accept", accept);
                            }
                            // HEAD only checks that the image exists; any non-error response
                            // stores the URL as artworkUrl, and otherwise the tag is returned
                            // without artwork.
                            request.method("HEAD", (RequestBody) null);
                            final HttpResponse2 res = httpClient.executeRequest(request);
                            if (!res.isError()) {
                                res.readBody();
                                tag.artworkUrl = artworkPath;
                            }
                        }
                        // Reached whether or not the cover probe succeeded; an empty recordings
                        // list instead falls through to the final null.
                        return tag;
                    }
                }
            }
        } catch (final Throwable e) {
            // Every caught error is logged with the file path; only NotSupportedException from
            // openAudioTrack also posts a toast naming the file.
            DebugLog.logErrorTag("CHROMAPRINT", this.filePath + " > " + PathUtils.getErrorMessage(e));
            if (e instanceof NotSupportedException)
                AppUtils.postToast(ResourceHelper.getText(R.string.not_supported) + "\n" + PathUtils.getFileName(filePath) + " > " + PathUtils.getErrorMessage(e));
        }
        return null;
    }

    /**
     * Lets the lookup run as a submitted task whose result is the TrackInfo or null.
     */
    @Override
    public final Object call() {
        return this.lookup();
    }

    /**
     * Holds the decoder, the extractor and the format values read in openAudioTrack; the numeric
     * fields stay -1 until set.
     */
    final class DecodedTrack {
        MediaCodec decoder;
        MediaExtractor extractor;
        int sampleRate = -1;
        int channelCount = -1;
        long durationUs = -1;

        /**
         * Stops the decoder before releasing it, and skips each part that is null, so a partly
         * filled track can still be released.
         */
        final void release() {
            if (this.decoder != null) {
                this.decoder.stop();
                this.decoder.release();
            }
            if (this.extractor != null) {
                this.extractor.release();
            }
        }
    }
}
