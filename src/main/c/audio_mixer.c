/* com.prilaren.indie.jni.AudioMixer: sounds keyed by id, each a segment of a file placed on a timeline,
 * mixed into frames of 44.1 kHz stereo signed 16-bit PCM. All times are seconds.
 * A sound plays source time srcBegin + (t - begin) * speed at timeline time t, for begin <= t < begin + duration
 * (duration is timeline time; <= 0 means up to the end of the file). Speed resamples, so pitch follows tempo.
 * Fades ramp the gain over FADE_SECONDS (at most half the duration) at the start and the end. */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>
#include "audio_source.h"

#define FRAME_SAMPLES 1024
#define FADE_SECONDS 1.0

typedef struct Sound {
    int id;
    double src_begin, begin, duration;
    float volume, speed;
    int fade_in, fade_out;
    AudioSource src;
    int positioned;     /* pos is valid: the next sample of src plays at timeline time pos */
    double pos;
    struct Sound *next;
} Sound;

typedef struct Mixer {
    pthread_mutex_t lock;
    Sound *sounds;
    int16_t tmp[2 * FRAME_SAMPLES];
    int32_t acc[2 * FRAME_SAMPLES];
} Mixer;

static int speed_rate(float speed) {
    if (!(speed > 0.01f)) speed = 1.f;
    return (int) lrint(MIX_RATE / speed);
}

static double sound_end(const Sound *s) {
    if (s->duration > 0) return s->begin + s->duration;
    double rest = s->src.duration - s->src_begin;
    float speed = s->speed > 0.01f ? s->speed : 1.f;
    return rest > 0 ? s->begin + rest / speed : 1e18;
}

static void set_params(Sound *s, float volume, float speed, jboolean fade_in, jboolean fade_out) {
    if (!(speed > 0.01f)) speed = 1.f;
    if (speed != s->speed) {
        s->speed = speed;
        src_set_rate(&s->src, speed_rate(speed));
        s->positioned = 0;
    }
    s->volume = volume;
    s->fade_in = fade_in;
    s->fade_out = fade_out;
}

static void set_time(Sound *s, double src_begin, double begin, double duration) {
    if (src_begin < 0) src_begin = 0;
    s->src_begin = src_begin;
    s->begin = begin;
    s->duration = duration;
    s->positioned = 0;
}

/* Seeks the sound's source so that its next sample plays at timeline time t (or at begin when t is earlier). */
static void position(Sound *s, double t) {
    if (t < s->begin) t = s->begin;
    src_seek(&s->src, s->src_begin + (t - s->begin) * s->speed);
    s->pos = t;
    s->positioned = 1;
}

static Sound *new_sound(JNIEnv *env, int id, jstring path, double src_begin, double begin, double duration,
                        float volume, float speed, jboolean fade_in, jboolean fade_out, int *code) {
    if (path == NULL) {
        *code = -2;
        return NULL;
    }
    Sound *s = calloc(1, sizeof(Sound));
    if (s == NULL) {
        *code = -3;
        return NULL;
    }
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (!(speed > 0.01f)) speed = 1.f;
    int r = src_open(&s->src, p, speed_rate(speed));
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (r < 0) {
        free(s);
        *code = r;
        return NULL;
    }
    s->id = id;
    s->speed = speed;
    set_time(s, src_begin, begin, duration);
    set_params(s, volume, speed, fade_in, fade_out);
    *code = 0;
    return s;
}

static void free_sound(Sound *s) {
    src_close(&s->src);
    free(s);
}

static Sound **find(Mixer *m, int id) {
    Sound **pp = &m->sounds;
    while (*pp != NULL && (*pp)->id != id) pp = &(*pp)->next;
    return pp;
}

/* Puts s in place of the sound with id old_id, or at the end of the list when there is none. */
static void put(Mixer *m, int old_id, Sound *s) {
    Sound **pp = find(m, old_id);
    if (*pp != NULL) {
        Sound *old = *pp;
        s->next = old->next;
        free_sound(old);
    }
    *pp = s;
    if (s->id != old_id) {     /* drop another sound that already had the new id */
        Sound **dup = &m->sounds;
        while (*dup != NULL) {
            if (*dup != s && (*dup)->id == s->id) {
                Sound *d = *dup;
                *dup = d->next;
                free_sound(d);
            } else {
                dup = &(*dup)->next;
            }
        }
    }
}

#define MIXER(h) ((Mixer *) (intptr_t) (h))

JNIEXPORT jlong JNICALL Java_com_prilaren_indie_jni_AudioMixer_nativeInit(JNIEnv *env, jobject thiz) {
    Mixer *m = calloc(1, sizeof(Mixer));
    if (m == NULL) return 0;
    pthread_mutex_init(&m->lock, NULL);
    return (jlong) (intptr_t) m;
}

JNIEXPORT void JNICALL Java_com_prilaren_indie_jni_AudioMixer_nativeDestroy(JNIEnv *env, jobject thiz, jlong h) {
    Mixer *m = MIXER(h);
    if (m == NULL) return;
    while (m->sounds != NULL) {
        Sound *s = m->sounds;
        m->sounds = s->next;
        free_sound(s);
    }
    pthread_mutex_destroy(&m->lock);
    free(m);
}

JNIEXPORT jint JNICALL Java_com_prilaren_indie_jni_AudioMixer_nativeAddSound(
        JNIEnv *env, jobject thiz, jlong h, jint id, jstring path, jdouble src_begin, jdouble begin,
        jdouble duration, jfloat volume, jfloat speed, jboolean fade_in, jboolean fade_out) {
    Mixer *m = MIXER(h);
    if (m == NULL) return -1;
    int code;
    Sound *s = new_sound(env, id, path, src_begin, begin, duration, volume, speed, fade_in, fade_out, &code);
    if (s == NULL) return code;
    pthread_mutex_lock(&m->lock);
    put(m, id, s);
    pthread_mutex_unlock(&m->lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_prilaren_indie_jni_AudioMixer_nativeReplaceSound(
        JNIEnv *env, jobject thiz, jlong h, jint id, jint new_id, jstring path, jdouble src_begin, jdouble begin,
        jdouble duration, jfloat volume, jfloat speed, jboolean fade_in, jboolean fade_out) {
    Mixer *m = MIXER(h);
    if (m == NULL) return -1;
    int code;
    Sound *s = new_sound(env, new_id, path, src_begin, begin, duration, volume, speed, fade_in, fade_out, &code);
    if (s == NULL) return code;
    pthread_mutex_lock(&m->lock);
    put(m, id, s);
    pthread_mutex_unlock(&m->lock);
    return 0;
}

JNIEXPORT void JNICALL Java_com_prilaren_indie_jni_AudioMixer_nativeUpdateSound(
        JNIEnv *env, jobject thiz, jlong h, jint id, jdouble src_begin, jdouble begin, jdouble duration,
        jfloat volume, jfloat speed, jboolean fade_in, jboolean fade_out) {
    Mixer *m = MIXER(h);
    if (m == NULL) return;
    pthread_mutex_lock(&m->lock);
    Sound *s = *find(m, id);
    if (s != NULL) {
        if (src_begin != s->src_begin || begin != s->begin || duration != s->duration) {
            set_time(s, src_begin, begin, duration);
        }
        set_params(s, volume, speed, fade_in, fade_out);
    }
    pthread_mutex_unlock(&m->lock);
}

JNIEXPORT void JNICALL Java_com_prilaren_indie_jni_AudioMixer_nativeDeleteSound(JNIEnv *env, jobject thiz, jlong h, jint id) {
    Mixer *m = MIXER(h);
    if (m == NULL) return;
    pthread_mutex_lock(&m->lock);
    Sound **pp = find(m, id);
    if (*pp != NULL) {
        Sound *s = *pp;
        *pp = s->next;
        free_sound(s);
    }
    pthread_mutex_unlock(&m->lock);
}

JNIEXPORT void JNICALL Java_com_prilaren_indie_jni_AudioMixer_nativeSetSoundParam(
        JNIEnv *env, jobject thiz, jlong h, jint id, jfloat volume, jfloat speed, jboolean fade_in, jboolean fade_out) {
    Mixer *m = MIXER(h);
    if (m == NULL) return;
    pthread_mutex_lock(&m->lock);
    Sound *s = *find(m, id);
    if (s != NULL) set_params(s, volume, speed, fade_in, fade_out);
    pthread_mutex_unlock(&m->lock);
}

JNIEXPORT void JNICALL Java_com_prilaren_indie_jni_AudioMixer_nativeSetSoundTime(
        JNIEnv *env, jobject thiz, jlong h, jint id, jdouble src_begin, jdouble begin, jdouble duration) {
    Mixer *m = MIXER(h);
    if (m == NULL) return;
    pthread_mutex_lock(&m->lock);
    Sound *s = *find(m, id);
    if (s != NULL) set_time(s, src_begin, begin, duration);
    pthread_mutex_unlock(&m->lock);
}

JNIEXPORT void JNICALL Java_com_prilaren_indie_jni_AudioMixer_nativePreparePlay(JNIEnv *env, jobject thiz, jlong h, jdouble t) {
    Mixer *m = MIXER(h);
    if (m == NULL) return;
    pthread_mutex_lock(&m->lock);
    for (Sound *s = m->sounds; s != NULL; s = s->next) {
        if (t < sound_end(s)) position(s, t);
        else s->positioned = 0;
    }
    pthread_mutex_unlock(&m->lock);
}

/* Adds the part of sound s that falls in the frame starting at timeline time t to m->acc. */
static void mix_sound(Mixer *m, Sound *s, double t) {
    double end = sound_end(s);
    double frame_end = t + FRAME_SAMPLES / (double) MIX_RATE;
    if (end <= t || s->begin >= frame_end) return;
    int i0 = s->begin > t ? (int) ceil((s->begin - t) * MIX_RATE - 1e-6) : 0;
    int i1 = end < frame_end ? (int) ceil((end - t) * MIX_RATE - 1e-6) : FRAME_SAMPLES;
    if (i0 < 0) i0 = 0;
    if (i1 > FRAME_SAMPLES) i1 = FRAME_SAMPLES;
    if (i1 <= i0) return;
    double t0 = t + i0 / (double) MIX_RATE;
    if (!s->positioned) {
        position(s, t0);
    } else {
        double d = (t0 - s->pos) * MIX_RATE;   /* samples between where the source is and where it should be */
        if (d < -1.5 || d > MIX_RATE) position(s, t0);
        else if (d >= 1.0) src_skip(&s->src, (int) lrint(d));
    }
    int n = i1 - i0;
    int got = src_read(&s->src, m->tmp, n);
    s->pos = t0 + n / (double) MIX_RATE;
    double dur = end - s->begin;
    double fade = dur / 2 < FADE_SECONDS ? dur / 2 : FADE_SECONDS;
    for (int i = 0; i < got; i++) {
        double tt = t0 + i / (double) MIX_RATE;
        double g = s->volume;
        if (fade > 0 && s->fade_in && tt - s->begin < fade) g *= (tt - s->begin) / fade;
        if (fade > 0 && s->fade_out && end - tt < fade) g *= (end - tt) / fade;
        m->acc[2 * (i0 + i)] += (int32_t) lrint(m->tmp[2 * i] * g);
        m->acc[2 * (i0 + i) + 1] += (int32_t) lrint(m->tmp[2 * i + 1] * g);
    }
}

JNIEXPORT jbyteArray JNICALL Java_com_prilaren_indie_jni_AudioMixer_nativeReadFrame(JNIEnv *env, jobject thiz, jlong h, jdouble t) {
    Mixer *m = MIXER(h);
    if (m == NULL) return NULL;
    int16_t out[2 * FRAME_SAMPLES];
    pthread_mutex_lock(&m->lock);
    memset(m->acc, 0, sizeof(m->acc));
    for (Sound *s = m->sounds; s != NULL; s = s->next) mix_sound(m, s, t);
    for (int i = 0; i < 2 * FRAME_SAMPLES; i++) {
        int32_t v = m->acc[i];
        out[i] = (int16_t) (v > 32767 ? 32767 : v < -32768 ? -32768 : v);
    }
    pthread_mutex_unlock(&m->lock);
    jbyteArray arr = (*env)->NewByteArray(env, (jsize) sizeof(out));
    if (arr != NULL) (*env)->SetByteArrayRegion(env, arr, 0, (jsize) sizeof(out), (const jbyte *) out);
    return arr;
}

JNIEXPORT jint JNICALL Java_com_prilaren_indie_jni_AudioMixer_nativeGetAudioCount(JNIEnv *env, jobject thiz, jlong h) {
    Mixer *m = MIXER(h);
    if (m == NULL) return 0;
    int n = 0;
    pthread_mutex_lock(&m->lock);
    for (Sound *s = m->sounds; s != NULL; s = s->next) n++;
    pthread_mutex_unlock(&m->lock);
    return n;
}
