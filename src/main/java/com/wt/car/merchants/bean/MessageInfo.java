package com.wt.car.merchants.bean;

/**
 * A message or push, or a stock record (name, date_time, type, num).
 */
public class MessageInfo {
    private int id;
    private String name = "";
    private String date_time = "";
    /** 1 = stock in */
    private int type;
    private String num = "";
    private String create_time = "";
    private String title = "";
    private String content = "";

    public int getId() { return id; }
    public String getName() { return name; }
    public String getDate_time() { return date_time; }
    public int getType() { return type; }
    public String getNum() { return num; }
    public String getCreate_time() { return create_time; }
    public String getTitle() { return title; }
    public String getContent() { return content; }
}
