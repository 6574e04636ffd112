package com.lanvavia.uhmcs.bean;

public class GrouponGoodsBean {

    public static class GrouponGoodsModel {
    }
}
