/* native-lib: the app's JNI library over FFmpeg. App.initFFMPEG sets FFmpeg up once at start. */
#include <jni.h>
#include <libavformat/avformat.h>
#include <libavutil/log.h>

JNIEXPORT void JNICALL Java_com_prilaren_indie_App_initFFMPEG(JNIEnv *env, jobject thiz) {
    av_log_set_level(AV_LOG_ERROR);
    avformat_network_init();
}
