/*
 * data holds the summary header: type, cashier nickname, login and end times, order count and
 * paid-out amount. It also holds per-pay-type collection and refund rows. summary_type is the only
 * settable field, so a caller can mark a parsed reply as shift or month before it reaches the
 * printer. RefundBean adds nothing to TotalBean, so code that takes TotalBean rows can print both
 * lists.
 */
package com.lanvavia.uhmcs.bean;

import java.util.List;

/**
 * Reply of Supermarket/shiftDaySummary (shift or month summary) and of a shift handover; the
 * printer reads it for the shift / month slip.
 */
public class RelieveShiftPrintBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        /** "shift" (default) or "month". */
        private String summary_type;
        private String nickname;
        private long logintime;
        private long endtime;
        /** Collections per pay type. */
        private List<TotalBean> total;
        /** Refunds per pay type. */
        private List<RefundBean> refund;
        /**
         * Paid-out amount kept as a string like the row totals; order_count is the only numeric
         * total.
         */
        private String paid_out;
        private int order_count;

        public String getSummary_type() {
            return summary_type;
        }

        /**
         * The one setter in this reply, used to choose between the shift and month slip layouts on
         * data already parsed.
         */
        public void setSummary_type(String summary_type) {
            this.summary_type = summary_type;
        }

        public String getNickname() {
            return nickname;
        }

        public long getLogintime() {
            return logintime;
        }

        public long getEndtime() {
            return endtime;
        }

        public List<TotalBean> getTotal() {
            return total;
        }

        public List<RefundBean> getRefund() {
            return refund;
        }

        public String getPaid_out() {
            return paid_out;
        }

        public int getOrder_count() {
            return order_count;
        }

        /**
         * pay_type names the method and total is its amount as a string, so sums across rows need
         * parsing first.
         */
        public static class TotalBean {
            private String pay_type;
            private String total;

            public String getPay_type() {
                return pay_type;
            }

            public String getTotal() {
                return total;
            }
        }

        /** A refund row has the fields of a collection row. */
        public static class RefundBean extends TotalBean {
        }
    }
}
