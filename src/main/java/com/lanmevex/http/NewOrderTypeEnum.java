/*
 * Maps each order state to a display label and an integer code, and keeps a separate ordered list
 * of labels. getName goes from code to label. getKeyByName goes from label back to the constant's
 * name string. Three constants (PARTIAL_REFUND, FULL_REFUND, REFUND) share one label, so label
 * lookups cannot tell them apart without the special case in getKeyByName.
 */
package com.lanmevex.http;

import java.util.ArrayList;
import java.util.List;

public enum NewOrderTypeEnum {
    MISSED("未接单", 1), RECEIVED("已接单", 2), DEPARTED("已出发", 3), COMPLETE("订单完成", 4),
    CANCEL("已取消", 5), FINISHREADY("准备完成", 6), PARTIAL_REFUND("已索赔", 7), FULL_REFUND(
            "已索赔", 8), WAITPAY("待付款", 9), REASSIGNMENT("改派", 10), APPLY_AFTER_SALES(
            "申请售后中", 11), APPLY_CANCEL("申请取消中", 12), REFUND("已索赔", 13), UNKOWN(
            "未知状态", 14),READYING("准备中",15),
    WAIT_DM_RECEIVE("等待骑手接单",16),WAIT_DM_GETGOODS("等待骑手取货",17),DM_IN_STORE("骑手到店",18),
    PRE_PURCHASE("已预约", 19);

    /**
     * The order here differs from the code order, and the list also differs in content. Entry 0
     * matches no constant. The labels of WAITPAY, UNKOWN and READYING are absent. Entry 8 is the
     * label shared by the three refund constants.
     */
    private static List<String> KEYS = new ArrayList<String>() {
        {
            add("全部");
            add("未接单");
            add("申请取消中");
            add("申请售后中");
            add("已接单");
            add("已出发");
            add("订单完成");
            add("已取消");
            add("已索赔");
            add("准备完成");
            add("等待骑手接单");
            add("等待骑手取货");
            add("骑手到店");
            add("改派");
            add("已预约");
        }
    };
    /**
     * The name.
     */
    private String name;//对应的内容
    /**
     * 值.
     */
    private int index;//对应的值

    private NewOrderTypeEnum(String name, int index) {
        this.name = name;
        this.index = index;
    }

    /**
     * A linear scan over the constants. It returns null for any code that no constant carries, for
     * example 0 or 20.
     */
    public static String getName(int index) {
        for (NewOrderTypeEnum c : NewOrderTypeEnum.values()) {
            if (c.getIndex() == index) {
                return c.name;
            }
        }
        return null;
    }

    /**
     * KEYS entry 0 yields "" and the shared refund label yields "REFUND". Without that branch the
     * loop would return PARTIAL_REFUND, the first constant with that label. An unknown label, or
     * null, falls through every equals check and also yields "".
     */
    public static String getKeyByName(String name) {
        if(KEYS.get(0).equals(name)){
            return "";
        }else if (KEYS.get(8).equals(name)){
            return REFUND.toString();
        }
        for (NewOrderTypeEnum c : NewOrderTypeEnum.values()) {
            if (c.getName().equals(name)) {
                return c.toString();
            }
        }
        return "";
    }

    public String getName() {
        return name;
    }

    /**
     * Enum constants are single shared instances, so this changes the label for every caller and
     * for later getName and getKeyByName lookups.
     */
    public void setName(String name) {
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * Returns the live list itself. A caller that reorders it changes which entries getKeyByName
     * treats as positions 0 and 8.
     */
    public static List<String> getValues() {
        return KEYS;
    }

}
