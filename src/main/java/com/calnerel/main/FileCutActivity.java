/*
 * Cuts a ringtone out of a song's local file. onCreate reads the song's length in seconds, and two
 * seek bars choose a start second and an end second. makeRingtone maps those seconds in proportion
 * onto byte offsets of the file and writes that byte range into a new MediaStore audio row marked
 * as a ringtone. It then makes that row the default ringtone, raises a saved counter and answers
 * RESULT_OK. duration is the shared divisor for the bar ranges and the byte mapping, so it is
 * forced to at least one second.
 */
package com.calnerel.main;

import android.app.Activity;
import android.content.ContentValues;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calnerel.entity.PrefKeys;
import com.calnerel.entity.REMusicInfo;
import com.minyue.pianosong.R;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * 铃声制作：从歌曲的本地文件截取用户选定的一段，设为手机铃声，铃声计数加一后回答 RESULT_OK。
 */
public class FileCutActivity extends Activity {

    private REMusicInfo musicInfo;
    private File source;
    /** 歌曲长度（秒） */
    private int duration;
    private SeekBar startBar;
    private SeekBar endBar;
    private TextView startLabel;
    private TextView endLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_cut);
        musicInfo = getIntent().getParcelableExtra("musicInfo");
        source = new File(musicInfo.getMusicPath());
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(source.getPath());
            // METADATA_KEY_DURATION is in milliseconds, and integer division drops the part
            // second, so 185,900 ms gives 185.
            duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
            retriever.release();
        } catch (Exception e) {
            // Without metadata the length is estimated at 128 kbps (16000 bytes a second).
            duration = (int) (source.length() / 16000);
        }
        // Keeps the bars' maximum above zero and keeps makeRingtone from dividing by zero; for
        // example, a 10,000-byte file estimated at 0 seconds becomes 1.
        duration = Math.max(duration, 1);
        ((TextView) findViewById(R.id.cutTitle)).setText(musicInfo.getMusicName());
        startLabel = (TextView) findViewById(R.id.cutStartLabel);
        endLabel = (TextView) findViewById(R.id.cutEndLabel);
        startBar = (SeekBar) findViewById(R.id.cutStartBar);
        endBar = (SeekBar) findViewById(R.id.cutEndBar);
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showTimes();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        startBar.setMax(duration);
        endBar.setMax(duration);
        // The end defaults to 30 seconds in, or to the whole song when it is shorter, while the
        // start stays at 0.
        endBar.setProgress(Math.min(30, duration));
        startBar.setOnSeekBarChangeListener(listener);
        endBar.setOnSeekBarChangeListener(listener);
        showTimes();
        findViewById(R.id.btnCutSave).setOnClickListener(v -> makeRingtone());
    }

    private void showTimes() {
        // Progress is in whole seconds and is split into minutes and seconds for the format
        // strings, so 95 shows as 1 and 35.
        startLabel.setText(getString(R.string.cut_start, startBar.getProgress() / 60, startBar.getProgress() % 60));
        endLabel.setText(getString(R.string.cut_end, endBar.getProgress() / 60, endBar.getProgress() % 60));
    }

    /**
     * Copies the bytes of the chosen seconds; a byte range of an MP3 is still a playable stream.
     */
    private void makeRingtone() {
        int start = startBar.getProgress();
        int end = endBar.getProgress();
        // Checked before anything is inserted, so an empty or reversed range leaves no MediaStore
        // row behind.
        if (end <= start) {
            Toast.makeText(this, R.string.cut_invalid, Toast.LENGTH_LONG).show();
            return;
        }
        // The ringtone goes to the shared Ringtones folder through MediaStore, which gives the
        // content Uri the phone's ringtone setting needs.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "ring_" + source.getName());
        values.put(MediaStore.MediaColumns.TITLE, musicInfo.getMusicName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        try (RandomAccessFile in = new RandomAccessFile(source, "r");
             OutputStream out = getContentResolver().openOutputStream(uri)) {
            // Seconds map linearly onto bytes: a 4,000,000-byte song of 250 s cut from 30 to 60 s
            // starts at byte 480,000 and copies 480,000 bytes. The product is taken in long before
            // dividing.
            long from = source.length() * start / duration;
            long left = source.length() * end / duration - from;
            in.seek(from);
            byte[] buffer = new byte[8192];
            int n;
            // Each read asks for at most what is left, so the copy stops exactly at the end
            // offset, or earlier when read reports the end of the file.
            while (left > 0 && (n = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
                out.write(buffer, 0, n);
                left -= n;
            }
        } catch (Exception e) {
            // Returning here skips the ringtone setting, the counter and the result, so the
            // activity stays open.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, uri);
        Helper helper = new Helper(getApplicationContext());
        // Only reached after the whole copy, so the counter counts ringtones that were written.
        helper.saveIntData(PrefKeys.RINGTONE_COUNT, helper.loadIntData(PrefKeys.RINGTONE_COUNT) + 1);
        Toast.makeText(this, R.string.ringtone_set, Toast.LENGTH_LONG).show();
        setResult(RESULT_OK);
        finish();
    }
}
