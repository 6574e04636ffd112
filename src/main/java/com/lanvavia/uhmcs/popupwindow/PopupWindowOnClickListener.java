/*
 * Declares callback interfaces that popup windows use to pass a user's choice back to their
 * caller. The class holds no state or behavior and serves only as a namespace; each interface has
 * one onClick method whose parameters carry that popup's result.
 */
package com.lanvavia.uhmcs.popupwindow;

import android.hardware.usb.UsbDevice;

import com.lanvavia.uhmcs.bean.CheckoutBean;
import com.lanvavia.uhmcs.bean.ClubCardBean;
import com.lanvavia.uhmcs.bean.GrouponGoodsBean;
import com.lanvavia.uhmcs.bean.MemberBean;
import com.lanvavia.uhmcs.bean.ReceiptPaymentLine;

import java.util.ArrayList;
import java.util.List;

public class PopupWindowOnClickListener {

    public interface CheckoutOnClickListener {
        /**
         * Sends the checkout model with its payment values as separate strings plus a list of
         * ReceiptPaymentLine entries in one call, so the receiver gets the full payment result at
         * once.
         */
        void onClick(CheckoutBean model, String payment, String online, String split, String cash, String canuseBalance, String inputAccount, List<ReceiptPaymentLine> paymentDetails);
    }

    public interface ClubCardOnClickListener {
        void onClick(ClubCardBean clubCard);
    }

    public interface MemberOnClickListener {
        void onClick(MemberBean memberBean);
    }

    public interface ShopOnClickListener {
        void onClick(ArrayList<GrouponGoodsBean.GrouponGoodsModel> goodsModelArrayList);
    }

    public interface AddNoCodeOnClickListener {
        void onClick(GrouponGoodsBean.GrouponGoodsModel model);
    }

    public interface TimeOnClickListener {
        void onClick(String startTime, String endTime);
    }

    public interface DiscountOnClickListener {
        void onClick(String password);
    }

    public interface GoodsWarehousingOnClickListener {
        /**
         * Reports the chosen row position together with the purchaser text.
         */
        void onClick(int position, String purchaser);
    }

    public interface DeleteShopOnClickListener {
        void onClick(String message);
    }

    public interface MorefunctionOnClickListener {
        void onClick(int position);
    }

    public interface GetRegistrationShopOnClickListener {
        /**
         * Carries both the selected position and the page it came from, so the receiver can locate
         * an item in a paged list.
         */
        void onClick(int position, int page);
    }

    public interface PrintDeviceOnClickListener {
        void onClick(UsbDevice usbDevice);
    }
}
