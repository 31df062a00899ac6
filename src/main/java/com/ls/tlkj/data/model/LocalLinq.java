/*
 * ActiveAndroid table row storing, per bbsid, the local agree or disagree state held in isAgree.
 */
package com.ls.tlkj.data.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "LocalLinq")
public class LocalLinq extends Model {

   @Column(name = "bbsid")
   public String bbsid;

   @Column(name = "isAgree")
   public int isAgree=0;//0 未操作,1赞同,-1 不赞同
}
