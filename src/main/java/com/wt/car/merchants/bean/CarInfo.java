package com.wt.car.merchants.bean;

import java.text.DecimalFormat;

public class CarInfo {
    private int id;
    private String icon = "";
    private String name = "";
    private String show_specs1 = "";
    private String show_specs2 = "";
    private String show_specs3 = "";
    /** 1 new, 2 used, 3 rental */
    private int type;
    private String use_year = "";
    private String distance = "";
    private String price = "";
    private String unit = "";
    private String cash = "";
    /** local selection state in delete mode */
    private boolean select;

    public int getId() { return id; }
    public String getIcon() { return icon; }
    public String getName() { return name; }
    public String getShow_specs1() { return show_specs1; }
    public String getShow_specs2() { return show_specs2; }
    public String getShow_specs3() { return show_specs3; }
    public int getType() { return type; }
    public String getUse_year() { return use_year; }
    public String getDistance() { return distance; }
    public String getPrice() { return price; }
    public String getUnit() { return unit; }
    public String getCash() { return cash; }
    public boolean isSelect() { return select; }
    public void setSelect(boolean select) { this.select = select; }

    public String StringFormatToTwo(String value) {
        if (value.isEmpty()) {
            return "0.00";
        }
        return new DecimalFormat("#0.00").format(Double.parseDouble(value));
    }
}
