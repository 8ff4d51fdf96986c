/*
 * Holds the permission codes parsed from web JSON. The getter never returns null, but on a missing
 * key it returns an immutable empty list, so callers must not add to it.
 */
package com.galravio.bysk.bean;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * 用户权限编码列表，由Gson从web页面的JSON填充，如 {"permissions":["M02SM01F01"]}。
 */
public class Permissions implements Serializable {

    private List<String> permissions;

    /**
     * JSON里没有 permissions 时返回空列表。
     */
    public List<String> getPermissions() {
        if (permissions == null) {
            return Collections.emptyList();
        }
        return permissions;
    }

}
