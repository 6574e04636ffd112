/*
 * Describes a single goods item that is at once a LitePal table row, a Gson target for the
 * server's goods JSON and a cart line. Array-valued server fields land in the list fields
 * tagsFromApi, optionGroupsFromApi, addonsFromApi and skuPrice, while the table keeps text columns
 * such as tags, option_groups, addons and sku_price_json. A freshly parsed object therefore has
 * its lists filled, but its text columns hold only what the JSON carried under the *_json keys.
 * Cart state sits in the same object beside the catalogue fields. The outer class has no members
 * of its own and only groups GrouponGoodsModel.
 */
package com.lanvavia.uhmcs.bean;

import com.google.gson.annotations.SerializedName;

import org.litepal.crud.LitePalSupport;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

public class GrouponGoodsBean {

    /**
     * 商品：LitePal 表 + 接口 JSON。服务端 "id" 存在 serverId 列（LitePal 自己的 id 是行号）；
     * 接口里的 tags / option_groups / addons / sku_price 是数组，落库的是它们的 JSON 文本。
     */
    public static class GrouponGoodsModel extends LitePalSupport implements Serializable {
        /**
         * Maps the server key id onto serverId rather than onto a field named id, keeping it apart
         * from LitePal's row id; getId, getIds and setId all read or write serverId, never the row
         * number.
         */
        @SerializedName("id")
        private String serverId;
        /**
         * goods_id, goods_sku_price_id and ggspid are separate strings; none is derived from
         * another or from serverId, so each is set or parsed on its own.
         */
        private String goods_id;
        private String goods_sku_price_id;
        private String ggspid;
        private String ggprice;
        private String title;
        private String subtitle;
        private String flname;
        private String category_ids;
        /**
         * All prices, price, pay_price, cost_price, original_price and ggprice alike, are strings
         * and compare as text, so "10.0" and "10" differ; parse them, for example into BigDecimal,
         * before comparing or summing.
         */
        private String price;
        private String pay_price;
        private String cost_price;
        private String original_price;
        /**
         * sn, barcode and goods_sn are three independent strings, and none is copied into another
         * here, so a lookup by one must match that field itself.
         */
        private String sn;
        private String barcode;
        private String goods_sn;
        /**
         * pinyin and pyInitial have setters only; nothing in this class derives them from title.
         */
        private String pinyin;
        private String pyInitial;
        private String image;
        private String company;
        /**
         * stock is an int, so a goods JSON without stock, or a model never given one, reads 0,
         * which looks the same as a real zero stock.
         */
        private int stock;
        private String stock_unit;
        private String unit;
        private String online_type;
        private String goods_weight;
        private String specs_title;
        private String color;
        private String expiry_date;
        private String discount;
        /**
         * sku_price_json is the stored text beside the parsed skuPrice list; the two are
         * independent fields, so setting one leaves the other unchanged.
         */
        private String sku_price_json;
        private String goods_sku_text;
        /**
         * The sat_* fields are plain text columns; sat_catalog_json holds JSON text, not a parsed
         * structure, so reading it needs a separate parse.
         */
        private String sat_code;
        private String sat_unit;
        private String sat_catalog_json;
        private String sat_product_service_code;
        private String sat_unit_code;
        private String sat_tax_profile;

        /** 落库的 JSON 文本（接口数组由 ProductExtrasHelper.persistExtrasFromApi 转成） */
        @SerializedName("tags_json")
        private String tags;
        /**
         * These text columns carry serialized names ending in _json because the bare names tags,
         * option_groups and addons are claimed by the list fields below; Gson rejects a class
         * where two fields declare the same JSON name, so the names must stay distinct.
         */
        @SerializedName("option_groups_json")
        private String option_groups;
        @SerializedName("addons_json")
        private String addons;
        /**
         * selected_options_json, selected_addons_json and option_signature use their field names
         * as JSON keys; nothing here builds them or checks them against option_groups or addons.
         */
        private String selected_options_json;
        private String selected_addons_json;
        private String option_signature;

        /**
         * The list fields mirror the server's arrays and, apart from skuPrice, have getters only,
         * so their values come from Gson parsing rather than from code in this class.
         */
        @SerializedName("tags")
        private List<String> tagsFromApi;
        @SerializedName("option_groups")
        private List<ProductExtrasBean.OptionGroup> optionGroupsFromApi;
        @SerializedName("addons")
        private List<ProductExtrasBean.Addon> addonsFromApi;
        /**
         * A goods JSON without sku_price leaves skuPrice null rather than empty, so check for null
         * before iterating.
         */
        @SerializedName("sku_price")
        private List<SkuPriceBean> skuPrice;

        /** 购物车行：数量、行实付、行优惠、赠送 */
        private int shuliang;
        /**
         * heji and discounted_price are BigDecimal while the catalogue prices are strings; both
         * stay null until set, whereas shuliang starts at 0.
         */
        private BigDecimal heji;
        private BigDecimal discounted_price;
        /**
         * The getter isIs_zengsong is the JavaBean boolean form, is plus the field name; there is
         * no setter here, so the field keeps its default false unless written directly.
         */
        private boolean is_zengsong;

        public String getIds() {
            return serverId;
        }

        public String getId() {
            return serverId;
        }

        /**
         * Writes serverId only; the LitePal row id reported by getLitePalId is not touched.
         */
        public void setId(String id) {
            this.serverId = id;
        }

        /** LitePal 行号，未保存时为 0 */
        public long getLitePalId() {
            return getBaseObjId();
        }

        public String getGoods_id() {
            return goods_id;
        }

        public void setGoods_id(String goods_id) {
            this.goods_id = goods_id;
        }

        public String getGoods_sku_price_id() {
            return goods_sku_price_id;
        }

        public void setGoods_sku_price_id(String goods_sku_price_id) {
            this.goods_sku_price_id = goods_sku_price_id;
        }

        public String getGgspid() {
            return ggspid;
        }

        public void setGgspid(String ggspid) {
            this.ggspid = ggspid;
        }

        public String getGgprice() {
            return ggprice;
        }

        public void setGgprice(String ggprice) {
            this.ggprice = ggprice;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        public void setFlname(String flname) {
            this.flname = flname;
        }

        public String getCategory_ids() {
            return category_ids;
        }

        public void setCategory_ids(String category_ids) {
            this.category_ids = category_ids;
        }

        public String getPrice() {
            return price;
        }

        public void setPrice(String price) {
            this.price = price;
        }

        public String getPay_price() {
            return pay_price;
        }

        public void setPay_price(String pay_price) {
            this.pay_price = pay_price;
        }

        public void setCost_price(String cost_price) {
            this.cost_price = cost_price;
        }

        public void setOriginal_price(String original_price) {
            this.original_price = original_price;
        }

        public String getSn() {
            return sn;
        }

        public void setSn(String sn) {
            this.sn = sn;
        }

        public String getBarcode() {
            return barcode;
        }

        public void setBarcode(String barcode) {
            this.barcode = barcode;
        }

        public String getGoods_sn() {
            return goods_sn;
        }

        public void setGoods_sn(String goods_sn) {
            this.goods_sn = goods_sn;
        }

        public void setPinyin(String pinyin) {
            this.pinyin = pinyin;
        }

        public void setPyInitial(String pyInitial) {
            this.pyInitial = pyInitial;
        }

        public void setImage(String image) {
            this.image = image;
        }

        public void setCompany(String company) {
            this.company = company;
        }

        public int getStock() {
            return stock;
        }

        public void setStock(int stock) {
            this.stock = stock;
        }

        public void setStock_unit(String stock_unit) {
            this.stock_unit = stock_unit;
        }

        public String getUnit() {
            return unit;
        }

        public void setUnit(String unit) {
            this.unit = unit;
        }

        public String getOnline_type() {
            return online_type;
        }

        public void setOnline_type(String online_type) {
            this.online_type = online_type;
        }

        public String getGoods_weight() {
            return goods_weight;
        }

        public void setGoods_weight(String goods_weight) {
            this.goods_weight = goods_weight;
        }

        public void setSpecs_title(String specs_title) {
            this.specs_title = specs_title;
        }

        public String getColor() {
            return color;
        }

        public String getExpiry_date() {
            return expiry_date;
        }

        public String getDiscount() {
            return discount;
        }

        public void setDiscount(String discount) {
            this.discount = discount;
        }

        public String getSku_price_json() {
            return sku_price_json;
        }

        public void setSku_price_json(String sku_price_json) {
            this.sku_price_json = sku_price_json;
        }

        public String getGoods_sku_text() {
            return goods_sku_text;
        }

        public void setGoods_sku_text(String goods_sku_text) {
            this.goods_sku_text = goods_sku_text;
        }

        public String getSat_code() {
            return sat_code;
        }

        public void setSat_code(String sat_code) {
            this.sat_code = sat_code;
        }

        public String getSat_unit() {
            return sat_unit;
        }

        public void setSat_unit(String sat_unit) {
            this.sat_unit = sat_unit;
        }

        public String getSat_catalog_json() {
            return sat_catalog_json;
        }

        public void setSat_catalog_json(String sat_catalog_json) {
            this.sat_catalog_json = sat_catalog_json;
        }

        public String getSat_product_service_code() {
            return sat_product_service_code;
        }

        public void setSat_product_service_code(String sat_product_service_code) {
            this.sat_product_service_code = sat_product_service_code;
        }

        public String getSat_unit_code() {
            return sat_unit_code;
        }

        public void setSat_unit_code(String sat_unit_code) {
            this.sat_unit_code = sat_unit_code;
        }

        public String getSat_tax_profile() {
            return sat_tax_profile;
        }

        public void setSat_tax_profile(String sat_tax_profile) {
            this.sat_tax_profile = sat_tax_profile;
        }

        /**
         * Stores the text column only; tagsFromApi is left as it was, and this class has no getter
         * for the text.
         */
        public void setTags(String tags) {
            this.tags = tags;
        }

        public String getOption_groups() {
            return option_groups;
        }

        public void setOption_groups(String option_groups) {
            this.option_groups = option_groups;
        }

        public String getAddons() {
            return addons;
        }

        public void setAddons(String addons) {
            this.addons = addons;
        }

        public String getSelected_options_json() {
            return selected_options_json;
        }

        public void setSelected_options_json(String selected_options_json) {
            this.selected_options_json = selected_options_json;
        }

        public String getSelected_addons_json() {
            return selected_addons_json;
        }

        public void setSelected_addons_json(String selected_addons_json) {
            this.selected_addons_json = selected_addons_json;
        }

        public String getOption_signature() {
            return option_signature;
        }

        public void setOption_signature(String option_signature) {
            this.option_signature = option_signature;
        }

        public List<String> getTagsFromApi() {
            return tagsFromApi;
        }

        public List<ProductExtrasBean.OptionGroup> getOptionGroupsFromApi() {
            return optionGroupsFromApi;
        }

        public List<ProductExtrasBean.Addon> getAddonsFromApi() {
            return addonsFromApi;
        }

        /**
         * Returns the stored list itself, not a copy, so changes a caller makes to it show up in
         * this object.
         */
        public List<SkuPriceBean> getSkuPrice() {
            return skuPrice;
        }

        /**
         * Stores the given reference, so passing null clears the list; sku_price_json is not
         * changed.
         */
        public void setSkuPrice(List<SkuPriceBean> skuPrice) {
            this.skuPrice = skuPrice;
        }

        public int getShuliang() {
            return shuliang;
        }

        /**
         * Only stores the count and does not recompute heji or discounted_price; after a change
         * from 2 to 3, heji still holds the value set for 2 until setHeji is called again.
         */
        public void setShuliang(int shuliang) {
            this.shuliang = shuliang;
        }

        public BigDecimal getHeji() {
            return heji;
        }

        public void setHeji(BigDecimal heji) {
            this.heji = heji;
        }

        public void setDiscounted_price(BigDecimal discounted_price) {
            this.discounted_price = discounted_price;
        }

        public boolean isIs_zengsong() {
            return is_zengsong;
        }

        /** 接口 sku_price 数组的一项 */
        public static class SkuPriceBean implements Serializable {
            /**
             * Each SKU entry has getters only, so Gson fills it from the keys id, ggspid, sn,
             * price, title and stock; it is Serializable so that serializing a GrouponGoodsModel
             * whose skuPrice list holds these entries does not fail on them.
             */
            private String id;
            private String ggspid;
            private String sn;
            private String price;
            private String title;
            /**
             * stock per SKU is an int that reads 0 when the key is absent, while price stays a
             * string like the parent's prices.
             */
            private int stock;

            public String getId() {
                return id;
            }

            public String getGgspid() {
                return ggspid;
            }

            public String getSn() {
                return sn;
            }

            public String getPrice() {
                return price;
            }

            public String getTitle() {
                return title;
            }

            public int getStock() {
                return stock;
            }
        }
    }
}
