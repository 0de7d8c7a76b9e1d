// Stand-in for mobile-ffmpeg's com.arthenica.mobileffmpeg.FFmpeg (not served): the native
// encoder is not available, so a command is only logged and reported as cancelled.
package com.arthenica.mobileffmpeg;

import android.util.Log;

public class FFmpeg {

    private FFmpeg() {
    }

    /**
     * Runs nothing: logs the ffmpeg command line it was given and returns RETURN_CODE_CANCEL.
     */
    public static int execute(String[] arguments) {
        StringBuilder command = new StringBuilder("ffmpeg");
        for (String argument : arguments) {
            command.append(' ').append(argument);
        }
        Log.w(Config.TAG, "No native encoder in this build, not running: " + command);
        return Config.RETURN_CODE_CANCEL;
    }
}
