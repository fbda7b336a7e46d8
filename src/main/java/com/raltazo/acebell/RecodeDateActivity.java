package com.raltazo.acebell;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The recordings screen of one device whose pages are RecodeListFragment (a day's recordings)
 * and RecodeSettingFragment (the record plan). Nothing in the app opens it or hosts those pages;
 * what the pages share lives here.
 */
public class RecodeDateActivity extends AppCompatActivity {
    /** The device channel whose recordings and plan are shown. */
    public static int currentChannel = 0;
    /** True while a recording is being downloaded; the pages refuse another one. */
    public static boolean isDownloading = false;
    /** Start of the file names of downloaded recordings: prefix + channel + "_" + start time + "000". */
    public static String recordPrefix = "rec";
    /** The channel the record plan (1109/1111) is read and set for. */
    public static int recordTarget = 0;
}
