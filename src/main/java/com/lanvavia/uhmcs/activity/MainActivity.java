/*
 * Runs the cashier's main screen: a product grid filtered by category, a cart of priced lines,
 * held orders, a member tag and checkout. The catalog is shown from local LitePal tables and
 * refreshed in the background from the server. The cart list is shared with the customer display
 * and the product adapter, and refreshCart redraws everything that depends on it. Checkout uploads
 * one order request per payment in sequence and falls back to the offline queue when the server
 * cannot be reached. A self-rescheduling probe and the pending-count label keep that queue moving
 * while the activity lives.
 */
package com.lanvavia.uhmcs.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanvavia.uhmcs.R;
import com.lanvavia.uhmcs.adapter.GrouponGoodsAdapter;
import com.lanvavia.uhmcs.bean.CategoryListBean;
import com.lanvavia.uhmcs.bean.ClubCardBean;
import com.lanvavia.uhmcs.bean.GrouponGoodsBean;
import com.lanvavia.uhmcs.bean.ProductExtrasBean;
import com.lanvavia.uhmcs.bean.RegistrationShopBean;
import com.lanvavia.uhmcs.bean.ShopDataBean;
import com.lanvavia.uhmcs.display.RetailDisplayManager;
import com.lanvavia.uhmcs.http.OkHttpUtil;
import com.lanvavia.uhmcs.http.POSApiSerview;
import com.lanvavia.uhmcs.popupwindow.AddTempProductPopupWindow;
import com.lanvavia.uhmcs.popupwindow.CatalogProductPopupWindow;
import com.lanvavia.uhmcs.popupwindow.ClubCardPopupWindow;
import com.lanvavia.uhmcs.popupwindow.DeleteShopPopupWindow;
import com.lanvavia.uhmcs.popupwindow.GetRegistrationShopPopupWindow;
import com.lanvavia.uhmcs.popupwindow.HoldOrderNotePopupWindow;
import com.lanvavia.uhmcs.bean.CheckoutBean;
import com.lanvavia.uhmcs.bean.ReceiptPaymentLine;
import com.lanvavia.uhmcs.http.BackendReachability;
import com.lanvavia.uhmcs.popupwindow.CheckoutPopupWindow;
import com.lanvavia.uhmcs.popupwindow.HavePaidPopupWindow;
import com.lanvavia.uhmcs.popupwindow.LanguageSelectPopupWindow;
import com.lanvavia.uhmcs.popupwindow.MoneyBoxPopupWindow;
import com.lanvavia.uhmcs.popupwindow.HistoryOrderPopupWindow;
import com.lanvavia.uhmcs.popupwindow.MonthSummaryPopupWindow;
import com.lanvavia.uhmcs.popupwindow.MoreFunctionPopupWindow;
import com.lanvavia.uhmcs.popupwindow.PaidOutPopupWindow;
import com.lanvavia.uhmcs.popupwindow.PayMethodSummaryPopupWindow;
import com.lanvavia.uhmcs.popupwindow.PaymentListPopupWindow;
import com.lanvavia.uhmcs.popupwindow.PickupQueuePopupWindow;
import com.lanvavia.uhmcs.popupwindow.PosAIAssistantPopupWindow;
import com.lanvavia.uhmcs.popupwindow.PosOpsGuidePopupWindow;
import com.lanvavia.uhmcs.popupwindow.PosSettingsPopupWindow;
import com.lanvavia.uhmcs.popupwindow.PrintDevicePopupWindow;
import com.lanvavia.uhmcs.popupwindow.ReceiptDiyPopupWindow;
import com.lanvavia.uhmcs.popupwindow.ScalePortPickerPopupWindow;
import com.lanvavia.uhmcs.popupwindow.VariantSelectPopupWindow;
import com.lanvavia.uhmcs.popupwindow.RelieveShiftPopupWindow;
import com.lanvavia.uhmcs.util.AppReleaseDialog;
import com.lanvavia.uhmcs.utils.ApiMessageUtils;
import com.lanvavia.uhmcs.utils.CatalogSatHelper;
import com.lanvavia.uhmcs.utils.CurrencyUtils;
import com.lanvavia.uhmcs.utils.DisplayDateUtils;
import com.lanvavia.uhmcs.utils.LocalPerfSeedHelper;
import com.lanvavia.uhmcs.utils.CheckoutMoneyMath;
import com.lanvavia.uhmcs.utils.CheckoutPaymentSupport;
import com.lanvavia.uhmcs.utils.BeverageLabelPrintHelper;
import com.lanvavia.uhmcs.utils.BeverageQueueHelper;
import com.lanvavia.uhmcs.utils.LocaleContextUtils;
import com.lanvavia.uhmcs.utils.MyPrinterHelper;
import com.lanvavia.uhmcs.utils.NestedDimPopup;
import com.lanvavia.uhmcs.utils.ProductExtrasHelper;
import com.lanvavia.uhmcs.utils.SerializableUtils;
import com.lanvavia.uhmcs.utils.OfflineOrderQueue;
import com.lanvavia.uhmcs.utils.ReceiptCommandUtils;
import com.lanvavia.uhmcs.utils.ReceiptConfigUtils;
import com.lanvavia.uhmcs.utils.UiScaleHelper;
import com.lanvavia.uhmcs.utils.UserUtils;
import com.lanvavia.uhmcs.view.MyPresentation;
import com.lanvavia.uhmcs.utils.Utilis;
import com.lanvavia.uhmcs.utils.VariantSkuUtils;
import com.lanvavia.uhmcs.utils.WeightPriceUtils;
import com.lanvavia.uhmcs.utils.WeightStockUtils;
import com.lxj.xpopup.XPopup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.LitePal;

import java.math.BigDecimal;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 收银主界面。
 */
public class MainActivity extends Activity {

    /**
     * Stays null when no presentation display was found at start; onDestroy dismisses it only when
     * set.
     */
    private MyPresentation presentation;
    /** 购物车：主界面的商品行；checkout_btn 结账付的就是这些行 */
    public final List<GrouponGoodsBean.GrouponGoodsModel> cartList = new ArrayList<>();
    /** 本单会员（会员查询选中），没有时为 null */
    public ClubCardBean.DataBean member;

    private GrouponGoodsAdapter goodsAdapter;
    private BaseQuickAdapter<GrouponGoodsBean.GrouponGoodsModel, BaseViewHolder> cartAdapter;
    private BaseQuickAdapter<CategoryListBean.CategoryListModel, BaseViewHolder> categoryAdapter;
    /** 选中的分类，id 为空 = 全部 */
    private CategoryListBean.CategoryListModel category;
    /**
     * Main-looper handler used for the backend probe, so the probe runs on the UI thread and can
     * be cancelled in onDestroy.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextUtils.attachBaseContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        UserUtils user = UserUtils.getInstance();
        // Takes the first shop; LoginActivity only opens this screen after storing a non-empty
        // shop list.
        ShopDataBean.ShopData shop = user.getShopDataBean().getData().get(0);
        ((TextView) findViewById(R.id.tv_main_shop_name)).setText(shop.getShop_name());
        ((TextView) findViewById(R.id.tv_nickname)).setText(user.getLoginBase().getData().getUserinfo().getNickname());
        // Logging out clears the cashier session before returning to the login screen; finishing
        // this activity then runs onDestroy's cleanup.
        findViewById(R.id.tuichudenglv_btn).setOnClickListener(v -> {
            user.clearCashierSession(this);
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        });
        findViewById(R.id.more_function_btn).setOnClickListener(v -> MoreFunctionPopupWindow.show(this, position -> {
            if (position == MoreFunctionPopupWindow.LANGUAGE) {
                new XPopup.Builder(this).asCustom(new LanguageSelectPopupWindow(this, null)).show();
            } else if (position == MoreFunctionPopupWindow.DISPLAY_SCALE) {
                showDisplayScale();
            } else if (position == MoreFunctionPopupWindow.APP_UPDATE) {
                AppReleaseDialog.show(this);
            } else if (position == MoreFunctionPopupWindow.RECEIPT_PRINTER || position == MoreFunctionPopupWindow.LABEL_PRINTER) {
                // The receipt printer maps to device type 1 and the label printer to 2; the
                // selection callback does nothing further here.
                new PrintDevicePopupWindow(this, position == MoreFunctionPopupWindow.RECEIPT_PRINTER ? 1 : 2, device -> { }).show();
            } else if (position == MoreFunctionPopupWindow.RECEIPT_TEMPLATE) {
                new ReceiptDiyPopupWindow(this).show();
            } else if (position == MoreFunctionPopupWindow.CASH_DRAWER) {
                new MoneyBoxPopupWindow(this).show();
            }
        }));
        findViewById(R.id.pos_setting_btn).setOnClickListener(v -> PosSettingsPopupWindow.show(this));
        findViewById(R.id.checkout_btn).setOnClickListener(v -> checkout());
        findViewById(R.id.footer_pending_label_tv).setOnClickListener(v -> uploadPendingNow());
        // The pending listener is registered before the first sync request and unregistered again
        // in onDestroy.
        OfflineOrderQueue.getInstance().setPendingListener(this::showPendingCount);
        OfflineOrderQueue.getInstance().requestSync("main-onCreate");
        // Starts the 30-second probe loop; the probe reschedules itself until onDestroy removes
        // it.
        handler.postDelayed(backendProbe, PROBE_MS);
        findViewById(R.id.lishizhangdan_btn).setOnClickListener(v -> new HistoryOrderPopupWindow(this).show());
        findViewById(R.id.jiaoban_btn).setOnClickListener(v -> new RelieveShiftPopupWindow(this).show());
        findViewById(R.id.pay_method_summary_btn).setOnClickListener(v -> new PayMethodSummaryPopupWindow(this).show());
        findViewById(R.id.month_report_btn).setOnClickListener(v -> new MonthSummaryPopupWindow(this).show());
        findViewById(R.id.paid_out_btn).setOnClickListener(v -> new PaidOutPopupWindow(this).show());
        findViewById(R.id.pickup_queue_btn).setOnClickListener(v -> new PickupQueuePopupWindow(this).show());
        findViewById(R.id.zhifushengzhi_btn).setOnClickListener(v -> new PaymentListPopupWindow(this).show());
        findViewById(R.id.ai_assistant_btn).setOnClickListener(v -> new PosAIAssistantPopupWindow(this).show());
        attachCustomerDisplay();
        // The operations guide opens automatically until the stored seen flag is set.
        if (!user.isPosOpsGuideSeen()) {
            new XPopup.Builder(this).asCustom(new PosOpsGuidePopupWindow(this)).show();
        }
        // Builds the adapters, then loads categories, goods and cart totals and starts the catalog
        // sync.
        initGoodsAndCart();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the Bluetooth connect permission result to the printer popup.
        PrintDevicePopupWindow.onBluetoothConnectPermissionResult(requestCode, grantResults);
    }

    /** 副屏：有演示屏（顾客显示屏）时在上面显示 MyPresentation；没有时解除上一个。 */
    private void attachCustomerDisplay() {
        // Only the first presentation display is used, and it is handed the cartList itself so it
        // shows the same lines as the cart.
        Display[] displays = ((DisplayManager) getSystemService(DISPLAY_SERVICE))
                .getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        if (displays.length > 0) {
            presentation = new MyPresentation(this, displays[0], cartList);
            presentation.show();
        }
        // Called even when no display was found, in which case presentation is still null.
        RetailDisplayManager.getInstance().attach(this, presentation);
    }

    /** S / M / L; the choice recreates the screen with the scaled density. */
    private void showDisplayScale() {
        NestedDimPopup.show(this, R.layout.popupwindow_display_scale, (contentView, popupWindow) -> {
            String[] levels = {UiScaleHelper.LEVEL_S, UiScaleHelper.LEVEL_M, UiScaleHelper.LEVEL_L};
            int[] buttons = {R.id.btn_scale_s, R.id.btn_scale_m, R.id.btn_scale_l};
            for (int i = 0; i < levels.length; i++) {
                String level = levels[i];
                // The button for the currently stored level is marked selected.
                contentView.findViewById(buttons[i]).setSelected(level.equals(UiScaleHelper.getLevel(this)));
                contentView.findViewById(buttons[i]).setOnClickListener(v -> {
                    // The popup is dismissed before applyAndRecreate recreates the activity.
                    NestedDimPopup.dismiss(popupWindow);
                    UiScaleHelper.applyAndRecreate(this, level);
                });
            }
        });
    }

    // ---- 商品、购物车、会员、挂单、电子秤 ----

    private void initGoodsAndCart() {
        // When the INJECT_ON_START flag is set, LocalPerfSeedHelper.forceSeed runs before the grid
        // reads local goods.
        if (LocalPerfSeedHelper.INJECT_ON_START) {
            LocalPerfSeedHelper.forceSeed(this);
        }
        RecyclerView goodsRv = findViewById(R.id.recyclerView);
        goodsRv.setLayoutManager(new GridLayoutManager(this, 4));
        goodsAdapter = new GrouponGoodsAdapter(this, R.layout.item_groupon_goods);
        // The adapter is handed the cart list; refreshCart later calls notifyStockChanged on it.
        goodsAdapter.setCartItems(cartList);
        goodsRv.setAdapter(goodsAdapter);
        // 解锁后按住卡片的拖动手柄排序；"+"添加槽留在最后，松手后顺序存为本门店的
        ItemTouchHelper dragHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP
                | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0) {
            // Long-press dragging is off, so a drag starts only through the helper handed to the
            // adapter below.
            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }

            @Override
            public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
                int fromPosition = from.getAdapterPosition();
                int toPosition = to.getAdapterPosition();
                // Dropping onto the '+' slot is refused, which keeps it last.
                if (GrouponGoodsAdapter.isAddSlot(goodsAdapter.getItem(toPosition))) {
                    return false;
                }
                // Remove then insert moves a single item: moving 0 to 2 turns [A,B,C] into
                // [B,C,A]; the adapter is told about the move so the animation matches.
                goodsAdapter.getData().add(toPosition, goodsAdapter.getData().remove(fromPosition));
                goodsAdapter.notifyItemMoved(fromPosition, toPosition);
                return true;
            }

            // Swipe directions are 0, so there is nothing to handle here.
            @Override
            public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
            }

            // clearView runs when a drag ends, so the order is saved once per drag rather than on
            // every move.
            @Override
            public void clearView(RecyclerView rv, RecyclerView.ViewHolder holder) {
                super.clearView(rv, holder);
                saveGoodsOrder();
            }
        });
        dragHelper.attachToRecyclerView(goodsRv);
        goodsAdapter.setDragHelper(dragHelper);
        ImageView sortLock = findViewById(R.id.btn_toggle_goods_sort_lock);
        sortLock.setOnClickListener(v -> {
            // Flips reordering and updates the lock icon and its accessibility description to
            // match.
            boolean unlocked = !goodsAdapter.isReorderUnlocked();
            goodsAdapter.setReorderUnlocked(unlocked);
            sortLock.setImageResource(unlocked ? R.drawable.ic_goods_sort_unlocked : R.drawable.ic_goods_sort_locked);
            sortLock.setContentDescription(getString(unlocked ? R.string.goods_sort_unlocked : R.string.goods_sort_locked));
        });
        goodsAdapter.setOnItemClickListener((adapter, view, position) -> {
            GrouponGoodsBean.GrouponGoodsModel item = goodsAdapter.getItem(position);
            if (GrouponGoodsAdapter.isAddSlot(item)) {
                // The '+' slot opens an empty product editor preset to the selected category;
                // under 'All' that id is empty.
                new CatalogProductPopupWindow(this, category.getId(), category.getName(), null, this::onCatalogSaved).show();
            } else if (item != null) {
                addToCart(item);
            }
        });
        // 长按商品卡：编辑商品（先从服务端补全 SAT 编码）
        goodsAdapter.setOnItemLongClickListener((adapter, view, position) -> {
            GrouponGoodsBean.GrouponGoodsModel item = goodsAdapter.getItem(position);
            if (item == null || GrouponGoodsAdapter.isAddSlot(item)) {
                return false;
            }
            // The SAT lookup runs off the main thread and the editor opens back on the UI thread;
            // returning true consumes the long press so the click listener does not also add the
            // product.
            new Thread(() -> {
                CatalogSatHelper.ensureSatLoadedForEdit(item);
                runOnUiThread(() -> new CatalogProductPopupWindow(this, item.getCategory_ids(), categoryName(item.getCategory_ids()),
                        item, this::onCatalogSaved).show());
            }).start();
            return true;
        });

        RecyclerView categoryRv = findViewById(R.id.shop_type_rv);
        categoryRv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        categoryAdapter = new BaseQuickAdapter<CategoryListBean.CategoryListModel, BaseViewHolder>(R.layout.item_shop_type) {
            @Override
            protected void convert(BaseViewHolder helper, CategoryListBean.CategoryListModel item) {
                // Selection is by reference, so a tab is highlighted only while category is that
                // exact object; showCategories resets it to the new 'All' entry.
                boolean selected = item == category;
                helper.setText(R.id.shop_type, item.getName());
                helper.setBackgroundRes(R.id.shop_type, selected ? R.drawable.category_tab_selected : R.drawable.category_tab_normal);
                helper.setTextColor(R.id.shop_type, selected ? Color.WHITE : 0xFF0F172A);
            }
        };
        categoryRv.setAdapter(categoryAdapter);
        categoryAdapter.setOnItemClickListener((adapter, view, position) -> {
            // Picking a tab replaces the selection, redraws every tab so the old highlight clears,
            // and refilters the grid.
            category = categoryAdapter.getItem(position);
            categoryAdapter.notifyDataSetChanged();
            showGoods();
        });

        RecyclerView cartRv = findViewById(R.id.selected_shop_rv);
        cartRv.setLayoutManager(new LinearLayoutManager(this));
        cartAdapter = new BaseQuickAdapter<GrouponGoodsBean.GrouponGoodsModel, BaseViewHolder>(R.layout.item_selected_shop, cartList) {
            @Override
            protected void convert(BaseViewHolder helper, GrouponGoodsBean.GrouponGoodsModel item) {
                // Weight lines show grams and a per-unit list price; piece lines show the count
                // and the effective unit price from ProductExtrasHelper.
                boolean weight = WeightStockUtils.isWeightType(item.getOnline_type());
                helper.setText(R.id.pinming, item.getTitle());
                helper.setText(R.id.pinming_sub, ProductExtrasHelper.formatSpecDisplay(item.getGoods_sku_text()));
                helper.setGone(R.id.pinming_sub, !TextUtils.isEmpty(item.getGoods_sku_text()));
                helper.setText(R.id.danjia, weight ? WeightPriceUtils.formatListPrice(CurrencyUtils.getSymbol(), item.getPrice(),
                        item.getOnline_type(), item.getUnit()) : CurrencyUtils.format(ProductExtrasHelper.effectiveUnitPrice(item)));
                helper.setText(R.id.shuliang, weight ? item.getGoods_weight() + "g" : item.getShuliang() + "");
                helper.setText(R.id.heji, CurrencyUtils.format(item.getHeji()));
                // The plus and minus buttons report through the child click listener set below.
                helper.addOnClickListener(R.id.jia_btn);
                helper.addOnClickListener(R.id.jian_btn);
            }
        };
        cartRv.setAdapter(cartAdapter);
        cartAdapter.setOnItemChildClickListener((adapter, view, position) -> {
            // position indexes cartList directly because the adapter was built on that same list.
            GrouponGoodsBean.GrouponGoodsModel line = cartList.get(position);
            boolean weight = WeightStockUtils.isWeightType(line.getOnline_type());
            // Plus applies only to piece lines and is refused when stock cannot cover one more;
            // plus on a weight line changes nothing but still refreshes.
            if (view.getId() == R.id.jia_btn && !weight) {
                if (!WeightStockUtils.canAdd(cartList, line, 1)) {
                    new DeleteShopPopupWindow(this, getString(R.string.stock_insufficient)).show();
                    return;
                }
                line.setShuliang(line.getShuliang() + 1);
                // Reapplies the line's percent discount so its total follows the new count.
                ProductExtrasHelper.applyPercentDiscountPiece(line, line.getDiscount());
            } else if (view.getId() == R.id.jian_btn) {
                // Minus drops a weight line outright, and a piece line at a count of 1 or less;
                // otherwise it lowers the count by one.
                if (weight || line.getShuliang() <= 1) {
                    cartList.remove(position);
                } else {
                    line.setShuliang(line.getShuliang() - 1);
                    ProductExtrasHelper.applyPercentDiscountPiece(line, line.getDiscount());
                }
            }
            refreshCart();
        });

        EditText codeEt = findViewById(R.id.et_tiaoxingma);
        // Any editor action, such as the scanner's enter key, submits the code; returning true
        // marks the action as handled.
        codeEt.setOnEditorActionListener((v, actionId, event) -> {
            scanCode(codeEt);
            return true;
        });
        findViewById(R.id.sousuo_btn).setOnClickListener(v -> scanCode(codeEt));
        findViewById(R.id.qingkong_btn).setOnClickListener(v -> {
            // Clearing the cart also drops the member attached to this sale.
            cartList.clear();
            member = null;
            refreshCart();
        });
        findViewById(R.id.temp_product_btn).setOnClickListener(v ->
                new AddTempProductPopupWindow(this, model -> addLine(model, null)).show());
        findViewById(R.id.huiyuan_btn).setOnClickListener(v -> new ClubCardPopupWindow(this, clubCard -> {
            // Only the first card of the lookup result becomes the member.
            member = clubCard.getData().get(0);
            refreshCart();
        }).show());
        findViewById(R.id.guadan_btn).setOnClickListener(v -> holdCart());
        findViewById(R.id.qudan_btn).setOnClickListener(v -> takeHeldOrder());
        findViewById(R.id.chengpanlianjie_btn).setOnClickListener(v -> pickScalePort());

        // Order matters: showCategories sets category, which showGoods reads, and refreshCart
        // needs the adapters built above; syncCatalog redraws both lists again when it finishes.
        showCategories();
        showGoods();
        refreshCart();
        syncCatalog();
    }

    /** 商品与分类：从后台拉取全部分页存入 LitePal，失败时保留本地数据 */
    private void syncCatalog() {
        // The shop id is read on the UI thread before the worker thread starts.
        String shopId = UserUtils.getInstance().getCurrentShopUid();
        new Thread(() -> {
            try {
                Map<String, String> form = new HashMap<>();
                form.put("shop_id", shopId);
                String categories = OkHttpUtil.postForm(POSApiSerview.POS_URL + "Supermarket/getCategoryList", form);
                // Categories are stored only on a success reply; a rejected reply keeps the stored
                // list and the goods sync still continues.
                if (ApiMessageUtils.isPosApiSuccess(new JSONObject(categories))) {
                    UserUtils.getInstance().setCategoryListBeanJson(this, categories);
                }
                List<GrouponGoodsBean.GrouponGoodsModel> all = new ArrayList<>();
                // The same form map is reused for paging: shop_id plus 20 rows per page and empty
                // category and code filters.
                form.put("strip", "20");
                form.put("category_ids", "");
                form.put("goods_sn", "");
                // Pages start at 1 and continue until a page returns fewer than 20 rows; with
                // exactly 40 goods that is three requests, the last one empty.
                for (int page = 1; ; page++) {
                    form.put("page", String.valueOf(page));
                    JSONObject root = new JSONObject(OkHttpUtil.postForm(POSApiSerview.POS_URL + "Supermarket/getGrouponGoods1", form));
                    JSONArray data = root.optJSONArray("data");
                    // A failed page ends the whole sync before anything is deleted, so the local
                    // catalog is only ever replaced by a complete set.
                    if (!ApiMessageUtils.isPosApiSuccess(root) || data == null) {
                        return;
                    }
                    List<GrouponGoodsBean.GrouponGoodsModel> rows = new Gson().fromJson(data.toString(),
                            new TypeToken<List<GrouponGoodsBean.GrouponGoodsModel>>() {
                            }.getType());
                    // Variant and extras data are persisted row by row as each page arrives.
                    for (GrouponGoodsBean.GrouponGoodsModel row : rows) {
                        VariantSkuUtils.persistFromApi(row);
                        ProductExtrasHelper.persistExtrasFromApi(row);
                    }
                    CatalogSatHelper.enrichListFromSyncPayload(root, rows);
                    all.addAll(rows);
                    if (rows.size() < 20) {
                        break;
                    }
                }
                // Delete and save run only after every page succeeded, and the variant group index
                // is rebuilt from the new rows.
                LitePal.deleteAll(GrouponGoodsBean.GrouponGoodsModel.class);
                LitePal.saveAll(all);
                VariantSkuUtils.rebuildVariantGroupIndex();
                // Categories are redrawn only here, so newly stored categories appear only once
                // the goods have synced too.
                runOnUiThread(() -> {
                    showCategories();
                    showGoods();
                });
            } catch (Exception e) {
                // Any exception, such as a network error or a body that is not JSON, leaves the
                // local data as it was.
                Log.e("MainActivity", "catalog sync failed, local goods kept", e);
            }
        }).start();
    }

    private void showCategories() {
        List<CategoryListBean.CategoryListModel> list = new ArrayList<>();
        // A synthetic 'All' entry with an empty id always comes first.
        CategoryListBean.CategoryListModel all = new CategoryListBean.CategoryListModel();
        all.setId("");
        all.setName(getString(R.string.all));
        list.add(all);
        CategoryListBean bean = new Gson().fromJson(UserUtils.getInstance().getCategoryListBeanJson(), CategoryListBean.class);
        Map<String, String> colors = new HashMap<>();
        if (bean != null && bean.getData() != null) {
            for (CategoryListBean.CategoryListModel c : bean.getData()) {
                // Server categories with an empty id are skipped so they cannot be confused with
                // 'All'.
                if (!TextUtils.isEmpty(c.getId())) {
                    list.add(c);
                    colors.put(c.getId(), c.getColor());
                }
            }
        }
        // The selection is reset to 'All' whenever the list is rebuilt, including after a
        // background sync.
        category = all;
        categoryAdapter.setNewData(list);
        goodsAdapter.setCategoryColors(colors);
    }

    /**
     * Compares the whole category_ids string with one category id, so a product listed under
     * several categories gets null; the 'All' entry is skipped.
     */
    private String categoryName(String categoryIds) {
        for (CategoryListBean.CategoryListModel c : categoryAdapter.getData()) {
            if (!TextUtils.isEmpty(c.getId()) && c.getId().equals(categoryIds)) {
                return c.getName();
            }
        }
        return null;
    }

    /** 当前分类的商品（分类为空 = 全部），按本门店保存的顺序，末尾带"+"添加槽 */
    private void showGoods() {
        List<GrouponGoodsBean.GrouponGoodsModel> shown = new ArrayList<>();
        for (GrouponGoodsBean.GrouponGoodsModel m : sortedGoods()) {
            // Wrapping in commas makes the match exact per id: category 3 matches '1,3' but not
            // '13'.
            String ids = "," + (m.getCategory_ids() == null ? "" : m.getCategory_ids()) + ",";
            if (TextUtils.isEmpty(category.getId()) || ids.contains("," + category.getId() + ",")) {
                shown.add(m);
            }
        }
        goodsAdapter.setGoodsData(shown, true);
    }

    /** 全部商品，按本门店保存的顺序（商品 id 列表）；不在其中的排在后面 */
    private List<GrouponGoodsBean.GrouponGoodsModel> sortedGoods() {
        // A missing stored order parses to null and is treated as empty.
        List<String> order = new Gson().fromJson(UserUtils.getInstance().getGoodsOrderJson(), new TypeToken<List<String>>() {
        }.getType());
        Map<String, Integer> rank = new HashMap<>();
        for (String id : order != null ? order : new ArrayList<String>()) {
            // Each id's rank is its position in the saved list.
            rank.put(id, rank.size());
        }
        List<GrouponGoodsBean.GrouponGoodsModel> all = LitePal.findAll(GrouponGoodsBean.GrouponGoodsModel.class);
        // Unranked goods all get rank.size(), and List.sort is stable, so they follow the ranked
        // ones in LitePal's order; saved [b,a] with goods a,b,c sorts to b,a,c.
        all.sort((x, y) -> Integer.compare(rank.getOrDefault(x.getIds(), rank.size()), rank.getOrDefault(y.getIds(), rank.size())));
        return all;
    }

    /** 拖动排序后：网格里的商品按新顺序占回它们在全部商品顺序中的位置，存为本门店的顺序 */
    private void saveGoodsOrder() {
        // Visible product ids in their new grid order, without the '+' slot.
        List<String> shown = new ArrayList<>();
        for (GrouponGoodsBean.GrouponGoodsModel m : goodsAdapter.getData()) {
            if (!GrouponGoodsAdapter.isAddSlot(m)) {
                shown.add(m.getIds());
            }
        }
        Set<String> moved = new HashSet<>(shown);
        List<String> order = new ArrayList<>();
        int next = 0;
        // Each slot in the full order that held a visible product takes the next visible id in the
        // new order: full a,b,c,d with grid b,d dragged to d,b saves a,d,c,b, so hidden goods keep
        // their places.
        for (GrouponGoodsBean.GrouponGoodsModel m : sortedGoods()) {
            order.add(moved.contains(m.getIds()) ? shown.get(next++) : m.getIds());
        }
        UserUtils.getInstance().setGoodsOrderJson(this, new Gson().toJson(order));
    }

    /**
     * The saved product updates the local row whose serverId matches, or inserts one; then the
     * variant index is rebuilt and the grid redrawn under the current category.
     */
    private void onCatalogSaved(GrouponGoodsBean.GrouponGoodsModel saved) {
        VariantSkuUtils.persistFromApi(saved);
        ProductExtrasHelper.persistExtrasFromApi(saved);
        saved.saveOrUpdate("serverId = ?", saved.getIds());
        VariantSkuUtils.rebuildVariantGroupIndex();
        showGoods();
    }

    /** 扫码枪 / 手输编码：条码、商品 id 或规格条码 */
    private void scanCode(EditText codeEt) {
        String code = codeEt.getText().toString().trim();
        // The field is cleared before the lookup so the next scan starts empty even when this code
        // is not found.
        codeEt.setText("");
        if (code.isEmpty()) {
            return;
        }
        GrouponGoodsBean.GrouponGoodsModel target = VariantSkuUtils.resolveScanTarget(code);
        if (target == null) {
            new DeleteShopPopupWindow(this, getString(R.string.product_not_found_in_inventory)).show();
            return;
        }
        addToCart(target);
    }

    /** 多规格商品先选规格，称重商品先输入重量（克），有规格/加料的商品先选规格和加料 */
    private void addToCart(GrouponGoodsBean.GrouponGoodsModel product) {
        // Variants are checked first, then weight, then extras; a product that matches several
        // takes only the first branch.
        if (VariantSkuUtils.hasSellableVariants(product)) {
            // The popup works on the variant parent and offers the sellable variants; each chosen
            // variant is added as its own line.
            GrouponGoodsBean.GrouponGoodsModel parent = VariantSkuUtils.resolveVariantParent(product);
            new XPopup.Builder(this).asCustom(new VariantSelectPopupWindow(this, parent,
                    VariantSkuUtils.listVariantsForSale(product), cartList,
                    line -> addLine(VariantSkuUtils.asSellableLine(parent, line), null))).show();
        } else if (WeightStockUtils.isWeightType(product.getOnline_type())) {
            EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            new AlertDialog.Builder(this)
                    .setTitle(product.getTitle())
                    .setMessage(R.string.cart_enter_qty)
                    .setView(input)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.confirm, (dialog, which) -> {
                        String grams = input.getText().toString().trim();
                        // Grams must be 1 to 7 digits and above zero, so 0 and 12345678 are both
                        // refused and parseInt cannot overflow.
                        if (!grams.matches("\\d{1,7}") || Integer.parseInt(grams) <= 0) {
                            new DeleteShopPopupWindow(this, getString(R.string.cart_qty_invalid)).show();
                        } else {
                            addLine(product, grams);
                        }
                    })
                    .show();
        } else if (ProductExtrasHelper.hasExtras(product)) {
            chooseExtras(product);
        } else {
            addLine(product, null);
        }
    }

    /**
     * 规格与加料：商品区下方列出各规格组（预选默认，单选组一个、multi 组可多个）和加料，单价随选择变化；
     * 必选组没有选择时不加入购物车。
     */
    private void chooseExtras(GrouponGoodsBean.GrouponGoodsModel product) {
        // Defaults from the helpers seed the current option selection and the selected addons.
        List<ProductExtrasBean.OptionGroup> groups = ProductExtrasHelper.parseOptionGroups(product.getOption_groups());
        List<ProductExtrasBean.SelectedOption> selected = ProductExtrasHelper.defaultSelectedOptions(groups);
        List<ProductExtrasBean.Addon> addons = ProductExtrasHelper.defaultSelectedAddons(ProductExtrasHelper.parseAddons(product.getAddons()));
        // choices collects every option in group and option order and defines the canonical order
        // of selected.
        List<ProductExtrasBean.SelectedOption> choices = new ArrayList<>();
        // marks holds one runnable per chip that resyncs its selected state; refresh runs them all
        // and reprices the preview.
        List<Runnable> marks = new ArrayList<>();
        Runnable refresh = () -> {
            marks.forEach(Runnable::run);
            ((TextView) findViewById(R.id.tv_beverage_preview_price)).setText(
                    CurrencyUtils.format(ProductExtrasHelper.unitPriceWithExtras(product, selected, addons)));
        };
        LinearLayout container = findViewById(R.id.beverage_options_container);
        // The container is cleared so options of a previously opened product are not left behind.
        container.removeAllViews();
        for (ProductExtrasBean.OptionGroup group : groups) {
            LinearLayout row = chipRow(container, group.name);
            for (ProductExtrasBean.OptionItem option : group.options) {
                ProductExtrasBean.SelectedOption choice = new ProductExtrasBean.SelectedOption();
                choice.group = group.name;
                choice.name = option.name;
                choice.price = option.price;
                choice.exclusive = group.exclusive;
                choices.add(choice);
                View chip = chip(row, option.name, v -> {
                    // Tapping a selected option deselects it; otherwise a single-choice group
                    // first drops its current choice, and the helper clears the other exclusive
                    // groups.
                    if (!selected.removeIf(s -> sameChoice(s, choice))) {
                        if (!group.multi) {
                            selected.removeIf(s -> TextUtils.equals(s.group, group.name));
                        }
                        selected.add(choice);
                        ProductExtrasHelper.clearOtherExclusiveGroups(groups, selected, group);
                    }
                    // 按组与选项的顺序排列：同样的选择得到同样的签名，合并到同一行
                    List<ProductExtrasBean.SelectedOption> ordered = new ArrayList<>();
                    for (ProductExtrasBean.SelectedOption c : choices) {
                        // Each matching entry is removed and the canonical choice object is
                        // appended instead; entries that match no choice stay at the front.
                        if (selected.removeIf(s -> sameChoice(s, c))) {
                            ordered.add(c);
                        }
                    }
                    selected.addAll(ordered);
                    refresh.run();
                });
                marks.add(() -> chip.setSelected(selected.stream().anyMatch(s -> sameChoice(s, choice))));
            }
        }
        if (!addons.isEmpty()) {
            LinearLayout row = chipRow(container, getString(R.string.beverage_addons));
            for (ProductExtrasBean.Addon addon : addons) {
                View chip = chip(row, addon.name, v -> {
                    // Addons toggle independently; the flag lives on the addon objects later
                    // passed to applySelections.
                    addon.selected = !addon.selected;
                    refresh.run();
                });
                marks.add(() -> chip.setSelected(addon.selected));
            }
        }
        // The first refresh marks the preselected chips and shows the starting price.
        refresh.run();
        // The add button's listener is replaced on every call, so it always adds the most recently
        // opened product.
        findViewById(R.id.btn_add_beverage_to_cart).setOnClickListener(v -> {
            // exclusive 组互相排斥：选了其中一组，其余 exclusive 组不必再选
            boolean exclusiveChosen = selected.stream().anyMatch(s -> s.exclusive);
            for (ProductExtrasBean.OptionGroup group : groups) {
                // A required group passes when it has a choice, or when it is exclusive and some
                // exclusive choice exists; required exclusive groups A and B are both satisfied by
                // one choice in A.
                if (group.required && !(group.exclusive && exclusiveChosen)
                        && selected.stream().noneMatch(s -> TextUtils.equals(s.group, group.name))) {
                    new DeleteShopPopupWindow(this, getString(R.string.selection) + " " + group.name).show();
                    return;
                }
            }
            // The option panel is hidden only after validation passes.
            findViewById(R.id.beverage_options_scroll).setVisibility(View.GONE);
            findViewById(R.id.beverage_add_bar).setVisibility(View.GONE);
            // Selections are applied to a copy, so the catalog model keeps its base data; addLine
            // copies again before adding.
            GrouponGoodsBean.GrouponGoodsModel line = SerializableUtils.deepCopy(product);
            ProductExtrasHelper.applySelections(line, selected, addons);
            addLine(line, null);
        });
        findViewById(R.id.beverage_options_scroll).setVisibility(View.VISIBLE);
        findViewById(R.id.beverage_add_bar).setVisibility(View.VISIBLE);
    }

    /**
     * Options are matched by group and name, not identity, because default selections and chip
     * choices are separate objects.
     */
    private static boolean sameChoice(ProductExtrasBean.SelectedOption a, ProductExtrasBean.SelectedOption b) {
        return TextUtils.equals(a.group, b.group) && TextUtils.equals(a.name, b.name);
    }

    /** 规格选择区的一行：标题，后面是选项 */
    private LinearLayout chipRow(LinearLayout container, String title) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = new TextView(this);
        label.setText(title);
        row.addView(label);
        container.addView(row);
        return row;
    }

    private View chip(LinearLayout row, String text, View.OnClickListener listener) {
        TextView chip = new TextView(this);
        chip.setText(text);
        chip.setTextSize(16);
        chip.setBackgroundResource(R.drawable.beverage_option_chip);
        chip.setOnClickListener(listener);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are raw pixel values, as LayoutParams takes them.
        params.setMargins(16, 8, 0, 8);
        row.addView(chip, params);
        return chip;
    }

    /** 加一件（称重商品按 grams 克）；同一商品同规格的行合并数量，库存不够时提示 */
    private void addLine(GrouponGoodsBean.GrouponGoodsModel product, String grams) {
        // The product is copied so cart lines never share state with the catalog model.
        GrouponGoodsBean.GrouponGoodsModel line = SerializableUtils.deepCopy(product);
        // One is added to the copy's count; for a weight product the grams, not this count, drive
        // stock and price.
        line.setShuliang(line.getShuliang() + 1);
        if (WeightStockUtils.isWeightType(line.getOnline_type())) {
            line.setGoods_weight(grams);
        }
        if (!putLine(line)) {
            new DeleteShopPopupWindow(this, getString(R.string.stock_insufficient)).show();
            return;
        }
        refreshCart();
    }

    /** 按加购规则放入一行（shuliang 件，称重商品 goods_weight 克）：超出库存时不放并返回 false；同一商品同规格的行合并数量 */
    private boolean putLine(GrouponGoodsBean.GrouponGoodsModel line) {
        boolean weight = WeightStockUtils.isWeightType(line.getOnline_type());
        // Stock is checked in grams for weight lines and in pieces otherwise, with the whole cart
        // passed to canAdd.
        int amount = weight ? WeightStockUtils.parseWeightGrams(line.getGoods_weight()) : line.getShuliang();
        if (!WeightStockUtils.canAdd(cartList, line, amount)) {
            return false;
        }
        for (GrouponGoodsBean.GrouponGoodsModel same : cartList) {
            // Weight lines never merge, so each weighing stays its own line; a matching piece line
            // absorbs the amount and the new line is dropped.
            if (!weight && ProductExtrasHelper.cartItemMatches(same, line)) {
                same.setShuliang(same.getShuliang() + amount);
                line = same;
                break;
            }
        }
        if (weight) {
            // Weight lines are priced from grams, price and unit; piece lines by reapplying the
            // percent discount to the count.
            line.setHeji(WeightPriceUtils.calcAmount(line.getGoods_weight(), line.getPrice(), line.getUnit()));
        } else {
            ProductExtrasHelper.applyPercentDiscountPiece(line, line.getDiscount());
        }
        // The contains check keeps a merged line, already in the cart, from being added twice.
        if (!cartList.contains(line)) {
            cartList.add(line);
        }
        return true;
    }

    /** 刷新购物车行、件数、合计、会员和商品卡库存（结账后清空购物车也调它） */
    public void refreshCart() {
        cartAdapter.notifyDataSetChanged();
        findViewById(R.id.ll_cart_empty_placeholder).setVisibility(cartList.isEmpty() ? View.VISIBLE : View.GONE);
        BigDecimal total = BigDecimal.ZERO;
        int count = 0;
        for (GrouponGoodsBean.GrouponGoodsModel line : cartList) {
            total = total.add(line.getHeji());
            // Weight lines count as one item each: 2 pieces plus a 350 g line shows 3.
            count += WeightStockUtils.isWeightType(line.getOnline_type()) ? 1 : line.getShuliang();
        }
        ((TextView) findViewById(R.id.zongshu_tv)).setText(getString(R.string.total_items, count));
        ((TextView) findViewById(R.id.tv_zongjia)).setText(CurrencyUtils.format(total));
        ((TextView) findViewById(R.id.huiyuanmingzi_tv)).setText(member == null ? ""
                : member.getName() + "  " + (TextUtils.isEmpty(member.getPhone()) ? member.getCard_no() : member.getPhone()));
        ((TextView) findViewById(R.id.qudan_btn)).setText(getString(R.string.qudan_num, heldOrders().size()));
        goodsAdapter.notifyStockChanged();
    }

    private List<RegistrationShopBean> heldOrders() {
        // Held orders are stored as JSON in UserUtils; when nothing is stored the null result is
        // replaced by an empty list.
        List<RegistrationShopBean> held = new Gson().fromJson(UserUtils.getInstance().getRegistrationShopJson(),
                new TypeToken<List<RegistrationShopBean>>() {
                }.getType());
        return held != null ? held : new ArrayList<>();
    }

    /** 挂单：带备注保存当前购物车并清空 */
    private void holdCart() {
        if (cartList.isEmpty()) {
            new DeleteShopPopupWindow(this, getString(R.string.please_select_product)).show();
            return;
        }
        new HoldOrderNotePopupWindow(this, new HoldOrderNotePopupWindow.Listener() {
            @Override
            public void onConfirm(String note) {
                BigDecimal total = BigDecimal.ZERO;
                // The held total is the sum of the line totals at the moment of holding.
                for (GrouponGoodsBean.GrouponGoodsModel line : cartList) {
                    total = total.add(line.getHeji());
                }
                List<RegistrationShopBean> held = heldOrders();
                // Entries are appended, so held orders stay in the order they were held, each
                // stamped with the current time.
                held.add(new RegistrationShopBean(DisplayDateUtils.formatDateTimeNow(), total, note, new ArrayList<>(cartList)));
                UserUtils.getInstance().setRegistrationShopJson(MainActivity.this, new Gson().toJson(held));
                cartList.clear();
                member = null;
                refreshCart();
            }

            @Override
            public void onCancelled() {
            }
        }).show();
    }

    /** 取单：选中的挂单行按加购规则回到购物车；超出库存的行提示后留在挂单里 */
    private void takeHeldOrder() {
        List<RegistrationShopBean> held = heldOrders();
        if (held.isEmpty()) {
            new DeleteShopPopupWindow(this, getString(R.string.qudan_null)).show();
            return;
        }
        new GetRegistrationShopPopupWindow(this, held, (position, page) -> {
            // The chosen order is removed first, then each line is offered to putLine in order;
            // lines refused for stock are kept and summed.
            RegistrationShopBean order = held.remove(position);
            List<GrouponGoodsBean.GrouponGoodsModel> left = new ArrayList<>();
            BigDecimal total = BigDecimal.ZERO;
            for (GrouponGoodsBean.GrouponGoodsModel line : order.getGoods()) {
                if (!putLine(line)) {
                    left.add(line);
                    total = total.add(line.getHeji());
                }
            }
            if (!left.isEmpty()) {
                // Refused lines return at the same position as a new held order with the original
                // time and note and a total of just those lines; a 30.00 order whose 12.00 line is
                // refused stays held at 12.00.
                held.add(position, new RegistrationShopBean(order.getTime(), total, order.getCustomer_note(), left));
            }
            // The list is saved even when every line came back, which removes the order from
            // storage.
            UserUtils.getInstance().setRegistrationShopJson(this, new Gson().toJson(held));
            refreshCart();
            if (!left.isEmpty()) {
                new DeleteShopPopupWindow(this, getString(R.string.stock_insufficient)).show();
            }
        }).show();
    }

    /** 电子秤串口：选中的串口保存下来，下次打开标为已保存 */
    private void pickScalePort() {
        List<String> ports = Utilis.getSerialPort();
        if (ports.isEmpty()) {
            new DeleteShopPopupWindow(this, getString(R.string.scale_no_serial_ports)).show();
            return;
        }
        // The stored port is passed so the picker can mark it; a selection only stores the device
        // path.
        new XPopup.Builder(this).asCustom(new ScalePortPickerPopupWindow(this, ports, UserUtils.getInstance().getScalePort(),
                new ScalePortPickerPopupWindow.Listener() {
                    @Override
                    public void onPortSelected(String devicePath) {
                        UserUtils.getInstance().setScalePort(MainActivity.this, devicePath);
                    }

                    @Override
                    public void onCancelled() {
                    }
                })).show();
    }

    @Override
    protected void onDestroy() {
        // Stops the probe loop, detaches the pending listener and closes the customer display
        // before the activity goes away.
        handler.removeCallbacks(backendProbe);
        OfflineOrderQueue.getInstance().setPendingListener(null);
        if (presentation != null) {
            presentation.dismiss();
        }
        super.onDestroy();
    }

    // ---- 结账、上传订单、离线待传 ----

    private static final long PROBE_MS = 30_000L;

    /** 有待传订单而后端不可达时，每 30 秒探测一次；请求成功即由 OkHttpUtil 报告后端恢复，队列随之上传。 */
    private final Runnable backendProbe = new Runnable() {
        @Override
        public void run() {
            // Probes only while orders wait and the backend is marked unreachable; otherwise the
            // tick only reschedules.
            if (OfflineOrderQueue.getInstance().hasPending() && !BackendReachability.getInstance().isReachable()) {
                Map<String, String> params = new HashMap<>();
                params.put("shop_id", UserUtils.getInstance().getCurrentShopUid());
                // The reply is ignored; sending the request is the probe.
                OkHttpUtil.postFormAsync(POSApiSerview.POS_URL + "shop/pay/methods", params, new OkHttpUtil.OkHttpCallback() {
                    @Override
                    public void onSuccess(String responseData) {
                    }

                    @Override
                    public void onFailure(IOException e) {
                    }
                });
            }
            // Rescheduled on every tick, so the loop runs until onDestroy removes it.
            handler.postDelayed(this, PROBE_MS);
        }
    };

    private void checkout() {
        if (cartList.isEmpty()) {
            Toast.makeText(this, R.string.please_select_product, Toast.LENGTH_SHORT).show();
            return;
        }
        new CheckoutPopupWindow(this, cartList, (model, payment, online, split, cash, canuseBalance, inputAccount, paymentDetails) -> {
            // The client order number is set before any leg is built, so every leg and any offline
            // entry share it.
            OfflineOrderQueue.getInstance().ensureClientOrderSn(model);
            model.setPay_time(DisplayDateUtils.formatDateTimeNow());
            // Queue number and member details are written into the model, which every leg copies.
            BeverageQueueHelper.assignQueueIfNeeded(this, model);
            if (member != null) {
                model.setMember_phone(member.getPhone());
                model.setMember_name(member.getName());
            }
            // Uploads start with the first payment; each accepted leg triggers the next.
            uploadLeg(model, paymentDetails, 0);
        }).show();
    }

    /**
     * 每笔支付各上传一次 Supermarket/addOrderzh（同一订单号，最后一笔 order_status 2，此前为 1）。
     * 连不上后端时，余下各笔若都可离线记账就合成一笔存入离线队列，否则提示需要后端。
     */
    private void uploadLeg(CheckoutBean model, List<ReceiptPaymentLine> lines, int index) {
        // Once every leg is accepted the sale is finished locally; with no payment lines nothing
        // is uploaded and it finishes at once.
        if (index == lines.size()) {
            orderPaid(model, lines);
            return;
        }
        // Each online request carries exactly one payment.
        CheckoutBean leg = legOf(model, lines, index, index + 1);
        OkHttpUtil.postJsonAsync(POSApiSerview.POS_URL + "Supermarket/addOrderzh", new HashMap<>(), new Gson().toJson(leg),
                new OkHttpUtil.OkHttpCallback() {
                    @Override
                    public void onSuccess(String responseData) {
                        runOnUiThread(() -> {
                            String msg = "";
                            try {
                                JSONObject json = new JSONObject(responseData);
                                msg = json.optString("msg", "");
                                // Either a success message or a success status counts; a body that
                                // is not JSON falls to the catch and its raw text becomes the
                                // message.
                                if (ApiMessageUtils.isSuccessMessage(msg) || ApiMessageUtils.isPosApiSuccess(json)) {
                                    uploadLeg(model, lines, index + 1);
                                    return;
                                }
                            } catch (Exception ignored) {
                                msg = responseData;
                            }
                            // On rejection the chain stops: legs already accepted stay uploaded,
                            // the cart is kept and the cashier sees the localized message.
                            Toast.makeText(MainActivity.this, getString(R.string.place_order_failed_fmt,
                                    ApiMessageUtils.localize(MainActivity.this, msg)), Toast.LENGTH_LONG).show();
                        });
                    }

                    @Override
                    public void onFailure(IOException e) {
                        runOnUiThread(() -> {
                            // On a network failure the current and all later payments are merged
                            // into one leg and queued; when enqueue refuses, the cart is kept and
                            // the chain stops.
                            if (!OfflineOrderQueue.getInstance().enqueue(legOf(model, lines, index, lines.size()), index + 1)) {
                                Toast.makeText(MainActivity.this, R.string.backend_unavailable_local_mode, Toast.LENGTH_LONG).show();
                                return;
                            }
                            Toast.makeText(MainActivity.this, R.string.local_order_saved_offline, Toast.LENGTH_LONG).show();
                            // A queued sale finishes like an uploaded one: cart cleared, receipt
                            // and label printed, paid popup shown.
                            orderPaid(model, lines);
                        });
                    }
                });
    }

    /**
     * 订单中第 from 到 to-1 笔支付合成的一次上传：各笔方式以逗号相连，显示名以“+”相连，实收与收款（券为面额）各自相加，
     * 现金另带找零；交易号为该笔自己的（离线合成的几笔都没有）；含最后一笔时 order_status 为 2。
     */
    private static CheckoutBean legOf(CheckoutBean model, List<ReceiptPaymentLine> lines, int from, int to) {
        Gson gson = new Gson();
        // A JSON round trip gives each leg its own copy of the order.
        CheckoutBean leg = gson.fromJson(gson.toJson(model), CheckoutBean.class);
        List<String> types = new ArrayList<>();
        List<String> names = new ArrayList<>();
        String payFee = CheckoutMoneyMath.zeroPlain();
        String cashPrice = CheckoutMoneyMath.zeroPlain();
        String cashChange = CheckoutMoneyMath.zeroPlain();
        for (ReceiptPaymentLine line : lines.subList(from, to)) {
            // Pay types are de-duplicated while display names keep every line: two cash lines and
            // a card give types cash,card and three names.
            if (!types.contains(line.payType)) {
                types.add(line.payType);
            }
            names.add(line.displayName);
            // The last line in the range sets the transaction id.
            leg.setTransaction_id(line.transactionId);
            payFee = CheckoutMoneyMath.accumulatePaid(payFee, line.appliedOrDisplay());
            cashPrice = CheckoutMoneyMath.accumulatePaid(cashPrice, line.amount);
            // Change is accumulated only for cash lines, as tendered minus applied: 100 tendered
            // against 85.50 applied adds 14.50.
            if ("cash".equals(line.payType)) {
                cashChange = CheckoutMoneyMath.accumulatePaid(cashChange, CheckoutMoneyMath.scaledPlain(
                        CheckoutMoneyMath.money(line.amount).subtract(CheckoutMoneyMath.money(line.appliedAmount))));
            }
        }
        leg.setPay_type(TextUtils.join(",", types));
        leg.setPay_display_name(TextUtils.join("+", names));
        leg.setPay_fee(payFee);
        leg.setCash_price(cashPrice);
        leg.setCash_change(cashChange);
        // With three payments, legs 0 and 1 get status 1 and leg 2 gets 2; an offline merge from
        // index 1 covers payments 1 and 2 and also gets 2.
        leg.setOrder_status(to == lines.size() ? 2 : 1);
        return leg;
    }

    /** 已收款：清空购物车，按设置或该收款方式的强制打印出小票，显示已支付。 */
    private void orderPaid(CheckoutBean model, List<ReceiptPaymentLine> lines) {
        // The cart and member are cleared before printing, so the screen is reset whether or not a
        // receipt is printed.
        cartList.clear();
        member = null;
        refreshCart();
        if (ReceiptConfigUtils.getInstance(this).autoPrintOnCheckout()
                || CheckoutPaymentSupport.shouldForcePrintReceipt(this, model.getPay_type(), lines)) {
            // The receipt is built from the order model's totals, with zero passed as the final
            // amount.
            MyPrinterHelper.getInstance().printCommand(this, ReceiptCommandUtils.getReceiptCommands(this, model,
                    model.getOrder_sn(), model.getPay_fee(), model.getDiscount_fee(), model.getCoupon_fee(),
                    model.getCash_price(), model.getCash_change(), CheckoutMoneyMath.zeroPlain()));
        }
        BeverageLabelPrintHelper.printIfNeeded(this, model, null);
        new HavePaidPopupWindow(this).show();
    }

    private void showPendingCount(int count) {
        TextView label = findViewById(R.id.footer_pending_label_tv);
        int failed = OfflineOrderQueue.getInstance().failedUploadCount();
        // count comes from the queue listener and failed uploads are added from the queue; the
        // label hides when both are zero.
        label.setText(getString(R.string.Local_bill_upload_required_count, count + failed));
        label.setVisibility(count + failed > 0 ? View.VISIBLE : View.GONE);
    }

    /** 点击待传数量：立即对账并上传。 */
    private void uploadPendingNow() {
        OfflineOrderQueue queue = OfflineOrderQueue.getInstance();
        // With nothing pending and nothing failed a message is shown instead of starting a sync.
        int count = queue.pendingCount() + queue.failedUploadCount();
        if (count == 0) {
            Toast.makeText(this, R.string.offline_queue_nothing_pending, Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(this, getString(R.string.offline_queue_sync_started_count, count), Toast.LENGTH_SHORT).show();
        // The completion callback reports how many orders remain pending and how many failed after
        // the run.
        queue.reconcileAndSyncNow(() -> {
            int failed = queue.failedUploadCount();
            Toast.makeText(this, failed > 0
                    ? getString(R.string.offline_queue_sync_done_with_failed_fmt, queue.pendingCount(), failed)
                    : getString(R.string.offline_queue_sync_done_fmt, queue.pendingCount()), Toast.LENGTH_LONG).show();
        });
    }
}
