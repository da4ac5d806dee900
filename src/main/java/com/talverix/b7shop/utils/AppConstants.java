/*
 * Gathers the string names, small integer codes, Android permission groups and fixed text that
 * other classes of the app read, all as static fields of one class. Most names end in Key and hold
 * a lower snake_case string. The fragment tags, int codes, cache path, URI prefix and message are
 * the exceptions. Fields declared static final with a literal value are compile-time constants, so
 * Java copies their values into each class that uses them. The fields without final are read at
 * run time and can be reassigned by any code.
 */
package com.talverix.b7shop.utils;

import android.Manifest;

public class AppConstants {
    /**
     * Because this is a static final String with a literal value, Java inlines it into every class
     * that reads it. After a value changes here, each such class must be recompiled before it sees
     * the change. Any comparison against these strings is exact, so case and underscores must stay
     * as written.
     */
    public static final String shopNameKey = "shop_name";
    public static final String shopSidKey = "shop_sid";
    public static final String shopPriceKey = "shop_price";
    public static final String stateTag2Key = "state_tag2";
    public static final String stateTagKey = "state_tag";
    public static final String backTagKey = "back_tag";
    public static final String backAmountKey = "back_amount";
    public static final String backPriceKey = "back_price";
    public static final String goodsIidKey = "goods_iid";
    public static final String priceKey = "price";
    /**
     * price0 through price3 differ from priceKey and from each other only by the trailing digit,
     * so a wrong digit still gives a valid-looking but different name.
     */
    public static final String price0Key = "price0";
    public static final String price1Key = "price1";
    public static final String price2Key = "price2";
    public static final String price3Key = "price3";
    public static final String goodsAmountKey = "goods_amount";
    public static final String goodsKey = "goods";
    public static final String goodsNameKey = "goods_name";
    public static final String goodsUnitNameKey = "goods_unit_name";
    public static final String imageUrlKey = "image_url";
    public static final String goodsSourceKey = "goods_source";
    public static final String isRecommendKey = "is_recommend";
    public static final String goodsSpecNameKey = "goods_spec_name";
    public static final String goodsAttr1NameKey = "goods_attr1_name";
    public static final String goodsScoreKey = "goods_score";
    public static final String contentKey = "content";
    public static final String goodsClassSidKey = "goods_class_sid";
    /**
     * Hard-codes the package directory com.talverix.b7shop, so it must be edited if the package name
     * changes.
     */
    public static final String picassoCachePath = "data/data/com.talverix.b7shop/cache/picasso-cache";
    public static final String shopDrawSidKey = "shop_draw_sid";
    public static final String drawPriceKey = "draw_price";
    public static final String drawingPriceKey = "drawing_price";
    public static final String invalidDrawPriceKey = "invalid_draw_price";
    public static final String validDrawPriceKey = "valid_draw_price";
    public static final String drawMoneyKey = "draw_money";
    public static final String apkFileKey = "apk_file";
    public static final String appVersionKey = "app_version";
    public static final String actionKey = "action";
    public static final String getNewAppVersionKey = "get_new_app_version";
    public static final String sendRandomCodeKey = "send_random_code";
    public static final String mobileKey = "mobile";
    public static final String loginKey = "login";
    public static final String randomCodeKey = "random_code";
    public static final String getTodayOrderListKey = "get_today_order_list";
    public static final String getTomorrowOrderListKey = "get_tomorrow_order_list";
    public static final String dateTagKey = "date_tag";
    public static final String offsetKey = "offset";
    public static final String rowsKey = "rows";
    public static final String displayTypeKey = "display_type";
    public static final String getOrderListKey = "get_order_list";
    public static final String beginTimeKey = "begin_time";
    public static final String endTimeKey = "end_time";
    public static final String setGoodsStateKey = "set_goods_state";
    public static final String getGoodsListKey = "get_goods_list";
    public static final String setGoodsInfoKey = "set_goods_info";
    public static final String goodsClassNameKey = "goods_class_name";
    public static final String orderSidKey = "order_sid";
    public static final String goodsPriceKey = "goods_price";
    public static final String buyerNameKey = "buyer_name";
    public static final String buyerMobileKey = "buyer_mobile";
    public static final String buyerAddressKey = "buyer_address";
    public static final String createTimeKey = "create_time";
    public static final String styleTagKey = "style_tag";
    public static final String typeKey = "type";
    public static final String scoreKey = "score";
    public static final String totalMoneyKey = "total_money";
    public static final String totalKey = "total";
    public static final String settleMoneyKey = "settle_money";
    public static final String marketNameKey = "market_name";
    public static final String shopDescKey = "shop_desc";
    public static final String unSettleMoneyKey = "un_settle_money";
    public static final String unSettleMoney1Key = "un_settle_money1";
    public static final String ystdMoneyKey = "ystd_money";
    public static final String issueTimeRangeNameKey = "issue_time_range_name";
    public static final String issueDateKey = "issue_date";
    public static final String issueTagKey = "issue_tag";
    public static final String buyerRemarkKey = "buyer_remark";
    public static final String remarkKey = "remark";
    public static final String inPriceKey = "in_price";
    public static final String outPriceKey = "out_price";
    public static final String billSidKey = "bill_sid";

    /**
     * fragment标记
     */
    public static final String orderFragmentTag = "order_fragment";
    /**
     * The five tag values are distinct from each other; adding a tag whose value is already in use
     * would make two fragments share one tag.
     */
    public static final String goodsFragmentTag = "goods_fragment";
    public static final String mineFragmentTag = "mine_fragment";
    public static final String saleGoodsFragmentTag = "sale_goods_fragment";
    public static final String storeGoodsFragmentTag = "store_goods_fragment";
    //货品管理
    public static final int flagNone = 0x00;
    public static final String getGoodsSpuListKey = "get_goods_spu_list";
    public static final String getGoodsSpuInfoKey = "get_goods_spu_info";
    public static final String goodsSpuIidKey = "goods_spu_iid";

    /**
     * 历史订单
     */
    public static final String getFinishedOrderList1Key = "get_finished_order_list1";
    public static final String getFinishedOrderList2Key = "get_finished_order_list2";
    public static final String finishDateKey = "finish_date";
    public static final String finishTimeKey = "finish_time";
    public static final String getUnfinishedOrderListKey = "get_unfinished_order_list";
    /**
     * get_account_list_0 belongs with the get_account_list names declared further down. Each one
     * is a separate literal, not built from a base plus a number.
     */
    public static final String getAccountList0Key = "get_account_list_0";
    //更新相关
    public static final String getNewApiVersionKey = "get_new_api_version";
    public static final String versionKey = "version";
    public static final String bannerUrlKey = "banner_url";

    public static final String b7shopKey = "b7shop";
    public static final String userTokenKey = "user_token";
    public static final String userKey = "user";
    public static final String shopIidKey = "shop_iid";
    public static final String userIidKey = "user_iid";
    /**
     * isFirstIn is the one Key value written in camelCase rather than snake_case, so it must be
     * used exactly as it stands.
     */
    public static final String isFirstInKey = "isFirstIn";
    public static final String dataKey = "data";
    public static final String orderCountKey = "order_count";


    /**
     * 商品
     */
    public static final String classesKey = "classes";
    public static final String specsKey = "specs";
    public static final String convertValueKey = "convert_value";
    public static final String isConvertKey = "is_convert";
    public static final String goodsSpecStyleKey = "goods_spec_style";
    public static final String historyOrderCompleteKey = "history_order_complete";
    public static final String historyOrderNoCompleteKey = "history_order_no_complete";

    public static final String createDateKey = "create_date";

    /**
     * From here through orderRemindEndTimeKey the fields are public static but not final. Any
     * class can reassign them at run time, and every later reader then sees the new value. They
     * are not compile-time constants, so they are not inlined and cannot serve as case labels in a
     * switch.
     */
    public static String isRequiredAttrlKey = "is_required_attrl";
    public static String isRequiredSpecKey = "is_required_spec";
    public static String updateCodeKey = "update_code";


    public static String accountKey = "account";

    public static String login2Key = "login2";
    public static String passwordKey = "password";
    public static String updateUserPasswordKey = "update_user_password";
    public static String oldPasswordKey = "old_password";
    public static String newPasswordKey = "new_password";



    // 打印相关

    public static String checkShopProtocolKey = "check_shop_protocol";
    public static String acceptShopProtocolKey = "accept_shop_protocol";
    public static String getPrintLabelListKey = "get_print_label_list";
    public static String ordersKey = "orders";
    public static String finishPrintLabelKey = "finish_print_label";
    public static String isPrintLabelKey = "is_print_label";
    public static String validDateDescKey = "valid_date_desc";

    /**
     * 消息提醒相关
     */
    public static String checkNewOrderKey = "check_new_order";
    public static String switchStateRemindKey = "switch_state_remind";
    public static String switchStatePrintKey = "switch_state_print";
    public static String orderRemindStartTimeKey = "order_remind_start_time";
    public static String orderRemindEndTimeKey = "order_remind_end_time";
    /**
     * Written in hex: 0x0B is 11 and 0x0C is 12. As final ints they can be used as switch case
     * labels.
     */
    public static final int codeEleven = 0x0B;
    public static final int codeTwelve = 0x0C;

    public static final int codeTwo = 2;
    public static final int codeThree = 3;

    public static final int zeroCode = 0x00;


    /**
     * codeTwoAlt equals codeTwo (both 2), and zeroCode equals flagNone (both 0). A switch
     * therefore cannot list both members of a pair as separate cases, because the compiler rejects
     * duplicate case labels.
     */
    public static final int codeTwoAlt = 0x02;
    public static final int codeSeven = 0x07;

    // 判断是否允许读写内部\外部空间的权限、以及读发送的权限
    public static final String storageStateKey = "storage_state";
    public static final String smsStateKey = "sms_state";
    /**
     * 各种权限相关
     */
    public static final String[] storagePermissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE
            , Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Both permission arrays are final only as references, so any caller can overwrite their
     * elements and change what every later reader gets. READ_SMS and RECEIVE_SMS, like the two
     * storage permissions above, are dangerous-level Android permissions that must be granted at
     * run time.
     */
    public static final String[] smsPermissions = new String[]{
            Manifest.permission.READ_SMS
            , Manifest.permission.RECEIVE_SMS
    };
    /**
     * Prefix for a package URI. The package name follows directly after the colon with no slashes,
     * e.g. package:com.talverix.b7shop.
     */
    public static final String packagePrefix = "package:";

    /**
     * The only value here that is display text rather than a snake_case name. It is a fixed
     * literal, so it is not localized through Android string resources.
     */
    public static final String reloginMessage = "重新登录";

    public static final String getGoodsClassListKey = "get_goods_class_list";
    public static final String okKey = "ok";
    public static final String paramsKey = "params";
    public static final String clearSessionKey = "clear_session";
    /**
     * 提款相关的Key
     */
    public static final String getDrawListKey = "get_draw_list";
    public static final String getDrawMoneyKey = "get_draw_money";
    public static final String addDrawKey = "add_draw";
    /**
     * 账单相关Key
     */
    public static final String getAccountList103Key = "get_account_list_103";
    /**
     * The account-list names carry the suffixes 103, 4, 3, 2, 1 and none, plus the 0 declared
     * earlier. Each is its own exact string.
     */
    public static final String getAccountList4Key = "get_account_list_4";
    public static final String getAccountList3Key = "get_account_list_3";
    public static final String getAccountList2Key = "get_account_list_2";
    public static final String getAccountList1Key = "get_account_list_1";
    public static final String getAccountListKey = "get_account_list";
    public static final String sourceTagKey = "source_tag";
    /**
     * 意见反馈
     */
    public static final String addFeedbackKey = "add_feedback";

    /**
     * 设置店铺相关
     */
    public static final String setShopDescKey = "set_shop_desc";
    public static final String filesKey = "files";
    public static final String uploadHeadImgKey = "upload_head_img";
    public static final String getCommentListKey = "get_comment_list";
    public static final String addGoods2Key = "add_goods2";
    public static final String getBaseGoodsListKey = "get_base_goods_list";
    public static final String getOrderInfoKey = "get_order_info";
    public static final String setShopStyleKey = "set_shop_style";
    public static final String getShopInfoKey = "get_shop_info";
    public static final String removeGoodsKey = "remove_goods";
}
