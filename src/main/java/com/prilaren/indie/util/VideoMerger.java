/*
 * Concatenates MP4 files in list order with mp4parser. Each input is parsed and its tracks are
 * split by handler into audio and video. Each group is joined end to end into one AppendTrack, and
 * the result is built and written over the output file.
 */
package com.prilaren.indie.util;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.prilaren.indie.bean.Video;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.LinkedList;
import java.util.List;

public class VideoMerger {

    public static void mergeVideos(String output, List<Video> inputVideoList) throws IOException {
        Movie[] inMovies = new Movie[inputVideoList.size()];
        int i = 0;
        for (Video v : inputVideoList) {
            inMovies[i] = MovieCreator.build(v.getPath());
            i++;
        }

        List<Track> videoTracks = new LinkedList<Track>();
        List<Track> audioTracks = new LinkedList<Track>();

        for (Movie m : inMovies) {
            for (Track t : m.getTracks()) {
                // Only soun and vide handlers are kept; any other kind of track is dropped.
                if (t.getHandler().equals("soun")) {
                    audioTracks.add(t);
                }
                if (t.getHandler().equals("vide")) {
                    videoTracks.add(t);
                }
            }
        }

        Movie result = new Movie();
        // A group is added only if some input had it, so inputs without audio give a video-only
        // file.
        if (audioTracks.size() > 0) {
            result.addTrack(new AppendTrack(audioTracks.toArray(new Track[audioTracks.size()])));
        }
        if (videoTracks.size() > 0) {
            result.addTrack(new AppendTrack(videoTracks.toArray(new Track[videoTracks.size()])));
        }

        Container out = new DefaultMp4Builder().build(result);
        FileChannel fc = new RandomAccessFile(String.format(output), "rw").getChannel();
        try {
            // Truncation clears any old content longer than the new file.
            fc.truncate(0);
            out.writeContainer(fc);
        } finally {
            fc.close();
        }
    }

}
