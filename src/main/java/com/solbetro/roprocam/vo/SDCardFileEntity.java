package com.solbetro.roprocam.vo;

/**
 * A downloaded file's record: its name and time on the camera's card, size, local name and type.
 */
public class SDCardFileEntity {
    private String name;
    private String time;
    private String size;
    private String localname;
    private String type;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getTime() { return time; }
    public void setTime(String time) { this.time = time; }
    public String getSize() { return size; }
    public void setSize(String size) { this.size = size; }
    public String getLocalname() { return localname; }
    public void setLocalname(String localname) { this.localname = localname; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
}
