/* AudioSource: decode + resample one file to interleaved s16 stereo (see audio_source.h). */
#include <string.h>
#include <math.h>
#include <libavutil/channel_layout.h>
#include <libavutil/opt.h>
#include "audio_source.h"

int src_open(AudioSource *s, const char *path, int rate) {
    memset(s, 0, sizeof(*s));
    s->stream = -1;
    s->rate = rate > 0 ? rate : MIX_RATE;
    s->skip_to = -1;
    if (path == NULL || avformat_open_input(&s->fmt, path, NULL, NULL) < 0) {
        s->fmt = NULL;
        return -1;
    }
    const AVCodec *codec = NULL;
    if (avformat_find_stream_info(s->fmt, NULL) < 0
            || (s->stream = av_find_best_stream(s->fmt, AVMEDIA_TYPE_AUDIO, -1, -1, &codec, 0)) < 0
            || codec == NULL) {
        src_close(s);
        return -2;
    }
    AVStream *st = s->fmt->streams[s->stream];
    for (unsigned i = 0; i < s->fmt->nb_streams; i++) {
        if ((int) i != s->stream) s->fmt->streams[i]->discard = AVDISCARD_ALL;
    }
    s->dec = avcodec_alloc_context3(codec);
    if (s->dec == NULL || avcodec_parameters_to_context(s->dec, st->codecpar) < 0
            || avcodec_open2(s->dec, codec, NULL) < 0) {
        src_close(s);
        return -3;
    }
    s->pkt = av_packet_alloc();
    s->frame = av_frame_alloc();
    if (s->pkt == NULL || s->frame == NULL) {
        src_close(s);
        return -4;
    }
    if (st->duration != AV_NOPTS_VALUE && st->duration > 0) {
        s->duration = st->duration * av_q2d(st->time_base);
    } else if (s->fmt->duration != AV_NOPTS_VALUE && s->fmt->duration > 0) {
        s->duration = s->fmt->duration / (double) AV_TIME_BASE;
    }
    return 0;
}

void src_close(AudioSource *s) {
    swr_free(&s->swr);
    av_frame_free(&s->frame);
    av_packet_free(&s->pkt);
    avcodec_free_context(&s->dec);
    if (s->fmt) avformat_close_input(&s->fmt);
    av_freep(&s->fifo);
    s->fifo_pos = s->fifo_len = s->fifo_cap = 0;
}

void src_set_rate(AudioSource *s, int rate) {
    if (rate <= 0 || rate == s->rate) return;
    s->rate = rate;
    swr_free(&s->swr);
}

void src_seek(AudioSource *s, double t) {
    if (s->fmt == NULL) return;
    if (t < 0) t = 0;
    AVStream *st = s->fmt->streams[s->stream];
    int64_t ts = (int64_t) (t / av_q2d(st->time_base));
    if (av_seek_frame(s->fmt, s->stream, ts, AVSEEK_FLAG_BACKWARD) < 0) {
        av_seek_frame(s->fmt, s->stream, 0, AVSEEK_FLAG_BACKWARD | AVSEEK_FLAG_ANY);
    }
    avcodec_flush_buffers(s->dec);
    swr_free(&s->swr);
    s->eof = 0;
    s->fifo_pos = s->fifo_len = 0;
    s->skip_to = t;
}

static int fifo_reserve(AudioSource *s, int more) {
    if (s->fifo_pos > 0) {
        memmove(s->fifo, s->fifo + 2 * s->fifo_pos, (size_t) (s->fifo_len - s->fifo_pos) * 4);
        s->fifo_len -= s->fifo_pos;
        s->fifo_pos = 0;
    }
    if (s->fifo_len + more <= s->fifo_cap) return 0;
    int cap = s->fifo_len + more + 4096;
    int16_t *p = av_realloc(s->fifo, (size_t) cap * 4);
    if (p == NULL) return -1;
    s->fifo = p;
    s->fifo_cap = cap;
    return 0;
}

/* Resamples one decoded frame (or flushes the resampler when f is NULL) into the fifo. */
static int push_frame(AudioSource *s, AVFrame *f) {
    if (f != NULL && (s->swr == NULL || f->sample_rate != s->swr_in_rate || f->format != s->swr_in_fmt
            || f->ch_layout.nb_channels != s->swr_in_channels)) {
        swr_free(&s->swr);
        /* mono is resampled as mono and copied to both channels, at full level */
        AVChannelLayout in_layout, out_layout = AV_CHANNEL_LAYOUT_STEREO, mono = AV_CHANNEL_LAYOUT_MONO;
        if (f->ch_layout.nb_channels == 1) out_layout = mono;
        if (f->ch_layout.order == AV_CHANNEL_ORDER_UNSPEC) {
            av_channel_layout_default(&in_layout, f->ch_layout.nb_channels);
        } else if (av_channel_layout_copy(&in_layout, &f->ch_layout) < 0) {
            return -1;
        }
        int r = swr_alloc_set_opts2(&s->swr, &out_layout, AV_SAMPLE_FMT_S16, s->rate,
                                    &in_layout, f->format, f->sample_rate, 0, NULL);
        av_channel_layout_uninit(&in_layout);
        if (r < 0 || swr_init(s->swr) < 0) {
            swr_free(&s->swr);
            return -1;
        }
        s->swr_in_rate = f->sample_rate;
        s->swr_in_fmt = f->format;
        s->swr_in_channels = f->ch_layout.nb_channels;
    }
    if (s->swr == NULL) return 0;
    int in_count = f ? f->nb_samples : 0;
    int max_out = swr_get_out_samples(s->swr, in_count);
    if (max_out <= 0) return 0;
    if (fifo_reserve(s, max_out) < 0) return -1;
    uint8_t *out = (uint8_t *) (s->fifo + 2 * s->fifo_len);
    int n = swr_convert(s->swr, &out, max_out,
                        f ? (const uint8_t **) f->extended_data : NULL, in_count);
    if (n <= 0) return 0;
    if (s->swr_in_channels == 1) {
        int16_t *p = (int16_t *) out;
        for (int i = n - 1; i >= 0; i--) p[2 * i] = p[2 * i + 1] = p[i];
    }
    if (s->skip_to >= 0) {
        double ft = s->skip_to;
        if (f != NULL && f->best_effort_timestamp != AV_NOPTS_VALUE) {
            ft = f->best_effort_timestamp * av_q2d(s->fmt->streams[s->stream]->time_base);
        }
        long drop = lrint((s->skip_to - ft) * s->rate);
        if (drop >= n) return 0;          /* the whole frame lies before the target */
        if (drop > 0) {
            memmove(out, out + (size_t) drop * 4, (size_t) (n - drop) * 4);
            n -= (int) drop;
        }
        s->skip_to = -1;
    }
    s->fifo_len += n;
    return n;
}

/* Decodes until the fifo has new samples or the stream ends; returns 0 at the end. */
static int decode_more(AudioSource *s) {
    while (!s->eof) {
        int r = avcodec_receive_frame(s->dec, s->frame);
        if (r == 0) {
            int n = push_frame(s, s->frame);
            av_frame_unref(s->frame);
            if (n > 0) return n;
            continue;
        }
        if (r == AVERROR_EOF) {
            s->eof = 1;
            push_frame(s, NULL);
            return s->fifo_len > s->fifo_pos;
        }
        if (r != AVERROR(EAGAIN)) {
            s->eof = 1;
            return 0;
        }
        r = av_read_frame(s->fmt, s->pkt);
        if (r < 0) {
            avcodec_send_packet(s->dec, NULL);   /* drain the decoder */
            continue;
        }
        if (s->pkt->stream_index == s->stream) {
            r = avcodec_send_packet(s->dec, s->pkt);
            if (r < 0 && r != AVERROR(EAGAIN) && r != AVERROR_INVALIDDATA) {
                av_packet_unref(s->pkt);
                s->eof = 1;
                return 0;
            }
        }
        av_packet_unref(s->pkt);
    }
    return 0;
}

int src_read(AudioSource *s, int16_t *out, int n) {
    int done = 0;
    if (s->fmt == NULL) return 0;
    while (done < n) {
        int avail = s->fifo_len - s->fifo_pos;
        if (avail <= 0) {
            if (decode_more(s) <= 0) break;
            continue;
        }
        int take = avail < n - done ? avail : n - done;
        if (out) memcpy(out + 2 * done, s->fifo + 2 * s->fifo_pos, (size_t) take * 4);
        s->fifo_pos += take;
        done += take;
    }
    return done;
}

int src_skip(AudioSource *s, int n) {
    return src_read(s, NULL, n);
}
