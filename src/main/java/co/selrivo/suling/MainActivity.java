/*
 * Turns detected sound into a flute note: tapping one of eight note images picks a raw sound
 * resource, and a background poller plays that note whenever the microphone level is high enough.
 * The poller posts a check to the UI thread about every 300 ms. The check reads the SoundMeter
 * amplitude and calls update when it exceeds 85. The lifecycle callbacks pause, resume and finally
 * end the poller through a shared lock and flags. A web view also loads a fixed URL.
 */
package co.selrivo.suling;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

public class MainActivity extends Activity implements View.OnClickListener{
    private mySaklar saklarKu;
    private SoundMeter sM;
    private TextView indic;
    private Thread t;
    private MediaPlayer numSound;
    /**
     * Raw resource id that update plays; onCreate sets it to s_1, and only onClick changes it
     * afterwards.
     */
    private int curSound;
    private String url = "http://stats.flute.example/hits/app/12?inf=0.1b";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        WebView wv = findViewById(R.id.wv);
        wv.loadUrl(url);
        ImageView do1 = findViewById(R.id.do1);
        ImageView re = findViewById(R.id.re);
        ImageView mi = findViewById(R.id.mi);
        ImageView fa = findViewById(R.id.fa);
        ImageView sol = findViewById(R.id.sol);
        ImageView la = findViewById(R.id.la);
        ImageView si = findViewById(R.id.si);
        ImageView do2 = findViewById(R.id.do2);
        
        do1.setOnClickListener(this);
        re.setOnClickListener(this);
        mi.setOnClickListener(this);
        fa.setOnClickListener(this);
        sol.setOnClickListener(this);
        la.setOnClickListener(this);
        si.setOnClickListener(this);
        do2.setOnClickListener(this);
        
        curSound = R.raw.s_1;
                
        // This runs in onCreate, which comes before onResume and onPause; both call saklarKu, so
        // it must exist by then.
        initSensor();
    }

    @Override
    protected void onPause() {
        super.onPause();
        saklarKu.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        saklarKu.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        sM.stop();
        // The flag is set before the wake-up, so the released loop sees it and exits instead of
        // waiting again.
        saklarKu.mFinished = true;
        saklarKu.onResume(); // wakes the paused poller so that it ends
    }
    
    public void initSensor() {
        sM = new SoundMeter();

        // Start failures are only printed, so the poller is still created and keeps reading
        // getAmplitude.
        try {
            sM.start();
        } catch (IllegalStateException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        saklarKu = new mySaklar(false);
        // The mySaklar object is used only as the Runnable of thread t; its own Thread is never
        // started.
        t = new Thread(saklarKu);
        t.start();
    }

    /**
     * Each pass posts one check, sleeps, then blocks while paused, so a pause takes effect only
     * after the current sleep.
     */
    public class mySaklar extends Thread {
        private boolean mPaused;
        private boolean mFinished;
        private Object mPauseLock = new Object();
        
        public mySaklar(boolean paused) {
            mPaused = paused;
            mFinished = false;
        }
        
        public void run() {
            while (!mFinished) {
                // The check runs on the UI thread, so update, the only code touching numSound,
                // always runs there.
                runOnUiThread(new Runnable() {

                    public void run() {
                        // Play the selected note when the microphone picks up a loud enough sound
                        if ((int) sM.getAmplitude() > 85) update();
                    }
                    
                });
                
                try {
                    // An interrupt only cuts the sleep short, and the loop carries on.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                
                synchronized (mPauseLock) {
                    // The flag is tested again after every wake-up, so the thread leaves the wait
                    // only once mPaused is false.
                    while (mPaused) {
                        try {
                            mPauseLock.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
        }
        
        public void onPause() {
            synchronized (mPauseLock) {
                mPaused = true;
            }
        }
        
        public void onResume() {
            synchronized (mPauseLock) {
                mPaused = false;
                mPauseLock.notifyAll();
                System.out.println("DILANJUTTTTTTTTTTTTTT");
            }
        }
    }
    
    /**
     * Any earlier player is released, playing or not, and a new one is made. For example, after
     * tapping mi and then clapping, s_3 starts from its beginning.
     */
    public void update() {
        if (numSound != null && numSound.isPlaying()) {
            numSound.stop();
            numSound.reset();
            numSound.release();
            numSound = null;
        } else if (numSound != null) {
            numSound.release();
            numSound = null;
        }
        numSound = MediaPlayer.create(this, curSound);
        numSound.start();
    }

    /**
     * Taps only change the selected note and never play it; an id outside the switch leaves
     * curSound as it was.
     */
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.do2:
            curSound = R.raw.s_8;
            break;
        case R.id.si:
            curSound = R.raw.s_7;
            break;
        case R.id.la:
            curSound = R.raw.s_6;
            break;
        case R.id.sol:
            curSound = R.raw.s_5;
            break;
        case R.id.fa:
            curSound = R.raw.s_4;
            break;
        case R.id.mi:
            curSound = R.raw.s_3;
            break;
        case R.id.re:
            curSound = R.raw.s_2;
            break;
        case R.id.do1:
            curSound = R.raw.s_1;
            break;
        }
    }

}
