/*
 * Shows a microphone-level dialog: a slider sets the gain while a live meter shows the microphone
 * level with that gain applied. The slider uses a log scale, slider = ln(level/100 + 1) / ln4, so
 * level 100 sits at 0.5 and is labelled "1.00 x". Opening the dialog asks for permissions and
 * records to a temporary file, and the recorder feeds a meter refreshed every 200 ms. OK applies
 * the level through VoipUtility and saves it. OK, Cancel and dismiss all stop the recorder and
 * delete the file. Recorder, handler and file path are static and shared by the dialog's
 * callbacks.
 */
package quatezo.android.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;

import com.google.android.material.slider.LabelFormatter;
import com.google.android.material.slider.Slider;

import java.io.File;

import quatezo.android.app.AppUtility;
import quatezo.android.app.ClientLog;
import quatezo.android.app.Permissions;
import quatezo.android.app.UserInfo;
import quatezo.android.app.commmuni5.R;
import quatezo.android.voip.VoipUtility;

public class SliderUtilities {
    private static final String LOG_TAG = SliderUtilities.class.getSimpleName();
    /**
     * Hidden temporary recording under the public DCIM directory, deleted by stopMediaRecorder.
     */
    private static String audioFile;
    private static MediaRecorder mediaRecorder;
    private static Handler handler;

    public static void showSlider(Activity activity) {
        // ln16 × 0.5 equals ln4 (about 1.386), the scale factor between slider position and level.
        final double coefficient = (Math.log(16.0)*0.5);
        // One-element array so the anonymous listeners can change the level they all share.
        final double[] audioValue = new double[1];
        audioValue[0] = (float) UserInfo.getMicrophoneLevel();
        ClientLog.v(LOG_TAG, "Audio level current value : " + audioValue[0]);
        handler = new Handler();
        audioFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)+"/.mic_tmp.3gp";

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, AppUtility.getDialogTheme());
        builder.setTitle(activity.getString(R.string.settings_microphone_level));
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_microphone_level, null);
        builder.setView(view);
        Slider volumeSlider = view.findViewById(R.id.volumeSlider);
        // Converts the stored level to a slider position: level 100 gives ln2/ln4 = 0.5, level 300
        // gives 1.0.
        volumeSlider.setValue((float)(Math.log((audioValue[0]/100.0)+1.0)/coefficient));

        // Custom label formatter to format the slider bubble text
        volumeSlider.setLabelFormatter(new LabelFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // Shows the gain ratio exp(c·v) − 1: slider 0.5 gives "1.00 x", slider 1.0 gives
                // "3.00 x".
                double newAudioValue = 0.01 * 100.0 * (Math.exp(coefficient * (double)value) - 1.0);
                String finalValue = String.format("%.2f", newAudioValue) + " x";
                return finalValue;
            }
        });
        volumeSlider.addOnChangeListener(new Slider.OnChangeListener() {
            @Override
            public void onValueChange(@NonNull Slider slider, float value, boolean fromUser) {
                // Only updates the pending level; nothing is applied or saved until OK.
                audioValue[0] = 100.0 * (Math.exp(coefficient * (double)value) - 1.0);
            }
        });

        ProgressBar progressBar = view.findViewById(R.id.micLevel);

        builder.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ClientLog.d(LOG_TAG, "Clicked on OK :");
                stopMediaRecorder();
                // The codec receives the level truncated, while the setting stores it rounded:
                // 149.7 gives 149 and 150.
                VoipUtility.getVoipUtility().setAudioCodec((int)audioValue[0]);
                UserInfo.setMicrophoneLevel(Math.round(audioValue[0]));
                UserInfo.makePersistant();
            }
        });

        builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ClientLog.d(LOG_TAG, "Clicked on Cancel :");
                stopMediaRecorder();
            }
        });

        startMediaRecorder(activity);

        // One-element array so the runnable can post itself again through runnable[0].
        final Runnable[] runnable = {null};
        runnable[0] = new Runnable() {
            @Override
            public void run() {
                // Posts itself again only while a recorder exists, so the meter stops once
                // stopMediaRecorder clears it; it also stops if the recorder is still null on the
                // first run.
                if (mediaRecorder != null) {
                    double amplitude = 0.0;
                    try {
                        amplitude = mediaRecorder.getMaxAmplitude();
                    } catch (Exception ex) {
                        ClientLog.e(LOG_TAG, "cannot read audio amplitude " + ex.getMessage());
                    }
        
                    // getMaxAmplitude returns the peak since the previous call; an amplitude of
                    // 1000 gives 60 dB, and 0 gives negative infinity.
                    double amplitudedB = 20 * Math.log10(Math.abs(amplitude));

                    // At level 100 or more, the gain is 18·(e^(level/100) − 1) truncated: level
                    // 100 gives 30. Below 100 it is −6/(level/100): level 50 gives −12.
                    double amplification = (int)(18*(Math.exp(audioValue[0]/100.0)-1.0));
                    if (audioValue[0] < 100.0) {
                        amplification = -6.0/(audioValue[0]/100.0);
                    }

                    ClientLog.e(LOG_TAG, "amplification: " +  amplification);
                    int nmAmplified = (int) (amplitudedB + amplification);
                    // Readings under 18 dB show 0; otherwise 18 is subtracted, so 60 dB at level
                    // 100 gives 90 − 18 = 72.
                    int progressVal = (amplitudedB < 18)? 0:(nmAmplified-18);

                    progressBar.setProgress(progressVal);
                    ClientLog.d(LOG_TAG, "mic amplitude: " + amplitude + " " + amplitudedB +"dB amplification=" + amplification + " value=" + progressVal);
                    handler.postDelayed(runnable[0], 200);
                }
            }
        };
        // The first sample comes 500 ms after the dialog opens, later ones every 200 ms.
        handler.postDelayed(runnable[0], 500);

        // AlertDialog.Builder.setOnDismissListener exists only from API 17 (JELLY_BEAN_MR1).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    stopMediaRecorder();
                }
            });
        }
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Returns early if a recorder already exists. The recorder is only created in the permission
     * callback, which may run after this returns.
     */
    private static void startMediaRecorder(Activity activity) {
        if (mediaRecorder != null) {
            return;
        }

        String[] perms = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        Permissions._requestPermissions(perms, activity, new Permissions.ResultListener() {
            @Override
            public void onPermissionGranted(String[] permissions) {
                mediaRecorder = new MediaRecorder();
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
                mediaRecorder.setOutputFile(audioFile);

                // If prepare or start throws, the recorder stays assigned, so the meter keeps
                // polling it and stopMediaRecorder still releases it.
                try {
                    mediaRecorder.prepare();
                    mediaRecorder.start();
                } catch (Exception ex) {
                    ClientLog.e(LOG_TAG, "cannot start media recording. " + ex.getMessage());
                }
            }
        });
    }

    private static void stopMediaRecorder() {
        handler.removeCallbacks(null);
        // Clearing the recorder here is what makes the meter runnable stop posting itself.
        if (mediaRecorder != null) {
            try {
                // stop() throws if recording never started or captured no data; the error is
                // logged and release() still runs.
                mediaRecorder.stop();
            } catch (Exception ex) {
                ClientLog.e(LOG_TAG, "cannot stop media recording. " + ex.getMessage());
            }
            mediaRecorder.release();
            mediaRecorder = null;
        }

        File tmpFile = new File(audioFile);
        try {
            // File.delete reports a missing file by returning false, so the catch only sees
            // failures such as a SecurityException.
            tmpFile.delete();
        } catch (Exception ex) {
            ClientLog.e(LOG_TAG, "exception while deleting file " + audioFile);
            ClientLog.e(LOG_TAG, ex.getMessage());
        }
    }
}
