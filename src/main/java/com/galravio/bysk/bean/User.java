/*
 * Serializable holder for a logged-in user's account fields, filled from JSON by JsApi.LoginUser
 * through Gson; clientType starts at 4 unless the parsed data sets it.
 */
package com.galravio.bysk.bean;

import java.io.Serializable;

public class User implements Serializable {

    public int userId;
    public int parentId;
    public int loginType;
    public String sid;
    public int checkGroup;
    public int accountType;
    public int clientType = 4;
    public String token;
    public String corpName;
    public String vehicleLimited;
    public String setItem;
    public String funcId;
    public String uniqueCode;
    public String phone;
    public String name;
    public String businessLicense;
    public int money;
    public String password;

}
