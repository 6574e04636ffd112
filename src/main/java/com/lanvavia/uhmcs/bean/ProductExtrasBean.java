/*
 * Serializable shapes for product add-ons and option groups and for the options a buyer picked.
 * Prices are kept as strings, and the field defaults avoid null prices and null option lists.
 */
package com.lanvavia.uhmcs.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ProductExtrasBean implements Serializable {

    public static class Addon implements Serializable {
        public String name;
        /**
         * Defaults to "0" so an add-on with no price sent still has a usable value.
         */
        public String price = "0";
        public boolean selected;
    }

    public static class SelectedOption implements Serializable {
        public String group;
        public String name;
        public String price = "0";
        public boolean exclusive;
    }

    public static class OptionGroup implements Serializable {
        public String name;
        public boolean multi;
        /**
         * A group counts as required unless it is explicitly set false.
         */
        public boolean required = true;
        public boolean exclusive;
        /**
         * Starts as an empty list so callers can iterate without a null check.
         */
        public List<OptionItem> options = new ArrayList<>();
    }

    public static class OptionItem implements Serializable {
        public String name;
        public String price = "0";
    }
}
