/*
 * Builds the text sent to a USB receipt printer for three slips: a sale receipt, a refund slip and
 * a shift handover slip. Each slip is one string of lines ending in the <BR> marker, with <CB>
 * tags around the title. Each method checks a few arguments, returning null if they are missing,
 * then appends header, body and footer in a fixed order. The sale receipt looks up each item's
 * unit through CommodUnitService, which opens and closes the database once per item, and
 * recomputes weight-priced subtotals. The handover slip sizes its label padding with getSpaceSize.
 */
package com.zendavo.retailcashier.service;

import android.util.Log;

import cn.hutool.core.util.DesensitizedUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.StrUtil;

import com.zendavo.retailcashier.bean.CommodInfo;
import com.zendavo.retailcashier.bean.CommodUnit;
import com.zendavo.retailcashier.bean.MerchantCashier;
import com.zendavo.retailcashier.bean.MerchantInfo;
import com.zendavo.retailcashier.bean.MerchantOrderDetail;
import com.zendavo.retailcashier.bean.MerchantOrderInfo;
import com.zendavo.retailcashier.bean.MerchantShop;
import com.zendavo.retailcashier.bean.PrintConfig;
import com.zendavo.retailcashier.bean.PrintDuiData;
import com.zendavo.retailcashier.bean.SkuInfo;
import com.zendavo.retailcashier.util.UsbPrintUtil4;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

public class USBPrintService {

  /**
   * Static, so every instance shares it; used here only for titleAddSpace.
   */
  static UsbPrintUtil4 printUtil = new UsbPrintUtil4();
  private CommodUnitService commodUnitService = new CommodUnitService();
  /**
   * 打印USB模式的小票数据
   * @param orderInfo 订单
   * @param orderDetails 订单商品明细
   * @param merchantInfo
   * @param merchantCashier
   * @param merchantShop
   * @param printConfig
   * @return
   */
  public String printUSBOrderTicketContent(MerchantOrderInfo orderInfo, List<MerchantOrderDetail> orderDetails, MerchantInfo merchantInfo, MerchantCashier merchantCashier, MerchantShop merchantShop, PrintConfig printConfig) {
    // Line breaks are the <BR> marker, not newline characters.
    String enter = "<BR>";
    // Only orderInfo and merchantInfo are checked; orderDetails, merchantCashier, merchantShop and
    // printConfig are dereferenced below and must not be null.
    if (orderInfo == null) {
      return null;
    }
    String outNo = orderInfo.getOrderId();
    if (merchantInfo == null) {
      return null;
    }
    String printContent = "";
    printContent = printContent + "<CB>收银单</CB>" + enter;
    //***************门店名称，小票编号************************
    printContent = printContent + "商户：" + merchantInfo.getMerchantName() + enter;
    printContent = printContent + "门店：" + merchantShop.getShopName() + enter;
    printContent += "单号：" + outNo + enter;
    printContent += "时间：" + DateFormatUtils.format(orderInfo.getOrderTime(), "yyyy-MM-dd HH:mm:ss") + enter;
    // The login name is masked with hutool's mobile-phone masking before printing.
    printContent += "收银员：" + DesensitizedUtil.mobilePhone(merchantCashier.getLoginName()) + enter;
    printContent = printContent + "--------------------------------" + enter;
    printContent = printContent + "名称 单价/元 数量(单位) 小计/元" + enter;
    printContent += "--------------------------------" + enter;
    DecimalFormat df = new DecimalFormat("0.00");
    // Sum of getSkuNum over all lines, printed in the totals row; for weight-priced lines it adds
    // the piece count, not the weight.
    int num = 0;
    //取出每个商品的小计，求和
    double sumSkuAmount = 0.0d;
    int index = 0;
    for (MerchantOrderDetail orderDetail : orderDetails) {
      index++;
      SkuInfo skuInfo = orderDetail.getSkuInfo();
      CommodInfo commodInfo = skuInfo.getCommodInfo();
      // 查询单位
      CommodUnit commodUnit = commodUnitService.selectById(skuInfo.getUnitId());
      // Unit text shown after the quantity. A found unit keeps its name unless that name is over 4
      // GBK bytes on a weight-priced item (fee mode 2), where it becomes 千克: a three-character
      // name is 6 bytes and is replaced, a two-character one is 4 and kept. With no unit found,
      // weight-priced items show 千克 and all others show nothing.
      String commonUnitName = "千克";
      if (commodUnit != null) {
        String unitName = commodUnit.getUnitName();
        try {
          if (unitName.getBytes("GBK").length > 4) {
            if (commodInfo.getFeeMode() != null && commodInfo.getFeeMode() == 2) {
              unitName = commonUnitName;
            }
          }
        } catch (Exception e) {
          // If the GBK length check fails, the error is logged and the unit's own name is kept.
          Log.e("TEST", e.getMessage());
        }
        commonUnitName = unitName;
      } else {
        if (commodInfo.getFeeMode() == null || commodInfo.getFeeMode() != 2) {
          commonUnitName = "";
        }
      }
      String name = commodInfo.getCommodName();
      // 购买数量
      num += orderDetail.getSkuNum();
      // 商品单价
      String price = skuInfo.getPrice().toString();
      // 购买数量
      String skuNum = orderDetail.getSkuNum().toString();
      //若没有初始化 - 置为0
      if (orderDetail.getWeight() == null) {
        // Sets a zero weight on the caller's detail object itself, so later reads of this detail
        // see 0 rather than null.
        orderDetail.setWeight(BigDecimal.ZERO);
      }
      // 当前商品小计
      double skuTotalAmount = orderDetail.getSkuTotalAmount().doubleValue();
      String weight = orderDetail.getWeight().toString();

      // orderDetail.getFeeMode() is unboxed for this comparison, so it must not be null; here it
      // is the detail's fee mode, while the unit choice above reads the commodity's.
      if (orderDetail.getFeeMode() == 2) {
        //按重量计费，重新计算小计skuTotalAmount
        //price - 商品单价
        //skuNum - 购买商品的数量
        //weight - 购买商品的重量
        //计算当前商品的实际小计(此处skuTotalAmount 覆盖)
        skuTotalAmount = Double.valueOf(price) * Double.valueOf(weight) * Double.parseDouble(skuNum);
        //用户购买的重量
        skuNum = NumberUtil.round(weight, 2, RoundingMode.DOWN).toString();
      }

      // hutool's add goes through BigDecimal, keeping binary rounding noise out of the running
      // total.
      sumSkuAmount = NumberUtil.add(sumSkuAmount, skuTotalAmount);

      // Widths 8, 10 and 7 are passed for price, quantity with unit, and subtotal; the totals row
      // below reuses 10 and 7.
      price = UsbPrintUtil4.addSpace(price, 8);
      if (StringUtils.isNotBlank(commonUnitName)) {
        skuNum += ("/" + commonUnitName);
      }
      skuNum = UsbPrintUtil4.addSpace(skuNum, 10);
      String msg = UsbPrintUtil4.addSpace(df.format(skuTotalAmount), 7);

      String line = "";
      line += (index + "." + name + enter);
      // The raw price and SKU code lines appear only when the matching printConfig flag equals 1.
      line += (printConfig.getShowRawPrice() == 1 ? "原价:" + skuInfo.getPrice() + enter : "");
      line += (printConfig.getShowSkuCode() == 1 ? skuInfo.getSkuCode() + enter : "");

      // Price, quantity and subtotal joined into the row printed under the item name.
      String fontmsg = " " + price + skuNum + " " + msg;

      int len = 0;
      int needNums;
      try {
        len = "".getBytes("GBK").length;
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
      // Distance to the next multiple of 5 above len: len 3 gives 2, len 5 gives 5, and len 0 from
      // the empty string gives 5.
      needNums = ((len / 5) + 1) * 5 - len;
      // With len 0 this branch runs, putting five spaces before the price row.
      if (len < 5) {
        for (int i = 0; i < needNums; i++) {
          line += " ";
        }
        line += fontmsg;
      } else if (len == 5) {
        line += ("" + fontmsg);
      } else {
        List<String> list = null;
        //按是否为英文拆分
        if (UsbPrintUtil4.isEn("")) {
          list = UsbPrintUtil4.getStrList("", 5);
        } else {
          list = UsbPrintUtil4.getStrList("", 2);
        }
        String rest = "";
        for (int i = 1; i < list.size(); i++) {
          rest += list.get(i);
        }
        try {
          rest = UsbPrintUtil4.getStringByEnter(5, rest);
        } catch (Exception e) {
          e.printStackTrace();
        }
        line += printUtil.titleAddSpace(list.get(0)) + fontmsg + enter + rest;
      }

      // Each item block is followed by an extra line break.
      printContent += line + enter;
    }
    printContent += "--------------------------------" + enter;
    String ss = "";
    // Totals row: the summed quantity and the summed subtotals, padded to the same widths as the
    // item columns.
    printContent += "合计:         " + UsbPrintUtil4.addSpace(num + "", 10) + " " + UsbPrintUtil4.addSpace(df.format(sumSkuAmount), 7) + enter;

    printContent += enter;
    //*****************************价钱*****************************************************************

    //*******从orderInfo取出各种金额************************************************************************************
    double skuAmount = orderInfo.getRawAmount().doubleValue();// 所有商品合计金额
    double shouldPayAmount = orderInfo.getRealAmount().doubleValue();// 实际支付金额

    // 退款金额
    double refundAmount = 0.00;
    // A missing refund amount prints as 0.0.
    if (orderInfo.getRefundAmount() != null) {
      refundAmount = orderInfo.getRefundAmount().doubleValue();
    }
    double realAmount = NumberUtil.sub(shouldPayAmount, refundAmount);
    // Discount is raw minus paid, so raw 100 and paid 85 give 15.0; these amounts print as plain
    // double text, so whole values show one decimal.
    double discountAmount = NumberUtil.sub(skuAmount, shouldPayAmount);

    ss = ss + "订单金额：" + skuAmount + "元" + enter;
    ss = ss + "折扣金额：" + discountAmount + "元" + enter;
    ss = ss + "实付金额：" + shouldPayAmount + "元" + enter;
    ss = ss + "退款金额：" + refundAmount + "元" + enter;

    //********************************** 从订单信息获取支付方式*******************************************************************
    String payName = "微信";
    // The label changes only for scanpay with alibeiqrcode or yltakeout, bankpay with cash, and
    // balancepay with balancepay; wxpay, blank or unknown types and unmatched methods all keep the
    // default 微信.
    if (!StrUtil.isBlankIfStr(orderInfo.getPayType())) {
      if (orderInfo.getPayType() != null && orderInfo.getPayType().equals("wxpay")) {
        // 微信支付，保持默认
      } else if (orderInfo.getPayType() != null && orderInfo.getPayType().equals("scanpay")) {
        if (orderInfo.getPayMethod() != null && orderInfo.getPayMethod().equals("wxbeiqrcode")) {
          // 微信扫码，保持默认
        } else if (orderInfo.getPayMethod() != null && orderInfo.getPayMethod().equals("alibeiqrcode")) {
          payName = "支付宝";
        } else if (orderInfo.getPayMethod() != null && orderInfo.getPayMethod().equals("yltakeout")) {
          payName = "银联";
        }
      } else if (orderInfo.getPayType() != null && orderInfo.getPayType().equals("bankpay")) {
        if (orderInfo.getPayMethod() != null && orderInfo.getPayMethod().equals("cash")) {
          payName = "现金";
        }
      } else if (orderInfo.getPayType() != null && orderInfo.getPayType().equals("balancepay")) {
        if (orderInfo.getPayMethod() != null && orderInfo.getPayMethod().equals("balancepay")) {
          payName = "余额支付";
        }
      }
    }

    //*******end 付款方式********************************************************************************************************
    //***************************主要数据*****************************************************************
    ss += ("付款方式：" + payName + enter);

    // The member line is printed only when a mobile number is present, masked the same way as the
    // cashier.
    if (StrUtil.isNotBlank(orderInfo.getMemberMobile())) {
      ss += ("会员账号：" + (DesensitizedUtil.mobilePhone(orderInfo.getMemberMobile())) + enter);
    }
    ss += ("打印时间：" + DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss") + enter);
    //*************end 主要数据************************************************************************************************

    printContent += ss;
    printContent += "--------------------------------" + enter;

    printContent += "技术支持：星河示例软件" + enter;
    // have cut
    if (printConfig.getIsWithCut()) {
      // With cut enabled, four extra line breaks come before the <CUT> tag; otherwise the else
      // writes a single break.
      printContent += enter + enter + enter + enter;
      printContent += "<CUT>";
    } else {
      printContent += enter;
    }
    return printContent;
  }

  /**
   * 打印USB模式的退单小票数据
   * @param orderInfo 原订单
   * @param refundInfo 退单
   * @param merchantInfo
   * @param merchantCashier
   * @param merchantShop
   * @return
   */
  public String printUSBRefundTicketContent(MerchantOrderInfo orderInfo, MerchantOrderInfo refundInfo, MerchantInfo merchantInfo, MerchantCashier merchantCashier, MerchantShop merchantShop) {
    String enter = "<BR>";
    // Only refundInfo and merchantInfo are checked; orderInfo, merchantCashier and merchantShop
    // must be non-null.
    if (refundInfo == null) {
      return null;
    }
    String outNo = refundInfo.getOrderId();
    if (merchantInfo == null) {
      return null;
    }
    String printContent = "";
    printContent = printContent + "<CB>退款单</CB>" + enter;
    //***************门店名称，小票编号************************
    printContent = printContent + "商户：" + merchantInfo.getMerchantName() + enter;
    printContent = printContent + "门店：" + merchantShop.getShopName() + enter;
    printContent += "单号：" + outNo + enter;
    // The header time is the refund's pay time, not the original order's.
    printContent += "时间：" + DateFormatUtils.format(refundInfo.getPayTime(), "yyyy-MM-dd HH:mm:ss") + enter;
    printContent += "收银员：" + DesensitizedUtil.mobilePhone(merchantCashier.getLoginName()) + enter;
    //********************退单明细**************************************
    printContent = printContent + "--------------------------------" + enter;

    String ss = "";

    // abs makes the printed refund positive whatever sign realAmount carries, and DOWN truncates
    // toward zero, so -12.345 prints as 12.34.
    double refundSkuAmount = NumberUtil.round(refundInfo.getRealAmount().abs(),2, RoundingMode.DOWN).doubleValue();
    ss = ss + "退款金额：" + refundSkuAmount + enter;
    ss = ss + "退款单号：" + refundInfo.getOrderId() + enter;
    ss = ss + "退款时间：" + DateFormatUtils.format(refundInfo.getPayTime(), "yyyy-MM-dd HH:mm:ss") + enter;
    ss = ss + "打印时间：" + DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss") + enter;

    printContent += ss;

    printContent += "--------------------------------" + enter;
    // The original amount is truncated the same way but keeps its sign.
    double orderRealAmount = NumberUtil.round(orderInfo.getRealAmount(),2, RoundingMode.DOWN).doubleValue();

    ss = "";
    ss = ss + "交易单号：" + orderInfo.getOrderId() + enter;
    ss = ss + "交易时间：" + DateFormatUtils.format(orderInfo.getPayTime(), "yyyy-MM-dd HH:mm:ss") + enter;
    ss = ss + "交易金额：" + orderRealAmount + enter;

    printContent += ss;

    printContent += "--------------------------------" + enter;
    printContent += "技术支持：星河示例软件" + enter;

    // Unlike the sale receipt, no <CUT> tag is added.
    printContent += enter;// no cut
    return printContent;
  }

  /**
   * 打印USB模式的交班小票数据
   * @param merchantInfo
   * @param merchantCashier
   * @param merchantShop
   * @param printDuiData
   * @return
   */
  public String printUSBDuiTicketContent(MerchantInfo merchantInfo,
                                         MerchantCashier merchantCashier, MerchantShop merchantShop, PrintDuiData printDuiData) {
    String enter = "<BR>";
    // Only printDuiData is checked; merchantInfo, merchantCashier and merchantShop must be
    // non-null.
    if (printDuiData == null) {
      return null;
    }
    // Header lines in a fixed order, ending with the cash section title.
    String printContent = "<CB>交班单</CB>" + enter
      + "--------------------------------" + enter
      + "商户：" + merchantInfo.getMerchantName() + enter
      + "门店：" + merchantShop.getShopName() + enter
      + "上班时间：" + printDuiData.getWorkStartTime() + enter
      + "交班时间：" + printDuiData.getWorkEndTime() + enter
      + "收银员：" + DesensitizedUtil.mobilePhone(merchantCashier.getLoginName()) + enter
      + "--------------------------------" + enter
      + "现金" + enter;
    //************************金额*****************************************************************

    // ******************** 现金
    // 收款金额
    String value = "";
    // Every row below follows this pattern: the value as text, then the label passed to addSpace
    // with getSpaceSize of label plus value, so a longer value gets a smaller width.
    value = printDuiData.getCashAllShouSum() + "";
    value = UsbPrintUtil4.addSpace("收款金额", getSpaceSize("收款金额" + value)) + value;
    value += enter;
    printContent += value;
    // 收款笔数
    value = printDuiData.getCashAllShouCount() + "";
    value = UsbPrintUtil4.addSpace("收款笔数", getSpaceSize("收款笔数" + value)) + value;
    value += enter;
    printContent += value;
    // 退款金额
    value = printDuiData.getCashRefundSum() + "";
    value = UsbPrintUtil4.addSpace("退款金额", getSpaceSize("退款金额" + value)) + value;
    value += enter;
    printContent += value;
    // 退款笔数
    value = printDuiData.getCashRefundCount() + "";
    value = UsbPrintUtil4.addSpace("退款笔数", getSpaceSize("退款笔数" + value)) + value;
    value += enter;
    printContent += value;
    // 实收金额
    value = printDuiData.getCashRealShouSum() + "";
    value = UsbPrintUtil4.addSpace("实收金额", getSpaceSize("实收金额" + value)) + value;
    value += enter;
    printContent += value;
    // 分割线--------------
    printContent += "--------------------------------" + enter;

    // ****************** 扫码
    printContent += "扫码" + enter;
    // 收款金额
    value = printDuiData.getScanAllShouSum() + "";
    // Scan section: the same five rows as cash, filled from the scan totals.
    value = UsbPrintUtil4.addSpace("收款金额", getSpaceSize("收款金额" + value)) + value;
    value += enter;
    printContent += value;
    // 收款笔数
    value = printDuiData.getScanAllShouCount() + "";
    value = UsbPrintUtil4.addSpace("收款笔数", getSpaceSize("收款笔数" + value)) + value;
    value += enter;
    printContent += value;
    // 退款金额
    value = printDuiData.getScanRefundSum() + "";
    value = UsbPrintUtil4.addSpace("退款金额", getSpaceSize("退款金额" + value)) + value;
    value += enter;
    printContent += value;
    // 退款笔数
    value = printDuiData.getScanRefundCount() + "";
    value = UsbPrintUtil4.addSpace("退款笔数", getSpaceSize("退款笔数" + value)) + value;
    value += enter;
    printContent += value;
    // 实收金额
    value = printDuiData.getScanRealShouSum() + "";
    value = UsbPrintUtil4.addSpace("实收金额", getSpaceSize("实收金额" + value)) + value;
    value += enter;
    printContent += value;
    // 分割线--------------
    printContent += "--------------------------------" + enter;

    // ************************ 合计
    printContent += "合计" + enter;
    // 收款金额
    value = printDuiData.getTotalAllShouSum() + "";
    // Totals section: the same five rows again, from the overall totals.
    value = UsbPrintUtil4.addSpace("收款金额", getSpaceSize("收款金额" + value)) + value;
    value += enter;
    printContent += value;
    // 收款笔数
    value = printDuiData.getTotalAllShouCount() + "";
    value = UsbPrintUtil4.addSpace("收款笔数", getSpaceSize("收款笔数" + value)) + value;
    value += enter;
    printContent += value;
    // 退款金额
    value = printDuiData.getTotalRefundSum() + "";
    value = UsbPrintUtil4.addSpace("退款金额", getSpaceSize("退款金额" + value)) + value;
    value += enter;
    printContent += value;
    // 退款笔数
    value = printDuiData.getTotalRefundCount() + "";
    value = UsbPrintUtil4.addSpace("退款笔数", getSpaceSize("退款笔数" + value)) + value;
    value += enter;
    printContent += value;
    // 实收金额
    value = printDuiData.getTotalRealShouSum() + "";
    value = UsbPrintUtil4.addSpace("实收金额", getSpaceSize("实收金额" + value)) + value;
    value += enter;
    printContent += value;
    // 分割线--------------
    printContent += "--------------------------------" + enter;

    // **************************** end ********************************

    printContent = printContent +
      "打印时间：" + DateFormatUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss") + enter
      + "技术支持：星河示例软件" + enter;
    printContent = printContent + enter;
    return printContent;
  }

  /**
   * Width left on a 32-byte line after the GBK bytes of the text, plus 2: 收款金额 is 8 bytes and
   * 123.45 is 6, giving 32 - 14 + 2 = 20. Text over 34 bytes gives a negative result, and if
   * encoding fails len stays 0 and the result is 34.
   */
  private int getSpaceSize(String start) {
    int len = 0;
    try {
      len = start.getBytes("GBK").length;
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return 32 - len + 2;
  }
}
