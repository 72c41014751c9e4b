/* com.prilaren.indie.jni.AudioCropper: one audio file; its duration, a waveform (peak amplitude per
 * point), PCM playback as 44.1 kHz stereo signed 16-bit frames, and saving a span to a new file.
 * All times are seconds. */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <libavutil/audio_fifo.h>
#include <libavutil/channel_layout.h>
#include "audio_source.h"

#define FRAME_SAMPLES 1024
#define SAVE_BIT_RATE 192000

typedef struct Cropper {
    char *path;
    AudioSource src;     /* for playback */
    int opened;
    double pos;          /* source time of the next playback sample */
} Cropper;

#define CROPPER(h) ((Cropper *) (intptr_t) (h))

JNIEXPORT jlong JNICALL Java_com_prilaren_indie_jni_AudioCropper_nativeInit(JNIEnv *env, jobject thiz) {
    return (jlong) (intptr_t) calloc(1, sizeof(Cropper));
}

JNIEXPORT void JNICALL Java_com_prilaren_indie_jni_AudioCropper_nativeDestroy(JNIEnv *env, jobject thiz, jlong h) {
    Cropper *c = CROPPER(h);
    if (c == NULL) return;
    if (c->opened) src_close(&c->src);
    free(c->path);
    free(c);
}

/* Returns 0 when the file has a readable audio stream, negative otherwise. */
JNIEXPORT jint JNICALL Java_com_prilaren_indie_jni_AudioCropper_nativeSetDataSource(JNIEnv *env, jobject thiz, jlong h, jstring path) {
    Cropper *c = CROPPER(h);
    if (c == NULL) return -1;
    if (path == NULL) return -2;
    if (c->opened) {
        src_close(&c->src);
        c->opened = 0;
    }
    free(c->path);
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    c->path = strdup(p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (c->path == NULL) return -3;
    int r = src_open(&c->src, c->path, MIX_RATE);
    if (r < 0) return r - 10;
    c->opened = 1;
    c->pos = 0;
    return 0;
}

JNIEXPORT jdouble JNICALL Java_com_prilaren_indie_jni_AudioCropper_nativeGetDuration(JNIEnv *env, jobject thiz, jlong h) {
    Cropper *c = CROPPER(h);
    return c != NULL && c->opened ? c->src.duration : 0;
}

/* precisionLevel points, each the peak absolute sample of its share of [start, end); null on bad arguments. */
JNIEXPORT jshortArray JNICALL Java_com_prilaren_indie_jni_AudioCropper_nativeGetPCMArray(
        JNIEnv *env, jobject thiz, jlong h, jdouble start, jdouble end, jint points) {
    Cropper *c = CROPPER(h);
    if (c == NULL || !c->opened || points <= 0) return NULL;
    if (start < 0) start = 0;
    if (end <= start) return NULL;
    AudioSource src;
    if (src_open(&src, c->path, MIX_RATE) < 0) return NULL;
    jshort *peaks = calloc((size_t) points, sizeof(jshort));
    int16_t *buf = malloc(2 * 4096 * sizeof(int16_t));
    if (peaks == NULL || buf == NULL) {
        free(peaks);
        free(buf);
        src_close(&src);
        return NULL;
    }
    src_seek(&src, start);
    int64_t total = (int64_t) llround((end - start) * MIX_RATE);
    int64_t done = 0;
    while (done < total) {
        int want = total - done < 4096 ? (int) (total - done) : 4096;
        int got = src_read(&src, buf, want);
        for (int i = 0; i < got; i++) {
            int p = (int) ((done + i) * points / total);
            int a = abs(buf[2 * i]), b = abs(buf[2 * i + 1]);
            if (b > a) a = b;
            if (a > 32767) a = 32767;
            if (a > peaks[p]) peaks[p] = (jshort) a;
        }
        done += got;
        if (got < want) break;
    }
    src_close(&src);
    free(buf);
    jshortArray arr = (*env)->NewShortArray(env, points);
    if (arr != NULL) (*env)->SetShortArrayRegion(env, arr, 0, points, peaks);
    free(peaks);
    return arr;
}

static int encode_and_write(AVCodecContext *enc, AVFrame *frame, AVFormatContext *oc, AVStream *st, AVPacket *pkt) {
    int r = avcodec_send_frame(enc, frame);
    if (r < 0) return r;
    while ((r = avcodec_receive_packet(enc, pkt)) == 0) {
        av_packet_rescale_ts(pkt, enc->time_base, st->time_base);
        pkt->stream_index = st->index;
        r = av_interleaved_write_frame(oc, pkt);
        if (r < 0) return r;
    }
    return r == AVERROR(EAGAIN) || r == AVERROR_EOF ? 0 : r;
}

/* Writes frame_size-sample frames from fifo (and, when last, the remainder) to the encoder. */
static int drain_fifo(AVAudioFifo *fifo, AVCodecContext *enc, AVFrame *frame, int frame_size, int64_t *pts,
                      AVFormatContext *oc, AVStream *st, AVPacket *pkt, int last) {
    while (av_audio_fifo_size(fifo) >= frame_size || (last && av_audio_fifo_size(fifo) > 0)) {
        int n = av_audio_fifo_size(fifo) < frame_size ? av_audio_fifo_size(fifo) : frame_size;
        av_frame_unref(frame);
        frame->nb_samples = n;
        frame->format = enc->sample_fmt;
        frame->sample_rate = enc->sample_rate;
        if (av_channel_layout_copy(&frame->ch_layout, &enc->ch_layout) < 0 || av_frame_get_buffer(frame, 0) < 0) return -1;
        if (av_audio_fifo_read(fifo, (void **) frame->data, n) < n) return -1;
        frame->pts = *pts;
        *pts += n;
        int r = encode_and_write(enc, frame, oc, st, pkt);
        if (r < 0) return r;
    }
    return 0;
}

/* Decodes [start, end) of in_path and encodes it into out_path, in the format its extension names
 * (.m4a/.mp4: AAC, .wav: PCM, ...; an unknown extension gets AAC in an .m4a container). */
static int save_crop(const char *in_path, const char *out_path, double start, double end) {
    if (start < 0) start = 0;
    if (end <= start) return -1;
    AudioSource src;
    if (src_open(&src, in_path, MIX_RATE) < 0) return -2;
    AVFormatContext *oc = NULL;
    AVCodecContext *enc = NULL;
    SwrContext *swr = NULL;
    AVAudioFifo *fifo = NULL;
    AVFrame *frame = av_frame_alloc();
    AVPacket *pkt = av_packet_alloc();
    int16_t *buf = malloc(2 * 4096 * sizeof(int16_t));
    uint8_t **conv = NULL;
    int conv_cap = 0, ret = -3, header = 0;

    if (frame == NULL || pkt == NULL || buf == NULL) goto done;
    avformat_alloc_output_context2(&oc, NULL, NULL, out_path);
    if (oc == NULL) avformat_alloc_output_context2(&oc, NULL, "ipod", out_path);
    if (oc == NULL) goto done;
    const AVCodec *codec = NULL;
    if (oc->oformat->audio_codec != AV_CODEC_ID_NONE) codec = avcodec_find_encoder(oc->oformat->audio_codec);
    if (codec == NULL) {
        codec = avcodec_find_encoder(AV_CODEC_ID_AAC);
        if (codec == NULL || avformat_query_codec(oc->oformat, AV_CODEC_ID_AAC, FF_COMPLIANCE_NORMAL) != 1) {
            ret = -4;
            goto done;
        }
    }
    AVStream *st = avformat_new_stream(oc, NULL);
    enc = avcodec_alloc_context3(codec);
    if (st == NULL || enc == NULL) goto done;
    enc->sample_rate = MIX_RATE;
    if (codec->supported_samplerates != NULL) {
        int ok = 0;
        for (const int *r = codec->supported_samplerates; *r; r++) if (*r == MIX_RATE) ok = 1;
        if (!ok) enc->sample_rate = codec->supported_samplerates[0];
    }
    AVChannelLayout stereo = AV_CHANNEL_LAYOUT_STEREO;
    av_channel_layout_copy(&enc->ch_layout, &stereo);
    enc->sample_fmt = codec->sample_fmts != NULL ? codec->sample_fmts[0] : AV_SAMPLE_FMT_S16;
    enc->bit_rate = SAVE_BIT_RATE;
    enc->time_base = (AVRational) {1, enc->sample_rate};
    if (oc->oformat->flags & AVFMT_GLOBALHEADER) enc->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
    if (avcodec_open2(enc, codec, NULL) < 0 || avcodec_parameters_from_context(st->codecpar, enc) < 0) {
        ret = -5;
        goto done;
    }
    st->time_base = enc->time_base;
    if (!(oc->oformat->flags & AVFMT_NOFILE) && avio_open(&oc->pb, out_path, AVIO_FLAG_WRITE) < 0) {
        ret = -6;
        goto done;
    }
    if (avformat_write_header(oc, NULL) < 0) {
        ret = -7;
        goto done;
    }
    header = 1;
    if (swr_alloc_set_opts2(&swr, &enc->ch_layout, enc->sample_fmt, enc->sample_rate,
                            &stereo, AV_SAMPLE_FMT_S16, MIX_RATE, 0, NULL) < 0 || swr_init(swr) < 0) goto done;
    fifo = av_audio_fifo_alloc(enc->sample_fmt, enc->ch_layout.nb_channels, 8192);
    if (fifo == NULL) goto done;
    int frame_size = enc->frame_size > 0 ? enc->frame_size : FRAME_SAMPLES;
    int64_t pts = 0;

    src_seek(&src, start);
    int64_t total = (int64_t) llround((end - start) * MIX_RATE), done_samples = 0;
    for (int last = 0; !last;) {
        int want = total - done_samples < 4096 ? (int) (total - done_samples) : 4096;
        int got = want > 0 ? src_read(&src, buf, want) : 0;
        done_samples += got;
        last = got < 4096 || done_samples >= total;
        int cap = swr_get_out_samples(swr, got);
        if (cap > conv_cap) {
            if (conv != NULL) av_freep(&conv[0]);
            av_freep(&conv);
            if (av_samples_alloc_array_and_samples(&conv, NULL, enc->ch_layout.nb_channels, cap, enc->sample_fmt, 0) < 0) goto done;
            conv_cap = cap;
        }
        const uint8_t *in = (const uint8_t *) buf;
        int n = cap > 0 ? swr_convert(swr, conv, cap, got > 0 ? &in : NULL, got) : 0;
        if (n > 0 && av_audio_fifo_write(fifo, (void **) conv, n) < n) goto done;
        if (last) {   /* flush what the resampler still holds */
            int rest = swr_get_out_samples(swr, 0);
            if (rest > 0 && rest <= conv_cap && (n = swr_convert(swr, conv, rest, NULL, 0)) > 0
                    && av_audio_fifo_write(fifo, (void **) conv, n) < n) goto done;
        }
        if (drain_fifo(fifo, enc, frame, frame_size, &pts, oc, st, pkt, last) < 0) goto done;
    }
    if (done_samples == 0) {   /* the span lies past the end of the file */
        ret = -9;
        goto done;
    }
    if (encode_and_write(enc, NULL, oc, st, pkt) < 0) goto done;
    ret = av_write_trailer(oc) < 0 ? -8 : 0;
    header = 0;

done:
    if (header) av_write_trailer(oc);
    if (oc != NULL && oc->pb != NULL && !(oc->oformat->flags & AVFMT_NOFILE)) avio_closep(&oc->pb);
    avformat_free_context(oc);
    avcodec_free_context(&enc);
    swr_free(&swr);
    if (fifo != NULL) av_audio_fifo_free(fifo);
    if (conv != NULL) av_freep(&conv[0]);
    av_freep(&conv);
    av_frame_free(&frame);
    av_packet_free(&pkt);
    free(buf);
    src_close(&src);
    if (ret < 0 && ret != -1) unlink(out_path);
    return ret;
}

/* 0 on success, negative on failure (bad or empty span, unreadable source, unwritable or unsupported output). */
JNIEXPORT jint JNICALL Java_com_prilaren_indie_jni_AudioCropper_nativeSaveCrop(
        JNIEnv *env, jobject thiz, jlong h, jstring out_path, jdouble start, jdouble end) {
    Cropper *c = CROPPER(h);
    if (c == NULL || !c->opened || out_path == NULL) return -1;
    const char *out = (*env)->GetStringUTFChars(env, out_path, NULL);
    int r = save_crop(c->path, out, start, end);
    (*env)->ReleaseStringUTFChars(env, out_path, out);
    return r;
}

JNIEXPORT void JNICALL Java_com_prilaren_indie_jni_AudioCropper_nativePreparePlay(JNIEnv *env, jobject thiz, jlong h, jdouble start) {
    Cropper *c = CROPPER(h);
    if (c == NULL || !c->opened) return;
    if (start < 0) start = 0;
    src_seek(&c->src, start);
    c->pos = start;
}

/* The next FRAME_SAMPLES stereo samples (4096 bytes), fewer at the end of the file, null after it. */
static jbyteArray read_frame(JNIEnv *env, Cropper *c) {
    int16_t out[2 * FRAME_SAMPLES];
    int got = src_read(&c->src, out, FRAME_SAMPLES);
    c->pos += got / (double) MIX_RATE;
    if (got <= 0) return NULL;
    jbyteArray arr = (*env)->NewByteArray(env, got * 4);
    if (arr != NULL) (*env)->SetByteArrayRegion(env, arr, 0, got * 4, (const jbyte *) out);
    return arr;
}

JNIEXPORT jbyteArray JNICALL Java_com_prilaren_indie_jni_AudioCropper_nativeReadFrame(JNIEnv *env, jobject thiz, jlong h) {
    Cropper *c = CROPPER(h);
    if (c == NULL || !c->opened) return NULL;
    return read_frame(env, c);
}

/* Like nativeReadFrame, but the frame starts at time t (seeking or skipping when t is not where playback is). */
JNIEXPORT jbyteArray JNICALL Java_com_prilaren_indie_jni_AudioCropper_nativeReadFrameByTime(JNIEnv *env, jobject thiz, jlong h, jdouble t) {
    Cropper *c = CROPPER(h);
    if (c == NULL || !c->opened) return NULL;
    if (t < 0) t = 0;
    double d = (t - c->pos) * MIX_RATE;
    if (d < -1.5 || d > MIX_RATE) {
        src_seek(&c->src, t);
        c->pos = t;
    } else if (d >= 1.0) {
        int n = (int) lrint(d);
        c->pos += src_skip(&c->src, n) / (double) MIX_RATE;
    }
    return read_frame(env, c);
}
