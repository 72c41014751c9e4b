/* A sequential reader of one audio file: libavformat/libavcodec decode its first audio stream and
 * libswresample turns it into interleaved signed 16-bit stereo at a chosen rate. Times are source
 * seconds (the stream's own timestamps). */
#ifndef AUDIO_SOURCE_H
#define AUDIO_SOURCE_H

#include <stdint.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libswresample/swresample.h>

#define MIX_RATE 44100

typedef struct AudioSource {
    AVFormatContext *fmt;
    AVCodecContext *dec;
    SwrContext *swr;
    AVPacket *pkt;
    AVFrame *frame;
    int stream;
    int rate;          /* output sample rate of the resampler */
    int swr_in_rate, swr_in_fmt, swr_in_channels;
    int eof;           /* the decoder has been drained */
    double skip_to;    /* >= 0 after a seek: output before this source time is dropped */
    int16_t *fifo;     /* decoded stereo samples not yet read, from fifo_pos to fifo_len */
    int fifo_pos, fifo_len, fifo_cap;
    double duration;   /* seconds, 0 when unknown */
} AudioSource;

/* Opens path; 0 on success, negative when the file cannot be read or has no audio stream. */
int src_open(AudioSource *s, const char *path, int rate);
void src_close(AudioSource *s);
/* Changes the output rate (a rate below MIX_RATE plays faster when taken as MIX_RATE). */
void src_set_rate(AudioSource *s, int rate);
/* Moves to source time t; the next sample read is the one at t. */
void src_seek(AudioSource *s, double t);
/* Copies up to n stereo samples into out (2*n shorts); returns how many, fewer only at the end. */
int src_read(AudioSource *s, int16_t *out, int n);
/* Drops n samples; returns how many were dropped. */
int src_skip(AudioSource *s, int n);

#endif
