/* Stand-in for FFmpegKit (served by no registry here): hands the command to the machine's ffmpeg. */
package com.arthenica.ffmpegkit;

/** ffmpeg's exit code. */
public class ReturnCode {
    private final int value;

    ReturnCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
