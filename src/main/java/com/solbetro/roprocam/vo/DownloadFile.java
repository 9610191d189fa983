package com.solbetro.roprocam.vo;

/**
 * One download: the camera's file (filename, filepath as the camera gives it, time as its list
 * gives it), its size in bytes, the progress in percent (downloadSize), its state and the name it
 * is saved under.
 */
public class DownloadFile {
    public int downloadID;
    public String filename;
    public String filepath;
    public int totalSize;
    public int downloadSize;
    public int downloadState;
    public String localname;
    public String time;
}
