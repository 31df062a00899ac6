/*
 * ActiveAndroid table model for a user profile, which Gson also parses from server replies through
 * UserResult. The static helpers read the first stored row and delete every row.
 * PreferenceManager.getXMID uses the delete helper when no xmid is saved, and NoticeService uses
 * the read helper to find the user to poll for.
 */
package com.ls.tlkj.data.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.annotations.SerializedName;

import java.util.List;

@Table(name = "User")
public class User extends Model {

    @Column(name = "uid")
    public String uid;

    @Column(name = "tel")
    public String tel;

    @Column(name = "name")
    public String name;

    @Column(name = "signed")
    public String signed;

    @Column(name = "note")
    public String note;

    @Column(name = "photo")
    public String photo;

    @Column(name = "Score")
    public String Score;

    @Column(name = "xmmc")
    public String xmmc;

    @Column(name = "xmadd")
    public String xmadd;

    @Column(name = "unitid")
    public String unitid;

    @Column(name = "lastLogInTime")
    public String lastLogInTime;

    @Column(name = "roomid")
    public String roomid;

    @Column(name = "ldbh")
    public String ldbh;

    @Column(name = "ldmc")
    public String ldmc;

    /**
     * 以下3字段为本地数据时使用,服务器获取时始终为null
     */
    @Column(name = "email")//邮箱地址
    public String email;
    //目前为 0 代表男，1代表女
    @Column(name = "sex")
    public String sex;
    @Column(name = "localPwd")
    public String localPwd;

    /**
     * executeSingle returns the first row found, or null when the table is empty, so callers must
     * check for null.
     */
    public static User getUserFromDb(){
        return  new Select().from(User.class).executeSingle();
    }

    /**
     * Removes every row in the table, not just one user.
     */
    public static void deleteUser(){
        new Delete().from(User.class).execute();
    }
    /**
     * Gson maps the reply's result array into list, while code and message come from BaseModel.
     */
    public class UserResult extends BaseModel {
        @SerializedName("result")
        public List<User> list;//注：若实体变量名和服务器返回的key不同，使用该注解标明
    }

}
