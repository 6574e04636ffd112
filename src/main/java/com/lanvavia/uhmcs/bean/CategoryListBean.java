/*
 * Holds one category-list response: an int code, a message and a list of CategoryListModel rows
 * whose id, name and color can be read back; code and msg can be written but have no getters here.
 */
package com.lanvavia.uhmcs.bean;

import java.util.ArrayList;

/**
 * 商品分类列表：{"code":1,"msg":"...","data":[分类...]}，以 JSON 存在 UserUtils。
 */
public class CategoryListBean {
    private int code;
    private String msg;
    /**
     * Stays null until setData runs or a deserializer fills it, so callers of getData must allow
     * for null as well as an empty list.
     */
    private ArrayList<CategoryListModel> data;

    public ArrayList<CategoryListModel> getData() {
        return data;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setData(ArrayList<CategoryListModel> data) {
        this.data = data;
    }

    /**
     * Every field, the ids and color included, is a String, so matching a row by id must use
     * equals on text rather than a numeric comparison.
     */
    public static class CategoryListModel {
        private String id;
        private String category_id;
        private String name;
        private String shop_id;
        private String color;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getColor() {
            return color;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setCategory_id(String category_id) {
            this.category_id = category_id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setShop_id(String shop_id) {
            this.shop_id = shop_id;
        }
    }
}
