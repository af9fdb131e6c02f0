/*
 * Builds MP4 files by pairing a raw H.264 video stream with the tracks of an existing MP4 audio
 * file. StreamServiceHandler.MakeH264File turns the recorded video into an H.264 file path; the
 * mp4parser library wraps it as a track and appends it to a Movie built from the audio file.
 * DefaultMp4Builder writes the Movie out. muxVideoAudioTo writes to a plain file synchronously.
 * combineMediaFiles works on a background thread, applies a rotation matrix to the video track,
 * and writes the result into a new MediaStore video entry.
 */
package com.elromex.live255.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.TrackHeaderBox;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.H264TrackImpl;
import com.elromex.libbridge.StreamServiceHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class MediaFileCombiner {

    private ContentResolver mContentResolver;

    public MediaFileCombiner(ContentResolver contentResolver) {
        mContentResolver = contentResolver;
    }

    /**
     * Returns the absolute path of dir/filename, or null when MakeH264File yields null or an IO
     * error is thrown.
     */
    public static String muxVideoAudioTo(final String videoFile, final String audioFile, File dir,
                                         String filename) {
        String resultPath = null;
        try {
            String h264File = StreamServiceHandler.MakeH264File(videoFile);
            if (h264File != null) {
                H264TrackImpl h264Track = new H264TrackImpl(new BufferedInputStream(new FileInputStream(h264File)));
                FileInputStream audioInputStream = new FileInputStream(audioFile);
                // The audio file is parsed as an MP4 container, and its tracks come first in the
                // output movie.
                Movie outputMovie = MovieCreator.build(audioInputStream.getChannel());
                outputMovie.addTrack(h264Track);
                IsoFile out = new DefaultMp4Builder().build(outputMovie);
                File outputFile = new File(dir, filename);
                FileOutputStream fos = new FileOutputStream(outputFile);
                out.getBox(fos.getChannel());
                fos.close();
                audioInputStream.close();
                
                // The intermediate H.264 file is deleted only after a successful write.
                File h264FileObj = new File(h264File);
                h264FileObj.delete();
                
                resultPath = outputFile.getAbsolutePath();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return resultPath;
    }
    
    /**
     * Registers the file pair with StreamServiceHandler before starting work and unregisters it in
     * onPostExecute. The pair therefore stays registered for the whole background run, including
     * the 3 second delay.
     */
    public void combineMediaFiles(final String videoFile, final String audioFile, final int rotate) {

        StreamServiceHandler.instance().addCombiningMediaFiles(videoFile, audioFile);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // An interruption only logs its stack trace, and conversion then goes ahead.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                String h264File = StreamServiceHandler.MakeH264File(videoFile);
                if (h264File != null) {
                    combineVideoAudioImpl(h264File, audioFile, rotate);
                    File h264Obj = new File(h264File);
                    h264Obj.delete();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // onPostExecute runs on the main thread after doInBackground returns, whether or
                // not the combine succeeded.
                StreamServiceHandler.instance().removeCombiningMediaFiles(videoFile,
                        audioFile);
            }
        }.execute();
    }
    
    /**
     * Writes the muxed movie into a new MediaStore video entry. Rotation sets the display matrix
     * of the appended H.264 video track (the last track) only.
     */
    private void combineVideoAudioImpl(final String video, final String audio, final int rotate) {
        
        Uri uri = null;
        FileOutputStream fos = null;
        FileInputStream audioInputStream = null;
        IsoFile out = null;
        double[] matrix = null;

        try {
            
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            // The MediaStore row is inserted before any muxing, and the returned uri later
            // receives the bytes.
            uri = mContentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            
            H264TrackImpl h264Track = new H264TrackImpl(new BufferedInputStream(
                    new FileInputStream(video)));
            audioInputStream = new FileInputStream(audio);
            Movie outputMovie = MovieCreator.build(audioInputStream.getChannel());
            outputMovie.addTrack(h264Track);
            out = new DefaultMp4Builder().build(outputMovie);

            // Only 0, 90, 180 and 270 set a matrix. Any other value leaves matrix null, and null
            // is passed on to setMatrix.
            switch (rotate) {
                case 270:
                    matrix = new double[9];
                    matrix[0] = 0;
                    matrix[1] = -1;
                    matrix[2] = 0;
                    matrix[3] = 1;
                    matrix[4] = 0;
                    matrix[5] = 0;
                    matrix[6] = 0;
                    matrix[7] = 0;
                    matrix[8] = 1;
                    break;
                case 90:
                    matrix = new double[9];
                    matrix[0] = 0;
                    matrix[1] = 1;
                    matrix[2] = 0;
                    matrix[3] = -1;
                    matrix[4] = 0;
                    matrix[5] = 0;
                    matrix[6] = 0;
                    matrix[7] = 0;
                    matrix[8] = 1;
                    break;
                case 0:
                    matrix = new double[9];
                    matrix[0] = 1;
                    matrix[1] = 0;
                    matrix[2] = 0;
                    matrix[3] = 0;
                    matrix[4] = 1;
                    matrix[5] = 0;
                    matrix[6] = 0;
                    matrix[7] = 0;
                    matrix[8] = 1;
                    break;
                case 180:
                    matrix = new double[9];
                    matrix[0] = -1;
                    matrix[1] = 0;
                    matrix[2] = 0;
                    matrix[3] = 0;
                    matrix[4] = -1;
                    matrix[5] = 0;
                    matrix[6] = 0;
                    matrix[7] = 0;
                    matrix[8] = 1;
                    break;
            }
            
            // The last track in the built movie is the appended H.264 track; the tracks from the
            // audio file come before it.
            TrackBox trackBox = out.getMovieBox().getBoxes(TrackBox.class).get(
                    out.getMovieBox().getBoxes(TrackBox.class).size() - 1);
            TrackHeaderBox trackHeaderBox = trackBox.getTrackHeaderBox();
            // isoparser 1.0-RC-15 takes the matrix raw: 16.16 fixed point, 2.30 for u, v, w (every third)
            long[] fixedMatrix = matrix == null ? null : new long[9];
            for (int i = 0; fixedMatrix != null && i < 9; i++) {
                // Entries 0,1,3,4,6,7 are scaled by 65536 and entries 2,5,8 by 1073741824. For
                // rotate 90, [0,1,0,-1,0,0,0,0,1] becomes [0,65536,0,-65536,0,0,0,0,1073741824].
                fixedMatrix[i] = (long) (matrix[i] * (i % 3 == 2 ? 1 << 30 : 1 << 16));
            }
            trackHeaderBox.setMatrix(fixedMatrix);

            // The cast is needed because getChannel exists on FileOutputStream, not on
            // OutputStream.
            fos = (FileOutputStream) mContentResolver.openOutputStream(uri);
            out.getBox(fos.getChannel());
            fos.close();
            audioInputStream.close();


        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
