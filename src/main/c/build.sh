#!/bin/sh
# Builds the project's JNI library native-lib from src/main/c on Debian's FFmpeg, and links Debian's
# FFmpeg 5.1 and OpenCV JNI libraries under the names that App loads.  $1: output folder, $2: OpenCV JNI.
set -e
out="$1"; opencv="$2"; here="$(cd "$(dirname "$0")" && pwd)"
java_home="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
mkdir -p "$out"
gcc -shared -fPIC -O2 -o "$out/libnative-lib.so" "$here"/*.c \
  -I"$java_home/include" -I"$java_home/include/linux" \
  $(pkg-config --cflags --libs libavformat libavcodec libavutil libswresample) -lm
lib() { ln -sf "$(pkg-config --variable=libdir "$1")/$(basename "$(readlink -f "$(pkg-config --variable=libdir "$1")/$1.so")")" "$out/$2"; }
lib libavcodec libavcodec-57.so
lib libavfilter libavfilter-6.so
lib libavutil libavutil-55.so
lib libswresample libswresample-2.so
lib libavformat libavformat-57.so
ln -sf "$opencv" "$out/libopencv_java4.so"
