/*
 * Plain holder for one cached report row: an int id and a data string, whose names match the `_id`
 * and `data` columns that KafkaUtil reads from its KafkaData table.
 */
package com.meltara.scsp.utils.kafka;

public class KafkaCacheData {
    private int _id;
    private String data;

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
