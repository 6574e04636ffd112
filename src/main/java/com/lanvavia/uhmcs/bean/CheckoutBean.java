package com.lanvavia.uhmcs.bean;

public class CheckoutBean {
}
