/*
 * Lets the user pick a speaking volume on a seek bar and an interval in minutes, then uses one
 * button to toggle a background timer service between start and stop. The seek bar position is
 * mapped to a volume fraction kept in the static iVol, and the entered interval, converted to
 * milliseconds, is kept in the static iTimer. TimerService reads both statics directly, so they
 * must hold their values before the Start intent is sent. goFlag records which action the button
 * sends next.
 */
package jp.ac.obmerex.sk3a01.timespeaker;

import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity {
    /**
     * 定数
     */
    private static final String TAG = "TestTTS";
    /**
     * 変数
     */
    private boolean goFlag = false;
    private TextToSpeech tts;
    /**
     * Default 0.75 matches seek bar position 2; TimerService reads it each time it speaks, so a
     * change applies from the next announcement.
     */
    public static double iVol = 0.75;
    public static int iTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        SeekBar sb1= findViewById(R.id.seekBar);
        // Starting at position 2 keeps the bar consistent with iVol's initial 0.75.
        sb1.setProgress(2);
        sb1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
                switch (progress) {
                    case 0:
                        iVol = 0.40;
                        break;
                    case 1:
                        iVol = 0.60;
                        break;
                    case 2:
                        iVol = 0.75;
                        break;
                    // Every position above 2 maps to 0.90.
                    default:
                        iVol = 0.90;
                        break;
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar){
            }
            public void  onStopTrackingTouch(SeekBar seekBar){
            }
        });

        findViewById(R.id.buttonStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText edit = findViewById(R.id.editTextTime);
                TextView tv = findViewById(R.id.buttonStart);
                // goFlag false means no timer was started, so this press sends Start; the button
                // label and the flag flip together so the next press sends the opposite action.
                if (!goFlag) {
                    // Minutes to milliseconds, e.g. 5 gives 300000; empty, non-numeric or zero
                    // minutes start nothing, and over 35791 minutes the int overflows.
                    try {
                        iTimer = Integer.parseInt(edit.getText().toString())*60000;
                    } catch (NumberFormatException e) {
                        return;
                    }
                    if (iTimer <= 0) {
                        return;
                    }
                    Toast tos = Toast.makeText(getApplicationContext(), "スタートしました。", Toast.LENGTH_LONG);
                    tos.setGravity(Gravity.TOP , 0, 300);
                    tos.show();
                    tv.setText("ストップ");
                    startTimerService("Start");
                    // The flag is set only after a valid interval has been sent, so a rejected
                    // entry leaves the button in start mode.
                    goFlag = true;
                } else {
                    Toast tos = Toast.makeText(getApplicationContext(), "ストップしました。", Toast.LENGTH_LONG);
                    tos.setGravity(Gravity.TOP , 0, 300);
                    tos.show();
                    tv.setText("スタート");
                    startTimerService("Stop");
                    goFlag = false;
                }
            }
        });

    }

    /*
     * TimerService(タイマースレッド) 処理の開始・停止を行う
     */
    private void startTimerService(String State){
        Intent service = new Intent(this, TimerService.class);
        // onStartCommand compares this action, treating "Start" as start and any other action as
        // stop.
        service.setAction(State);
        // Stop also goes through startService, which delivers the intent to onStartCommand.
        startService(service);
    }
}
