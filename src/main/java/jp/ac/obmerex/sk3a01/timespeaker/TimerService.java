/*
 * Speaks the current clock time aloud at a repeating interval, as a started service driven by
 * Start and Stop intents from MainActivity. A Start creates a TextToSpeech engine and a Timer
 * whose task calls speechText once per period; a Stop cancels the timer and shuts the engine down.
 * Before each utterance speechText sets the music stream volume from MainActivity.iVol, and a call
 * that finds the engine still speaking only stops it. The timer thread and the engine's init
 * callback both call speechText and share the tts field.
 */
package jp.ac.obmerex.sk3a01.timespeaker;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/*
 * TimerServiceクラス
 * 指定時間に時間を音声出力する
 */
public class TimerService extends Service implements TextToSpeech.OnInitListener {
    /**
     * 定数
     */
    private final String TAG = "MyTimer";
    /*
     * 変数
     */
    private boolean isPause; // 一時停止の状態保持用フラグ
    /**
     * Non-null exactly while a schedule is active; onStartCommand uses it to ignore a repeated
     * Start and a Stop with nothing running.
     */
    private Timer mTimer; // Timer
    /**
     * Textからスピーチを行うクラスのクラス変数作成
     */
    private TextToSpeech  tts = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) { // TextToSpeech接続、タイマーの開始設定
            if ("Start".equals(intent.getAction())) {
                // A second Start while running keeps the existing schedule and period, even if
                // iTimer has changed since.
                if (mTimer == null) {
                    tts = new TextToSpeech(this, this);
                    mTimer = new Timer();
                    // Delay 0 makes the first tick immediate, before onInit reports, so onInit
                    // speaks the first announcement; MainActivity sends only a period above zero,
                    // which Timer needs.
                    mTimer.schedule(new MyTimer(), 0, MainActivity.iTimer);
                }
                isPause = false; // 一時停止フラグをfalseとする
            } else {
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                    // The timer is cancelled first, so no further tick is scheduled for an engine
                    // that is being shut down.
                    shutDown();
                }
            }
        }
        // If the system restarts the service after killing it, onStartCommand may receive a null
        // intent, which the null check above skips.
        return START_STICKY; // サービスがキルされたら再起動させる
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    /**
     * インナークラス
     */
    class MyTimer extends TimerTask {
        /**
         * Set when the task is created; e.g. the tick after one 5-minute period logs about 300000
         * ms.
         */
        private long mStart;
        public MyTimer() {
            mStart = System.currentTimeMillis();
        }

        @Override
        public void run() {
            long mElapsed = System.currentTimeMillis() - mStart;
            Log.d(TAG, "経過時間" + mElapsed + "ms");
            speechText();
        }
    }

    /**
     * TextToSpeechの初期化完了時に呼ばれる
     */
    @Override
    public void onInit(int status) {
        // On failure nothing is spoken here, but timer ticks still call speechText later.
        if (TextToSpeech.SUCCESS == status) {
            Log.d(TAG,"initialized");
            speechText();
        }
    }
    /**
     * TTS使用後必ずshutDown()処理する。
     */
    private void shutDown() {
        // tts stays null until the first Start, so a destroy before that does nothing here.
        if (tts != null) {
            tts.shutdown();
        }
    }

    public  void speechText() {
        //実行中の時間を取得し整形する
        Date date = new Date();
        // 12-hour clock without an AM/PM marker, e.g. 14:05 is spoken as "2:05".
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm");
        String sText = sdf.format(date);
        if (sText.length() > 0) {
            // If the previous announcement is still playing, this call only stops it and says
            // nothing; the next tick speaks.
            if (tts.isSpeaking()) {
                //喋っている途中の場合は停止する
                tts.stop();
            } else {
                // 音声をTextToSpeechに渡す
                int ttsSpeed = 1;  //速度(1が標準)
                int ttsPitch = 1;  //ピッチ(1が標準)
                setSpeechRate(ttsSpeed);
                setSpeechPitch(ttsPitch);
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                // E.g. a stream maximum of 15 at 0.75 gives 11.25, which the cast below truncates
                // to 11; flag 0 shows no volume UI.
                double volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * MainActivity.iVol;
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int)volume, 0);
                HashMap<String, String> map = new HashMap<>();
                map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "messageID");
                // QUEUE_FLUSH drops anything still queued; the utterance id is what makes the
                // progress listener callbacks fire, each with "messageID".
                tts.speak(sText, TextToSpeech.QUEUE_FLUSH, map);
                // The listener is registered again after every speak, replacing the previous one.
                setTtsListener();
            }
        }
    }

    /*
     * ttsSpeedは1が標準となる。数値が小さくなるほど、読み上げが遅くなる。0以下の値はアウト。
     */
    private void setSpeechRate(float ttsSpeed) {
        if (null != tts){
            tts.setSpeechRate(ttsSpeed);
        }
    }
    /*
     * ttsPitch音の高さ。1が標準で、数値が小さくなると低い声になります。
     */
    private void setSpeechPitch(float ttsPitch) {
        if (null != tts) {
            tts.setPitch(ttsPitch);
        }
    }

    /**
     * speak　を実行した際のイベントを取得する。
     */
    private void setTtsListener() {
        //Android api level 15以上で UtteranceProgressListener を使います
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)  {
            // The listener only logs progress; no playback is controlled from it.
            int listenerResult =
                    tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                        @Override
                        public void onDone(String utteranceId) {
                            Log.d(TAG, "progress on Done " + utteranceId);
                        }

                        @Override
                        public void onError(String utteranceId) {
                            Log.d(TAG, "progress on Error " + utteranceId);
                        }

                        @Override
                        public void onStart(String utteranceId) {
                            Log.d(TAG, "progress on Start " + utteranceId);
                        }
                    });
            if (listenerResult
                    != TextToSpeech.SUCCESS) {
                Log.e(TAG, "failed to add utterance progress listener");
            }
        } else {
            Log.e(TAG, "Build VERSION is less than API 15");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the speech engine when the system destroys the service.
        shutDown();
    }
}
