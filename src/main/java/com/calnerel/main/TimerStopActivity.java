/*
 * Lists fixed stop-timer lengths and returns the tapped one in minutes.
 */
package com.calnerel.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.minyue.pianosong.R;

/**
 * 定时停止：选择分钟数，以 int extra "time" 回答 RESULT_OK。
 */
public class TimerStopActivity extends Activity {

    static final int[] MINUTES = {1, 10, 20, 30, 60, 90};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer_stop);
        String[] items = new String[MINUTES.length];
        for (int i = 0; i < MINUTES.length; i++) {
            // Rows are built in MINUTES order, so a row's position indexes MINUTES directly.
            items[i] = getString(R.string.timer_minutes, MINUTES[i]);
        }
        ListView timerList = (ListView) findViewById(R.id.timerList);
        timerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, items));
        timerList.setOnItemClickListener((parent, view, position, id) -> {
            Intent data = new Intent();
            // Tapping the third row puts 20 into "time"; leaving with back sends no result data.
            data.putExtra("time", MINUTES[position]);
            setResult(RESULT_OK, data);
            finish();
        });
    }
}
