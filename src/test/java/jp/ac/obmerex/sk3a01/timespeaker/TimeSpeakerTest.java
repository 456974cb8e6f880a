/*
 * Robolectric tests drive MainActivity through its layout and pass the intents its button sends
 * into TimerService, then read what the shadowed TextToSpeech was asked to say. Each test gets a
 * fresh activity from open(). The helper tap types minutes and clicks, startService runs
 * onStartCommand on the resulting intent, and spoken polls for the speech. Tests read and write
 * the static MainActivity.iVol and iTimer directly, so those fields carry settings from the
 * activity to the service.
 */
package jp.ac.obmerex.sk3a01.timespeaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class TimeSpeakerTest {
    private MainActivity activity;
    private Button button;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        button = activity.findViewById(R.id.buttonStart);
    }

    /** Types the minutes, taps the button, and returns the intent that the tap sent to TimerService. */
    private Intent tap(String minutes) {
        ((EditText) activity.findViewById(R.id.editTextTime)).setText(minutes);
        button.performClick();
        // Returns null when the click started no service, which is how rejected input is detected.
        return shadowOf(activity).getNextStartedService();
    }

    private static ServiceController<TimerService> startService(Intent intent) {
        // Flags 0 and start id 1; later commands on the same controller use start id 2.
        return Robolectric.buildService(TimerService.class, intent).create().startCommand(0, 1);
    }

    /** Waits for the Timer's thread to speak, and returns what it said. */
    private static String spoken() throws InterruptedException {
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Polls at most 100 times at 50 ms, about five seconds, and returns null if nothing was
        // spoken by then.
        for (int i = 0; i < 100 && tts.getLastSpokenText() == null; i++) {
            Thread.sleep(50);
        }
        return tts.getLastSpokenText();
    }

    @Test
    public void openShowsTheMinutesTheSliderAtTwoAndStart() {
        assertEquals(MainActivity.class.getName(), activity.getPackageManager()
                .getLaunchIntentForPackage(activity.getPackageName()).getComponent().getClassName());
        assertTrue(activity.findViewById(R.id.editTextTime).isShown());
        assertEquals(2, ((SeekBar) activity.findViewById(R.id.seekBar)).getProgress());
        assertEquals("スタート", button.getText().toString());
    }

    @Test
    public void sliderSetsTheShareOfTheMusicVolume() throws Exception {
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        // Slider positions 0 to 3 map to these shares, and the zero delta requires the exact
        // double values.
        double[] shares = {0.40, 0.60, 0.75, 0.90};
        for (int position = 0; position < shares.length; position++) {
            seekBar.setProgress(position);
            assertEquals(shares[position], MainActivity.iVol, 0);
        }
        seekBar.setProgress(1);
        startService(tap("1"));
        // Waiting for speech ensures the service has run far enough to have set the music volume
        // before it is read.
        spoken();
        AudioManager audio = activity.getSystemService(AudioManager.class); // maximum 15, 15 x 0.60 = 9
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void startSpeaksTheTimeAtOnce() throws Exception {
        // Minutes of 0 or an empty field send no intent and leave the label at Start.
        assertNull(tap("0"));
        assertNull(tap(""));
        assertEquals("スタート", button.getText().toString());
        Intent start = tap("5");
        assertEquals("スタートしました。", ShadowToast.getTextOfLatestToast());
        assertEquals("ストップ", button.getText().toString());
        assertEquals("Start", start.getAction());
        // Five minutes becomes 5 × 60 × 1000 = 300000 milliseconds.
        assertEquals(300000, MainActivity.iTimer);
        assertEquals(TimerService.class.getName(),
                activity.getPackageManager().resolveService(start, 0).serviceInfo.name);
        SimpleDateFormat clock = new SimpleDateFormat("h:mm");
        // The clock is read before and after starting, so a minute rollover during the test still
        // passes.
        String before = clock.format(new Date());
        startService(start);
        String text = spoken();
        assertTrue(text, text.equals(before) || text.equals(clock.format(new Date())));
    }

    @Test
    public void stopCancelsTheTimer() throws Exception {
        Intent start = tap("1");
        MainActivity.iTimer = 50; // so that a tick after Stop would show
        ServiceController<TimerService> service = startService(start);
        spoken();
        // While running, the same button acts as Stop.
        Intent stop = tap("1");
        assertEquals("ストップしました。", ShadowToast.getTextOfLatestToast());
        assertEquals("スタート", button.getText().toString());
        assertEquals("Stop", stop.getAction());
        service.withIntent(stop).startCommand(0, 2);
        // The first pause lets any speech already under way finish before clearing. The second
        // pause spans six 50 ms ticks, so any tick after Stop would have spoken.
        Thread.sleep(100);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        tts.clearLastSpokenText();
        Thread.sleep(300);
        assertNull(tts.getLastSpokenText());
    }

    @Test
    public void secondStartKeepsTheFirstTimerAndDestroyShutsSpeechDown() {
        ServiceController<TimerService> service = startService(tap("1"));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // A second start command on the running service must reuse the same TextToSpeech.
        service.startCommand(0, 2);
        assertSame(tts, ShadowTextToSpeech.getLastTextToSpeechInstance());
        service.destroy();
        assertTrue(shadowOf(tts).isShutdown());
    }

    @Test
    public void restartAndStopWithNoTimerStartNothing() {
        TimerService service = Robolectric.buildService(TimerService.class).create().get();
        // A null intent and a Stop with no timer both return START_STICKY and never create a
        // TextToSpeech.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1));
        assertEquals(Service.START_STICKY, service.onStartCommand(new Intent("Stop"), 0, 2));
        assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }
}
