/*
 * Entry returned by the server, with an inner wrapper that Gson fills from the reply's result
 * array.
 */
package com.ls.tlkj.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Ldbh {

    public int ldbh;
    public String ldmc;
    public int unitcount;
    public int xmid;

    public class LdbhResult extends BaseModel {
        @SerializedName("result")
        public List<Ldbh> list;//注：若实体变量名和服务器返回的key不同，使用该注解标明
    }

}
