/*
 * Plain holder for one product as the order service describes it, read back through getters;
 * SpeedupData carries a list of these.
 */
package com.meltara.ssop.function.product.data;

/**
 * 可购买的提速产品
 */
public class ProductData {

    private String pid;

    private String name;

    // the price, in yuan
    private String price;

    // the download rate it gives, Mbit/s
    private int m_down;

    // how long an order lasts
    private int days;

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrice() {
        return price;
    }

    /**
     * Stored as the text given, with no parsing, so a value such as 9.90 keeps its form; sorting
     * or summing by price needs a conversion first.
     */
    public void setPrice(String price) {
        this.price = price;
    }

    public int getM_down() {
        return m_down;
    }

    public void setM_down(int m_down) {
        this.m_down = m_down;
    }

    public int getDays() {
        return days;
    }

    public void setDays(int days) {
        this.days = days;
    }

    /**
     * Includes all five fields.
     */
    @Override
    public String toString() {
        return "ProductData{pid=" + pid + ", name=" + name + ", price=" + price + ", m_down=" + m_down
                + ", days=" + days + "}";
    }
}
